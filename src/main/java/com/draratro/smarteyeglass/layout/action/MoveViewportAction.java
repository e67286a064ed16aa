/*
 * Packs a viewport move for the host into bytes: target x and y, frame count, motion profile and
 * repeat mode. A layer id of 0 selects the short form, which has no layer field. The local action
 * step does nothing.
 */
package com.draratro.smarteyeglass.layout.action;

import com.draratro.smarteyeglass.layout.HostAppAction;
import com.draratro.smarteyeglass.layout.Renderer;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.nio.ByteBuffer;

public class MoveViewportAction extends HostAppAction {
	/**
	 * These constants are static but not final, so they can be reassigned at run time.
	 */
	public static int REPEAT_NORMAL = 0;
	public static int REPEAT_REPEAT = 1;
	public static int REPEAT_STOP = 2;
	public static int PROFILE_NORMAL = 0;
	public static int PROFILE_SLOW = 1;
	
	private int layerId;
	private int x;
	private int y;
    private int frames;
    private int profile;
    private int repeat;
    
	public MoveViewportAction(int layerId, int x, int y, int frames, int profile, int repeat) {
		// The frame count doubles as the action's duration.
		super(0, frames);
		this.layerId = layerId;
		this.x = x;
		this.y = y;
		this.frames = frames;
		this.profile = profile;
		this.repeat = repeat;
	}

	@Override
	public boolean action(Renderer renderer, int count, LayoutEventNotify cmd) {
		return false;
	}

	@Override
	public byte[] getData() {
		byte[] data;
		// The short form takes 12 bytes: 1 sub-command byte, then 4 each for x and y, then 1 byte
		// each for frames, profile and repeat.
		if (layerId == 0) {
			data = new byte[12];
			ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
			bb.put((byte)1); // sub command: viewport without layer id
			bb.putInt(x);
			bb.putInt(y);
			// Frames, profile and repeat are cast to byte, so only the low 8 bits of each are
			// sent.
			bb.put((byte)frames);
			bb.put((byte)profile);
			bb.put((byte)repeat);
		} else {
			// The layer form takes 14 bytes, because it adds a 2-byte layer id after the
			// sub-command byte.
			data = new byte[14];
			ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
			bb.put((byte)2); // sub command: viewport of the given layer
			bb.putShort((short)layerId);
			bb.putInt(x);
			bb.putInt(y);
			bb.put((byte)frames);
			bb.put((byte)profile);
			bb.put((byte)repeat);
		} 
		return data;
	}
}
