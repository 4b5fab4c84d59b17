/*
 * Stores the sine and cosine of 2π·k/24 at index k for k from 0 to 23, and of 2π·2k/24 at index
 * 2k, so sine(n·K) is the bin-K kernel for n below 24 and K of 1 or 2.
 */
package com.talnolix.ivrjack.algorithm;

public class TrigTable24 {

    private static int size = 24, firstStep = 1, secondStep = 2;
    private static double[] sines, cosines;
    /**
     * The table holds 47 entries, (24 − 1)·2 + 1. Indices that are never written stay 0.0, for
     * example odd indices above 23.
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
