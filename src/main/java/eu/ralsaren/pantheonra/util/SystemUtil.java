/*
 * Asks the package manager, through the application context, whether a package is installed.
 */
package eu.ralsaren.pantheonra.util;

import android.content.pm.PackageManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;

public class SystemUtil {
    /**
     * uri is used as a package name. Only NameNotFoundException counts as not installed; other
     * exceptions propagate.
     */
    public static boolean appInstalledOrNot(String uri) {
        PackageManager pm = PantheonRAApplication.getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
