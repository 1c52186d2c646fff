package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents differing only in their extras stay distinct.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * A new code on every call: 1, 2, 3 and so on for the life of the process.
     */
    public static int next() {
        return counter.incrementAndGet();
    }
}
