/*
 * A map from int keys to values kept in two parallel sorted arrays. Lookups binary-search the
 * first size slots. append either adds a key past the last one or shifts the tail to insert in
 * place. Both arrays grow together by doubling, and the index accessors walk entries in key order.
 */
package com.aliyun.pai.simrank.utility;

import java.util.Arrays;

/**
 * Maps int keys to objects, keys kept sorted in a plain array and found by binary search.
 */
public class SparseArray<E> {

    /**
     * Only the first size slots count, and their keys stay strictly ascending, as binarySearch
     * requires.
     */
    private int[] keys;
    private Object[] values;
    private int size;

    public SparseArray() {
        this(10);
    }

    public SparseArray(int initialCapacity) {
        // A capacity of at least 1 means the doubling in insert can never stay at 0.
        initialCapacity = Math.max(initialCapacity, 1);
        keys = new int[initialCapacity];
        values = new Object[initialCapacity];
    }

    public void clear() {
        // Nulling the used value slots drops the references to the old values. Keys need no
        // clearing because size bounds every search.
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    public E get(int key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i < 0 ? valueIfKeyNotFound : (E) values[i];
    }

    public boolean contains(int key) {
        return Arrays.binarySearch(keys, 0, size, key) >= 0;
    }

    /**
     * Puts the value under key, replacing the value of an existing key. Appending keys in
     * increasing order is the fast path.
     */
    public void append(int key, E value) {
        // A key above the last one skips the search. For example, appending 1, 5 and 9 never
        // searches; appending 3 afterwards searches, gets -2, and inserts at index 1.
        if (size > 0 && key <= keys[size - 1]) {
            int i = Arrays.binarySearch(keys, 0, size, key);
            if (i >= 0) {
                values[i] = value;
                return;
            }
            insert(~i, key, value);
            return;
        }
        insert(size, key, value);
    }

    private void insert(int index, int key, E value) {
        if (size == keys.length) {
            // With the default capacity of 10, the 11th key doubles the arrays to 20.
            int capacity = size * 2;
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        // Shifts the tail right by one slot; when index equals size this copies nothing.
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }

    public int size() {
        return size;
    }

    /**
     * keyAt and valueAt do not check index against size. Slots past size hold stale keys, or null
     * values after a clear.
     */
    public int keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        return (E) values[index];
    }
}
