/*
 * Records 8000 Hz mono 16-bit PCM from the microphone on a background thread and hands each block
 * to an AudioDataReceiver. When a headset is connected, input is first routed through it over
 * Bluetooth SCO. The constructor asks for the headset profile proxy asynchronously.
 * startAudioRecord checks for a connected headset: if one exists it starts SCO, and recording
 * begins only when the broadcast receiver sees the SCO link connect; otherwise recording starts at
 * once. Stopping interrupts the recording thread, which ends SCO itself on exit. It also converts
 * between PCM byte counts and milliseconds.
 */
package com.draratro.smarteyeglass.video;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.util.Arrays;

import com.sonyericsson.j2.AhaLog;

public class AudioInput {
    static final int SCO_DELAY_TIME_MSEC = 3000;

    public interface AudioDataReceiver {
        void sendAudioData(long time, byte[] samplingData);
    }

    /**
     * Called at most once per start, when the SCO link first reports connected.
     */
    public interface BluetoothCallback {
        void onConnectBluetoothSco();
    }

    static final int SAMPLING_RATE = 8000;

    private Context mContext;
    /**
     * AudioRecordThread always records at SAMPLING_RATE, the same rate the static size conversions
     * assume.
     */
    private final int sampleRate = SAMPLING_RATE;

    private Thread audioRecordThread;
    private BluetoothCallback btCallback;
    /**
     * True only while the receiver is registered and SCO was requested, which tells
     * stopBluetoothSco whether there is anything to undo.
     */
    private boolean useBluetoothMic = false;

    /**
     * Stays null until the proxy connects, so a start before then falls back to the local
     * microphone.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private boolean mConnectSco = false;
    /**
     * Last SCO audio state seen by the receiver; 0 on creation and after each stop.
     */
    private int scoConnectStatus = 0;

