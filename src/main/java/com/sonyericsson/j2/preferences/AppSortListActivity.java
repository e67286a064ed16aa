package com.sonyericsson.j2.preferences;

import android.os.Bundle;

import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.R;
import com.sonyericsson.j2.content.Aea;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing a list of the currently installed applications.
 * This list can be re-ordered by drag and drop and the new order
 * is then saved.
 */
public class AppSortListActivity extends SortableAeaListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.sort_applications);
    }

    @Override
    protected List<Aea> getAeaList() {
        List<Aea> ret = ((Aha)getApplicationContext()).getAhaEngine().getAeaProvider().getAppList();

        // Remove installed internal apps
        List<Aea> removeList = new ArrayList<Aea>();
        for (Aea a : ret) {
            // Internal apps are collected first and removed after the loop, because removing from
            // the list while iterating over it would throw ConcurrentModificationException.
            if (a.isInternal()) {
                removeList.add(a);
            }
        }
        ret.removeAll(removeList);

        return ret;
    }

    @Override
    protected void setAeaOrder(Aea aea, int toIndex) {
        AhaSettings ahaSettings = getAhaEngine().getAhaSettings();
        // The saved order is keyed by package name, so the same app keeps its position wherever it
        // appears.
        ahaSettings.setAppOrder(aea.getPackageName(), toIndex);
    }
}
