package com.aliyun.pai.simrank.utility;

import java.util.Arrays;

/**
 * Maps long keys to int values, keys kept sorted in a plain array and found by binary search. An
 * absent key reads as 0.
 */
public class LongSparseArray {

    private long[] keys;
    private int[] values;
    private int size;

    public LongSparseArray(int initialCapacity) {
        initialCapacity = Math.max(initialCapacity, 1);
        keys = new long[initialCapacity];
        values = new int[initialCapacity];
    }

    public void clear() {
        size = 0;
    }

    public int get(long key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i < 0 ? 0 : values[i];
    }

    /**
     * Puts the value under key, replacing the value of an existing key.
     */
    public void append(long key, int value) {
        int i = size > 0 && key <= keys[size - 1] ? Arrays.binarySearch(keys, 0, size, key) : ~size;
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    public int size() {
        return size;
    }

    public long keyAt(int index) {
        return keys[index];
    }

    public int valueAt(int index) {
        return values[index];
    }
}
