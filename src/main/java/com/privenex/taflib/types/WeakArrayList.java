package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of weakly held items (listeners, plugins): collected items drop out by themselves.
 * Iteration runs over a snapshot, so items may add or remove themselves while being notified.
 */
public class WeakArrayList<T> implements Iterable<T> {
    public static String TAG = WeakArrayList.class.getSimpleName();

    private final ArrayList<WeakReference<T>> mItems = new ArrayList<WeakReference<T>>();

    /** Adds the item unless it is already in the list; returns whether it was added. */
    public synchronized boolean addUnique(T item) {
        purge();
        if (item == null || indexOf(item) >= 0) return false;
        mItems.add(new WeakReference<T>(item));
        return true;
    }

    public synchronized boolean remove(Object item) {
        int i = indexOf(item);
        if (i < 0) return false;
        mItems.remove(i);
        return true;
    }

    public synchronized void clear() {
        mItems.clear();
    }

    public synchronized int size() {
        purge();
        return mItems.size();
    }

    /** The item at the index, or null when it has been collected since the last size(). */
    public synchronized T get(int index) {
        return mItems.get(index).get();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        ArrayList<T> snapshot = new ArrayList<T>(mItems.size());
        for (WeakReference<T> ref : mItems) {
            T item = ref.get();
            if (item != null) snapshot.add(item);
        }
        return snapshot.iterator();
    }

    private int indexOf(Object item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).get() == item) return i;
        }
        return -1;
    }

    private void purge() {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).get() == null) mItems.remove(i);
        }
    }
}
