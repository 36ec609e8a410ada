package app.util;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one string value per tag for CheckBox, Switch and EditText views, held in a Bundle so it
 * can be saved and restored.
 */
public class ViewStateSaver {

    private HashMap<String, View> views = new HashMap<>();

    private Bundle bundle;

    public ViewStateSaver(Bundle bundle) {
        if (bundle != null) {
            // Copy, so later puts never write into the caller's bundle.
            this.bundle = new Bundle(bundle);
        } else {
            this.bundle = new Bundle();
        }
    }

    /**
     * Checked state becomes "true" or "false". Null views and other view types give null.
     */
    private String valueOf(View v) {
        String value = null;
        if (v == null) {
            value = null;
        } else if (v instanceof CheckBox) {
            value = String.valueOf(((CheckBox) v).isChecked());
        } else if (v instanceof Switch) {
            value = String.valueOf(((Switch) v).isChecked());
        } else if (v instanceof EditText) {
            value = ((EditText) v).getText().toString();
        }
        return value;
    }

    /**
     * Registers a view under the given tag. A value already stored for the tag is applied to the view,
     * otherwise the current value of the view is stored.
     *
     * @param v   view whose state is tracked
     * @param tag tag of the view
     */
    public void bind(View v, String tag) {
        views.put(tag, v);
        // A value already present for the tag wins over the view's current state.
        if (bundle.containsKey(tag)) {
            restore(v, tag);
        } else {
            bundle.putString(tag, valueOf(v));
        }
    }

    /**
     * Collects the current values of all registered views
     *
     * @return {@link android.os.Bundle} of the values, keyed by tag
     */
    public Bundle save() {

        // A fresh bundle, so tags that were only in the constructor bundle and never bound are
        // dropped.
        bundle = new Bundle();
        for (Map.Entry<String, View> me : views.entrySet()) {
            bundle.putString(me.getKey(), valueOf(me.getValue()));
        }
        return bundle;
    }

    /**
     * Applies the value stored for the tag to the view, if one is available
     *
     * @param v   view {@link android.view.View} to restore the state
     * @param tag the tag of the view to restore, results in saved state value
     */
    public void restore(View v, String tag) {
        // Boolean.parseBoolean gives false for anything but "true", ignoring case.
        if (v != null && bundle.containsKey(tag)) {
            if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(Boolean.parseBoolean(bundle.getString(tag)));
            } else if (v instanceof Switch) {
                ((Switch) v).setChecked(Boolean.parseBoolean(bundle.getString(tag)));
            } else if (v instanceof EditText) {
                ((EditText) v).setText(bundle.getString(tag));
            }
        }
    }

}
