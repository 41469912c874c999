/*
 * Gives tests an equalizer whose levels can be set and read back. Band count, level range and
 * center frequencies are fixed. setBandLevel stores into a per-instance array and records that
 * instance in a static field, which SettingsTest reads after playback to compare each band with
 * toneBandLevel.
 */
package com.gartara.tapeytalk;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * A five-band equalizer from -1500 to 1500 millibels that keeps the levels set on it, which
 * ShadowEqualizer on SDK 35 does not model, and remembers the last one used.
 */
@Implements(Equalizer.class)
public final class ShadowTrackedEqualizer extends ShadowEqualizer {
    /**
     * These are millihertz, the unit Equalizer.getCenterFreq reports, so 60000 is 60 Hz.
     */
    private static final int[] CENTER_FREQUENCIES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    static volatile Equalizer lastEqualizer;
    @RealObject private Equalizer equalizer;
    private final short[] levels = new short[CENTER_FREQUENCIES_MILLIHERTZ.length];

    @Implementation
    protected short getNumberOfBands() {
        return (short) levels.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[] {-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        // A band outside 0 to 4 throws ArrayIndexOutOfBoundsException here and in the level
        // accessors.
        return CENTER_FREQUENCIES_MILLIHERTZ[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        lastEqualizer = equalizer;
        levels[band] = level;
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }
}
