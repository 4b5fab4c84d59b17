package com.talnolix.ivrjack.test;

import java.util.ArrayList;
import java.util.List;

/**
 * One command run in test mode: the command, whether it succeeded, and every raw sample block
 * that was read for it.
 */
public class TestSession {
    public byte cmd;
    public boolean success;
    public List<short[]> audioDatas = new ArrayList<>();

    public TestSession(byte cmd) {
        this.cmd = cmd;
    }
}
