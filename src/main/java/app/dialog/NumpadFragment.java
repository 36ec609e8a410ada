/*
 * Shows a numeric keypad dialog for typing an amount, with a limited number of digits after the
 * decimal separator, and hands the result to a QuantityDialogListener. newInstance puts the preset
 * value, hint, info text and decimal option in the arguments. onCreateView builds the digit rows
 * and wires the OK, Cancel and repeating delete buttons, and onCreateDialog routes hardware keys
 * to onKey. On-screen and hardware digits both go through appendText, which enforces the separator
 * and scale rules. The freshInput flag, saved with the display text across recreation, makes the
 * first key replace the preset value instead of appending to it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

import app.money.Money;
import app.settings.AppSettings;
import app.util.RepeatingTouchListener;
import app.util.ViewUtils;
import eu.ralsaren.pantheonra.R;

/**
 * A fragment containing a simple view.
 */
public class NumpadFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnKeyListener {
    /**
     * Read once when the class is initialised, so a changed decimal setting is not picked up by
     * fragments created later in the same process.
     */
    private static final int decimalScale = AppSettings.getDecimalSetting();
    /**
     * onCreate overwrites this with the separator of the default locale. The same character is
     * used for the decimal key and for the scale check.
     */
    private char decimalSeparator = '.';
    private boolean freshInput = true; // indicates if current field is filled with default value
    private QuantityDialogListener listener;

