package com.draratro.smarteyeglass.layout;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.draratro.smarteyeglass.image.MisiImage;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.content.AhaImage;

/**
 * Class that represents an image object to be rendered
 *
 */
public class ImageObject {

    /**
     * Decides which fields getLayoutPlaceImgObj sends and whether getLayoutPlaceImageData returns
     * anything.
     */
    enum EImageObjectType {
        IMAGE,
        LAYERFRAME,
        FILLCOLOR,
        LOADNING_ICON,
        CROSSFADE_IMAGE,
    }

    private static final int IMG_FORMAT = 1;

    protected int objId;
    protected int x;
    protected int y;
    /**
     * Width and height are fixed at construction. setImg(Bitmap) passes them to MisiImage instead
     * of taking the bitmap's size.
     */
    protected final int width;
    protected final int height;
    protected AhaImage image = null;
    /**
     * Passed to getImageData. It is not part of the placement command.
     */
    protected int alpha = 255;
    protected int layer = 0;
    protected boolean sticky = false;
    protected boolean showLoading = false;

    protected EImageObjectType type = EImageObjectType.IMAGE;

    protected int fillColor;

    protected int frameLayerId;
    protected int frameLayerPosX;
    protected int frameLayerPosY;

    /**
     * Creates an image object.
     *
     * @param objId
     *            object ID
     * @param x
     *            horizontal position for object
     * @param y
     *            vertical position for object
     * @param width
     *            width of image object
     * @param height
     *            height of image object
     */
    public ImageObject(int objId, int x, int y, int width, int height) {
        this.objId = objId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates an image object with a img source.
     *
     * @param objId
     *            object ID
     * @param x
     *            horizontal position for object
     * @param y
     *            vertical position for object
     * @param img
     *            img to display
     */
    public ImageObject(int objId, int x, int y, Bitmap img) {
        this.objId = objId;
        this.x = x;
        this.y = y;
        // The size comes from the bitmap, so img must not be null.
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.image = new MisiImage(img);
    }

    /**
     * Creates an image object with a img source.
     *
     * @param objId
     *            object ID
     * @param x
     *            horizontal position for object
     * @param y
     *            vertical position for object
     * @param img
     *            img to display
     */
    public ImageObject(int objId, int x, int y, AhaImage img) {
        this.objId = objId;
        this.x = x;
        this.y = y;
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.image = img;
    }

    /**
     * Creates an image object with a image source.
     *
     * @param objId
     *            object ID
     * @param rc
     *            position and size for object
     */
    public ImageObject(int objId, Rect rc) {
        this.objId = objId;
        this.x = rc.left;
        this.y = rc.top;
        // No image is set here; getLayoutPlaceImageData sends a blank bitmap of this size until
        // one is.
        this.width = rc.width();
        this.height = rc.height();
    }

    /**
     * Gets the object ID.
     *
     * @return the object ID
     */
    public int getObjId() {
        return objId;
    }

    /**
     * Gets the horizontal position of the image object.
     *
     * @return horizontal position
     */
    public int getX() {
        return x;
    }

    /**
     * Set the horizontal position of the image object.
     *
     * @param x
     *            horizontal position
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * Gets the vertical position of the image object.
     *
     * @return vertical position
     */
    public int getY() {
        return y;
    }

    /**
     * Set the vertical position of the image object.
     *
     * @param y
     *            vertical position
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * Gets the alpha value.
     *
     * @return alpha value
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Set alpha value.
     *
     * @param alpha
     *            alpha value
     */
    public ImageObject setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * Gets the image source.
     *
     * @return image source
     */
    public AhaImage getImg() {
        return image;
    }

    /**
     * Throws ClassCastException if the image is some other AhaImage type, and returns null if no
     * image is set.
     */
    public MisiImage getMisiImage() {
        return (MisiImage) image;
    }

    /**
     * Set image source.
     *
     * @param img
     *            img src
     */
    public void setImg(AhaImage img) {
        type= EImageObjectType.IMAGE;
        this.image = img;
    }

    /**
     * Set image source.
     *
     * @param img
     *            img src
     */
    public void setImg(Bitmap img) {
        type= EImageObjectType.IMAGE;
        this.image = new MisiImage(img, width, height);
    }

    /**
     * Drops the image. A fill-colour object never sends image data.
     */
    public void setFillColor(int c) {
        this.type = EImageObjectType.FILLCOLOR;
        this.image = null;
        this.fillColor = c;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public EImageObjectType getType() {
        return type;
    }

    public int getFrameLayerId() {
        return frameLayerId;
    }

    /**
     * Turns this object into a frame that shows another layer at offset (x, y) inside it, and
     * drops any image.
     */
    public ImageObject setFrameLayerId(int targetLayer, int x , int y)  {
        type = EImageObjectType.LAYERFRAME;
        image = null;
        frameLayerId = targetLayer;
        frameLayerPosX = x;
        frameLayerPosY = y;
        return this;
    }

    public void setFrameLayerPos(int x, int y) {
        // Only checked when assertions are enabled. Otherwise the position is stored whatever the
        // type.
        assert type == EImageObjectType.LAYERFRAME;
        frameLayerPosX = x;
        frameLayerPosY = y;
    }

    public int getFrameLayerPosX() {
        return frameLayerPosX;
    }

    public int getFrameLayerPosY() {
        return frameLayerPosY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSticky() {
        return sticky;
    }

    public ImageObject setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    public int getLayer() {
        return layer;
    }

    public ImageObject setLayer(int layer) {
        this.layer = layer;
        return this;
    }

    public boolean isShowLoading() {
        return this.showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Keeps the current image, which is still sent by getLayoutPlaceImageData.
     */
    public ImageObject setCrossFadeType() {
        type = EImageObjectType.CROSSFADE_IMAGE;
        return this;
    }

    public void setLoadingIconType() {
        type = EImageObjectType.LOADNING_ICON;
    }

    /**
     * Sticky objects always count as visible. Otherwise the edges are half-open, so touching only
     * counts as outside. For example, x=0 with width=10 against r.left=10 gives right1=10 <= 10,
     * so the object is not visible.
     */
    public boolean isVisibleScreen(Rect r) {
        boolean ret = true;
        if (!isSticky()) {
            // not sticky object
            int left1 = x;
            int top1 = y;
            int right1 = x + width;
            int bottom1 = y + height;

            if (left1 >= r.right || right1 <= r.left || top1 >= r.bottom || bottom1 <= r.top) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        String text = "";
        // LOADNING_ICON and CROSSFADE_IMAGE produce an empty string.
        switch (type) {
        case FILLCOLOR:
            text = String.format(
                    "type:fillColor : oid=%d, layer=%d, X=%d, Y=%d W=%d H=%d Color=%d", objId, layer,
                    x, y, width, height, fillColor);
            break;
        case IMAGE:
            text = String.format(
                    "type:image     : oid=%d, layer=%d, X=%d, Y=%d W=%d H=%d ImgW=%d ImgH=%d", objId, layer,
                    x, y, width, height, (image != null) ? image.getWidth() : 0, (image != null) ? image.getHeight() : 0);
            break;
        case LAYERFRAME:
            text = String.format(
                    "type:layerframe: oid=%d, layer=%d, X=%d, Y=%d W=%d H=%d innerLayer=%d InnerX=%d InnerY=%d",
                    objId, layer, x, y, width, height, frameLayerId, frameLayerPosX, frameLayerPosY);
            break;
        default:
            break;
        }
        return text;
    }

    public LayoutPlaceImgObj getLayoutPlaceImgObj() {
        LayoutPlaceImgObj ret = new LayoutPlaceImgObj();

        switch (type) {
        case FILLCOLOR:
            ret.addFillingColor(objId, layer, x, y, width, height, sticky, fillColor);
            break;
        case IMAGE:
            ret.addImage(objId, layer, x, y, width, height, sticky, showLoading ? 1 : 0);
            break;
        case LAYERFRAME:
            ret.addLayerFrame(objId, layer, x, y, width, height, sticky, frameLayerId,
                    frameLayerPosX, frameLayerPosY);
            break;
        // Loading-icon and cross-fade objects send only the ID and size, with no position, layer
        // or sticky flag.
        case LOADNING_ICON:
            ret.addLoadingIcon(objId, width, height);
            break;
        case CROSSFADE_IMAGE:
            ret.addCrossFaceImage(objId, width, height);
            break;
        default:
            assert(false);
            break;
        }
        return ret;
    }

    public LayoutPlaceImageData getLayoutPlaceImageData() {
        // Only image-bearing types return data. FILLCOLOR and LAYERFRAME always return null.
        if ((type == EImageObjectType.IMAGE) || (type == EImageObjectType.LOADNING_ICON) || (type == EImageObjectType.CROSSFADE_IMAGE)) {
            if (image == null) {
                // With no image set, a blank ARGB_8888 bitmap of the object's size is sent.
                // createBitmap throws if width or height is 0 or less.
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                AhaImage img = new MisiImage(b);

                return new LayoutPlaceImageData(objId, IMG_FORMAT, img.getImageData(alpha));
            }

            byte[] data = image.getImageData(alpha);
            // A null result from getImageData means no command, and null is returned.
            if (data != null) {
                return new LayoutPlaceImageData(objId, IMG_FORMAT, data);
            }
        }
        return null;
    }
}
