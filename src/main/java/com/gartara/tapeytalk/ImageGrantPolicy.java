/*
 * Returns true only for a non-null previous draft image that is neither the original nor the newly
 * selected image, so those two are never released.
 */
package com.gartara.tapeytalk;

final class ImageGrantPolicy {
    private ImageGrantPolicy() {}

    static boolean shouldReleaseReplacedDraft(String previousImage, String originalImage,
                                              String selectedImage) {
        return previousImage != null
                && !previousImage.equals(originalImage)
                && !previousImage.equals(selectedImage);
    }
}
