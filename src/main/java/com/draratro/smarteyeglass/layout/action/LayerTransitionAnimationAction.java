/*
 * Packs a layer transition request for the host into bytes: a direction plus a list of jog
 * positions to disable. The local action step does nothing.
 */
package com.draratro.smarteyeglass.layout.action;

import com.draratro.smarteyeglass.layout.HostAppAction;
import com.draratro.smarteyeglass.layout.Renderer;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Animates a layer transition in the given direction.
 */
public class LayerTransitionAnimationAction extends HostAppAction {
	private final int direction;
	private List<Integer> disabledJogPositionList = new ArrayList<Integer>();
	
	public LayerTransitionAnimationAction(int direction) {
		super(0, 1);
		this.direction = direction;
		// The direction check applies only when assertions are enabled. Otherwise any int is
		// accepted and later cast to a byte.
		assert(direction == 0 || direction == 1);
	}
	
	public LayerTransitionAnimationAction addDisabledJogPositions(int disabledJogPositions) {
		disabledJogPositionList.add(disabledJogPositions);
		return this;
	}

	/**
	 * Returns false at once. The transition is described only by getData.
	 */
	@Override
	public boolean action(Renderer renderer, int count, LayoutEventNotify cmd) {
		return false;
	}

	@Override
	public byte[] getData() {
		int disabledPositionCount = disabledJogPositionList.size();
		// Uses 4 header bytes plus 2 per position. Example: two disabled positions give 8 bytes,
		// laid out as type 3, direction, count 2, then two shorts in big-endian order.
		byte[] data = new byte[(disabledPositionCount * 2) + 4];
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.put((byte)3); // action type
		bb.put((byte)direction);
		// The count and each position are cast to short, so only their low 16 bits are sent.
		bb.putShort((short)disabledPositionCount);
		for (int pos : disabledJogPositionList) {
			bb.putShort((short)pos);
		}
		return data;
	}
}
