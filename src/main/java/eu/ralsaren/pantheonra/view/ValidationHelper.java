package eu.ralsaren.pantheonra.view;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import app.util.ViewHelper;

import java.util.HashMap;

/**
 * Validation helper to standardize checks of required fields. Current implementation shows validation errors
 * as error toasts.
 */
public abstract class ValidationHelper {

    /**
     * Validates all the required elements
     *
     * @param v parent View
     * @param ids of views to be validated for value
     *
     * @return HashMap of views and its "read" value in String or Double format if validation succeeded, NULL otherwise
     */
    public static HashMap<Integer, Object> required(View v, int[] ids) {
        HashMap<Integer, Object> results = new HashMap<Integer, Object>();
        boolean validationFailed = false;
        // Checks every id even after a failure, so each bad field shows its own toast. Any failure
        // discards the partial results and returns null.
        for (int id : ids) {
            Object value = required(v, id);
            if (value == null) {
                validationFailed = true;
            } else {
                results.put(id, value);
            }
        }
        if (validationFailed) {
            return null;
        } else {
            return results;
        }
    }

    /**
     * Sets validation for required data
     *
     * @param v view containing editable fields
     * @param id validated field
     * @return null if validation failed, the read String or Double value otherwise
     */
    public static Object required(View v, int id) {

        // A missing id, or a view that is not an EditText, gives null and counts as failed,
        // without a toast.
        View view = v.findViewById(id);
        Object value = null;
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Parsed as a Double only for a decimal number field. The TEXT check keeps text-class
            // and phone-class fields on the string path.
            if ((editText.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL &&
                    (editText.getInputType() & InputType.TYPE_CLASS_TEXT) != InputType.TYPE_CLASS_TEXT) {
                try {
                    // Empty input throws NumberFormatException, an IllegalArgumentException, so an
                    // empty number field shows the format toast.
                    value = Double.valueOf(editText.getText().toString());
                } catch (IllegalArgumentException ex) {
                    //@string/val_msg_field_format
                    ViewHelper.showShortToast(R.string.val_msg_field_format);
                    // value stays null, so the validation fails
                }
            } else {
                value = editText.getText().toString();
                // Whitespace-only text counts as empty. Otherwise the untrimmed text is returned.
                if (((String) value).trim().length() == 0) {
                    value = null;
                    //@string/val_msg_field_required
                    ViewHelper.showShortMessage(editText.getHint()
                            + " "
                            + v.getResources().getString(R.string.val_msg_field_required));
                }
            }
        }
        return value;

    }
}
