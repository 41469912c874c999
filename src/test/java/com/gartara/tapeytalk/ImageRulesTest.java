package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImageRulesTest {
    @Test
    public void sampleSizeHalvesTheLongestSideDownToTheLimit() {
        assertEquals(4, ImageSampling.sampleSize(4000, 3000, 1000));
        assertEquals(2, ImageSampling.sampleSize(1000, 2500, 1000));
        assertEquals(1, ImageSampling.sampleSize(800, 600, 1000));
        assertEquals(1, ImageSampling.sampleSize(0, 600, 1000));
    }

    @Test
    public void onlyAReplacedDraftThatIsNeitherOriginalNorSelectedIsReleased() {
        assertTrue(ImageGrantPolicy.shouldReleaseReplacedDraft("content://a", "content://o", "content://b"));
        assertFalse(ImageGrantPolicy.shouldReleaseReplacedDraft("content://o", "content://o", "content://b"));
        assertFalse(ImageGrantPolicy.shouldReleaseReplacedDraft("content://b", null, "content://b"));
        assertFalse(ImageGrantPolicy.shouldReleaseReplacedDraft(null, null, "content://b"));
    }
}
