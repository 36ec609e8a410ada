/*
 * Looks up typed parameters by key, taking the value from the Bundle when it holds that key,
 * otherwise from the ContentValues, and giving null when neither source is present.
 */
package app.util;

import android.content.ContentValues;
import android.os.Bundle;

public class ParamReader {
    private Bundle bundle;
    private ContentValues values;

    public ParamReader(Bundle bundle) {
        this.bundle = bundle;
    }

    public Long getLong(String key) {
        return bundle != null && bundle.containsKey(key) ? Long.valueOf(bundle.getLong(key)) :
                values != null ? values.getAsLong(key) : null;
    }

    public String getString(String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) :
                values != null ? values.getAsString(key) : null;
    }
}
