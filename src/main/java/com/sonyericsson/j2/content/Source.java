package com.sonyericsson.j2.content;

import android.content.Intent;

import com.sonyericsson.j2.AhaIntentSender;

/**
 * Represents an information source (such as an application) for events.
 */
public class Source {
    private final int sourceId;
    private final String packageName;
    private final String name;
    private final String iconUri1;
    private final String iconUri2;
    private final String iconBlackWhiteUri;

    private final String action1;
    private final String action2;
    private final String action3;

    /**
     * Number of non-null action texts, from 0 to 3, set only in the constructor. It does not say
     * which slots are filled: with only action2 set it is 1, yet getActionText(0) returns null.
     */
    private int actionsCount;

    private final String actionIcon1;
    private final String actionIcon2;
    private final String actionIcon3;

    private final String mTtsStartingText;

    /**
     * Initializes a new source
     * @param sourceId The local ID of the source object.
     * @param packageName The package name of the .apk requested as
     *            input.
     * @param name The user visible name of the information
     *            source.
     * @param iconUri1
     * @param iconUri2
     * @param iconBlackWhiteUri
     */
    public Source(int sourceId, String packageName, String name,
            String iconUri1, String iconUri2,
            String iconBlackWhiteUri, String action1, String action2,
            String action3, String actionIcon1, String actionIcon2,
            String actionIcon3, String ttsStartingText) {
        this.sourceId = sourceId;
        this.iconUri1 = iconUri1;
        this.iconUri2 = iconUri2;
        this.iconBlackWhiteUri = iconBlackWhiteUri;
        this.packageName = packageName;
        this.name = name;
        this.action1 = action1;
        // An action icon is kept only when its action text is non-null. A given icon for a null
        // action is dropped.
        if (action1 != null) {
            actionsCount += 1;
            this.actionIcon1 = actionIcon1;
        } else {
            this.actionIcon1 = null;
        }
        this.action2 = action2;
        if (action2 != null) {
            actionsCount += 1;
            this.actionIcon2 = actionIcon2;
        } else {
            this.actionIcon2 = null;
        }
        this.action3 = action3;
        if (action3 != null) {
            actionsCount += 1;
            this.actionIcon3 = actionIcon3;
        } else {
            this.actionIcon3 = null;
        }
        this.mTtsStartingText = ttsStartingText;
    }

    /**
     * Gets the image id of the <b>first</b> icon of this Source.
     * @return the image id of the device-type
     */
    public String getIcon1() {
        return this.iconUri1;
    }

    /**
     * Gets the image id of the <b>second</b> icon of this Source.
     * @return the image id of the device-type
     */
    public String getIcon2() {
        return this.iconUri2;
    }

    /**
     * Gets the image id of the black and white icon of this Source.
     * @return the image id of the device-type
     */
    public String getIconBlackWhite() {
        return this.iconBlackWhiteUri;
    }

    /**
     * Checks if this object is the same as the given <code>o</code>
     * object by deferring to the <code>==</code> operator.
     * @param o The object to be compared with this.
     */
    @Override
    public boolean equals(Object o) {
        // Identity comparison, so two Source objects with the same id are not equal. The hashCode
        // inherited from Object stays consistent with this.
        return this == o;
    }

    /**
     * Returns the name of this source.
     */
    @Override
    public String toString() {
        return getName();
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the name of this source.
     */
    public String getName() {
        return name;
    }

    public int getActionsCount() {
        return actionsCount;
    }

    /**
     * Index is 0-based: 0 gives action1, 1 gives action2, 2 gives action3, and any other value
     * gives null.
     */
    public String getActionText(int actionId) {
        String text;
        switch (actionId) {
        case 0:
            text = action1;
            break;
        case 1:
            text = action2;
            break;
        case 2:
            text = action3;
            break;
        default:
            text = null;
        }
        return text;
    }

    public String getActionIcon(int actionId) {
        String text;
        switch (actionId) {
        case 0:
            text = actionIcon1;
            break;
        case 1:
            text = actionIcon2;
            break;
        case 2:
            text = actionIcon3;
            break;
        default:
            text = null;
        }
        return text;
    }

    /**
     * Returns the slot's name, not its text. The name is sent as the "action" extra.
     */
    public String getAction(int actionId) {
        String text;
        switch (actionId) {
        case 0:
            text = "action_1";
            break;
        case 1:
            text = "action_2";
            break;
        case 2:
            text = "action_3";
            break;
        default:
            text = null;
        }
        return text;
    }

    /**
     * @param ahaIntentSender
     * @param eventId
     * @param actionIndex
     * @param extensionKey
     */
    public void sendActionIntent(AhaIntentSender ahaIntentSender, int eventId, int actionIndex, String extensionKey) {
        Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL");
        // Limits the broadcast to the source's own package. The "action" extra is null when
        // actionIndex is outside 0 to 2.
        intent.setPackage(packageName);
        intent.putExtra("event_id", eventId);
        intent.putExtra("source_id", sourceId);
        intent.putExtra("action", getAction(actionIndex));
        intent.putExtra("extension_key", extensionKey);
        ahaIntentSender.sendBroadcast(intent);
    }

    public String getTtsStartingText() {
        return this.mTtsStartingText;
    }
}
