/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * FontEntity, the pair of fonts (for wide/CJK and for ASCII characters) a text line is printed in.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class FontEntity {
    private final DotMatrixFontEnum chFont;
    private final DotMatrixFontEnum ascFont;

    public FontEntity(DotMatrixFontEnum chFont, DotMatrixFontEnum ascFont) {
        this.chFont = chFont;
        this.ascFont = ascFont;
    }

    public DotMatrixFontEnum getChFont() {
        return chFont;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }
}
