package com.sonyericsson.j2.content;

import android.content.Context;
import android.util.TimingLogger;

import com.sonyericsson.j2.AeaListObserver;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * AEA Provider is the abstract base class for different kinds of AEA source
 * implementations.
 */
public abstract class AeaProvider {

    /** Settings holding the enabled state of the AEAs. */
    private final AhaSettings ahaSettings;

    /**
     * Field containing all AEAs known to the system.
     */
    private ArrayList<Aea> lwmAeaList;

    /** Field containing the AEAs, that are enabled for control. */
    private final List<Aea> appList;

    /** Field containing the AEAs, that are enabled for notifications. */
    private final List<Aea> notificationAeaList;

    /**
     * Must match lwmAeaList position for position, so it is rebuilt whenever that list is
     * replaced. If a package name appears twice, the entry put last wins.
     */
    private final Hashtable<String, Integer> packageNames; // Integer is an index to lwmAeaList

    private final Context context;

    /** The EmptyAea is used when there are no apps to show. */
    private final EmptyAea emptyWidget;

    /**
     * Observer containing methods, that are run when the settings of AEAs are
     * changed.
     */
    private final AhaSettings.AhaSettingsObserver settingsObserver = new AhaSettings.AhaSettingsObserver() {

        @Override
        public void onWidgetEnabledDisabled(String pkgName) {
            // getAea returns null for a package not in the full list, and the enable methods skip
            // null, so settings changes for unknown packages are ignored.
            enableWidget(getAea(pkgName), ahaSettings.isWidgetEnabled(pkgName));
        }

        @Override
        public void onShowAeaInNewEventFlowChanged(String pkgName) {
            // Nothing to do.
        }

        @Override
        public void onCallNotificationChanged() {
            // Dummy implementation.
        }

        @Override
        public void onAeaEnabledDisabled(String pkgName) {
            // A package not yet in the full list gets no list change here; populateAndSortAeaLists
            // applies its setting on the next add or sync.
            enableAea(getAea(pkgName), ahaSettings.isAeaEnabled(pkgName));
        }

        @Override
        public void onTtsLanguageChanged() {
            // Dummy implementation.
        }

    };

    /** Observer used for widget image update requests from the application. */
    protected WidgetImageUpdateObserver widgetImageUpdateObserver;

    /** The priority comparator for the apps based on their appSortOrder. */
    protected final Comparator<Aea> appComparator = new Comparator<Aea>() {

        @Override
        public int compare(Aea aea1, Aea aea2) {
            // Lower appSortOrder sorts first. For example, orders 3, 1 and 2 give the sequence 1,
            // 2, 3.
            Integer appSortOrder1 = aea1.getAppSortOrder();
            Integer appSortOrder2 = aea2.getAppSortOrder();
            return appSortOrder1.compareTo(appSortOrder2);
        }
    };

    /** Longest refresh time so far, in milliseconds. */
    int worstRefresh = 0;

    /**
     * Iterated directly while holding the lock, so an observer must not add or remove listeners
     * from inside a callback.
     */
    private final List<AeaListObserver> mObservers;

    /**
     * Constructor for AeaProvider.
     * @param ahaSettings Instance of AhaSettings used by AeaProvider.
     * @param aeaFactory Instance of AeaFactory used by AeaProvider.
     * @param context the context
     */
    public AeaProvider(AhaSettings ahaSettings, AeaFactory aeaFactory, Context context) {
        this.ahaSettings = ahaSettings;

        lwmAeaList = new ArrayList<Aea>();
        appList = new ArrayList<Aea>();
        notificationAeaList = new ArrayList<Aea>();
        packageNames = new Hashtable<String, Integer>();

        this.context = context;

        emptyWidget = aeaFactory.createEmptyWidget(this);

        this.ahaSettings.addObserver(settingsObserver);

        mObservers = new LinkedList<AeaListObserver>();
    }

