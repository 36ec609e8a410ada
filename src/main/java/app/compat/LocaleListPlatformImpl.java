/*
 * Delegates each call to the wrapped platform LocaleList.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListPlatformImpl implements LocaleListInterface {

    private final LocaleList list;

    LocaleListPlatformImpl(LocaleList list) {
        this.list = list;
    }

    @Override
    public Object unwrap() {
        return list;
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares the wrapped platform lists obtained through unwrap(), so two wrappers
        // around equal lists are equal.
        return list.equals(((LocaleListInterface) other).unwrap());
    }

    @Override
    public Locale get(int index) {
        return list.get(index);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }

}
