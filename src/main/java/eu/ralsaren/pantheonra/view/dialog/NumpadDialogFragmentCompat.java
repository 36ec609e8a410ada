/*
 * Shows an on-screen number pad in a dialog and builds a decimal number as text in the display
 * field, one digit or separator at a time, from button taps, a repeating delete button and
 * hardware keys. A factory stores the initial number (formatted with the locale's decimal
 * separator) and an optional hint and info in the arguments. onCreateView lays out the pad and
 * fills the display from those arguments or from saved state. mDeleteAll makes the first input
 * replace the prefilled number instead of extending it. OK and Cancel report to the listener
 * chosen in onAttach, which reads the result through getNumber with '.' as separator.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.OnTouchContinuousListener;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

public class NumpadDialogFragmentCompat extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Argument keys; onCreateView reads hint and info through the matching literals "hint" and
     * "info".
     */
    private static final String STATE_INFO = "info";
    private static final String STATE_HINT = "hint";
    private static final String STATE_SHOW_DECIMAL = "show_decimal";
    private static final String STATE_NUMBER = "number";
    public static final String STATE_CURRENT_TEXT = "currentText";

    /**
     * Maximum digits after the separator, read once when the class loads; used both to format the
     * initial number and to cap typing in addText.
     */
    private static final int DECIMAL_PLACES = AppSettings.getDecimalSetting();

    /**
     * Replaced in onCreate by the default locale's separator; the display always uses this
     * character, and getNumber maps it back to '.'.
     */
    private char decimalSeperator = '.';
    
    /**
     * Convenience overload with decimals enabled and no hint or info.
     */
    public static NumpadDialogFragmentCompat getInstance(Double number) {
        return getInstance(number, true);
    }

    public static NumpadDialogFragmentCompat getInstance(Double number, boolean showDecimal) {
        return getInstance(number, showDecimal, null, null);
    }

    public static NumpadDialogFragmentCompat getInstance(Double number, boolean showDecimal, String hint, String info) {
        NumpadDialogFragmentCompat fragment = new NumpadDialogFragmentCompat();
        Bundle arg = new Bundle();
        arg.putBoolean(STATE_SHOW_DECIMAL, showDecimal);
        // A null number leaves the display empty, so only the hint shows.
        if (number != null) {
            // String.format uses the default locale, so the separator matches the one on the pad;
            // with DECIMAL_PLACES 2, 3.456 becomes "3.46" or "3,46".
            arg.putString(STATE_NUMBER, String.format("%." + String.valueOf(DECIMAL_PLACES) + "f", number));
        }
        if (hint != null) {
            arg.putString(STATE_HINT, hint);
        }
        if (info != null) {
            arg.putString(STATE_INFO, info);
        }
        fragment.setArguments(arg);
        return fragment;
    }

    public static NumpadDialogFragmentCompat getInstance(BDecimal number, boolean showDecimal, String hint, String info) {
        NumpadDialogFragmentCompat fragment = new NumpadDialogFragmentCompat();
        Bundle arg = new Bundle();
        arg.putBoolean(STATE_SHOW_DECIMAL, showDecimal);
        if (number != null) {
            // Scales to DECIMAL_PLACES with half-up rounding, writes it without exponent notation
            // and swaps '.' for the locale separator; with 2 places, 2.005 becomes "2.01" or
            // "2,01".
            arg.putString(STATE_NUMBER, number.setScale(DECIMAL_PLACES, BigDecimal.ROUND_HALF_UP).toPlainString()
                    .replace('.', new DecimalFormatSymbols().getDecimalSeparator()));
        }
        if (hint != null) {
            arg.putString(STATE_HINT, hint);
        }
        if (info != null) {
            arg.putString(STATE_INFO, info);
        }
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the IDialogYesNoListener so we can send events to the host
            if (getTargetFragment() != null && getTargetFragment() instanceof IDialogYesNoListenerCompat) {
                mListener = (IDialogYesNoListenerCompat) getTargetFragment();
            } else {
                mListener = (IDialogYesNoListenerCompat) activity;
            }
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement IDialogYesNoListener");
        }
    }

    /**
     * Receives the OK and Cancel callbacks; chosen in onAttach.
     */
    private IDialogYesNoListenerCompat mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The separator comes from the default locale, as does String.format in the factory, so
        // the decimal key and the formatted initial number agree.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        this.decimalSeperator = dfs.getDecimalSeparator();
        // After recreation the display holds restored user text, so the next input must extend it
        // rather than wipe it.
        if (savedInstanceState != null) {
            mDeleteAll = false;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("deleteAll", mDeleteAll);
        // The typed text is saved so onCreateView can restore it instead of the original argument
        // number.
        outState.putString(STATE_CURRENT_TEXT, ViewUtil.getText(getView(), R.id.textDisplay));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_numpad, container);

        // The hint shows only while the display is empty.
        if (getArguments().containsKey("hint")) {
            ((TextView) rootView.findViewById(R.id.textDisplay)).setHint(getArguments().getString("hint"));
        }
        // The info line is GONE when no info was given, so it takes no space.
        if (getArguments().containsKey("info")) {
            ViewUtil.setText(rootView, R.id.textInfo, getArguments().getString("info"));
            ViewUtil.setVisibility(rootView, R.id.textInfo, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.textInfo, View.GONE);
        }
        setButtonRow(rootView, R.id.rowFirst, "1", "2", "3");
        setButtonRow(rootView, R.id.rowSecond, "4", "5", "6");
        setButtonRow(rootView, R.id.rowThird, "7", "8", "9");
        // The bottom-left key is blank, and the bottom-right key is the separator only when
        // decimals are allowed; a blank key appends nothing.
        if (getArguments().getBoolean(STATE_SHOW_DECIMAL)) {
            setButtonRow(rootView, R.id.rowFourth, "", "0", String.valueOf(decimalSeperator));
        } else {
            setButtonRow(rootView, R.id.rowFourth, "", "0", "");
        }

        Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK reports before dismissing, so the listener can still read getNumber from the
                // live view.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(NumpadDialogFragmentCompat.this);
                }
                dismiss();
            }
        });
        Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogCancel(NumpadDialogFragmentCompat.this);
                }
                dismiss();
            }
        });

        ImageButton btnDelete = (ImageButton) rootView.findViewById(R.id.buttonDelete);

        btnDelete.setOnTouchListener(new OnTouchContinuousListener() {

            @Override
            public void onTouchRepeat(View view) {
                // Each repeat from the touch listener removes one character, or clears everything
                // while the prefilled number is still untouched; the click sound plays only when
                // text was present.
                String currentText = ViewUtil.getText(getView(), R.id.textDisplay);
                if (!TextUtils.isEmpty(currentText)) {
                    if (mDeleteAll) {
                        deleteAll();
                    } else {
                        ViewUtil.setText(getView(), R.id.textDisplay, currentText.substring(0, currentText.length() - 1));
                    }
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
            }
        });

        // Restored text takes priority over the argument number, so a rotation keeps what the user
        // typed.
        if (savedInstanceState != null) {
           ViewUtil.setText(rootView, R.id.textDisplay, savedInstanceState.getString(STATE_CURRENT_TEXT));
        } else {
            if (getArguments() != null && getArguments().containsKey(STATE_NUMBER)) {
                ViewUtil.setText(rootView, R.id.textDisplay, getArguments().getString(STATE_NUMBER));
            }
        }
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routes hardware key events to onKey.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setOnKeyListener(this);
        return d;
    }

    /**
     * Every key in a row shares buttonListener, which appends the key's label, so each label is
     * also the text it enters.
     */
    private void setButtonRow(View rootView, int id, String left,
                              String middle, String right) {
        View group = rootView.findViewById(id);
        Button b = (Button) group.findViewById(R.id.buttonLeft);
        b.setText(left);
        b.setOnClickListener(buttonListener);
        b = (Button) group.findViewById(R.id.buttonMiddle);
        b.setText(middle);
        b.setOnClickListener(buttonListener);
        b = (Button) group.findViewById(R.id.buttonRight);
        b.setText(right);
        b.setOnClickListener(buttonListener);
    }

    /**
     * Returns the display text with the locale separator turned into '.', so "12,5" becomes
     * "12.5"; null when the view gives no text.
     */
    public String getNumber() {
        String result = ViewUtil.getText(getView(), R.id.textDisplay);
        if (result != null) {
            return result.replace(decimalSeperator, '.');
        }
        return null;
    }

    private void addText(String s) {
        String sep= String.valueOf(decimalSeperator);
        String currentText = ViewUtil.getText(getView(), R.id.textDisplay);
        // Treating the text as absent makes the prefilled number vanish; even a blank key clears
        // it, because "" is then written to the display.
        if (mDeleteAll) {
            currentText = null;
            mDeleteAll = false;
        }
        // A second separator is ignored.
        if (currentText != null && sep.equals(s) && currentText.contains(sep)) {
            return;
        }
        // allow at most DECIMAL_PLACES digits after the separator
        if (currentText != null && currentText.contains(sep) && (currentText.indexOf(sep) + DECIMAL_PLACES) < currentText.length()) {
            // With DECIMAL_PLACES 2, "12.34" gives 2 + 2 < 5 and is rejected, while "12.3" gives 4
            // < 4, which is false, so the digit is added.
            return;
        }
        String newText = (currentText == null ? "" : currentText) + s;
        ViewUtil.setText(getView(), R.id.textDisplay, newText);
    }

    /**
     * Used for hardware keys; the click sound plays only when a view exists.
     */
    private void addText(String s, boolean playSound) {
        if (playSound && getView() != null)
            getView().playSoundEffect(SoundEffectConstants.CLICK);

        addText(s);
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            addText(((Button) v).getText().toString());
        }
    };
    /**
     * True until the first input or delete, marking the display as the untouched prefilled number.
     */
    private boolean mDeleteAll = true;

    /**
     * Clears the display and ends replace mode, so later input builds on the empty field.
     */
    private void deleteAll() {
        mDeleteAll = false;
        ViewUtil.setText(getView(), R.id.textDisplay, null);
    }
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Any key event, down or up and even an unhandled key, ends replace mode and clears the
        // prefilled number before the key is looked at.
        if (mDeleteAll) {
            deleteAll();
        }
        // Only key-up is handled, so each press adds one character; key-down events fall through
        // and return false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    addText("0", true);
                    return true;
                case KeyEvent.KEYCODE_1:
                    addText("1", true);
                    return true;
                case KeyEvent.KEYCODE_2:
                    addText("2", true);
                    return true;
                case KeyEvent.KEYCODE_3:
                    addText("3", true);
                    return true;
                case KeyEvent.KEYCODE_4:
                    addText("4", true);
                    return true;
                case KeyEvent.KEYCODE_5:
                    addText("5", true);
                    return true;
                case KeyEvent.KEYCODE_6:
                    addText("6", true);
                    return true;
                case KeyEvent.KEYCODE_7:
                    addText("7", true);
                    return true;
                case KeyEvent.KEYCODE_8:
                    addText("8", true);
                    return true;
                case KeyEvent.KEYCODE_9:
                    addText("9", true);
                    return true;
                // Both comma and period enter the locale separator, whichever the keyboard has, when
                // decimals are allowed.
                case KeyEvent.KEYCODE_COMMA:
                    if (getArguments().getBoolean(STATE_SHOW_DECIMAL))
                        addText(String.valueOf(decimalSeperator), true);
                    // Consumed even when decimals are off, so the key then does nothing.
                    return true;
                case KeyEvent.KEYCODE_PERIOD:
                    if (getArguments().getBoolean(STATE_SHOW_DECIMAL))
                        addText(String.valueOf(decimalSeperator), true);
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    // Removes one character; unlike the on-screen button it never clears
                    // everything, because replace mode has already ended above.
                    String currentText = ViewUtil.getText(getView(), R.id.textDisplay);
                    if (!TextUtils.isEmpty(currentText)) {
                        ViewUtil.setText(getView(), R.id.textDisplay, currentText.substring(0, currentText.length() - 1));
                        getView().playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    return true;
            }
        }
        // Other keys and all key-down events go on to the dialog's default handling.
        return false;
    }
}
