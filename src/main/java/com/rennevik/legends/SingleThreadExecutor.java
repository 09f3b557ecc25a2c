/*
 * Runs submitted tasks one at a time on a single, lazily created thread. shutdownNow interrupts
 * running work, and because the field keeps the shut-down executor, it is never recreated.
 */
package com.rennevik.legends;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadExecutor {
    private ExecutorService executor;

    protected void shutdownExecutor() {
        if (executor != null)
            executor.shutdownNow();
    }

    protected void submitToExecutor(Runnable runnable) {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        executor.submit(runnable);
    }
}
