package com.talnolix.ivrjack.algorithm;

/**
 * Byte-valued sine lookup scaled by an amplitude, one row per 1/24 of a period.
 */
public final class SineTable {

    private static byte[][] table;

    static {
        // 54 rows allow indices up to 53 and 129 columns allow amplitudes 0..128. The byte cast
        // truncates toward zero; a positive peak of 128 is held at 127, the largest byte.
        table = new byte[54][129];
        for (int i = 0; i < table.length; ++i) {
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = (byte) Math.min(127, Math.sin(2 * Math.PI * i / 24) * j);
            }
        }
    }

    /**
     * @param index index in table
     * @param base  base amplitude
     * @return base * sin(2 * pi * index / 24), truncated
     */
    public static byte sample(int index, int base) {
        // Uses sin*(-b) = -(sin*b), so base -128..128 is accepted. For example, -128 reads column
        // 128.
        return base >= 0 ? table[index][base] : (byte) Math.min(127, -table[index][-base]);
    }

    public static byte sampleShifted(int index, int base) {
        // Adding 6, a quarter of 24, turns sine into cosine. The modulo 48 (two periods) keeps the
        // value: index 46 gives 4, equal to step 52.
        return sample((index + 6) % 48, base);
    }

    public static void printSamples(String[] args) {
        System.out.println(Math.sin(0.5235987755982988) * 2.0);
        System.out.println(Math.sin(6.806784082777885) * 2.0);
    }

}
