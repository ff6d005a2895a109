package com.lorranix.offline.fullalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are never repeated within the process, so PendingIntents that differ only
 * in their extras stay apart.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
