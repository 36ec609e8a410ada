/*
 * Reads form values from EditText views by id, giving a Double for decimal number fields and a
 * non-blank String for other fields, and shows a short message for each invalid field.
 */
package app.ui2;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.R;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IdRes;

import java.util.HashMap;

public abstract class FormReader {


    /**
     * Returns null without any message when the id has no view or the view is not an EditText.
     */
    public static Object readField(View root, @IdRes int id) {
        Object result = null;
        View object = root.findViewById(id);

        if (object instanceof EditText)
        {
            EditText field = (EditText) object;

            // A field with the decimal flag but without the text class is parsed as a Double.
            // Empty or non-numeric input throws NumberFormatException, a subclass of
            // IllegalArgumentException, which shows the number-only toast and leaves the result
            // null.
            if ((field.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL
                    && (field.getInputType() & InputType.TYPE_CLASS_TEXT) != InputType.TYPE_CLASS_TEXT)
            {
                try {
                    double value = Double.valueOf(field.getText().toString());
                    result = value;
                } catch (IllegalArgumentException e) {

                    ViewHelper.showShortToastById(R.string.number_only);
                }

            }
            else
            {
                String buf = field.getText().toString();
                // Blank text gives null and a message made of the field's hint plus the is-empty
                // string. Non-blank text is returned untrimmed.
                if (buf.trim().length() == 0)
                {
                    ViewHelper.showShortMessageCopy(field.getHint() + " "+ root.getResources().getString(R.string.is_empty));
                } else {
                    result = buf;
                }
            }
        }

        return result;
    }

    public static HashMap<Integer,Object> readFields(View root, @IdRes int[] ids)
    {
        HashMap<Integer,Object> result = new HashMap<>();
        boolean emptyCheck = false;


        // Keeps reading after a failure, so every invalid field shows its own message.
        for (int i = 0; i < ids.length; ++i) {
            Object fieldObject = readField(root, ids[i]);

            if (fieldObject == null)
            {
                emptyCheck = true;
            }
            else{
                result.put(ids[i], fieldObject);
            }
        }

        // A single invalid field makes the whole result null; an empty ids array gives an empty
        // map.
        if (emptyCheck) return null;
        else return result;
    }
}
