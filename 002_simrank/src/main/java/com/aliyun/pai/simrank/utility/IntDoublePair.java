/*
 * Holds an immutable int key and its double value.
 */
package com.aliyun.pai.simrank.utility;

public class IntDoublePair {
    public IntDoublePair(int k, double v) {
        key = k;
        value = v;
    }
    public final int key;
    public final double value;
}
