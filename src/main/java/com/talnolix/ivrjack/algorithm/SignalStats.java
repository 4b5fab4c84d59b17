/*
 * Computes integer statistics over a sample slice: the sum of squares, the squared sum over
 * length, their difference (length times the variance), and that difference over length, all with
 * truncating division.
 */
package com.talnolix.ivrjack.algorithm;

public class SignalStats {

    public static long energy(short[] data, int offset, int length) {
        long res = 0;
        for (int i = 0; i < length; ++i) {
            res += data[i + offset] * data[i + offset];
        }
        return res;
    }

    public static long squareOfSum(short[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; ++i) {
            sum += data[i + offset];
        }
        // A length of 0 throws ArithmeticException here.
        return sum * sum / length;
    }

    public static long scatter(short[] data, int offset, int length) {
        return energy(data, offset, length) - squareOfSum(data, offset, length);
    }

    public static long variance(short[] data, int offset, int length) {
        return scatter(data, offset, length) / length;
    }
}
