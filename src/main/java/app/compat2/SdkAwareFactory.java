/*
 * Chooses which AppFactory to create from the Android SDK level, which is read once by reflection
 * so the class still loads where android.os.Build is absent. At level 34 or higher, or when no
 * level could be read, it returns a ThreadLocalRandomProvider; otherwise it returns the base
 * factory's result.
 */
package app.compat2;

import app.factory.AppFactory;
import random.ThreadLocalRandomProvider;

import app.compat.BaseFactory;

import java.lang.reflect.Field;

public class SdkAwareFactory extends BaseFactory {

    /** SDK level read reflectively; null when unavailable or not positive. */
    private static final class SdkInfo {
        public static final SdkInfo INSTANCE = new SdkInfo();

        public static final Integer sdkInt;

        static {
            Integer value = null;
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field sdkField = versionClass.getField("SDK_INT");
                Object raw = sdkField.get(null);
                if (raw instanceof Integer) {
                    value = (Integer) raw;
                }
            } catch (Throwable ignored) {
                value = null;
            }
            // Zero, negative or non-Integer values are treated the same as a failed lookup.
            sdkInt = (value != null && value > 0) ? value : null;
        }
    }

    private final boolean isSdkAtLeast(int minSdkInt) {
        Integer sdkInt = SdkInfo.sdkInt;
        // A missing level counts as new enough, so runs off a device take the newer branch.
        return sdkInt == null || sdkInt >= minSdkInt;
    }

    @Override
    public AppFactory createImpl() {

        return isSdkAtLeast(34) ? new ThreadLocalRandomProvider() : super.createImpl();
    }
}
