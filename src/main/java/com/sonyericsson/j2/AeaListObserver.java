package com.sonyericsson.j2;

import com.sonyericsson.j2.content.Aea;

/**
 * Told by the AeaProvider when its list of Aeas changes.
 */
public interface AeaListObserver {

    /**
     * An Aea was added to the list.
     * @param aea the added Aea.
     */
    void onAeaAdded(Aea aea);

    /**
     * An Aea was removed from the list.
     * @param aea the removed Aea.
     */
    void onAeaRemoved(Aea aea);

    /**
     * The list has been synced with the Liveware Manager.
     */
    void onAeaListSynced();
}
