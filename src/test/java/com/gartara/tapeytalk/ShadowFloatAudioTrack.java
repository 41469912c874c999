/*
 * Lets tests see audio output that ShadowAudioTrack does not record. Two static fields are shared
 * by every track: the running count of float samples written and the track that wrote last.
 * SettingsTest waits on the count, then reads the playback parameters of that track.
 */
package com.gartara.tapeytalk;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Counts the float samples that reach an AudioTrack, which ShadowAudioTrack does not record. */
@Implements(AudioTrack.class)
public final class ShadowFloatAudioTrack extends ShadowAudioTrack {
    static final AtomicInteger samplesWritten = new AtomicInteger();
    static volatile AudioTrack lastTrack;
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats,
                                     int format, boolean isBlocking) {
        lastTrack = track;
        samplesWritten.addAndGet(sizeInFloats);
        // Every sample is reported as written, so the writer never sees a short write to retry.
        return sizeInFloats;
    }
}
