/*
 * Holds one integer identifier constant shared across the app.
 */
package app.res;

public final class ResourceIds {

    public static final int ATTRIBUTE_ID = 2130969243;
}
