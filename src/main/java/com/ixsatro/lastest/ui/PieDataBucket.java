package com.ixsatro.lastest.ui;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the latest pie items of each group, keyed by item tag (0 installs, 1 downloads,
 * 2 opened apps, 3 photos). PieLoaderThread fills it on its own thread; PieViewGroup reads it on
 * the main thread.
 */
public class PieDataBucket {
    /**
     * One bucket for the whole process, created on first use.
     */
    private static PieDataBucket mInstance;
    private final SparseArray<List<PieBaseView>> mItems = new SparseArray<List<PieBaseView>>();

    public static synchronized PieDataBucket getInstance() {
        if (mInstance == null) {
            mInstance = new PieDataBucket();
        }
        return mInstance;
    }

    /**
     * Replaces the group's items.
     */
    public synchronized void addItem(int tag, List<PieBaseView> list) {
        // The list is kept as given, not copied, so later changes by the caller show through
        // getItems.
        mItems.put(tag, list);
    }

    /**
     * The group's items, an empty list when the group was never loaded.
     */
    public synchronized List<PieBaseView> getItems(int tag) {
        List<PieBaseView> list = mItems.get(tag);
        // The empty list is new on each call; adding to it stores nothing.
        return list != null ? list : new ArrayList<PieBaseView>();
    }
}
