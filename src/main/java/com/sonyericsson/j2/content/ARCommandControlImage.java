package com.sonyericsson.j2.content;

import android.graphics.Bitmap;

/**
 * One object carries one AR operation. Each setter overwrites mType, so the last setter called
 * decides the type. Fields written by earlier setters are left as they were.
 */
public class ARCommandControlImage extends ControlImage {

    private Type mType;

    public enum Type {
        SET_LOCAL_RENDERING_MODE,
        CHANGE_RENDER_VERTICAL_RANGE,
        SET_STANDARD_RENDERING_MODE,
        REGISTER_LOCAL_RENDERING_OBJECT,
        SET_LOCAL_RENDER_OBJ_IMAGE,
        DELETE_RENDER_OBJ,
        MOVE_OBJECT,
        CHANGE_ORDER,
        SET_ANIMATION_ENABLE,
        SET_ANIMATION_DISABLE
    }

    /**
     * Each field means something only for the type whose setter filled it. Otherwise it keeps its
     * default of 0, 0.0, false or null.
     */
    private float mRange = 0.0f;
    private int objId;
    private LocalRenderObject obj;
    private boolean result;
    private Bitmap renderImage;
    private LocalRenderPosition mPos;
    private int order = 0;

    /**
     * Carries no image of its own: the parent gets null and zero for every value.
     */
    public ARCommandControlImage() {
        // no params needed
        super(null, 0, 0, 0, 0);
    }

    /**
     * Sets the Eyeglass rendering to "Local" Rendering mode.
     */
    public void setLocalRenderMode() {
        mType = Type.SET_LOCAL_RENDERING_MODE;
    }

    /**
     * Sets the Eyeglass rendering to "Standard" Rendering mode.
     */
    public void setStandardRenderMode() {
        mType = Type.SET_STANDARD_RENDERING_MODE;
    }

    /**
     * Sets the Eyeglass rendering vertical range.
     *
     * @param range the vertical range
     */
    public void setVerticalRange(float range) {
        mType = Type.CHANGE_RENDER_VERTICAL_RANGE;
        mRange = range;
    }

    /**
     * Gets the Eyeglass rendering vertical range.
     *
     * @return the vertical range in floats
     */
    public float getVerticalRange() {
        return mRange;
    }

    /**
     * Register LocalRenderObject to Eyeglass.
     *
     * @param id of the object as integer
     * @param obj LocalRenderObject to register
     */
    public void registerLocalRenderObj(int id, LocalRenderObject obj) {
        mType = Type.REGISTER_LOCAL_RENDERING_OBJECT;
        objId = id;
        this.obj = obj;
    }

    /**
     * Sets the local render object image.
     *
     * @param id of the object as integer
     * @param result the result
     * @param renderObjImage bitmap image for the render object
     */
    public void setLocalRenderObjImage(int id, boolean result, Bitmap renderObjImage) {
        mType = Type.SET_LOCAL_RENDER_OBJ_IMAGE;
        objId = id;
        this.result = result;
        renderImage = renderObjImage;
        // -1 marks a transaction with no callback; the callback variant passes the caller's
        // transaction id instead.
        setTransactionNumber(-1);
    }

    /**
     * Sets the local render object image that should configured with a callback.
     *
     * @param id of the object as integer
     * @param result the result
     * @param renderObjImage bitmap image for the render object
     * @param transactionId transaction identity
     */
    public void setLocalRenderObjImageWithCallback(int id, boolean result, Bitmap renderObjImage, int transactionId) {
        mType = Type.SET_LOCAL_RENDER_OBJ_IMAGE;
        objId = id;
        this.result = result;
        renderImage = renderObjImage;
        setTransactionNumber(transactionId);
    }

    /**
     * Sets the local render objects position.
     *
     * @param id of the object as integer
     * @param pos new position for the object
     */
    public void setLocalRenderMovePos(int id, LocalRenderPosition pos) {
        mType = Type.MOVE_OBJECT;
        objId = id;
        mPos = pos;
    }

    /**
     * Sets order of local rendering order for the object id.
     *
     * @param id the id
     * @param order the order to set
     */
    public void setLocalRenderOrder(int id, int order) {
        mType = Type.CHANGE_ORDER;
        objId = id;
        this.order = order;
    }

    /**
     * Delete local render object.
     *
     * @param id the id
     */
    public void deleteRenderObj(int id) {
        mType = Type.DELETE_RENDER_OBJ;
        objId = id;
    }

    /**
     * Sets the animation enable for local renderer object.
     */
    public void setAnimationEnable() {
        // Enable and disable set no object id. objId keeps whatever an earlier setter left.
        mType = Type.SET_ANIMATION_ENABLE;
    }

    /**
     * Sets the animation disable for local renderer object.
     */
    public void setAnimationDisable() {
        mType = Type.SET_ANIMATION_DISABLE;
    }

    /**
     * Gets local render object position.
     *
     * @return the position
     */
    public LocalRenderPosition getLocalRenderMovePos() {
        return mPos;
    }

    /**
     * Gets local rendering order of the object.
     *
     * @return the order as integer
     */
    public int getLocalRenderOrder() {
        return order;
    }

    /**
     * Gets the type of AR command.
     *
     * @return the Type
     */
    public Type getType() {
        // null until one of the setters has been called.
        return mType;
    }

    /**
     * Gets local render object.
     *
     * @return the LocalRenderObject
     */
    public LocalRenderObject getObj() {
        return obj;
    }

    /**
     * Gets identity of the object.
     *
     * @return the id of the object
     */
    public int getObjId() {
        return objId;
    }

    /**
     * Gets the result flag set with the render object image.
     *
     * @return the result flag
     */
    public boolean isResult() {
        return result;
    }

    /**
     * Gets the render image.
     *
     * @return the Bitmap image
     */
    public Bitmap getRenderImage() {
        return renderImage;
    }

}
