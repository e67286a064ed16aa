/*
 * Extends a local-render object with the compressed image bytes the cache control stores for it.
 * It builds the two commands the cache sends: the image data, carrying those bytes under the
 * object's layout ID, and the object placement, carrying position, size and order. isImageReceived
 * reports whether bytes are present, and the cache uses it to decide whether an image must be sent
 * or removed.
 */
package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.content.LocalRenderObject;
import com.sonyericsson.j2.content.LocalRenderPosition;

public class LocalRenderControlObject extends LocalRenderObject {

    private byte[] mImage = null;
    boolean mImageDeleteReq = false;
    boolean mImageRegistReq = false;
    
    LocalRenderControlObject(int order, int brightness, int objectType,
            int width, int height, LocalRenderPosition pos) {
        super(order, brightness, objectType, width, height, pos);
    }
    
    /**
     * The object ID and layout ID are copied separately because the superclass constructor takes
     * neither; the source must already hold its layout ID.
     */
    LocalRenderControlObject(LocalRenderObject obj) {
        super(obj.getOrder(), obj.getBrigtness(), obj.getObjectType(),
                obj.getWidth(), obj.getHeigth(), obj.getPosition());
        mObjectId = obj.getObjectId();
        mLayoutId = obj.getLayoutId();
    }
    
    boolean isImageReceived() {
        boolean ret = true;
        // True only after setImage was given a non-null array; null bytes count as no image.
        if(mImage == null) {
            ret = false;
        }
        return ret;
    }
    
    void setImage(byte[] image) {
        mImage = image;
    }
    
    /**
     * LocalRender イメージデータを作成して返す
     * @return LayoutPlaceImageData
     */
    public LayoutPlaceImageData getPlaceImage() {
        LayoutPlaceImageData data;
        // Without bytes the method returns null, and callers then skip the image send.
        if(mImage != null) {
            AhaLog.d("[LocalRender] LayoutPlaceImageData getPlaceImage() layoutId=" + mLayoutId);
            data = new LayoutPlaceImageData(mLayoutId,
                    1, mImage);
        } else {
            AhaLog.d("[LocalRender] LayoutPlaceImageData getPlaceImage() isNull layoutId=" + mLayoutId);
            data = null;
        }
        return data;
    }
    
    /**
     * LocalRender イメージオブジェクトを作成して返す
     * @return LayoutPlaceImgObj
     */
    public LayoutPlaceImgObj getPlaceImageObj() {
        LayoutPlaceImgObj obj = new LayoutPlaceImgObj();
        LocalRenderPosition pos = getPosition();
        obj.addLocalRenderImage(
                getLayoutId(),    // layoutId
                pos.getCoordinateType(),  // type
                pos.getPoint().x,          // x
                pos.getPoint().y,          // y
                getWidth(),
                getHeigth(),
                getOrder());    // order
        return obj;
    }
}
