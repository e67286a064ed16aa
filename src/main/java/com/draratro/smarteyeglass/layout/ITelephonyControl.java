package com.draratro.smarteyeglass.layout;

/**
 * <pre>
 * defines a generic telephony control interface
 * </pre>
 */
public interface ITelephonyControl {
    /**
     * Answer a ringing call.
     * @see ITelephonyControl#rejectRingingCall()
     */
    public void answerRingingCall();

    /**
     * Reject a ringing call.
     * @see ITelephonyControl#answerRingingCall()
     */
    public void rejectRingingCall();

    /**
     * Transfer audio to the phone.
     * @see ITelephonyControl#transferToDevice()
     */
    public void transferToPhone();

    /**
     * Transfer audio to the device.
     * @see ITelephonyControl#transferToPhone()
     */
    public void transferToDevice();

    /**
     * End a phone call.
     */
    public void endCall();

    /**
     * Abort an outgoing call before it has been established.
     */
    public void abortOutgoingCall();


    /**
     * Request call number of the contact that a user is interacting with.
     */
    public void requestCallNumber();
}
