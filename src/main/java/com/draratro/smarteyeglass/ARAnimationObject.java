/*
 * Immutable record of an animation object, tagged with an object id, a transaction number and a
 * data size. It holds either image bytes with error status 0, or an error status with no data.
 */
package com.draratro.smarteyeglass;

/**
 * Represents an animation object.
 */
public class ARAnimationObject {

    /**
     * The ID.
     */
    private final int mObjectId;
    private final int mDataSize;
    private final byte[] mImageData;
    private final int mErrorStatus;
    private final int transaction;

    /**
     * Success form: the error status is fixed at 0, and dataSize is stored as given without being
     * checked against data.length.
     */
    public ARAnimationObject(int objectId, int transaction,  int dataSize, byte[] data) {
        mObjectId = objectId;
        mDataSize = dataSize;
        mImageData = data;
        mErrorStatus = 0;
        this.transaction = transaction;
    }

    /**
     * Error form: getData returns null for objects built this way, so check getErrorStatus first.
     */
    public ARAnimationObject(int objectId, int transaction, int dataSize, int status) {
        mObjectId = objectId;
        mDataSize = dataSize;
        mImageData = null;
        mErrorStatus = status;
        this.transaction = transaction;
    }

    public int getObjectId() {
        return mObjectId;
    }

    public int getDataSize() {
        return mDataSize;
    }

    /**
     * Returns the stored array itself, so any change the caller makes to it shows here too.
     */
    public byte[] getData() {
        return mImageData;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }

    public int getTransactionNumber() {
        return transaction;
    }

    @Override
    public String toString() {
        return String.format("ARAnimationObject: objectId:%d, datasize:%d", mObjectId, mDataSize);
    }
}
