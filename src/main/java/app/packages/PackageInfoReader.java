/*
 * Wraps the Android PackageManager reached through a stored Context, so callers can look up
 * application info, display labels and package info by package name. Each method fetches the
 * PackageManager again on every call. A package that is not installed surfaces as
 * NameNotFoundException.
 */
package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.RecentlyNonNull;

public class PackageInfoReader {
    @RecentlyNonNull
    protected final Context context;

    public PackageInfoReader(@RecentlyNonNull Context context) {
        this.context = context;
    }

    @RecentlyNonNull
    public ApplicationInfo getApplicationInfo2(@RecentlyNonNull final String applicationName, final int applicationFlags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(applicationName, applicationFlags);
    }

    @RecentlyNonNull
    public CharSequence getApplicationLabel2(@RecentlyNonNull final String applicationName) throws PackageManager.NameNotFoundException {
        // Looks up the ApplicationInfo with flags 0 first, because getApplicationLabel takes that
        // object rather than a package name.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(applicationName, 0));
    }

    @RecentlyNonNull
    public PackageInfo getPackageInfo2(@RecentlyNonNull final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
