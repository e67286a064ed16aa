package com.sonyericsson.j2.content;

/**
 * Base class for objects.
 *
 */
public class LocalRenderObject {
    /**
     * -1 marks an object or layout that is not yet registered. Both ids stay at -1 until
     * setObjectId and setLayoutId are called.
     */
    static final int INVALID_OBJECT_ID = -1;

    /**
     * Device space position of the object.
     */
    protected LocalRenderPosition mPosition = new LocalRenderPosition();
    
    /**
     * Object identification, which is assigned at registration.
     */
    protected int mObjectId = INVALID_OBJECT_ID;
    
    /**
     * Layout identification, which is assigned at registration.
     */
    protected int mLayoutId = INVALID_OBJECT_ID;
    
    /**
     * Drawing order. 
     * 0 = bottom
     */
    protected int mOrder = -1;
    
    /**
     * Brightness to apply to object.
     */
    protected int mBrightness = 0xFF;
    
    /**
     * The object type.
     */
    protected int mObjectType = 0;
    
    /** The width of the object in pixels. */
    protected int mWidth = 0;
    /** The height of the object in pixels. */
    protected int mHeight = 0;
    
    /**
     * Constructor  
     * @param order drawing priority when the objects overlap.
     * @param brightness Drawing brightness (gray scale)
     * @param objectType Type of the object.
     * @param width Width of the object in pixels.
     * @param height Height of the object in pixels.
     * @param pos position (left, top) of the object.
     */
    public LocalRenderObject(final int order, final int brightness, final int objectType, 
            int width, int height, final LocalRenderPosition pos)
    {
        // Every new object starts unregistered whatever ids it had before, because registration
        // assigns the ids later.
        mObjectId = INVALID_OBJECT_ID; /**< not registered yet */
        mLayoutId = INVALID_OBJECT_ID; /**< not registered yet */
        mOrder = order;
        mBrightness = brightness;
        mObjectType = objectType;
        // The position is copied, so later changes to the caller's pos do not move this object. A
        // null pos throws NullPointerException in the copy constructor.
        mPosition = new LocalRenderPosition(pos);
        mWidth = width;
        mHeight = height;
    }
    
    public int getObjectType()
    {
        return mObjectType;
    }
    
    public void setObjectType(final int objectType)
    {
        mObjectType = objectType;
    }
    
    /**
     * Set local render position
     * @param pos Position.
     */
    public void setPosition(final LocalRenderPosition pos)
    {
        // Unlike the constructor, this keeps the caller's reference without copying it. Later
        // changes to pos through the caller move this object, and null is stored as given.
        mPosition = pos;
    }
    
    /**
     * Set object Id.
     * @param objectId Object identification, which is assigned at registration.
     */
    public void setObjectId(final int objectId)
    {
        mObjectId = objectId;
    }
    
    /**
     * Set layout Id
     * @param layoutId Layout identification, which is assigned at registration.
     */
    public void setLayoutId(final int layoutId)
    {
        mLayoutId = layoutId;
    }
    
    /**
     * Set drawing order
     * @param order Drawing order. 0 means bottom.
     */
    public void setOrder(final int order)
    {
        mOrder = order;
    }

    /**
     * Set brightness
     * @param brigtness Brightness to apply to object. 0x00 = Dark, 0xff = Bright
     */
    public void setBrigtness(final int brigtness)
    {
        // No range check is done. Values outside 0x00–0xFF are stored and reported unchanged.
        mBrightness = brigtness;
    }

    /**
     * Set object size.
     * 
     * @param width Width of the object in pixels.
     * @param height Height of the object in pixels.
     */
    public void setSize(final int width, final int height)
    {
        // The width and height are stored as given, and zero or negative sizes are accepted.
        mWidth = width;
        mHeight = height;
    }
    
    /**
     * The position of the object.
     * @return LocalRenderPosition the position of the object.
     */
    public LocalRenderPosition getPosition()
    {
        return mPosition;
    }
    
    /**
     * The local render object registered id.
     * @return int the local render object registered id.
     */
    public int getObjectId() {
        return mObjectId;
    }
    
    /**
     * The local render layout object is assigned to.
     * @return int the local render layout object is assigned to.
     */
    public int getLayoutId() {
        return mLayoutId;
    }
    
    /**
     * The drawing order of the object.
     * @return int the drawing order of the object.
     */
    public int getOrder() {
        return mOrder;
    }
    
    /**
     * The brightness to apply to the object 0x00 - 0xFF.
     * @return int the brightness to apply to the object 0x00 - 0xFF
     */
    public int getBrigtness() {
        return mBrightness;
    }
    
    /**
     * Width of object to render measured in pixels.
     * @return int the width of object to render measured in pixels.
     */
    public int getWidth() {
        return mWidth;
    }
    
    /**
     * Height of object to render measured in pixels.
     * @return int Height of object to render measured in pixels.
     */
    public int getHeigth() {
        return mHeight;
    }
    
    /**
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        String ret;
        // This calls mPosition.toString(), so a null position set through setPosition makes it
        // throw.
        ret = "objectId=" + mObjectId + ",layoutId=" + mLayoutId + ",order=" + mOrder + ",brightness=" + mBrightness + ",objectType=" + mObjectType+ ",position=" + mPosition.toString() + 
        		",Width=" + mWidth + ",Height=" + mHeight;
        return ret;
    }
}
