package com.draratro.glasses.standin;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.layout.LayoutEventType;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/*
 * Stand-in for a call on the phone's line as the glasses, the phone's hands-free headset, see it,
 * under Robolectric. A call line sets the phone's call state (Robolectric's telephony shadow) as
 * the call does, and gives the frames the glasses send for it: the call event (LayoutEventNotify
 * 0x1E to 0x23) and, for a new call, the caller's name and number (LayoutHfpNotify 0xEC, after
 * the event, as caller id follows the ring). Frames are built with the app's Command classes.
 */
final class HandsFree {

    /** LayoutHfpNotify's charset id for UTF-8. */
    private static final int UTF_8 = 0x0B;

    private HandsFree() {
    }

    /**
     * The frames of one call line; the phone's call state is set to match.
     *
     * @param word call-incoming or call-outgoing (each followed by the caller's name, any words,
     *            and number, the last word), call-ongoing (answered), call-end (hung up),
     *            call-to-phone or call-to-glasses (the sound moved).
     * @param words The whole line, word by word.
     * @param state The current layout state.
     * @return The frames, or null if the word is no call line.
     */
    static List<Command> call(String word, String[] words, int state) {
        int event;
        int callState;
        switch (word) {
            case "call-incoming":
                event = LayoutEventType.HfpCallIncoming;
                callState = TelephonyManager.CALL_STATE_RINGING;
                break;
            case "call-outgoing":
                event = LayoutEventType.HfpCallOutgoing;
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
            case "call-ongoing":
                event = LayoutEventType.HfpCallOnGoing;
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
            case "call-end":
                event = LayoutEventType.HfpCallHangup;
                callState = TelephonyManager.CALL_STATE_IDLE;
                break;
            case "call-to-phone":
                event = LayoutEventType.HfpCallTransferToPhone;
                callState = -1;
                break;
            case "call-to-glasses":
                event = LayoutEventType.HfpCallTransferToDevice;
                callState = -1;
                break;
            default:
                return null;
        }
        if (callState >= 0) {
            TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setCallState(callState);
        }
        List<Command> frames = new ArrayList<Command>();
        frames.add(new LayoutEventNotify(event, state));
        if (event == LayoutEventType.HfpCallIncoming || event == LayoutEventType.HfpCallOutgoing) {
            String name = String.join(" ",
                    Arrays.copyOfRange(words, 1, Math.max(1, words.length - 1)));
            frames.add(callerId(name, words.length > 1 ? words[words.length - 1] : ""));
        }
        return frames;
    }

    /**
     * LayoutHfpNotify: charset id, name length, number length, the name in UTF-8, the number in
     * ASCII. The app takes at most 40 name bytes and 25 number bytes.
     */
    private static Command callerId(String name, String number) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] numberBytes = number.getBytes(StandardCharsets.US_ASCII);
        Command notify = new Command(Command.COMMAND_HFP_NOTIFY,
                3 + nameBytes.length + numberBytes.length);
        byte[] data = notify.getData();
        data[0] = (byte) UTF_8;
        data[1] = (byte) nameBytes.length;
        data[2] = (byte) numberBytes.length;
        System.arraycopy(nameBytes, 0, data, 3, nameBytes.length);
        System.arraycopy(numberBytes, 0, data, 3 + nameBytes.length, numberBytes.length);
        return notify;
    }
}
