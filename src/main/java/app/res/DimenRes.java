package app.res;

/** Holds resource identifiers. */
final public class DimenRes {

    public final static int sizeSmall;
    public final static int sizeMedium;
    public final static int sizeLarge;

    static {
        sizeSmall = 2131165326;
        sizeMedium = 2131165327;
        sizeLarge = 2131165328;
    }
}
