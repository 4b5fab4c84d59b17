package com.talnolix.ivrjack.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SineTableTest {
    @Test
    public void fullAmplitudePeaksKeepTheirSign() {
        assertEquals(127, SineTable.sample(6, 128));       // a quarter period: 128 is held at 127
        assertEquals(127, SineTable.sample(18, -128));     // three quarters, negative amplitude
        assertEquals(-128, SineTable.sample(18, 128));
    }
}
