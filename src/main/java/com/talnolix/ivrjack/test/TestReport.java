package com.talnolix.ivrjack.test;

import android.content.Context;

/**
 * What test mode collects for ReportSender. The first recognition (command 1) is kept apart;
 * later recognitions and all other commands go to rings of 10 whose offset is the oldest slot.
 */
public class TestReport {
    private static final int RING_SIZE = 10;

    public String app;
    public String model;
    public String protocol;
    public String protocolDown;
    public boolean isVolumnMax;

    public TestSession recognize;
    public TestSession[] recognizes = new TestSession[RING_SIZE];
    public int recognizesOffset;
    public TestSession[] operates = new TestSession[RING_SIZE];
    public int operatesOffset;

    public TestReport(String title, String note, String deviceName, Context context) {
        this.model = title;
        this.protocolDown = note;
        this.protocol = deviceName;
        this.app = context.getPackageName();
    }

    public synchronized void addSession(TestSession session) {
        if (session.cmd == 1 && recognize == null) {
            recognize = session;
        } else if (session.cmd == 1) {
            recognizes[recognizesOffset] = session;
            recognizesOffset = (recognizesOffset + 1) % RING_SIZE;
        } else {
            operates[operatesOffset] = session;
            operatesOffset = (operatesOffset + 1) % RING_SIZE;
        }
    }
}
