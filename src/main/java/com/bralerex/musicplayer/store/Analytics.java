/*
 * Keeps shared objects in a SparseArray under integer keys, behind one instance that is created
 * eagerly.
 */
package com.bralerex.musicplayer.store;

import android.util.SparseArray;

/**
 * Not analytics: a process-wide store of objects by slot number, used from the main thread only.
 * Slot 0 holds the whole library, 1 the source of the current playback (an Integer), 2 the
 * current PlaybackSelection and 3 the Songs-tab queue.
 */
public class Analytics {

    /**
     * Created when the class loads, so getInstance always returns this same object and never null.
     */
    private static final Analytics sInstance = new Analytics();
    private final SparseArray<Object> slots = new SparseArray<>();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return sInstance;
    }

    /**
     * Returns null for a slot that was never set.
     */
    public Object get(int key) {
        return slots.get(key);
    }

    /**
     * Replaces whatever the slot held before.
     */
    public void put(int key, Object value) {
        slots.put(key, value);
    }
}
