/*
 * Shows a number pad that edits one digits field through pad buttons, a repeating back button and
 * hardware keys. The field starts from a preset number in the arguments or from saved state. Every
 * input goes through appendDigit, which allows one locale decimal separator and at most
 * decimalScale digits after it, while deleteAll makes the first input replace the preset. OK and
 * cancel report to a FullDialogListener, which is the target fragment or else the host activity,
 * and then dismiss. getEnteredText returns the text with a period as separator.
 */
package app.dialog;

import eu.ralsaren.pantheonra.R;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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

import app.config.AppSettings;
import app.money.Money;
import app.util.RepeatingTouchListener;
import app.util.ViewHelper;

/**
 * Dialog fragment for custom number pad. Reads initial number from
 * {@link #getArguments()} and returns entered number to calling
 * {@link app.dialog.FullDialogListener}.
 */
public class NumberPadDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

	/**
	 * Read once when the class loads, so it fixes both the factory rounding and the digit limit in
	 * appendDigit for every instance.
	 */
	private static final int decimalScale =
			AppSettings.getDecimalSetting();

	/**
	 * Replaced in onCreate by the default locale's separator.
	 */
	private char decimalSeparator = '.';
	private FullDialogListener listener;

	// does the entered text need to be replaced by new key press
	private boolean deleteAll = true;

	/**
	 * Appends the character represented by given digit to the number shown in
	 * this fragment.
	 * 
	 * @param digit
	 */
	private void appendDigit(String digit) {
		// Works on the shown text, or on nothing while deleteAll is still set, so the first input
		// after showing replaces the preset number.
		String decimalSeparatorS = String.valueOf(decimalSeparator);
		String currentNumber = ViewHelper.readText(getView(), R.id.digits_id);
		if (deleteAll) {
			currentNumber = null;
			deleteAll = false;
		}
		// decimal separator can be only entered once
		if (currentNumber != null && decimalSeparatorS.equals(digit)
				&& currentNumber.contains(decimalSeparatorS))
			return;
		// only decimalScale characters allowed after decimal separator
		if (currentNumber != null && currentNumber.contains(decimalSeparatorS)) {
			int separatorIndex = currentNumber.indexOf(decimalSeparatorS);
			// With decimalScale 2: for "1.2" the separator is at index 1 and 1 + 2 < 3 is false,
			// so "1.23" is allowed; for "1.23", 3 < 4 holds and the digit is dropped.
			if (separatorIndex + decimalScale < currentNumber.length())
				return;
		}
		// An empty label leaves the text unchanged, except that while deleteAll is set it empties
		// the field.
		currentNumber = new StringBuilder().append(currentNumber == null ? ""
				: currentNumber).append(digit).toString();
		ViewHelper.setTextById(getView(), R.id.digits_id, currentNumber);
	}

	/**
	 * Appends the character represented by given digit to the number shown in
	 * this fragment and optionally plays a sound.
	 * 
	 * @param digit
	 * @param sound
	 */
	private void pressKey(String digit, boolean sound) {
		// The sound needs the view, but the digit is still passed on when the view is gone.
		if (sound && getView() != null)
			getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
		appendDigit(digit);
	}

	private void clearText() {
		// Clearing counts as the first edit, so later keys append instead of wiping the text
		// again.
		this.deleteAll = false;
		ViewHelper.setTextById(getView(), R.id.digits_id, null);
	}

	/**
	 * Creates a NumberPadDialogFragment with number given in a Money object.
	 * 
	 * @param number
	 * @param showDecimalSeparatorButton
	 * @param hint
	 * @param info
	 * @return
	 */
	public static NumberPadDialogFragment newInstance(Money number,
			boolean showDecimalSeparatorButton, String hint, String info) {
		NumberPadDialogFragment frag = new NumberPadDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("show_decimal", showDecimalSeparatorButton);
		if (number != null) {
			// The preset is scaled to decimalScale places with half-up rounding, so it already
			// fits the limit appendDigit enforces.
			args.putString("number", number.setScale(decimalScale,
					BigDecimal.ROUND_HALF_UP).toPlainString());
		}
		if (hint != null)
			args.putString("hint", hint);
		if (info != null)
			args.putString("info", info);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Creates a NumberPadDialogFragment with number given as a Double.
	 * 
	 * @param number
	 * @param showDecimalSeparatorButton
	 * @param hint
	 * @param info
	 * @return
	 */
	public static NumberPadDialogFragment newInstanceFromDouble(
			Double number, boolean showDecimalSeparatorButton, String hint,
			String info) {
		NumberPadDialogFragment frag = new NumberPadDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("show_decimal", showDecimalSeparatorButton);
		if (number != null) {
			// String.format uses the default locale, so with scale 2 the value 3.14159 becomes
			// "3.14", or "3,14" under a comma locale, matching the pad's separator.
			args.putString("number", String.format("%." + decimalScale + "f",
					number));
		}
		if (hint != null)
			args.putString("hint", hint);
		if (info != null)
			args.putString("info", info);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Set labels for a row of buttons in number pad.
	 * 
	 * @param rowId
	 * @param label1
	 * @param label2
	 * @param label3
	 */
	private void setRowButtons(View view, int rowId, String label1,
			String label2, String label3) {
		View row = view.findViewById(rowId);
		Button button1 = (Button) row.findViewById(R.id.button1);
		button1.setText(label1);
		button1.setOnClickListener(buttonClickListener);
		Button button2 = (Button) row.findViewById(R.id.button2);
		button2.setText(label2);
		button2.setOnClickListener(buttonClickListener);
		Button button3 = (Button) row.findViewById(R.id.button3);
		button3.setText(label3);
		button3.setOnClickListener(buttonClickListener);
	}

	/**
	 * Shared by all twelve pad buttons; each button's label is the character it appends.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String character = ((Button) view).getText().toString();
			appendDigit(character);

		}
	};

	public String getEnteredText() {
		String enteredText = ViewHelper.readText(getView(), R.id.digits_id);
		// Maps the locale separator back to a period, so "12,50" becomes "12.50"; null passes
		// through.
		if (enteredText != null)
			enteredText = enteredText.replace(decimalSeparator, '.');
		return enteredText;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Use the target fragment or else the host activity as listener
		if (getTargetFragment() != null
				&& getTargetFragment() instanceof FullDialogListener) {
			listener = (FullDialogListener) getTargetFragment();
		} else if (activity instanceof FullDialogListener) {
			listener = (FullDialogListener) activity;
		} else {
			// Attaching fails outright when neither the target fragment nor the activity
			// implements FullDialogListener.
			throw new ClassCastException(activity.toString()
					+ " must implement IDialogYesNoListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the dialog is created; dropping the title leaves the window to the
		// inflated pad layout.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
		decimalSeparator = decimalSymbols.getDecimalSeparator();

		if (savedInstanceState != null) {
			// Keeps the replace-on-next-key state across recreation; otherwise the field
			// initializer would set it back to true.
			this.deleteAll = savedInstanceState.getBoolean("deleteAll");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Hardware keys go to the dialog window, not to the pad buttons, so they reach onKey only
		// through this listener.
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View view = inflater.inflate(R.layout.dialog_number_pad, container);
		// Set buttons' labels
		if (getArguments().containsKey("hint")) {
			TextView digitField = (TextView) view.findViewById(R.id.digits_id);
			digitField.setHint(getArguments().getString("hint"));
		}
		if (getArguments().containsKey("info")) {
			ViewHelper.setTextById(view, R.id.info_text, getArguments()
					.getString("info"));
			ViewHelper.setVisibilityById(view, R.id.info_text, View.VISIBLE);
		} else
			ViewHelper.setVisibilityById(view, R.id.info_text, View.GONE);
		setRowButtons(view, R.id.row1, "1", "2", "3");
		setRowButtons(view, R.id.row2, "4", "5", "6");
		setRowButtons(view, R.id.row3, "7", "8", "9");
		// Without show_decimal the separator slot gets an empty label.
		if (getArguments().getBoolean("show_decimal"))
			setRowButtons(view, R.id.row4, "", "0", String.valueOf(decimalSeparator));
		else
			setRowButtons(view, R.id.row4, "", "0", "");

		Button okButton = (Button) view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before dismiss, while the digits view still exists for
				// getEnteredText.
				if (listener != null)
					listener.onConfirm(NumberPadDialogFragment.this);
				NumberPadDialogFragment.this.dismiss();
			}
		});
		Button closeButton = (Button) view.findViewById(R.id.cancel_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancelled(NumberPadDialogFragment.this);
				NumberPadDialogFragment.this.dismiss();
			}
		});
		ImageButton backButton = (ImageButton) view
				.findViewById(R.id.back_button);
		// Each repeat while the button is held deletes one character, but while deleteAll is set
		// the first repeat clears the whole preset.
		backButton.setOnTouchListener(new RepeatingTouchListener() {

			@Override
			public void onRepeat(View v) {
				String currentNumber = ViewHelper.readText(NumberPadDialogFragment.this.getView(),
						R.id.digits_id);
				// Empty text is skipped, which avoids a substring on a zero-length string and a
				// click with nothing deleted.
				if (!TextUtils.isEmpty(currentNumber)) {
					if (deleteAll)
						clearText();
					else
						ViewHelper.setTextById(NumberPadDialogFragment.this.getView(),
								R.id.digits_id,
								currentNumber.substring(0, currentNumber.length() - 1));
					v.playSoundEffect(AudioManager.FX_KEY_CLICK);
				}
			}
		});
		// Saved text wins over the argument number, so a recreated dialog shows what was typed,
		// not the preset.
		if (savedInstanceState != null) {
			String number = savedInstanceState.getString("currentText");
			ViewHelper.setTextById(view, R.id.digits_id, number);
		} else {
			if (getArguments() != null && getArguments().containsKey("number"))
				ViewHelper.setTextById(view, R.id.digits_id, getArguments()
						.getString("number"));
		}
		return view;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Any key event while deleteAll is set clears the preset first, before the action check
		// and whether or not the key is handled below.
		if (deleteAll)
			clearText();
		// Only key-up events are acted on, so one press appends one character.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				pressKey("0", true);
				return true;
			case KeyEvent.KEYCODE_1:
				pressKey("1", true);
				return true;
			case KeyEvent.KEYCODE_2:
				pressKey("2", true);
				return true;
			case KeyEvent.KEYCODE_3:
				pressKey("3", true);
				return true;
			case KeyEvent.KEYCODE_4:
				pressKey("4", true);
				return true;
			case KeyEvent.KEYCODE_5:
				pressKey("5", true);
				return true;
			case KeyEvent.KEYCODE_6:
				pressKey("6", true);
				return true;
			case KeyEvent.KEYCODE_7:
				pressKey("7", true);
				return true;
			case KeyEvent.KEYCODE_8:
				pressKey("8", true);
				return true;
			case KeyEvent.KEYCODE_9:
				pressKey("9", true);
				return true;
			// Comma and period both type the locale separator, and only when the separator button
			// is enabled; either way the key is consumed.
			case KeyEvent.KEYCODE_COMMA:
				if (getArguments().getBoolean("show_decimal"))
					pressKey(String.valueOf(decimalSeparator), true);
				return true;
			case KeyEvent.KEYCODE_PERIOD:
				if (getArguments().getBoolean("show_decimal"))
					pressKey(String.valueOf(decimalSeparator), true);
				return true;
			// Removes one character; a preset was already cleared at the top, in which case the
			// text is empty and nothing happens.
			case KeyEvent.KEYCODE_DEL:
				String currentNumber = ViewHelper.readText(getView(), R.id.digits_id);
				if (!TextUtils.isEmpty(currentNumber)) {
					ViewHelper.setTextById(getView(), R.id.digits_id,
							currentNumber.substring(0,
									currentNumber.length() - 1));
					getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
				}
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate and onCreateView read these back under the same keys.
		outState.putBoolean("deleteAll", this.deleteAll);
		outState.putString("currentText",
				ViewHelper.readText(getView(), R.id.digits_id));
		super.onSaveInstanceState(outState);
	}

}
