/*
 * Looks values up by key in a Bundle first and then in a ContentValues holder, returning null when
 * neither supplies one.
 */
package app.util;

import android.content.ContentValues;
import android.os.Bundle;

public class ValueSource {

    private Bundle bundle;

    private ContentValues values;

    public ValueSource(Bundle bundle) {
        this.bundle = bundle;
    }

    public Long getLong(String key) {

        // containsKey decides the source, so a key present in the bundle is never looked up in
        // values.
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getLong(key);
        }

        if (values != null) {
            return values.getAsLong(key);
        }

        return null;

    }

    public String getString(String key) {

        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }

        if (values != null) {
            return values.getAsString(key);
        }

        return null;

    }

}