    /**
     * Common part for enabling an AEA in a list. Works for both
     * {@link #appList} and {@link #notificationAeaList}.
     *
     * @param list The list to operate upon.
     * @param comparator The comparator used to sort the list.
     * @param aea The AEA to enable. {@code null} is safe.
     * @param isEnabled {@code true} if enabled, {@code false} otherwise.
     */
    private synchronized void enableInList(List<Aea> list,
            Comparator<Aea> comparator,
            /* @Nullable */ Aea aea,
            boolean isEnabled) {
        if (aea == null) {
            AhaLog.d("Skipped %s null AEA.", isEnabled ? "enable" : "disable");
            return;
        }
        // indexOf uses equals, so an equal but distinct instance counts as already present.
        int      index = list.indexOf(aea);
        if (isEnabled) {
            if (index == -1) {
                list.add(aea);
                AhaLog.d("Added %s to %s.", aea.getName(), getListName(list));
            } else {
                AhaLog.d("Already in list as %s", aea.getName());
                return;
            }
        } else {
            if (index != -1) {
                list.remove(index);
                AhaLog.d("Removed %s from %s.", aea.getName(), getListName(list));
            } else {
                AhaLog.d("Already disabled %s.", aea.getName());
                return;
            }
        }
        // The sort runs only after a real add or remove. The early returns leave the existing
        // order untouched.
        Collections.sort(list, comparator);
    }

    /**
     * Get a list name, but only have some nice strings for readable applist and
     * notificationAeaList.
     *
     * @param list A list that we want to know the name, to display in logs.
     * @return A string describing the list.
     */
    private Object getListName(List<Aea> list) {
        // Compares by identity, so only the two field instances get readable names in the log.
        if (list == appList) {
            return "AppList";
        } else if (list == notificationAeaList) {
            return "NotificationList";
        }
        return "Unknown list";
    }

    /**
     * Method used for handling when the widget for an AEA is enabled or disabled.
     * @param aea AEA whose widget should be enabled or disabled.
     * @param isEnabled Flag indicating if the widget should be enabled or disabled.
     */
    private void enableWidget(Aea aea, boolean isEnabled) {
        // Intentionally empty.
    }

    /**
     * Checks if the AEA belongs in the app list. May be overridden by subclasses.
     *
     * @param aea Aea to check.
     * @return Flag indicating if aea is valid for the app list.
     */
    protected boolean isValidForAppList(Aea aea) {
        return aea.usesControlApi();
    }

    /**
     * Checks if the AEA belongs in the widget list. May be overridden by subclasses.
     *
     * @param aea Aea to check.
     * @return Flag indicating if aea is valid for the widget list.
     */
    protected boolean isValidForWidgetList(Aea aea) {
        return aea.usesNotificationApi() || aea.usesWidgetApi();
    }

    /**
     * Method used to check if specified AEA belongs in the notification list.
     *
     * @param aea AEA to check.
     * @return Flag indicating if AEA is valid for the notification list.
     */
    protected boolean isValidForNotificationList(Aea aea) {
        return aea.usesNotificationApi();
    }

    /**
     * Adds/removes AEA into/from the app list.
     *
     * @param aea The aea to enable. May be {@code null}.
     * @param isEnabled Flag indicating whether the aea shall be enabled (true) or disabled (false).
     */
    private void enableApp(/* @Nullable */ Aea aea, boolean isEnabled) {
        AhaLog.d("*** enableApp");
        if (aea == null) {
            AhaLog.d("AeaProvider > enableApp: Aea is null");
            return;
        }

        // AEAs without the control API are never placed in appList, so the enabled flag has no
        // effect on them here.
        if (isValidForAppList(aea)) {
            enableInList(appList, appComparator, aea, isEnabled);
            // Runs even when enableInList changed nothing, so the stored order always reflects
            // appList.
            saveAppOrder();
            if (!isEnabled) {
                // Runs after saveAppOrder, so the stored entry for a disabled app is dropped once
                // appList no longer holds it.
                ahaSettings.removeAppOrder(aea.getPackageName());
            }
        }
    }

    /**
     * <p>
     * <b>Specific for Notification AEAs </b>
     * <br>
     * Adds/removes AEA into/from Notification AEA list.
     * </p>
     *
     * @param aea The aea to enable. May be {@code null}.
     * @param isEnabled Flag indicating whether the aea shall be enabled (true) or disabled (false).
     */
    private void enableNotificationAea(/* @Nullable */ Aea aea, boolean isEnabled) {
        if (aea == null) {
            AhaLog.d("AeaProvider > enableNotificationAea: Aea is null");
            return;
        }

        if (isValidForNotificationList(aea)) {
            enableInList(notificationAeaList, appComparator, aea, isEnabled);
        }
    }

