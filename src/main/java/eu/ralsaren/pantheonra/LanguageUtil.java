/*
 * Keeps the app's chosen locale in a static cache backed by the "PantheonRA" shared preferences,
 * and applies it to contexts and to the application's resources. setLocale writes the cache, the
 * JVM default and the stored string together. getLocale fills the cache lazily by parsing the
 * stored string. The updateConfig overloads push that locale into a context wrapper or into the
 * application's base resources.
 */
package eu.ralsaren.pantheonra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LanguageUtil {
	/**
	 * Preference key under which setLocale stores Locale.toString() and getLocale reads it back.
	 */
	private static String LANGUAGE_KEY = "language";
	/**
	 * Cached locale; null until getLocale parses a stored value or setLocale sets one.
	 */
	private static Locale sLocale;

	/**
	 * Passing null stores an empty string, which getLocale then treats as "no choice", but it
	 * leaves the JVM default locale unchanged; commit() writes synchronously, so an immediate
	 * getLocale sees the new value.
	 */
	public static void setLocale(Context pContext, Locale pLocale) {
		sLocale = pLocale;
		if (sLocale != null) {
			Locale.setDefault(sLocale);
		}
		SharedPreferences lSharedPreferences = pContext.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE);
		lSharedPreferences.edit().putString(LANGUAGE_KEY, (sLocale != null ? sLocale.toString() : "")).commit();
	}

	public static Locale getLocale(Context pContext) {
		if (sLocale == null) {
			SharedPreferences lSharedPreferences = pContext.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE);
			String languageString = lSharedPreferences.getString(LANGUAGE_KEY, "");
			// Parsing example: "sl_SI" splits to ["sl","SI"] and gives Locale("sl","SI"); "en_us"
			// gives Locale("en","US") because the country is upper-cased; "sl" gives Locale("sl").
			String[] lLocaleArray = languageString.split("_");
			//if no locale has been stored, return the default locale
			if ("".equals(languageString)) {
				// The default is not cached, so every call reads the preferences again until a
				// locale is stored.
				return Locale.getDefault();
			} else if (lLocaleArray.length > 1) {
				sLocale = new Locale(lLocaleArray[0], lLocaleArray[1].toUpperCase());
			} else {
				sLocale = new Locale(languageString);
			}
		}

		return sLocale;
	}

	/**
	 * The locale stored by setLocale, or null when none (or an empty one) is stored. Unlike
	 * getLocale this does not fall back to the default locale.
	 */
	public static Locale getSavedLocale(Context pContext) {
		SharedPreferences lSharedPreferences = pContext.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE);
		if ("".equals(lSharedPreferences.getString(LANGUAGE_KEY, ""))) {
			return null;
		}
		return getLocale(pContext);
	}

	/**
	 * Must run before the wrapper's resources are first used, since Android rejects an override
	 * configuration applied after that.
	 */
	public static void updateConfig(ContextThemeWrapper pContext) {
		Locale locale = getLocale(PantheonRAApplication.getContext());
		if (locale != null) {
			Configuration configuration = new Configuration();
			configuration.setLocale(locale);
			pContext.applyOverrideConfiguration(configuration);
		}
	}


	public static void updateConfig(Application pApplication, Configuration pConfiguration) {
		Locale locale = getLocale(pApplication);
		if (locale != null) {
			Locale currentLocale = pConfiguration.locale;
			//don't need to update, we have the desired language
			if (locale.equals(currentLocale)) {
				return;
			}
			// Copying the incoming configuration keeps every field except the locale.
			Configuration configuration = new Configuration(pConfiguration);
			configuration.locale = locale;

			Context context = pApplication.getBaseContext();
			Resources res = context.getResources();
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}
	}
}
