/*
 * Defines two fixed integer identifiers as compile-time constants inlined by javac.
 */
package app.ids;

public final class StringIds
{
    public static final int stringA = 2131755046;
    public static final int stringB = 2131755047;
}
