/*
 * Delivers a share attempt's progress or final outcome as one State value.
 */
package com.draratro.smarteyeglass.share;

public interface ShareCallback {
    enum State {
        NOT_READY,
        UPLOADING,
        SUCCEED,
        FAILED,
        CANCELED,
    }

    void onCompleted(State state);
}
