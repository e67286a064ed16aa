package com.draratro.smarteyeglass;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.sonyericsson.j2.AhaLog;

import java.util.ArrayList;

/**
 * Bound service that recognises speech for voice text input. VoiceTextInputServiceManager talks
 * to it through a Messenger: each command carries the manager's Messenger as replyTo, and the
 * recognition events are answered to every registered listener.
 */
public class VoiceTextInputService extends Service {

    // Commands from the manager
    public static final int MSG_ADD_LISTENER = 1;
    public static final int MSG_REMOVE_LISTENER = 2;
    public static final int MSG_START = 3;
    public static final int MSG_FINISH = 4;
    public static final int MSG_STOP = 5;

    // Replies to the listeners
    public static final int MSG_INPUT_TEXT = 6;
    public static final int MSG_INPUT_START = 7;
    public static final int MSG_INPUT_END = 8;
    public static final int MSG_INPUT_TIME_OUT = 9;
    /**
     * A SpeechRecognizer error n is answered as 240 + n, so ERROR_NETWORK_TIMEOUT (1) to
     * ERROR_INSUFFICIENT_PERMISSIONS (9) give 241 to 249. ERROR_SPEECH_TIMEOUT (no speech) is
     * answered as MSG_INPUT_TIME_OUT instead.
     */
    public static final int MSG_ERROR_BASE = 240;

    private final ArrayList<Messenger> mListeners = new ArrayList<Messenger>();

    private SpeechRecognizer mSpeechRecognizer;

    /**
     * Commands arrive on the main thread, where the SpeechRecognizer must be used.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AhaLog.d("VoiceTextInputService::handleMessage() what:%d", msg.what);
            switch (msg.what) {
                case MSG_ADD_LISTENER:
                    mListeners.add(msg.replyTo);
                    break;
                case MSG_REMOVE_LISTENER:
                    mListeners.remove(msg.replyTo);
                    break;
                case MSG_START:
                    startRecognition();
                    break;
                case MSG_FINISH:
                    // Drops the current input; no text is answered for it.
                    if (mSpeechRecognizer != null) {
                        mSpeechRecognizer.cancel();
                    }
                    break;
                case MSG_STOP:
                    // Ends listening; the text heard so far is still recognised and answered.
                    if (mSpeechRecognizer != null) {
                        mSpeechRecognizer.stopListening();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private final Messenger mMessenger = new Messenger(mHandler);

    private final RecognitionListener mRecognitionListener = new RecognitionListener() {

        @Override
        public void onReadyForSpeech(Bundle params) {
            sendToListeners(MSG_INPUT_START, null);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            sendToListeners(MSG_INPUT_END, null);
        }

        @Override
        public void onError(int error) {
            AhaLog.d("VoiceTextInputService::onError() error:%d", error);
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                sendToListeners(MSG_INPUT_TIME_OUT, null);
            } else {
                sendToListeners(MSG_ERROR_BASE + error, null);
            }
        }

        @Override
        public void onResults(Bundle results) {
            // The first candidate is the most likely one.
            ArrayList<String> texts =
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty()) {
                sendToListeners(MSG_INPUT_TEXT, texts.get(0));
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        super.onDestroy();
    }

    private void startRecognition() {
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        mSpeechRecognizer.startListening(intent);
    }

    /**
     * A listener whose process is gone is dropped.
     */
    private void sendToListeners(int what, Object obj) {
        AhaLog.d("VoiceTextInputService::sendToListeners() what:%d", what);
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            try {
                mListeners.get(i).send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                mListeners.remove(i);
            }
        }
    }
}
