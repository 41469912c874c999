/*
 * Wraps callbacks so they run only while the gate is open; since close takes the same lock, no
 * wrapped callback runs after close returns.
 */
package com.gartara.tapeytalk;

final class LifecycleCallbackGate {
    private boolean open = true;

    Runnable guard(Runnable callback) {
        return () -> {
            synchronized (this) {
                if (open) callback.run();
            }
        };
    }

    synchronized void close() {
        open = false;
    }
}
