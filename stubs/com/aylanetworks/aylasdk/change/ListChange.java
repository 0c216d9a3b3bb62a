/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): devices added to and removed (by DSN)
 * from a list.
 */
package com.aylanetworks.aylasdk.change;

import com.aylanetworks.aylasdk.AylaDevice;

import java.util.List;
import java.util.Set;

public class ListChange extends Change {
    private final List<AylaDevice> mAddedItems;
    private final Set<String> mRemovedIdentifiers;

    public ListChange(List<AylaDevice> addedItems, Set<String> removedIdentifiers) {
        super(ChangeType.List);
        mAddedItems = addedItems;
        mRemovedIdentifiers = removedIdentifiers;
    }

    public List<AylaDevice> getAddedItems() {
        return mAddedItems;
    }

    public Set<String> getRemovedIdentifiers() {
        return mRemovedIdentifiers;
    }
}
