/*
 * Holds one compile-time integer identifier, inlined into any class referencing it.
 */
package app.ids;

public final class ViewIds
{
    public static final int viewId = 2131231063;
}
