package com.talnolix.ivrjack.log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's logger. Lines go to android.util.Log under the logger's tag, but only while a
 * device holds the log open: open() and close() are counted, so nested devices share it.
 */
public class Log {
    private static final AtomicInteger openCount = new AtomicInteger();

    private final String tag;

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getLogger(String tag) {
        return new Log(tag);
    }

    public static void open() {
        openCount.incrementAndGet();
    }

    public static void close() {
        openCount.decrementAndGet();
    }

    public void debug(String format, Object... args) {
        print(android.util.Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        print(android.util.Log.INFO, format, args);
    }

    public void trace(String format, Object... args) {
        print(android.util.Log.VERBOSE, format, args);
    }

    public void e(String format, Object... args) {
        print(android.util.Log.ERROR, format, args);
    }

    /**
     * A line without arguments is written as it is, so a '%' in a message needs no escaping.
     */
    private void print(int priority, String format, Object... args) {
        if (openCount.get() > 0)
            android.util.Log.println(priority, tag, args.length == 0 ? format : String.format(format, args));
    }
}
