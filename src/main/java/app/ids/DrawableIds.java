/*
 * Defines four fixed integer identifiers as compile-time constants, inlined into referencing
 * classes.
 */
package app.ids;

public final class DrawableIds
{
    public static final int drawableA = 2130837505;
    public static final int drawableB = 2130837506;
    public static final int drawableC = 2130837518;
    public static final int drawableD = 2130837519;
}
