/*
 * Holds at most one pending dismissal: tracking a new one first runs the old one, clear forgets
 * only that same callback, and revoke runs it once.
 */
package com.gartara.tapeytalk;

final class CaregiverDialogTracker {
    private Runnable activeDismissal;

    void track(Runnable dismissal) {
        revoke();
        activeDismissal = dismissal;
    }

    void clear(Runnable dismissal) {
        if (activeDismissal == dismissal) activeDismissal = null;
    }

    void revoke() {
        Runnable dismissal = activeDismissal;
        activeDismissal = null;
        if (dismissal != null) dismissal.run();
    }
}
