/*
 * Sends a one-byte sound id to the headset, or reads one from received data, and keeps it only in
 * this.data.
 */
package com.sonyericsson.j2.commands;

/**
 * Command to Play sound effect.
 * <pre>
 * Protocol description:
 * DATA_TYPE: APPLICATION_OPEN
 * COMMAND_ID: PLAY_SOUNDEFFECT
 * PAYLOAD:
 * uint8 SoundId
 * </pre>
 */
public class PlaySoundEffect extends Command {
    /**
     * Sound ids accepted by the constructor, numbered 0 through 22.
     */
    public static int HOME = 0;
    public static int SELECT = 1;
    public static int BACK = 2;
    public static int MOVE_UP = 3;
    public static int MOVE_LOOP = 4;
    public static int CAUTION_DISABLE = 5;
    public static int NOTIFICATION = 6;
    public static int SHUTTERSOUND = 7;
    public static int REC_START = 8;
    public static int REC_STOP = 9;
    public static int VOICE_START = 10;
    public static int VOICE_RETURN = 11;
    public static int NFC_CONNECT = 12;
    public static int NFC_SUCCESS = 13;
    public static int BT_LINK_LOSS = 14;
    public static int BT_RINGTONE = 15;
    public static int CHARGE_FULLY = 16;
    public static int MOVE_DOWN = 17;
    public static int NFC_ERROR = 18;
    public static int SELECT_HOLD = 19;
    public static int VOICE_ANSWER = 20;
    public static int VOICE_ERROR = 21;
    public static int VOICE_RECOGNIZE = 22;
    /**
     * Play sound effect.
     * @param sound to play.
     */
    public PlaySoundEffect(final int sound) {
        super(240, 1);
        // Only the low 8 bits are kept, so 256 would be sent as 0.
        this.data[0] = (byte)(sound & 0xFF);
    }

    public PlaySoundEffect(final byte[] data) {
        super(240, 1);
        // The received payload starts at index 3, so the sound id is read from there.
        this.data[0] = data[3];
    }

    @Override
    public String toString() {
        // data[0] is a signed byte, so ids above 127 would print as negative numbers.
        return super.toString("sound=%d", this.data[0]);
    }
}
