/*
 * Defines two fixed integer identifiers as compile-time constants inlined by javac.
 */
package app.ids;

public final class LayoutIds
{
    public static final int layoutA = 2131492966;
    public static final int layoutB = 2131492967;
}
