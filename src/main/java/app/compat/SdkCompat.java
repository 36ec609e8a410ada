/*
 * Reports whether the running API level is R or newer.
 */
package app.compat;

import android.os.Build;

public class SdkCompat {

    @Deprecated
    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

}
