/*
 * Defines four fixed integer identifiers; changing one requires recompiling classes that reference
 * it.
 */
package app.ids;

public final class StyleIds
{
    public static final int styleA = 2131820827;
    public static final int styleB = 2131821060;
    public static final int styleC = 2131821065;
    public static final int styleD = 2131821071;
}
