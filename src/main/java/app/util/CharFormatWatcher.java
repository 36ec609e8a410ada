/*
 * Keeps an EditText holding a single converted character: each edit is replaced by the converter's
 * output for the uppercased first inserted character, or undone if that character is not a letter.
 * The callbacks share state in order: before saves the old text, on records the character, after
 * rewrites the Editable under the suppressed flag so its own edits do not re-enter.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CharFormatWatcher implements TextWatcher {

    public interface  CharConverter {
        String convert( char value);
    }

    private boolean suppressed = false;

    private CharSequence previousText;

    private Character upperChar;

    private EditText editText;

    private CharConverter converter;

    public CharFormatWatcher( EditText editText, CharConverter converter ) {
        this.editText = editText;
        this.converter = converter;
    }

    public static CharFormatWatcher attach(EditText view, CharConverter converter) {
        CharFormatWatcher input = new CharFormatWatcher(view, converter);
        view.addTextChangedListener(input);
        return input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!suppressed) {
            previousText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!suppressed && count > 0) {
            // Set only when something was inserted; a deletion keeps the last letter, so
            // afterTextChanged writes it back.
            upperChar = Character.toUpperCase(s.charAt(start));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (suppressed) {
            return;
        }

        suppressed = true;

        s.clear();

        if (upperChar != null && Character.isLetter(upperChar)) {
            s.append(converter.convert(upperChar));
        } else {
            s.append(previousText);
        }

        // Selecting the character lets the next keystroke replace it, e.g. with "B" shown, typing
        // "a" yields convert('A') and typing "5" restores "B".
        editText.setSelection( 0, s.length() > 0 ? 1 : 0);

        suppressed = false;

    }

    public void setEnabled(boolean enabled) {
        suppressed = !enabled;
    }

    public void detach() {
        editText.removeTextChangedListener(this);
    }

}
