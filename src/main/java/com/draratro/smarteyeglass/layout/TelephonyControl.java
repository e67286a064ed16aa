package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.commands.LayoutHfpCall;

/**
 * Each method sends one LayoutHfpCall with a fixed code from 1 to 7. No call state is checked
 * here, so a command is sent even when no call is in the matching state.
 */
public class TelephonyControl implements ITelephonyControl {
	/**
	 * Hands free profile call command code
	 */
	public final int ABORT_OUTGOING_CALL = 1;
	/**
	 * Hands free profile call command code
	 */
	public final int TRANSFER_TO_PHONE = 2;
	/**
	 * Hands free profile call command code
	 */
	public final int TRANSFER_TO_DEVICE = 3;
	/**
	 * Hands free profile call command code
	 */
	public final int ANSWER_RINGING_CALL = 4;
	/**
	 * Hands free profile call command code
	 */
	public final int REJECT_RINGING_CALL = 5;
	/**
	 * Hands free profile call command code
	 */
	public final int END_CALL = 6;
	
	/**
	 * Hands free profile call command code
	 */
	public final int REQUEST_NUMBER = 7;
	
	protected final Renderer mRenderer;
	/**
	 * Constructor
	 * @param renderer Renderer object
	 */
	public TelephonyControl(Renderer renderer) {
		// Every command goes through this renderer, so it must not be null.
		mRenderer = renderer;
	}
	
	@Override
	public void abortOutgoingCall() {
		mRenderer.sendCommand(new LayoutHfpCall(ABORT_OUTGOING_CALL));
	}
	
	@Override
	public void transferToPhone() {
		mRenderer.sendCommand(new LayoutHfpCall(TRANSFER_TO_PHONE));
	}
	
	@Override
	public void transferToDevice() {
		mRenderer.sendCommand(new LayoutHfpCall(TRANSFER_TO_DEVICE));
		
	}
	
	@Override
	public void answerRingingCall() {
		mRenderer.sendCommand(new LayoutHfpCall(ANSWER_RINGING_CALL));
		
	}
	
	@Override
	public void rejectRingingCall() {
		mRenderer.sendCommand(new LayoutHfpCall(REJECT_RINGING_CALL));
	}
	
	@Override
	public void endCall() {
		mRenderer.sendCommand(new LayoutHfpCall(END_CALL));
	}
	
	@Override
	public void requestCallNumber() {
		mRenderer.sendCommand(new LayoutHfpCall(REQUEST_NUMBER));
		
	}
	
	
}
