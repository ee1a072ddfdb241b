package com.aliyun.pai.simrank.utility;

public class Quantify {
    /**
     * One quantization step: 1 / (2^31 - 1).
     */
    private static final double S = 1.0 / Integer.MAX_VALUE;

    /**
     * Truncates toward zero, so 0.5 becomes 1073741823. The narrowing cast clamps values outside
     * [-1, 1] to the int limits.
     */
    public static int quantize(double value) {
        // value in [-1, 1] -> [-0x7FFFFFFF, 0x7FFFFFFF]
        return (int)(value / S);
    }

    public static double dequantize(int value) {
        return value * S;
    }

    /**
     * For non-negative inputs, unpair inverts this: pair(3,2)=14 and pair(2,3)=11. The result
     * overflows int once max(a,b) reaches 46340.
     */
    public static int pair(final int a, final int b) {
        return a >= b ? a * a + a + b : a + b * b;
    }

    public static IntPair unpair(final int z) {
        final int sqrtz = (int) Math.sqrt(z);
        final int sqz = sqrtz * sqrtz;
        return ((z - sqz) >= sqrtz) ?
                new IntPair(sqrtz, (z - sqz - sqrtz)) :
                new IntPair((z - sqz), sqrtz);
    }

    /**
     * Maps signed values to non-negative ones (0,-1,1,-2 become 0,1,2,3), pairs them, then halves.
     * The pair is read as unsigned before halving, so it may pass the signed range. Mixed-sign
     * inputs map to negative results.
     */
    public static long PerfectlyHashThem(int a, int b) {
        final long A = (a >= 0 ? 2L * a : (-2L * a - 1L));
        final long B = (b >= 0 ? 2L * b : (-2L * b - 1L));
        final long C = ((A >= B ? A * A + A + B : A + B * B) >>> 1);
        return a < 0 && b < 0 || (a >= 0 && b >= 0) ? C : -C - 1;
    }

    public static int PerfectlyHashThem(short a, short b) {
        final int A = (a >= 0 ? 2 * a : (-2 * a - 1));
        final int B = (b >= 0 ? 2 * b : (-2 * b - 1));
        final int C = ((A >= B ? A * A + A + B : A + B * B) >>> 1);
        return a < 0 && b < 0 || (a >= 0 && b >= 0) ? C : -C - 1;
    }

    public static void main(String[] args) {
        System.out.println(Quantify.quantize(0.0));
        System.out.println(Quantify.dequantize(0));

        // pack two values in 0-65535 into one int as shifted shorts, then unpack them
        int i1 = 0x0000;
        int i2 = 0xFFFF;
        int i = ((short)((i1) - (1 << 15)) << 16) | ((short)((i2) - (1 << 15)) & 0xFFFF);
        short s1 = (short)(i >> 16);
        short s2 = (short)i;
        System.out.println(s1);
        System.out.println(s2);
        System.out.println(s1 - Short.MIN_VALUE);
        System.out.println(s2 - Short.MIN_VALUE);

    }
}
