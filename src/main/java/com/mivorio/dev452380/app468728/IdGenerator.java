/*
 * Hands out increasing ints from 1; the atomic counter gives concurrent callers distinct values.
 */
package com.mivorio.dev452380.app468728;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a fresh one per call so that none replaces another. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