    /**
     * Method used for handling when an AEA is enabled or disabled.
     *
     * @param aea AEA to be enabled or disabled.
     * @param isEnabled Flag indicating if the AEA should be enabled or disabled.
     */
    protected void enableAea(/* @Nullable */ Aea aea, boolean isEnabled) {
        AhaLog.d("enableAea called");
        if (aea == null) {
            AhaLog.d("AeaProvider > enableAea: Aea is null");
            return;
        }

        if (enabledInSettingsToShowInWidgetList(aea)) {
            enableWidget(aea, isEnabled);
        }

        // The two lists are handled independently, so one AEA can be in both.
        enableApp(aea, isEnabled);
        enableNotificationAea(aea, isEnabled);
    }

    /**
     * Checks if the widget of the AEA is enabled in the settings. May be overridden.
     * @param aea AEA to check.
     * @return Flag indicating if the widget is enabled.
     */
    protected boolean enabledInSettingsToShowInWidgetList(Aea aea) {
        return ahaSettings.isWidgetEnabled(aea.getPackageName());
    }

    /**
     * Adds the AEA provided as parameter into the internal list of AEAs.
     *
     * @param aea AEA which should be added in the internal list.
     */
    public void addAea(Aea aea) {
        lwmAeaList.add(aea); // Add AEA to internal list.
        // The AEA was just appended, so this is normally size - 1. For example, after appending to
        // three entries it is 3. If an equal element is already in the list, indexOf returns that
        // earlier position.
        packageNames.put(aea.getPackageName(), lwmAeaList.indexOf(aea)); // Add package name.

        // Rebuilds both lists from settings rather than enabling one entry, so the new AEA appears
        // only if it is enabled.
        populateAndSortAeaLists(); // Add to App list.

        AhaLog.d("Added aea name=%s, package=%s", aea.getName(), aea.getPackageName());
    }

