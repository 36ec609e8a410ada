/*
 * Keeps the app's chosen locale in a static cache backed by the private "PantheonRA" shared
 * preferences, stored as a string such as en_US. getLocale parses the saved value once and caches
 * it. setLocale updates the cache, the JVM default and the preferences together.
 * updateConfiguration and applyLocale push the resolved locale into the application resources or
 * an activity's override configuration.
 */
package error;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Locale;

public class LocaleManager {

    private static String languageKey = "language";
    private static Locale currentLocale = null;

    public static Locale getLocale(Context c) {
        if (currentLocale == null) {
            String lang = c.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE).getString(languageKey, "");
            String[] arrLang = lang.split("_");
            // An empty saved value means no choice was made, so the JVM default is returned but
            // not cached, and the preferences are read again on the next call.
            if ("".equals(lang)) {
                return Locale.getDefault();
            } else {
                // For example "sl_si" becomes language sl with country SI, while a value without
                // an underscore, such as "de", gives a language-only locale.
                if (arrLang.length > 1) {
                    currentLocale = new Locale(arrLang[0], arrLang[1].toUpperCase());
                } else {
                    currentLocale = new Locale(lang);
                }
            }
        }
        return currentLocale;
    }

    public static void setLocale(Context c, Locale l) {
        currentLocale = l;

        if (currentLocale != null) {
            Locale.setDefault(currentLocale);
        }

        SharedPreferences.Editor editor = c.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE).edit();
        // Passing null clears the cache and stores an empty string, which getLocale treats as no
        // choice; commit writes synchronously.
        editor.putString(languageKey, (currentLocale != null) ? currentLocale.toString() : "").commit();
    }

    public static void updateConfiguration(Application application, Configuration configuration) {
        Locale locale = getLocale(application);
        // Resources are updated only when the locale differs, and a copy is modified so the passed
        // configuration stays unchanged.
        if (locale != null && !(configuration.locale.equals(locale))) {
            Configuration config = new Configuration(configuration);
            config.locale = locale;
            Resources res = application.getBaseContext().getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * ContextThemeWrapper requires applyOverrideConfiguration before its resources are first used,
     * so this must run early in the wrapper's setup.
     */
    public static void applyLocale(ContextThemeWrapper t) {
        Locale loc = getLocale(PantheonRAApplication.getContext());
        if (loc != null) {
            // Configuration.setLocale exists from API 17 on, so older versions keep the wrapper's
            // existing locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration config = new Configuration();
                config.setLocale(loc);
                t.applyOverrideConfiguration(config);
            }
        }
    }
}
