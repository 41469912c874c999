/*
 * Runs each release in order and hands any RuntimeException or LinkageError to the handler, so
 * later releases still run; other Errors propagate and stop the loop.
 */
package com.gartara.tapeytalk;

final class FailureIsolatedCleanup {
    private FailureIsolatedCleanup() {}

    static void runAll(ErrorHandler errorHandler, Runnable... releases) {
        for (Runnable release : releases) {
            try {
                release.run();
            } catch (RuntimeException | LinkageError error) {
                errorHandler.onError(error);
            }
        }
    }

    interface ErrorHandler {
        void onError(Throwable error);
    }
}
