/*
 * Binds the voice service under Robolectric and checks the message codes it answers with. bind
 * registers the service's binder with the shadow application, binds, and sends command 1 before
 * each test. Each test then sends further commands and drives the latest SpeechRecognizer through
 * its shadow. Replies go to a main-looper Messenger and are delivered only when idle runs that
 * looper, so each step idles before asserting.
 */
package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The voice service bound and driven the way VoiceTextInputServiceManager does it: commands with
 * the client's Messenger as replyTo, answers as message codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceTextInputServiceTest {

    /**
     * codes and objects are parallel lists: entry i of objects is the obj of the reply whose code
     * is entry i of codes.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<Object> objects = new ArrayList<Object>();
    /**
     * Its handler runs on the main looper, so replies are recorded only when idle is called.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
            objects.add(msg.obj);
        }
    });
    /**
     * Set by the connection callback; it stays null until bind has idled.
     */
    private Messenger service;

    @Before
    public void bind() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, VoiceTextInputService.class);
        // The binder comes from a real service instance. Registering it lets bindService hand that
        // binder to the connection.
        IBinder binder = Robolectric.buildService(VoiceTextInputService.class, intent).create().get()
                .onBind(intent);
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, VoiceTextInputService.class), binder);

        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                service = new Messenger(b);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued onServiceConnected so that service is set before send(1).
        idle();

        send(1);
    }

    @Test
    public void answersStartTextAndEnd() throws Exception {
        send(3);
        // The recognizer the service created after command 3. Its shadow fires the recognition
        // listener callbacks.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        idle();

        send(5);
        shadowOf(recognizer).triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<String>(Arrays.asList("hello glasses", "hello glass")));
        shadowOf(recognizer).triggerOnResults(results);
        idle();

        // Only three answers are expected, so commands 1, 3 and 5 add no codes. The code-6 reply
        // carries the first recognition candidate.
        assertEquals(Arrays.asList(7, 8, 6), codes);
        assertEquals("hello glasses", objects.get(2));
    }

    @Test
    public void answersErrorsAndTimeOut() throws Exception {
        send(3);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();

        // Each error yields its own code, in the order the errors fire.
        assertEquals(Arrays.asList(242, 9), codes);
    }

    private void send(int what) {
        // No target handler is given; replyTo tells the service where to answer.
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        try {
            service.send(msg);
        } catch (Exception e) {
            // A failed send fails the test instead of having every caller declare the exception.
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        // Runs all messages now due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
