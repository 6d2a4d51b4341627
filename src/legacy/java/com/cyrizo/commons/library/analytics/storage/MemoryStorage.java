/*
 * Keeps events in insertion order in a list, with the oldest at index 0, so getNext peeks at the
 * oldest and remove drops from the front. It has no locking of its own; Analytics synchronizes on
 * the storage object around its calls.
 */
package com.cyrizo.commons.library.analytics.storage;

import com.cyrizo.commons.library.analytics.AnalyticsBundle;

import java.util.ArrayList;

/**
 * This class provides non-persistent storage of Analytics events.
 *
 */
public class MemoryStorage implements QueueStorage {

    private ArrayList<AnalyticsBundle> mStorage;

    public MemoryStorage() {
        mStorage = new ArrayList<>();
    }

    @Override
    public void add(AnalyticsBundle data) {
        if (data != null)
            this.mStorage.add(data);
    }

    @Override
    public AnalyticsBundle getNext() {
        if (mStorage.size() == 0)
            return null;

        return this.mStorage.get(0);
    }

    @Override
    public AnalyticsBundle[] getAll() {
        if (mStorage.size() == 0)
            return new AnalyticsBundle[0];

        AnalyticsBundle[] dataList = new AnalyticsBundle[mStorage.size()];
        mStorage.toArray(dataList);
        return dataList;
    }

    @Override
    public void remove(int count) {
        // Clamps to the current size, so remove(5) on three events empties the list, and a zero or
        // negative count removes nothing.
        int max = mStorage.size() < count ? mStorage.size() : count;
        for (int i = 0; i < max; i++)
            mStorage.remove(0);
    }

    @Override
    public int size() {
        return mStorage.size();
    }
}
