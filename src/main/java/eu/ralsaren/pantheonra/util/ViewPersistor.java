/*
 * Saves and restores the state of named CheckBox, Switch and EditText views as strings in a
 * Bundle. Values from the Bundle given to the constructor are applied to each view when addView
 * registers it. getPersistance reads every registered view back into a new Bundle for saving.
 */
package eu.ralsaren.pantheonra.util;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import java.util.HashMap;
import java.util.Map;

public class ViewPersistor {
    private HashMap<String, View> viewsToPersist;
    private Bundle valueMap;
    public ViewPersistor(Bundle values) {
        this.viewsToPersist = new HashMap<>();
        if (values != null) {
            // Copied, so puts into valueMap don't change the caller's bundle.
            this.valueMap = new Bundle(values);
        }
        else {
            this.valueMap = new Bundle();
        }
    }

    public Bundle getPersistance() {
        // Starts from an empty Bundle, so restored names that were never registered are dropped.
        // Later setValue calls use these fresh values.
        this.valueMap = new Bundle();
        for (Map.Entry<String, View> e:viewsToPersist.entrySet()) {
            valueMap.putString(e.getKey(), getValue(e.getValue()));
        }
        return valueMap;
    }

    /**
     * A stored value under name wins over the view's current state; without one, the current state
     * is recorded. Re-adding a name replaces its view.
     */
    public void addView(View view, String name) {
        viewsToPersist.put(name, view);
        if (valueMap.containsKey(name)) {
            setValue(view, name);
        }
        else {
            valueMap.putString(name, getValue(view));
        }
    }

    /**
     * Checked states become "true" or "false", and a null or unsupported view yields null.
     */
    private String getValue(View view) {
        String value = null;
        if (view != null) {
            if (view instanceof CheckBox) {
                value = String.valueOf(((CheckBox) view).isChecked());
            }
            else if (view instanceof Switch) {
                value = String.valueOf(((Switch) view).isChecked());
            }
            else if (view instanceof EditText) {
                value = ((EditText) view).getText().toString();
            }
        }
        return value;
    }

    public void setValue(View view, String name) {
        // Does nothing when the view is null or no value exists for name. Boolean.parseBoolean
        // gives false for anything but "true" in any case, null included.
        if (view != null && valueMap.containsKey(name)) {
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked(Boolean.parseBoolean(valueMap.getString(name)));
            }
            else if (view instanceof Switch) {
                ((Switch) view).setChecked(Boolean.parseBoolean(valueMap.getString(name)));
            }
            else if (view instanceof EditText) {
                ((EditText) view).setText(valueMap.getString(name));
            }
        }
    }
}
