/*
 * Copies three text-size dimension resource ids into static constants once, when the class is
 * first initialized.
 */
package app.res;

import eu.ralsaren.pantheonra.R;

/** Holds resource identifiers. */
final public class DimenRes {

    public final static int sizeSmall;
    public final static int sizeMedium;
    public final static int sizeLarge;

    static {
        sizeSmall = R.dimen.text_size_small;
        sizeMedium = R.dimen.text_size_medium;
        sizeLarge = R.dimen.text_size_large;
    }
}
