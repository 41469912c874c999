package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaregiverDialogTrackerTest {
    @Test
    public void trackingDismissesThePreviousAndClearedDismissalsNeverRun() {
        CaregiverDialogTracker tracker = new CaregiverDialogTracker();
        int[] runs = new int[2];
        Runnable first = () -> runs[0]++;
        Runnable second = () -> runs[1]++;
        tracker.track(first);
        tracker.track(second);
        assertEquals(1, runs[0]);
        tracker.clear(first);
        tracker.revoke();
        tracker.revoke();
        assertEquals(1, runs[1]);
        tracker.track(first);
        tracker.clear(first);
        tracker.revoke();
        assertEquals(1, runs[0]);
    }
}