    /**
     * Syncs the list of AEAs that have been installed in the system with the list of AEAs that the
     * client application is actually using, adding or removing the needed AEAs.
     *
     * @param newAeaList New AEA list that is going to be current list.
     */
    public void syncAeaList(ArrayList<Aea> newAeaList) {
        TimingLogger timings = new TimingLogger("MisiAha", "syncAeaList");
        List<Aea> aeasWithoutInitialImage = new LinkedList<Aea>();

        int counter = 0;
        timings.addSplit("Creating aeasWithoutInitialImage.");
        for (Aea newAea : newAeaList) {
            timings.addSplit("Looping over new aeas.");
            String pkgName = newAea.getPackageName();

            timings.addSplit("Getting packageName.");
            Aea existingAea = getAea(pkgName);
            timings.addSplit("Getting existing Aea.");

            // A null existingAea fails instanceof and falls through to the insert branch. An
            // existing AEA that is not an LwmAea matches neither branch.
            if (existingAea instanceof LwmAea) {
                // A matching lwmId keeps the existing instance, so references observers already
                // hold stay valid.
                if (existingAea.getLwmId() == newAea.getLwmId()) {
                    // Update (copy properties over to existingAea) existingAea recursively.
                    AhaLog.d("  Updated aea, %s.", newAea.getPackageName());
                    existingAea.copy(newAea);
                    // counter tracks the for-each position, so the kept instance goes into the
                    // slot newAea came from.
                    newAeaList.set(counter, existingAea); // Update into the list that will be saved as lwmAeaList.
                    // The new instance is replaced by existingAea, so detach its observer.
                    newAea.removeEventObserver();
                } else {
                    // Replace
                    AhaLog.d("  Replaced aea, %s.", newAea.getName());
                    // The old instance is reported to observers only through the removal loop
                    // below. The new one gets no onAeaAdded.
                    if (newAea.usesWidgetApi()) {
                        aeasWithoutInitialImage.add(newAea);
                    }
                }
            } else if (existingAea == null) {
                // Insert.
                AhaLog.d(" Added aea, %s.", newAea.getName());
                // The widget of a new notification AEA defaults to disabled, unless the user has
                // already set it.
                if (newAea.usesNotificationApi()
                        && !ahaSettings.isWidgetEnabledSet(newAea.getPackageName())) {
                    ahaSettings.enableWidget(newAea.getPackageName(), false);
                }
                if (newAea.usesWidgetApi()) {
                    aeasWithoutInitialImage.add(newAea);
                }
                notifyAeaAdded(newAea);
            }
            timings.addSplit("Adding Aea.");
            counter++;
        }

        // Delete elements that were in the aea list, but not in new aea list.
        for (Aea existingAea : lwmAeaList) {
            // contains uses equals. Instances swapped back in above are therefore kept, and only
            // entries absent from the new list are detached.
            if (!newAeaList.contains(existingAea)) {
                AhaLog.d("Deleted aea, %s.", existingAea.getName());
                // Remove from provider, no longer used.
                existingAea.removeEventObserver();
                notifyAeaRemoved(existingAea);
            }
        }
        timings.addSplit("Deleting old Aeas.");

        // Update aea list.
        lwmAeaList = newAeaList;

        // Update package names
        packageNames.clear();
        // Indices follow the new list order. For example, [a, b, c] maps a=0, b=1, c=2.
        int nameIndex = 0;
        for (Aea a : lwmAeaList) {
            packageNames.put(a.getPackageName(), nameIndex++);
        }
        timings.addSplit("Adding the packageNames.");

        // Must follow the lwmAeaList swap, because it reads the full list to rebuild appList and
        // notificationAeaList.
        populateAndSortAeaLists(); // App list and notification AEA list.
        timings.addSplit("Populating and sorting.");

        // Only enabled control AEAs get the observer, because appList holds nothing else.
        for (Aea aea : appList) {
            if (aea.usesWidgetApi()) {
                aea.setWidgetImageUpdateObserver(widgetImageUpdateObserver);
            }
        }
        timings.addSplit("Setting widget image update obsevers.");

        for (Aea aea : aeasWithoutInitialImage) {
            // Only request images for AEAs that are still in the package name list.
            if (packageNames.containsKey(aea.getPackageName())) {
                aea.sendWidgetRefreshImageStartIntent();
            }
        }
        timings.addSplit("Sending widget refresh intents.");
        timings.dumpToLog();

        AhaLog.d("*** syncAeaList");
        // Sent last, so observers see the final lists and package names.
        notifyAeaListSynced();
    }

    /**
     * Looks up the index of an AEA in the full list.
     * @param pkgName The package name of the AEA.
     * @return The index in {@link #lwmAeaList}, or -1 if not found.
     */
    private int getAeaIndexForPackageNameInFullList(String pkgName) {
        // A missing key maps to -1, which getAea turns into null.
        Integer index = packageNames.get(pkgName);
        return (index != null ? index.intValue() : -1);
    }

    /**
     * Returns the AEA specified by the package name argument or null if no such AEA exists in the
     * full list of AEAs. This does not say anything about the AEA being enabled or not.
     *
     * @param pkgName The package name of AEA to get.
     * @return AEA matching the parameter, {@code null}
     *             otherwise.
     */
    public Aea getAea(String pkgName) {
        int index = getAeaIndexForPackageNameInFullList(pkgName);
        return index > -1 ? lwmAeaList.get(index) : null;
    }

    /**
     * Function used to get all AEAs in the internal list, i.e. all AEAs which have been installed
     * in the system.
     *
     * @return List of AEAs installed in the system.
     */
    public List<Aea> getLwmAeaList() {
        // Returns the live list. After a sync the field points to a new list, so a reference
        // obtained earlier keeps showing the old contents.
        return lwmAeaList;
    }

