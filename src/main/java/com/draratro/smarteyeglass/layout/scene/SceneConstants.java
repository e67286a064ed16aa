/*
 * Fixed layout measures and positions shared by the scene screens, some derived from others.
 */
package com.draratro.smarteyeglass.layout.scene;

/**
 * Constants for Scenes.
 */
public interface SceneConstants {

    /*
     * Image Resource Height and Width
     */
    static final int FONT_SIZE = 18;
    /**
     * Equals BUTTON_WIDTH and the 138 shift in the call levels' viewport moves.
     */
    static final int ACTION_FRAME_WIDTH = 138;
    static final int ACTION_FRAME_HEIGHT = 35;
    static final int TEXT_AREA_X = 25;
    static final int TEXT_AREA_WIDTH = 352;
    static final int TEXT_AREA_HEIGHT = 18;

    static final int ACTION_FRAME_X = 140;
    /**
     * 18 * 5 = 90.
     */
    static final int ACTION_FRAME_Y = TEXT_AREA_HEIGHT * 5;

    static final int ITEM_LEFT_MARGIN = 4;
    static final int BUTTON_INITIAL_LEFT_MARGIN = 2;
    static final int ITEM_HEIGHT = 18;
    static final int BUTTON_WIDTH = 138;
    /**
     * 138 - 8 = 130.
     */
    static final int ITEM_WIDTH = BUTTON_WIDTH - 8;
    static final int ITEM_Y = 99;

    static final int TEXT_TITLE_Y = 19;
    static final int TEXT_MESSAGE_Y = 47;
    static final int TEXT_MESSAGE2_Y = 75;
    static final int TEXT_MARGIN_HEIGHT = 10;
    /**
     * 75 + 18 + 10 = 103.
     */
    static final int TEXT_MESSAGE3_Y = TEXT_MESSAGE2_Y
        + TEXT_AREA_HEIGHT + TEXT_MARGIN_HEIGHT;
}
