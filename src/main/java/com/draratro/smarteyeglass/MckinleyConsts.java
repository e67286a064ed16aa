package com.draratro.smarteyeglass;

public interface MckinleyConsts {
    /**
     * Constants for widget size.
     * WIDGET is overall widget size, including margin at left width start, and right side.
     * MESSAGE is message textbox area size.
     */
    int WIDGET_WIDTH = 380;
    int MESSAGE_WIDTH = 370;
    int WIDGET_HEIGHT = 60;

    int DISPLAY_WIDTH = 419;
    int DISPLAY_HEIGHT = 138;
    int LINE_MARGIN = 5;

    /**
     * Sensor ID for camera sensor
     */
    int CAMERA_SENSOR_ID = 19;


}