    /**
     * Adds enabled AEAs from the internal list into the lists of AEAs used by the message center
     * and sorts them accordingly.
     */
    private synchronized void populateAndSortAeaLists() {
        // TimingLogger writes its splits only when the tag is loggable at verbose level.
        TimingLogger timings = new TimingLogger("MisiAha", "populateAndSortAeaLists");
        appList.clear();
        notificationAeaList.clear();
        timings.addSplit("Clearing lists");
        for (int i = 0; i < lwmAeaList.size(); ++i) {
            Aea aea = lwmAeaList.get(i);
            String pkgName = aea.getPackageName();
            // Only enabled AEAs are listed.
            if (ahaSettings.isAeaEnabled(pkgName)) {

                if (isValidForAppList(aea)) {
                    AhaLog.d("Adding %s to control list.", aea.getName());
                    appList.add(aea);
                }
                if (isValidForNotificationList(aea)) {
                    AhaLog.d("Adding %s to notification list.", aea.getName());
                    notificationAeaList.add(aea);
                }

            }
        }
        timings.addSplit("Adding to lists.");

        timings.addSplit("Enabling NewEvent.");
        // Only appList is sorted here. notificationAeaList keeps lwmAeaList order until
        // enableInList re-sorts it.
        sortAeaLists();
        timings.addSplit("Sorting lists.");
        saveAppOrder();
        timings.addSplit("Saving orders.");
        timings.dumpToLog();
    }

    /**
     * Sorts the app list by the priority value of the Aea:s.
     */
    private void sortAeaLists() {
        Collections.sort(appList, appComparator);
    }

    /**
     * Saves the order of the Aea:s in the app list to the settings.
     */
    private synchronized void saveAppOrder() {
        // Receives the live appList, so it must run after every change to appList's order or
        // content.
        ahaSettings.setAppOrder(appList);
    }

    /**
     * Iterates over all enabled AEA objects and calls for the WidgetApi to send intents to update
     * widget image text bitmaps.
     */
    public void refreshGraphics() {
        // The empty widget is refreshed first, independent of whether appList has entries.
        if (emptyWidget != null) {
            emptyWidget.refreshWidgetImage();
        }
        // Only enabled control AEAs that use the widget API are refreshed.
        for (Aea aea : appList) {
            if (aea.usesWidgetApi()) {
                aea.refreshWidgetImage();
            }
        }
    }

    /**
     * Refresh the AEA list.
     */
    public void refresh() {
        long start = System.currentTimeMillis();

        syncAeaList(getExtensions());

        // Runs after the sync, so only settings for package names in the new list are kept.
        ahaSettings.removeNonMatchingPackageNames(packageNames.keySet());

        // The difference is cast to int. For example, 1,250 ms is kept as 1250, and worstRefresh
        // keeps the largest value seen.
        int elapsed = (int) (System.currentTimeMillis() - start);
        AhaLog.d("Refreshing AEA list took %d ms.", elapsed);
        worstRefresh = Math.max(worstRefresh, elapsed);
        AhaLog.d("Worst refresh took %d ms, last %d ms.", worstRefresh, elapsed);
    }

    protected abstract ArrayList<Aea> getExtensions();

    /**
     * Returns the list of installed Aea:s that are in the "applist". This is
     * enabled and regular Aea:s.
     *
     * @return A list of enabled regular Aea:s
     */
    public List<Aea> getAppList() {
        // Returns the live list, which the provider clears and refills on every sync or add.
        return appList;
    }

    /**
     * @return True if application tile list is empty, otherwise false.
     */
    public boolean isAppListEmpty() {
        return (appList.size() == 0);
    }

    /**
     * @return True if notification tile list is empty, otherwise false.
     */
    public boolean isNotificationAeaListEmpty() {
        return (notificationAeaList.size() == 0);
    }

    /**
     * Method used to set observer used for widget image update requests from the application.
     *
     * @param widgetImageUpdateObserver Observer to be used for widget image update requests.
     */
    public void setWidgetImageUpdateObserver(WidgetImageUpdateObserver widgetImageUpdateObserver) {
        this.widgetImageUpdateObserver = widgetImageUpdateObserver;
    }

    public synchronized void addListener(AeaListObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void removeListener(AeaListObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Callbacks run while holding this provider's lock.
     */
    private synchronized void notifyAeaAdded(Aea ext) {
        for (AeaListObserver o : mObservers) {
            o.onAeaAdded(ext);
        }
    }

    private synchronized void notifyAeaRemoved(Aea ext) {
        for (AeaListObserver o : mObservers) {
            o.onAeaRemoved(ext);
        }
    }

    private synchronized void notifyAeaListSynced() {
        for (AeaListObserver o : mObservers) {
            o.onAeaListSynced();
        }
    }

}
