/*
 * Stores an int sort position per package name, using each package name directly as the key in the
 * SharedPreferences passed in. Each write opens one editor and commits once, so a whole-list
 * reorder is saved in a single commit.
 */
package com.sonyericsson.j2;

import android.content.SharedPreferences;

import com.sonyericsson.j2.content.Aea;

import java.util.List;

public class StoredSortSettings implements SortSettings {
    private SharedPreferences mPreferences;

    public StoredSortSettings(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public void setOrder(String pkgName, int sequence) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(pkgName, sequence);
        editor.commit();
    }


    @Override
    public void setOrder(List<Aea> aeaList) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // The counter advances only for non-internal entries, so they get consecutive positions
        // from 0 and internal ones lose any stored position. For example, [A, internal B, C]
        // stores A=0 and C=1 and removes B.
        int counter = 0;
        for (Aea aea : aeaList) {
            if (!aea.isInternal()) {
                editor.putInt(aea.getPackageName(), counter);
                counter++;
            } else {
                editor.remove(aea.getPackageName());
            }
        }
        editor.commit();
    }

    @Override
    public int getOrder(String pkgName, int defaultSequence) {
        // Returns defaultSequence when no position is stored for the package.
        return mPreferences.getInt(pkgName, defaultSequence);
    }

    @Override
    public void removeOrder(String pkgName) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(pkgName);
        editor.commit();
    }

}
