/*
 * Stores the sine and cosine of 2π·3k/73 at index 3k and of 2π·6k/73 at index 6k for k from 0 to
 * 72, so sine(n·K) is the bin-K kernel for n below 73 and K of 3 or 6.
 */
package com.talnolix.ivrjack.algorithm;

public final class TrigTable73 {

    private static int size = 73, firstStep = 3, secondStep = 6;
    private static double[] sines, cosines;
    /**
     * The table holds 433 entries, (73 − 1)·6 + 1. Where both writes hit the same index they store
     * the same angle, and odd multiples of 3 above 216 stay 0.0.
     */
    private static int tableLength = (size - 1) * secondStep + 1;

    static {
        sines = new double[tableLength];
        cosines = new double[tableLength];
        for (int i = 0; i < size; ++i) {
            double firstSine = Math.sin(2 * Math.PI * i * firstStep / size);
            double secondSine = Math.sin(2 * Math.PI * i * secondStep / size);
            double firstCosine = Math.cos(2 * Math.PI * i * firstStep / size);
            double secondCosine = Math.cos(2 * Math.PI * i * secondStep / size);
            sines[i * firstStep] = firstSine;
            sines[i * secondStep] = secondSine;
            cosines[i * firstStep] = firstCosine;
            cosines[i * secondStep] = secondCosine;
        }
    }

    public static double sine(int index) {
        return sines[index];
    }

    public static double cosine(int index) {
        return cosines[index];
    }

}
