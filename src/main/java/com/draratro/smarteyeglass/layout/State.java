/*
 * Holds a numeric state code, an option value and a jog position bounded by a minimum and maximum.
 * The position can be set directly or stepped by one, and stepping past either end wraps to the
 * other end. The OPTION_ constants are defined here, but no code in this class reads the option
 * field.
 */
package com.draratro.smarteyeglass.layout;

public class State {
	private int state;
	private int option;
	private int jogPosition;
	private int jogMinPos;
	private int jogMaxPos;
	public static final int OPTION_LOOP = 1;
	public static final int OPTION_BOTTOM_SCROLL_BAR = 2;
	
	/**
	 * The initial position is stored as given and is not checked against the range. Only the two
	 * step methods enforce the bounds.
	 */
	public State(int state, int jogMinPos, int jogMaxPos, int jogInitPos, int option) {
		this.jogPosition = jogInitPos;
        this.jogMinPos = jogMinPos;
        this.jogMaxPos = jogMaxPos;
		this.state = state;
        this.option = option;
	}

    public void initializeJog(int jogMinPos, int jogMaxPos, int jogInitPos) {
        this.jogPosition = jogInitPos;
        this.jogMinPos = jogMinPos;
        this.jogMaxPos = jogMaxPos;
    }

	public int getJogPosition() {
		return jogPosition;
	}

	public void setJogPosition(int jogPos) {
		this.jogPosition = jogPos;
	}

    public int getJogMinPos() {
        return jogMinPos;
    }

    public void setJogMinPos(int jogMinPos) {
        this.jogMinPos = jogMinPos;
    }

    public int getJogMaxPos() {
        return jogMaxPos;
    }

    public void setJogMaxPos(int jogMaxPos) {
        this.jogMaxPos = jogMaxPos;
    }

    public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    /**
     * Wraps to the maximum whenever the option field is set, even without OPTION_LOOP. Example:
     * with min 0 and max 3, a position of 0 steps to -1, which is below 0, so it becomes 3.
     */
    public void decrementJogPos() {
        jogPosition--;
        if (jogPosition < jogMinPos) jogPosition = jogMaxPos;
    }

    /**
     * Mirrors decrementJogPos. Example: with min 0 and max 3, a position of 3 steps to 4, which is
     * above 3, so it becomes 0.
     */
    public void incrementJogPos() {
        jogPosition++;
        if (jogPosition > jogMaxPos) jogPosition = jogMinPos;
    }
}
