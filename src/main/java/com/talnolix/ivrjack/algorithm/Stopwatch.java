package com.talnolix.ivrjack.algorithm;

/**
 * Measures wall-clock milliseconds since creation or the last restart and prints them with a
 * label; printLap prints and then restarts, so each lap counts from the previous print.
 */
public class Stopwatch {

    private long startTime;

    private Stopwatch() {
        this.startTime = System.currentTimeMillis();
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public void printElapsed(String hint) {
        System.out.println(String.format("%s:%sms", hint, elapsedMillis()));
    }

    public void printLap(String hint) {
        printElapsed(hint);
        startTime = System.currentTimeMillis();
    }

    public void restart() {
        startTime = System.currentTimeMillis();
    }
}
