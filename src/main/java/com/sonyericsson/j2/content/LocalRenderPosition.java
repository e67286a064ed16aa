package com.sonyericsson.j2.content;

import android.graphics.Point;

/**
 * Device space position.
 * 
 */
public class LocalRenderPosition {
    public static final int COORDNATE_TYPE_GLASS = 0x00;
    public static final int COORDNATE_TYPE_CYLINDRICAL = 0x01;
    private int mCoordinateType = COORDNATE_TYPE_GLASS;
    int mXPos = 0;
    int mYPos = 0;
    
    /*
     * Constructor.
     */
    public LocalRenderPosition()
    {
        mCoordinateType = COORDNATE_TYPE_GLASS;
        mXPos = 0;
        mYPos = 0;
    }
    
    /*
     * Constructor.
     */
    public LocalRenderPosition(int coordinate_type, int x_pos, int y_pos)
    {
        mCoordinateType = coordinate_type;
        mXPos = x_pos;
        mYPos = y_pos;
    }
    
    public LocalRenderPosition(LocalRenderPosition obj)
    {
        // A null obj throws NullPointerException here.
        mCoordinateType = obj.mCoordinateType;
        mXPos = obj.mXPos;
        mYPos = obj.mYPos;
    }
    
    /*
     * Set position
     * @param x,y position.
     * @param coordinate_type COORDNATE_TYPE_GLASS or COORDNATE_TYPE_CYLINDRICAL.
     */
    public void setPos(int XPos, int YPos, int coordinate_type) {
        // The int overload stores x and y unscaled. The float overload stores them times 3600, so
        // the two overloads do not produce the same units.
        mXPos = XPos;
        mYPos = YPos;
        mCoordinateType = coordinate_type;
    }

    /*
     * Set position
     * @param x,y position, stored multiplied by 3600.
     * @param coordinate_type COORDNATE_TYPE_GLASS or COORDNATE_TYPE_CYLINDRICAL.
     */
    public void setPos(float HPos, float VPos, int coordinate_type) {
        // The value is scaled by 3600 and truncated toward zero: 0.25f gives 900 and -0.0005f
        // gives -1. Magnitudes above about 596523 saturate at Integer.MAX_VALUE or MIN_VALUE.
        mXPos = (int)(HPos * 3600.0f); 
        mYPos = (int)(VPos * 3600.0f);
        mCoordinateType = coordinate_type;
    }
    
    /*
     * The position coordinate type.
     * @return Posion coordinate type.
     */
    public int getCoordinateType() {
        return mCoordinateType;
    }
    
    /*
     * The position.
     * @return Posion.
     */
    public Point getPoint() {
        // A new Point is returned on each call, so changing it does not move this position.
        Point pos = new Point();
        pos.x = mXPos;
        pos.y = mYPos;
        return pos;
    }
    
    @Override
    public String toString() {
        String ret;
        ret = "LocalRenderPosition coordinateType=" + mCoordinateType + ", X=" + mXPos + ", Y=" + mYPos;
        return ret;
    }
}
