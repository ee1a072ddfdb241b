package com.aliyun.pai.simrank.utility;

/**
 * An (int, int) pair with value equality, used as a matrix cell key. convertToLong packs a pair
 * into one long (key in the high 32 bits), and valueOf unpacks it.
 */
public class IntPair {

    private final int key;
    private final int value;

    public IntPair(int key, int value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    public static long convertToLong(int row, int col) {
        return ((long) row << 32) | (col & 0xFFFFFFFFL);
    }

    public static IntPair valueOf(long pair) {
        return new IntPair((int) (pair >>> 32), (int) pair);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntPair)) {
            return false;
        }
        IntPair other = (IntPair) o;
        return key == other.key && value == other.value;
    }

    @Override
    public int hashCode() {
        return 31 * key + value;
    }
}
