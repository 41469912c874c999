package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutSizingTest {
    @Test
    public void columnsStayBetweenOneAndFiveAndUnknownSizeIsComfortable() {
        assertEquals(2, LayoutSizing.columnsFor(400, LayoutSizing.COMFORTABLE));
        assertEquals(3, LayoutSizing.columnsFor(400, LayoutSizing.COMPACT));
        assertEquals(1, LayoutSizing.columnsFor(100, LayoutSizing.LARGE));
        assertEquals(5, LayoutSizing.columnsFor(2000, LayoutSizing.COMPACT));
        assertEquals(2, LayoutSizing.columnsFor(400, 7));
        assertEquals(LayoutSizing.tileHeightDp(LayoutSizing.COMFORTABLE), LayoutSizing.tileHeightDp(-1));
        assertEquals(22, LayoutSizing.textSizeSp(LayoutSizing.LARGE));
    }

    @Test
    public void onlyNarrowScreensStackWideControls() {
        assertTrue(LayoutSizing.shouldStackWideControls(359));
        assertFalse(LayoutSizing.shouldStackWideControls(360));
    }
}
