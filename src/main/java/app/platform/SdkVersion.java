/*
 * Singleton with a private constructor whose methods each compare the running SDK_INT to one
 * release constant, returning true on that release or any newer one.
 */
package app.platform;

import android.os.Build;

public final class SdkVersion {
    public static final SdkVersion INSTANCE = new SdkVersion();

    private SdkVersion(){}

    public boolean isAtLeastOreo(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public boolean isAtLeastJellyBeanMr2(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public boolean isAtLeastMarshmallow(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isAtLeastQ(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
