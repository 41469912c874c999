package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFloatAudioTrack.class)
public class BundledTextToSpeechTest {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void speaksTextOnceReadyAndRefusesAfterShutdown() throws Exception {
        boolean[] ready = new boolean[1];
        BundledTextToSpeech voice = new BundledTextToSpeech(RuntimeEnvironment.getApplication(),
                new BundledTextToSpeech.Listener() {
                    @Override public void onReady() { ready[0] = true; }
                    @Override public void onUnavailable(String message) {}
                });
        waitFor(() -> ready[0]);
        ShadowFloatAudioTrack.samplesWritten.set(0);

        assertTrue(voice.speak("   "));
        Thread.sleep(50);
        assertEquals(0, ShadowFloatAudioTrack.samplesWritten.get());

        assertTrue(voice.speak("Hello"));
        waitFor(() -> ShadowFloatAudioTrack.samplesWritten.get() > 0);

        voice.shutdown();
        assertFalse(voice.speak("Hello"));
    }
}
