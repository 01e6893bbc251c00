package com.obmero.nativevideo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a test's listener was told, kept in order from any thread.
 */
public class Calls {
    private final List<String> mCalls = new ArrayList<>();

    public synchronized void add(String call) {
        mCalls.add(call);
    }

    public synchronized boolean has(String call) {
        return mCalls.contains(call);
    }

    /**
     * A copy, so a caller can compare or walk it while listener threads keep adding.
     */
    public synchronized List<String> list() {
        return new ArrayList<>(mCalls);
    }

    public synchronized void clear() {
        mCalls.clear();
    }
}
