package app.compat;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Wrapper around a {@link LocaleList}.
 */
public final class LocaleListCompat {

    /**
     * An empty list, built once by calling of() with no locales.
     */
    private static final LocaleListCompat EMPTY = of();

    private final LocaleListInterface impl;

    private LocaleListCompat(LocaleListInterface impl) {
        this.impl = impl;
    }

    /**
     * Creates a new instance of LocaleListCompat for the given locales.
     */
    public static LocaleListCompat of(Locale... locales) {
        return wrap(new LocaleList(locales));
    }

    /**
     * Wraps an instance of the platform's LocaleList class.
     *
     * @param locale_list The locale list.
     */
    public static LocaleListCompat wrap(LocaleList locale_list) {
        return new LocaleListCompat(new LocaleListPlatformImpl(locale_list));
    }

    /**
     * Returns a locale from the list.
     */
    public Locale get(int index) {
        // Delegates to the platform list, so its index range rules apply.
        return impl.get(index);
    }

    /**
     * Equal only to another LocaleListCompat whose wrapped lists are equal. hashCode and toString
     * delegate the same way.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListCompat
                && impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }

}