    public AudioInput(Context context) {
        mContext = context;
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    AhaLog.d("AudioInput: get headset proxy.");
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(final int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    AhaLog.d("AudioInput: release headset proxy.");
                    mBluetoothHeadset = null;
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Returns true when a connected headset exists and SCO was requested, and recording then waits
     * for the callback. Returns false for the local microphone, which isConnectSco then reports as
     * connected.
     */
    public boolean startBluetoothSco(BluetoothCallback callback) {
        boolean result = false;
        if (mBluetoothHeadset != null && mBluetoothHeadset.getConnectedDevices().size() > 0) {
            btCallback = callback;
            result = true;
            AhaLog.d("AudioInput: use Bluetooth");
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // Registered before SCO is started, so state changes caused by the start reach the
            // receiver.
            mContext.registerReceiver(audioStateReciever, filter);
            useBluetoothMic = true;

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.startBluetoothSco();
        } else {
            AhaLog.d("AudioInput: use local MIC");
            useBluetoothMic = false;
            mConnectSco = true;
        }

        return result;
    }

    public void stopBluetoothSco() {
        if (useBluetoothMic) {
            AhaLog.d("stopBluetoothSco()");

            // Undoes the registration from startBluetoothSco, which only happened when that branch
            // ran.
            mContext.unregisterReceiver(audioStateReciever);
            useBluetoothMic = false;

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.stopBluetoothSco();
            }
        }
        // Resetting lets the next start treat its first CONNECTED broadcast as a new transition.
        scoConnectStatus = 0;
        mConnectSco = false;
    }

    private final BroadcastReceiver audioStateReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int currentState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (currentState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
                        AhaLog.d("SCO State: SCO_AUDIO_STATE_CONNECTED");
                        break;
                    }
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING: {
                        AhaLog.d("SCO State: SCO_AUDIO_STATE_CONNECTING");
                        break;
                    }
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
                        AhaLog.d("SCO State: SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    }
                    case AudioManager.SCO_AUDIO_STATE_ERROR: {
                        AhaLog.d("SCO State: SCO_AUDIO_STATE_ERROR");
                        break;
                    }
                    default: {
                        AhaLog.d("SCO State: %d", currentState);
                    }
                }

                // Only the first change into CONNECTED starts recording, so repeated or later
                // CONNECTED broadcasts do not start a second thread; any other new state clears
                // mConnectSco.
                if (scoConnectStatus != currentState) {
                    if (currentState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        if (btCallback != null) {
                            btCallback.onConnectBluetoothSco();
                            btCallback = null;
                        }
                        mConnectSco = true;
                    } else {
                        mConnectSco = false;
                    }

                }

                scoConnectStatus = currentState;
            }
        }
    };

    public void startAudioRecord(final AudioDataReceiver receiver) {
        AhaLog.d("startAudioRecord");
        boolean btSuccess = startBluetoothSco(new BluetoothCallback() {
            @Override
            public void onConnectBluetoothSco() {
                // Called from the broadcast receiver when SCO connects; btCallback is cleared
                // afterwards, so one start creates at most one thread this way.
                audioRecordThread = new AudioRecordThread(receiver);
                audioRecordThread.start();
            }
        });

        // False means no connected headset, so recording starts right away from the local
        // microphone.
        if (!btSuccess) {
            audioRecordThread = new AudioRecordThread(receiver);
            audioRecordThread.start();
        }
    }

    public void stopAudioRecord() {
        AhaLog.d("stopAudioRecord");
        // The thread runs stopBluetoothSco itself when it exits; without a thread, SCO may still
        // be connecting, so it is stopped here directly.
        if (audioRecordThread != null) {
            audioRecordThread.interrupt();
            audioRecordThread = null;
        } else {
            stopBluetoothSco();
        }
    }

    /**
     * True after the local-microphone fallback or once SCO connects; false after a stop or a later
     * non-CONNECTED state.
     */
    public boolean isConnectSco() {
        return mConnectSco;
    }

    /**
     * Bytes to milliseconds for mono 16-bit audio: 1600 bytes is 100 ms, and the fraction is
     * truncated, so 1601 bytes is also 100 ms.
     */
    public static int byteSizeToSamplingTime(int dataSize) {
        int Time = (int) (((float) dataSize * 1000 / (float) SAMPLING_RATE / 1 / 2));
        return Time;
    }

    /**
     * Milliseconds to bytes at 16 bytes per ms: 1000 ms gives 16000 bytes.
     */
    public static int getByteSize(int millSecond) {
        return millSecond * SAMPLING_RATE * 2 / 1000;
    }

    private class AudioRecordThread extends Thread {

        private int audioBufferSize = 0;
        private AudioRecord audioRecord = null;
        private AudioDataReceiver dataReceiver;

        public AudioRecordThread(AudioDataReceiver receiver) {
            dataReceiver = receiver;
        }

        @Override
        public void run() {
            // Five times the platform minimum, used both as the recorder's internal buffer and as
            // the size of each read.
            audioBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 5;

            audioRecord = new AudioRecord(AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    audioBufferSize);

            AhaLog.d("AudioRecordThread: start");

            audioRecord.startRecording();

            byte[] outBuf = new byte[audioBufferSize];

            while (true) {
                // The interrupt from stopAudioRecord is only checked here, so a read already in
                // progress finishes before the loop exits.
                if (isInterrupted() || dataReceiver == null) {
                    break;
                }

                // Wall-clock milliseconds taken just before the read starts.
                long presentationTimeNs = System.currentTimeMillis();

                int size = audioRecord.read(outBuf, 0, audioBufferSize);
                // A result of zero or below, which AudioRecord uses for errors, ends recording.
                if (size <= 0) {
                    AhaLog.d("AudioRecordThread: %d", size);
                    break;
                }
                // A full read passes the same reused array, so a receiver that keeps the data must
                // copy it before returning.
                dataReceiver.sendAudioData(presentationTimeNs,
                        size == outBuf.length ? outBuf : Arrays.copyOf(outBuf, size));
            }

            AhaLog.d("AudioRecordThread: end");
            // Ending SCO here covers both a stop request and a read failure, and releases the
            // recorder afterwards.
            stopBluetoothSco();
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
