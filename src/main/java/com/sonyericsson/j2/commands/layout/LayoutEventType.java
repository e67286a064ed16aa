/*
 * Holds the integer codes for layout events (jog, buttons, display, touch, HFP call, link loss and
 * standby) and two classifiers over those codes. The codes are grouped by source rather than kept
 * in numeric order. BluetoothDisconnected and EnterStandby need more than one byte but still fit
 * the 16-bit event field that LayoutPlaceAction writes.
 */
package com.sonyericsson.j2.commands.layout;

public class LayoutEventType {
    public static final int JogShortPressed = 0x01;
    public static final int JogLongPressed = 0x02;
    public static final int JogLongReleased = 0x03;
    public static final int JogNormalInc = 0x04;
    public static final int JogNormalDec = 0x05;
    public static final int JogLongPressedInc = 0x06;
    public static final int JogLongPressedDec = 0x07;

    public static final int BackShortPressed = 0x08;
    public static final int BackLongPressed = 0x0A;
    public static final int CamShortPressed = 0x09;
    public static final int CamLongPressed = 0x0F;
    public static final int PttPressed = 0x0B;
    public static final int PttReleased = 0x0C;
    public static final int PttLongPressed = 0x24;

    public static final int DisplayOn = 0x0E;
    public static final int DisplayOff = 0x0D;
    public static final int DisplayOnCamera = 0x25;
    public static final int DisplayOnVideo = 0x26;
    public static final int DisplayTemporaryOn = 0x27;

    public static final int TouchFingerOff = 0x10;
    public static final int TouchFingerOn = 0x11;
    public static final int TouchTap = 0x12;
    public static final int TouchLongTap = 0x13;
    public static final int TouchLeftMove = 0x14;
    public static final int TouchRightMove = 0x15;
    public static final int TouchGestureLeftContinuous = 0x16;
    public static final int TouchGestureRightContinuous = 0x17;
    public static final int TouchGestureRLContinuousStop = 0x18;
    public static final int TouchGestureUpContinuous = 0x19;
    public static final int TouchGestureUpContinuousFast = 0x1A;
    public static final int TouchGestureDownContinuous = 0x1B;
    public static final int TouchGestureDownContinuousFast = 0x1C;
    public static final int TouchGestureUDContinuousStop = 0x1D;

    public static final int HfpCallHangup = 0x1E;
    public static final int HfpCallIncoming = 0x1F;
    public static final int HfpCallOutgoing = 0x20;
    public static final int HfpCallOnGoing = 0x21;
    public static final int HfpCallTransferToPhone = 0x22;
    public static final int HfpCallTransferToDevice = 0x23;

    public static final int BluetoothDisconnected = 0x150;
    public static final int EnterStandby = 0x151;

    /**
     * PttLongPressed (0x24) counts as key input, and so does every code below HfpCallHangup (0x1E)
     * except DisplayOn and DisplayOff. Touch codes 0x10 to 0x1D, zero and negative values
     * therefore also return true. For example, TouchTap 0x12 gives true, while DisplayOff 0x0D and
     * DisplayOnCamera 0x25 give false.
     */
    public static boolean isKeyInput(int event) {
        boolean ret = false;
        if (event == LayoutEventType.PttLongPressed) {
            ret = true;
        } else if ((event < LayoutEventType.HfpCallHangup) && (event != LayoutEventType.DisplayOn)
                && (event != LayoutEventType.DisplayOff)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Covers the inclusive range 0x1E to 0x23, which holds the six Hfp codes; PttLongPressed 0x24
     * falls just outside.
     */
    public static boolean isHfpCallEvent(int event) {
        return ((event >= LayoutEventType.HfpCallHangup) && (event <= LayoutEventType.HfpCallTransferToDevice));

    }
}