    /**
     * Shared by all twelve row buttons: the button's own label is the key, so blank buttons pass
     * an empty string.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            String value = button.getText().toString();
            appendText(value);
        }
    };

    private void appendText(String key) {
        String decimalcharacter = String.valueOf(decimalSeparator);
        String prevText = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textDisplay);
        // Example: with the preset "12.50" shown, pressing 3 makes the display "3" rather than
        // "12.503".
        if (freshInput) {
            prevText = null; // do not append to, simply replace default value
            freshInput = false;
        }
        // A second separator is ignored, e.g. "1.5" plus "." stays "1.5".
        if (prevText != null && decimalcharacter.equals(key) && prevText.contains(decimalcharacter))
            return;
        // Caps the digits after the separator at decimalScale. With scale 2, "1.2" has its
        // separator at index 1, and 1+2=3 is not below length 3, so "1.25" is allowed. For "1.25",
        // 3 is below 4, so further keys are dropped.
        if (prevText != null && prevText.contains(decimalcharacter) &&
                prevText.indexOf(decimalcharacter) + decimalScale < prevText.length()) {
            return; // number of digits after decimal point already reached
        }
        // A blank key appends nothing, though on fresh input it still leaves the display empty
        // because the preset was discarded above.
        String newText = (prevText == null ? "" : prevText) + key;
        ViewUtils.setViewText(getView(), R.id.textDisplay, newText);
    }

    /**
     * Used by hardware key handling. The click sound needs the view, so it is skipped when the
     * view is gone.
     */
    private void pressKey(String c, boolean playsound) {
        if (playsound) {
            if (getView() != null)
                getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
        appendText(c);
    }

    /**
     * Empties the display and ends fresh-input mode, so later keys append to the empty text.
     */
    private void clearDisplay() {
        freshInput = false;
        ViewUtils.setViewText(getView(), R.id.textDisplay, null);
    }

    public static NumpadFragment newInstance(Money value, boolean includeDecimal, String hintText, String infoText) {
        NumpadFragment f = new NumpadFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_decimal", includeDecimal);
        // Example with scale 2: 3.456 becomes "3.46" and 5 becomes "5.00".
        if (value != null) {
            // important to scale to the required digits for money (else more digits could be
            // entered before field is filled)
            args.putString("number", value.setScale(decimalScale, BigDecimal.ROUND_HALF_UP).toPlainString());
        }
        if (hintText != null) {
            args.putString("hint", hintText);
        }
        if (infoText != null) {
            args.putString("info", infoText);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Labels the three buttons of one row. Each label doubles as the key value through
     * buttonClickListener.
     */
    private void setupRow(View layout, int rowId, String number1, String number2, String number3) {
        View row = layout.findViewById(rowId);
        Button b;
        b = (Button) row.findViewById(R.id.buttonLeft);
        b.setText(number1);
        b.setOnClickListener(buttonClickListener);
        b = (Button) row.findViewById(R.id.buttonMiddle);
        b.setText(number2);
        b.setOnClickListener(buttonClickListener);
        b = (Button) row.findViewById(R.id.buttonRight);
        b.setText(number3);
        b.setOnClickListener(buttonClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A matching getParentFragment() takes precedence over the activity. If neither implements
        // QuantityDialogListener, attaching throws.
        if (getParentFragment() != null && getParentFragment() instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) getParentFragment(); // first, try in the parent fragment
        }
        else if (activity instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) activity; // then check if parent activity implements interface
        }
        else {
            throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_TITLE, 0); // no title style
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        if (savedInstanceState != null) {
            // Saved under "deleteAll". A dialog recreated while the preset is still untouched
            // keeps replacing it on the first key.
            freshInput = savedInstanceState.getBoolean("deleteAll", false); // restored on recreation (e.g. orientation change)
        }
    }

    /**
     * Returns entered text or {@code null} if nothing was entered.
     */
    public String getEnteredText() {
        String entered = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textDisplay);
        // Example: in a locale using ',', the display "3,5" is returned as "3.5".
        if (entered != null)
            entered = entered.replace(decimalSeparator, '.'); // for consistency always use '.' as separator
        return entered;
    }

    @Override
    public View onCreateView(LayoutInflater
                            inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hint only shows while the display is empty, such as after the preset is cleared.
        View numpad = inflater.inflate(R.layout.fragment_numpad, container);
        if (getArguments().containsKey("hint")) {
            TextView display = (TextView) numpad.findViewById(R.id.textDisplay);
            display.setHint(getArguments().getString("hint"));
        }
        // Info text is optional. Without it, the view is removed from the layout with GONE.
        if (getArguments().containsKey("info")) {
            ViewUtils.setViewText(numpad, R.id.textInfo, getArguments().getString("info"));
            ViewUtils.setChildVisibility(numpad, R.id.textInfo, View.VISIBLE);
        } else {
            ViewUtils.setChildVisibility(numpad, R.id.textInfo, View.GONE);
        }
        setupRow(numpad, R.id.rowFirst, "1", "2", "3");
        setupRow(numpad, R.id.rowSecond, "4", "5", "6");
        setupRow(numpad, R.id.rowThird, "7", "8", "9");

        // Without show_decimal, the right button of the last row is blank, and the comma and
        // period keys in onKey insert nothing.
        if (getArguments().getBoolean("show_decimal")) {
            setupRow(numpad, R.id.rowFourth, "", "0", String.valueOf(decimalSeparator));
        }
        else {
            setupRow(numpad, R.id.rowFourth, "", "0", "");
        }
        Button buttonOk = (Button) numpad.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), while the display still holds the entered text.
                if (listener != null)
                    listener.onConfirmed(NumpadFragment.this);
                dismiss();
            }
        });
        Button buttonCancel = (Button) numpad.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDismissed(NumpadFragment.this);
                dismiss();
            }
        });
        ImageButton buttonDel = (ImageButton) numpad.findViewById(R.id.buttonDelete);
        buttonDel.setOnTouchListener(new RepeatingTouchListener() {

            @Override
            public void onRepeat(View v) {
                // Called repeatedly while the button is held. While the preset is untouched, it is
                // wiped in one step instead of losing a single character. After that, further
                // repeats find empty text and do nothing.
                String s = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textDisplay);
                if (!TextUtils.isEmpty(s)) {
                    if (freshInput)
                        clearDisplay();
                    else
                        ViewUtils.setViewText(getView(), R.id.textDisplay, s.substring(0, s.length() - 1));
                    v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }

            }
        });
        // config arguments start here
        if (savedInstanceState != null) {
            // Restored text is used instead of the preset argument. The restored freshInput
            // decides whether keys replace or append to it.
            ViewUtils.setViewText(numpad, R.id.textDisplay, savedInstanceState.getString("currentText"));
        }
        else {
            if (getArguments() != null && getArguments().containsKey("number")) {
                ViewUtils.setViewText(numpad, R.id.textDisplay, getArguments().getString("number"));
            }
        }
        return numpad;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("deleteAll", freshInput);
        // Both values are needed: onCreateView restores the text and onCreate restores freshInput.
        outState.putString("currentText", ViewUtils.readNonEmptyTextFromView(getView(), R.id.textDisplay));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Runs for every key event, down or up and including keys not handled below, so any
        // hardware key wipes an untouched preset before the key itself acts.
        if (freshInput)
            clearDisplay();
        // Only key-up events are handled. Key-down events fall through to return false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Both comma and period insert the locale separator when decimals are shown, so either
            // hardware key works in every locale.
            if (keyCode == KeyEvent.KEYCODE_COMMA) {
                if (getArguments().getBoolean("show_decimal"))
                    pressKey(String.valueOf(decimalSeparator), true);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
                if (getArguments().getBoolean("show_decimal"))
                    pressKey(String.valueOf(decimalSeparator), true);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DEL) {
                String s = ViewUtils.readNonEmptyTextFromView(getView(), R.id.textDisplay);
                if (!TextUtils.isEmpty(s)) {
                    ViewUtils.setViewText(getView(), R.id.textDisplay, s.substring(0, s.length() - 1));
                    getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                return true;
            }
            else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // KEYCODE_0 through KEYCODE_9 are the consecutive values 7 to 16, so subtracting 7
                // gives the digit, e.g. KEYCODE_5 (12) gives "5".
                pressKey(String.valueOf(keyCode - 7), true);
                return true;
            }
        }
        // Unhandled keys, such as back, return false so the dialog still processes them.
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Without this, the dialog would not pass hardware keys to onKey.
        d.setOnKeyListener(this);
        return d;
    }
}
