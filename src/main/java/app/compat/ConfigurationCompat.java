/*
 * Wraps a Configuration's platform locale list in a LocaleListCompat.
 */
package app.compat;

import android.content.res.Configuration;

public final class ConfigurationCompat {

    public static LocaleListCompat fromConfiguration(final Configuration configuration) {
        return LocaleListCompat.wrap(configuration.getLocales());
    }

}
