/*
 * Picks the largest power-of-two divisor that leaves the longer side at least maxPixels; for
 * example, 4000 by 3000 with 1000 gives 4.
 */
package com.gartara.tapeytalk;

final class ImageSampling {
    private ImageSampling() {}

    static int sampleSize(int width, int height, int maxPixels) {
        if (width <= 0 || height <= 0 || maxPixels <= 0) return 1;
        int sample = 1;
        while (Math.max(width, height) / (sample * 2) >= maxPixels) sample *= 2;
        return sample;
    }
}
