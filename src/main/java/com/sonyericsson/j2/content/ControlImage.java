package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaLog;

/**
 * Image objects to be sent to the phone.
 */
public class ControlImage {

    /**
     * Marks an image without a transaction number. The five-argument constructor always sets this
     * value.
     */
    public static final int INVALID_TRANSACTION_NUM = -1;
    /** Using raw image data. */
    public static final int IMAGE_TYPE_SHOWBITMAP = 0;
    /** Using not raw data but AN data. */
    public static final int IMAGE_TYPE_SHOWIMAGE = 1;
    /** Using AR data. */
    public static final int IMAGE_TYPE_AR_ANIM = 2;
    /** Unknown type. */
    public static final int IMAGE_TYPE_UNKNOWN = -1;
    
    /**
     * Not final, but it has no setter. It may be null, as in dialogs, and toString then reports
     * isRaw:false.
     */
    private byte[] rawImageData;
    private final int dispdataType;
    private final int xOffset;
    private final int yOffset;
    /**
     * Defaults are list item 0 and layer transition -1 until the setters are called.
     */
    private int listItemNo = 0;
    private int layerTransition = -1;
    private final int width;
    private final int height;
    private int transactionNumber;
    
    /**
     * Instantiates a new control image as a copy.
     * 
     * @param image the {@link ControlImage} to copy
     */
    public ControlImage(final ControlImage image) {
        // The copy shares the source's byte array, so a change to its contents shows in both
        // images.
        rawImageData = image.rawImageData;
        xOffset = image.xOffset;
        yOffset = image.yOffset;
        width = image.width;
        height = image.height;
        listItemNo = image.listItemNo;
        layerTransition = image.layerTransition;
        dispdataType = image.dispdataType;
        transactionNumber = image.transactionNumber;
    }

    /**
     * Instantiates a new control wrapper image with specified properties.
     * 
     * @param rawImageData byte array with the image data.
     * @param width the image width in pixels.
     * @param height the image height in pixels.
     * @param xOffset x-offset to position the image correctly
     * @param yOffset y-offset to position the image correctly
     */
    public ControlImage(final byte[] rawImageData, final int width, final int height, final int xOffset, final int yOffset) {
        super();
        this.rawImageData = rawImageData;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = width;
        this.height = height;
        // This form carries neither type nor transaction. The type is IMAGE_TYPE_UNKNOWN and the
        // transaction number is -1.
        this.dispdataType = ControlImage.IMAGE_TYPE_UNKNOWN;
        this.transactionNumber = INVALID_TRANSACTION_NUM;
    }
    
    /**
     * Instantiates a new control wrapper image with specified properties.
     * 
     * @param rawImageData byte array with the image data.
     * @param width the image width in pixels.
     * @param height the image height in pixels.
     * @param xOffset x-offset to position the image correctly
     * @param yOffset y-offset to position the image correctly
     * @param dispdataType the display data type.
     * @param transactionNumber to be sent with the image
     */
    public ControlImage(final byte[] rawImageData, final int width, final int height, final int xOffset, final int yOffset, final int dispdataType, final int transactionNumber) {
        super();
        this.rawImageData = rawImageData;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = width;
        this.height = height;
        this.dispdataType = dispdataType;
        // Both values are stored as given, with no range check against the IMAGE_TYPE_ constants.
        this.transactionNumber = transactionNumber;
    }

    /**
     * Returns the image horizontal offset
     * 
     * @return image horizontal offset
     */
    public int getXOffset() {
        return xOffset;
    }

    /**
     * Returns the image vertical offset
     * 
     * @return image vertical offset
     */
    public int getYOffset() {
        return yOffset;
    }

    /**
     * Returns the image raw data
     * 
     * @return image raw data
     */
    public byte[] getImageData() {
        return rawImageData;
    }

    /**
     * Not implemented; always throws.
     * 
     * @param depth image bit depth
     * @return never returns
     */
    public byte[] getImageData(int depth) {
        throw new RuntimeException("not implement");
    }

    /**
     * Returns the image width in pixels
     * 
     * @return image width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the image height in pixels
     * 
     * @return image height in pixels
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the list number.
     * 
     * @return the list number
     */
    public int getListItemNo() {
        return listItemNo;
    }

    /**
     * Sets the list number.
     * 
     * @param listNumber the number of the list
     */
    public void setListNo(final int listNumber) {
        this.listItemNo = listNumber;
    }
    
    /**
     * Sets the layer transition.
     * 
     * @param layerTransition the layer transition
     * @return this image
     */
    public ControlImage setLayerTransition(int layerTransition) {
        this.layerTransition = layerTransition;
        // Returns this so the call can be chained onto construction.
        return this;
    }
    
    /**
     * @return layer transition
     */
    public int getLayerTransition() {
        return layerTransition;
    }
    
    public int getDispdataType() {
        return dispdataType;
    }

    /**
     * Set transaction number for differentiating this action from others.
     * 
     * @param transactionNumber this is the number to be sent with the picture if supported
     */
    public void setTransactionNumber(int transactionNumber) {
        this.transactionNumber = transactionNumber;
    }
    
    /**
     * @return the transaction number from the latest action
     */
    public int getTransactionNumber() {
        return transactionNumber;
    }

    @Override
    public String toString() {
        // With logging off, the format work is skipped and an empty string is returned.
        return AhaLog.isLoggable()
              ? String.format("ControlImage: pos:%d - %d, w:%d, h:%d, type:%d, transaction:%d, isRaw:%s", xOffset, yOffset, width, height,
                  dispdataType, transactionNumber, Boolean.toString(rawImageData != null))
              : new String("");
    }
}
