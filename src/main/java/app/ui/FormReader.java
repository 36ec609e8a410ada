package app.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;

import java.util.HashMap;

import app.util.ViewUtils;

/**
 * Utility class to read, validate and retrieve values from fields in a View.
 */
public abstract class FormReader {

    /**
     * Reads a field and returns it as a String or double value, depending on its type.
     * If the field is empty or its contents are not valid, displays a Toast notifying the user and returns
     * <code>null</code>. The method <code>Double.valueOf()</code> raises
     * <code>IllegalArgumentException</code> when the string content cannot be
     * converted to double.
     * @param view View to read
     * @param id Field ID
     * @return Value of the field as String or double; or <code>null</code> if errors
     * have occurred
     */
    public static Object readInput(View view, int id) {
        Object result = null;
        View targetView = view.findViewById(id);

        // If the field is EditText, check the contents
        if (targetView instanceof EditText) {
            EditText field = (EditText) targetView;

            // If it has the decimal number flag and is not of text class, parse as double
            if ((field.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL &&
                    (field.getInputType() & InputType.TYPE_CLASS_TEXT) != InputType.TYPE_CLASS_TEXT) {
                try {
                    // Empty text throws NumberFormatException, which is an
                    // IllegalArgumentException, so an empty decimal field gets the format message
                    // rather than the required one.
                    result = Double.valueOf(field.getText().toString());
                } catch (IllegalArgumentException ex) {
                    ViewUtils.showShortToastById(R.string.val_msg_field_format);
                }
            } else {
                String value = field.getText().toString();
                // If not empty, use it. Otherwise warn the user
                if (value.trim().length() != 0) {
                    result = value;
                } else {
                    // The message begins with the field hint, which is what names the field to the
                    // user.
                    String message = field.getHint() + " " + view.getResources().getString(R.string.val_msg_field_required);
                    ViewUtils.showShortCharSequenceToast(message);
                }
            }
        }
        // A view that is not an EditText, or an ID that is not found, returns null without a
        // toast.
        return result;
    }

    /**
     * Reads a field from each combination of a container View
     * and a field ID. This method reuses the corresponding Toasts
     * from <code>readInput()</code>.
     * @param container container of the fields
     * @param ids Array with IDs of the inputs
     * @return Map with the ID and the content of each input, whose type
     * may be String or double
     * @see FormReader#readInput(View, int)
     */
    public static HashMap<Integer, Object> readInputs(View container, int[] ids) {
        HashMap<Integer, Object> contents = new HashMap<Integer, Object>();
        boolean error = false;
        // Get each field from its view container through its ID
        for (int id : ids) {
            // Every field is read even after an error, so one toast may appear per invalid field.
            Object value = FormReader.readInput(container, id);
            if (value == null) {
                error = true;
            } else {
                contents.put(id, value);
            }
        }
        // Any invalid field discards all values. An empty ids array yields an empty map, and a
        // repeated ID keeps its last value.
        return error? null : contents;
    }
}
