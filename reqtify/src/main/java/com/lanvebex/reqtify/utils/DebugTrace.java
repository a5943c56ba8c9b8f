/*
 * Captures a function name, its arguments and the construction time, so Debug can log the elapsed
 * time when the matching end message is written.
 */
package com.lanvebex.reqtify.utils;

import java.time.Instant;
import java.util.ArrayList;

public class DebugTrace {

    private Instant start;
    private String func;
    private ArrayList<String> args = new ArrayList<String>();

    public DebugTrace(String func, String... params) {
        this.start = Instant.now();
        this.func = func;
        for (String s : params) {
            this.args.add(s);
        }
    }

    public Instant getStart() {
        return this.start;
    }

    public String getFunc() {
        return this.func;
    }
}
