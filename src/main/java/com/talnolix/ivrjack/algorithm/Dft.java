/*
 * Computes single discrete Fourier transform bins by summing each sample times a cos − i·sin
 * kernel read from precomputed tables, using a small mutable Complex type for the sums. Every bin
 * method reads its table at index n·K, so a bin gives the true kernel only where those products
 * land on stored entries: K of 0, 3 or 6 over at most 73 samples with TrigTable73, and K of 0, 1
 * or 2 over at most 24 with TrigTable24. Complex add, addComponents and multiply change the
 * receiver and return it, so each sum is built in place.
 */
package com.talnolix.ivrjack.algorithm;

public class Dft {

    public static Complex[] transform(Complex[] data) {
        int N = data.length;
        Complex[] res = new Complex[N];
        for (int K = 0; K < N; ++K) {
            // Each output bin comes from its own computeBin call, so the table rules above apply
            // to every K from 0 to N−1.
            res[K] = computeBin(data, K);
        }
        return res;
    }

    public static Complex computeBin(Complex[] data, int K) {
        int N = data.length;
        Complex sum = new Complex(0, 0);
        for (int n = 0; n < N; ++n) {
            // The kernel object is the one multiplied, so data[n] is left unchanged; sum then
            // absorbs the product.
            sum.add(new Complex((float) TrigTable73.cosine(n * K), (float) -TrigTable73.sine(n * K)).multiply(data[n]));
        }
        return sum;
    }

    public static Complex spectrum(short[] data, int K) {
        Complex[] arr = new Complex[data.length];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = new Complex(data[i], 0);
        }
        return computeBin(arr, K);
    }

    public static Complex projectSamples(short[] data, int K) {
        Complex sum = new Complex(0, 0);
        int N = data.length;
        for (int n = 0; n < N; ++n) {
            // Gives the same sum as spectrum without wrapping samples in Complex objects: the real
            // part is x·cos and the imaginary part is −x·sin.
            sum.addComponents((float) (TrigTable73.cosine(n * K) * data[n]), (float) (-TrigTable73.sine(n * K) * data[n]));
        }
        return sum;
    }

    public static Complex projectShortSamples(short[] data, int K) {
        Complex sum = new Complex(0, 0);
        int N = data.length;
        for (int n = 0; n < N; ++n) {
            sum.addComponents((float) (TrigTable24.cosine(n * K) * data[n]), (float) (-TrigTable24.sine(n * K) * data[n]));
        }
        return sum;
    }

    public static Complex windowSpectrum(short[] data, int offset, int bin) {
        Complex sum = new Complex(0, 0);
        int N = 73;
        for (int n = 0; n < N; ++n) {
            // Reads the 73 samples from offset to offset+72, so the array must hold at least
            // offset+73 values.
            sum.addComponents((float) (TrigTable73.cosine(n * bin) * data[n + offset]), (float) (-TrigTable73.sine(n * bin) * data[n + offset]));
        }
        return sum;
    }

    public static Complex byteWindowSpectrum(byte[] data, int offset, int bin) {
        Complex sum = new Complex(0, 0);
        int N = 24;
        for (int n = 0; n < N; ++n) {
            // sampleShifted moves the row a quarter period ahead, giving x·cos(2π·n·bin/24). The
            // imaginary part is +x·sin, the opposite sign from the other methods, which leaves the
            // magnitude the same; n·bin must stay below the table's 54 rows.
            sum.addComponents(SineTable.sampleShifted(n * bin, data[offset + n]), SineTable.sample(n * bin, data[offset + n]));
        }
        return sum;
    }

    public static void printGreeting(String[] args) {
        System.out.println("hello in main");
    }

    public static class Complex {
        public float real, imag;
        public Complex(float real, float imag) {
            this.real = real;
            this.imag = imag;
        }

        public Complex add(Complex v) {
            this.real += v.real;
            this.imag += v.imag;
            return this;
        }

        public Complex addComponents(float real, float imag) {
            this.real += real;
            this.imag += imag;
            return this;
        }

        public Complex multiply(Complex v) {
            float real = this.real * v.real - this.imag * v.imag;
            float imag = this.real * v.imag + this.imag * v.real;
            this.real = real;
            this.imag = imag;
            return this;
        }

        public double magnitude() {
            return Math.sqrt(real * real + imag * imag);
        }
    }
}
