/*
 * Immutable voice settings whose create factory clamps speed, pitch and volume into fixed ranges,
 * falling back to defaults for non-finite values or unknown tones. toneBandLevel turns a tone into
 * a per-band level within a range the caller supplies.
 */
package com.gartara.tapeytalk;

public final class VoiceSettings {
    static final float MIN_SPEED = 0.6f;
    static final float MAX_SPEED = 1.5f;
    static final float MIN_PITCH = 0.8f;
    static final float MAX_PITCH = 1.2f;
    static final int TONE_WARM = 0;
    static final int TONE_BALANCED = 1;
    static final int TONE_CLEAR = 2;

    final float speed;
    final float pitch;
    final int tone;
    final float volume;

    private VoiceSettings(float speed, float pitch, int tone, float volume) {
        this.speed = speed;
        this.pitch = pitch;
        this.tone = tone;
        this.volume = volume;
    }

    static VoiceSettings defaults() {
        return new VoiceSettings(1.0f, 1.0f, TONE_BALANCED, 1.0f);
    }

    static VoiceSettings create(float speed, float pitch, int tone, float volume) {
        // NaN or infinite values become 1.0 before clamping; for example, speed 2.0 gives 1.5,
        // pitch NaN gives 1.0, and tone 7 gives Balanced.
        int safeTone = tone >= TONE_WARM && tone <= TONE_CLEAR ? tone : TONE_BALANCED;
        return new VoiceSettings(
                clamp(finiteOr(speed, 1.0f), MIN_SPEED, MAX_SPEED),
                clamp(finiteOr(pitch, 1.0f), MIN_PITCH, MAX_PITCH),
                safeTone,
                clamp(finiteOr(volume, 1.0f), 0.0f, 1.0f));
    }

    static int toneBandLevel(int tone, int centerFrequencyHz, int minLevel, int maxLevel) {
        float fraction = 0.0f;
        if (tone == TONE_WARM) {
            if (centerFrequencyHz < 500) fraction = 0.35f;
            else if (centerFrequencyHz > 3000) fraction = -0.15f;
        } else if (tone == TONE_CLEAR) {
            if (centerFrequencyHz < 500) fraction = -0.10f;
            else if (centerFrequencyHz > 3000) fraction = 0.30f;
        }
        // Positive fractions scale maxLevel and negative ones the magnitude of minLevel. For
        // example, Warm at 4000 Hz with a range of -1500 to 1500 gives round(1500 × -0.15) = -225,
        // and Warm at 250 Hz gives 525. Middle bands and Balanced get 0, clamped into the range.
        int extreme = fraction >= 0.0f ? maxLevel : -minLevel;
        return Math.max(minLevel, Math.min(maxLevel, Math.round(extreme * fraction)));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float finiteOr(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
