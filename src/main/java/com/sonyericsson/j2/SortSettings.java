package com.sonyericsson.j2;

import com.sonyericsson.j2.content.Aea;

import java.util.List;

/**
 * The order in which the Aeas are listed, one position per package name.
 */
public interface SortSettings {

    /**
     * Sort settings that store nothing. Every package gets the default position it is asked with.
     */
    SortSettings DUMMY_SORT_SETTINGS = new SortSettings() {
        @Override
        public void setOrder(String pkgName, int sequence) {
        }

        @Override
        public void setOrder(List<Aea> aeaList) {
        }

        @Override
        public int getOrder(String pkgName, int defaultSequence) {
            return defaultSequence;
        }

        @Override
        public void removeOrder(String pkgName) {
        }
    };

    /**
     * Store the position of one package.
     * @param pkgName the package name.
     * @param sequence the new position.
     */
    void setOrder(String pkgName, int sequence);

    /**
     * Store the positions of all packages in the list, in list order.
     * @param aeaList the Aeas in their new order.
     */
    void setOrder(List<Aea> aeaList);

    /**
     * Get the position of a package.
     * @param pkgName the package name.
     * @param defaultSequence returned when no position is stored for the package.
     * @return the stored position, or defaultSequence.
     */
    int getOrder(String pkgName, int defaultSequence);

    /**
     * Forget the position of a package.
     * @param pkgName the package name.
     */
    void removeOrder(String pkgName);
}
