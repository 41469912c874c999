/*
 * Tests VoiceSettings helpers. create clamps speed and volume, replaces a NaN pitch with 1.0 and
 * maps the unknown tone 9 to TONE_BALANCED. toneBandLevel shapes low and high bands by tone,
 * leaving 1 kHz and the balanced tone at zero.
 */
package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VoiceSettingsTest {
    @Test
    public void createClampsValuesAndFallsBackFromNonFiniteAndUnknownTone() {
        VoiceSettings settings = VoiceSettings.create(3.0f, Float.NaN, 9, -1.0f);
        assertEquals(VoiceSettings.MAX_SPEED, settings.speed, 0.0f);
        assertEquals(1.0f, settings.pitch, 0.0f);
        assertEquals(VoiceSettings.TONE_BALANCED, settings.tone);
        assertEquals(0.0f, settings.volume, 0.0f);
        assertEquals(VoiceSettings.MIN_PITCH, VoiceSettings.create(1, 0.1f, 0, 1).pitch, 0.0f);
    }

    @Test
    public void toneBandLevelShapesLowAndHighBands() {
        // On the 1500 millibel range, warm gives +35% at 60 Hz and −15% at 4 kHz. Clear gives −10%
        // and +30%.
        assertEquals(525, VoiceSettings.toneBandLevel(VoiceSettings.TONE_WARM, 60, -1500, 1500));
        assertEquals(-225, VoiceSettings.toneBandLevel(VoiceSettings.TONE_WARM, 4000, -1500, 1500));
        assertEquals(-150, VoiceSettings.toneBandLevel(VoiceSettings.TONE_CLEAR, 60, -1500, 1500));
        assertEquals(450, VoiceSettings.toneBandLevel(VoiceSettings.TONE_CLEAR, 4000, -1500, 1500));
        assertEquals(0, VoiceSettings.toneBandLevel(VoiceSettings.TONE_CLEAR, 1000, -1500, 1500));
        assertEquals(0, VoiceSettings.toneBandLevel(VoiceSettings.TONE_BALANCED, 60, -1500, 1500));
    }
}
