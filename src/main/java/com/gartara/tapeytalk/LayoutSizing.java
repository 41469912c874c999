/*
 * Maps a comfort preference from 0 to 2 to a column count, tile height and text size; any other
 * value is treated as Comfortable.
 */
package com.gartara.tapeytalk;

/**
 * Converts user-facing comfort modes into layout constraints.
 */
final class LayoutSizing {
    static final int COMPACT = 0;
    static final int COMFORTABLE = 1;
    static final int LARGE = 2;
    private static final int MAX_COLUMNS = 5;
    private static final int TILE_HORIZONTAL_MARGINS_DP = 10;
    /**
     * These arrays are indexed by the normalized preference, so each needs exactly three entries.
     */
    private static final int[] MIN_TILE_CONTENT_WIDTH_DP = {102, 126, 170};
    private static final int[] TILE_HEIGHT_DP = {104, 132, 164};
    private static final int[] TEXT_SIZE_SP = {18, 20, 22};

    private LayoutSizing() {}

    static int normalizePreference(int preference) {
        return preference >= COMPACT && preference <= LARGE ? preference : COMFORTABLE;
    }

    static int columnsFor(int availableWidthDp, int preference) {
        int size = normalizePreference(preference);
        int requiredColumnWidth = MIN_TILE_CONTENT_WIDTH_DP[size] + TILE_HORIZONTAL_MARGINS_DP;
        // For example, 400 dp at Comfortable needs 136 per column, giving 2; the result is always
        // at least 1 and at most 5 columns.
        return Math.max(1, Math.min(MAX_COLUMNS, availableWidthDp / requiredColumnWidth));
    }

    static int tileHeightDp(int preference) {
        return TILE_HEIGHT_DP[normalizePreference(preference)];
    }

    static int textSizeSp(int preference) {
        return TEXT_SIZE_SP[normalizePreference(preference)];
    }

    static boolean shouldStackWideControls(int screenWidthDp) {
        return screenWidthDp < 360;
    }
}
