/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * DotMatrixFontEnum, the built-in printer's dot-matrix fonts (width x height in dots).
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum DotMatrixFontEnum {
    CH_SONG_12X12(12, 12),
    CH_SONG_24X24(24, 24),
    ASC_SONG_12X24(12, 24),
    ASC_SONG_8X16(8, 16),
    ASC_SONG_BOLD_16X24(16, 24);

    private final int width;
    private final int height;

    DotMatrixFontEnum(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
