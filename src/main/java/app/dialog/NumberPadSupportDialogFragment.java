/*
 * Runs a number pad inside a support-library dialog fragment. A single digits field is seeded from
 * the arguments or from saved state, then edited by pad buttons, a held back button and hardware
 * keys. All typing passes through appendDigit, which permits one locale decimal separator and no
 * more than decimalScale decimals, while deleteAll lets the first input overwrite the seed.
 * Confirm and cancel are reported to a QuantityDialogListener through onConfirmed and onCancelled
 * before dismissing. getEnteredText hands back the text with a period as separator.
 */
package app.dialog;

import eu.ralsaren.pantheonra.R;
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

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

import app.config.AppSettings;
import app.money.Money;
import app.util.RepeatingTouchListener;
import app.util.ViewHelper;

/**
 * Dialog fragment for custom number pad. Reads initial number from
 * {@link #getArguments()} and returns entered number to calling
 * {@link app.dialog.QuantityDialogListener}. A Support Fragment.
 */
public class NumberPadSupportDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

	/**
	 * Fixed when the class loads and shared by all instances, limiting both the seed rounding and
	 * the decimals appendDigit accepts.
	 */
	private static final int decimalScale =
			AppSettings.getDecimalSetting();
	/**
	 * Overwritten in onCreate with the default locale's separator.
	 */
	private char decimalSeparator = '.';
	/**
	 * Set in onAttach from the target fragment or else the activity; attaching throws if neither
	 * implements QuantityDialogListener.
	 */
	private QuantityDialogListener listener;

	// does the entered text need to be replaced by new key press
	private boolean deleteAll = true;

	/**
	 * Appends the character represented by given digit to the number shown in
	 * this fragment.
	 * 
	 * @param digit
	 */
	private void appendDigit(String digit) {
		// Starts from the shown text, or from nothing while deleteAll is set, so the first input
		// after showing overwrites the seed value.
		String decimalSeparatorS = String.valueOf(decimalSeparator);
		String currentNumber = ViewHelper.readText(
				getView(), R.id.digits_id);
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
			// With decimalScale 2: "7.5" has the separator at index 1 and 1 + 2 < 3 is false, so
			// "7.50" is accepted; at "7.50", 3 < 4 is true and the digit is refused.
			if (separatorIndex + decimalScale < currentNumber.length())
				return;
		}
		// Appending a blank label changes nothing, unless deleteAll was set, in which case the
		// field ends up empty.
		currentNumber = new StringBuilder().append(currentNumber == null ? ""
				: currentNumber).append(digit).toString();
		ViewHelper.setTextById(getView(),
				R.id.digits_id, currentNumber);
	}

	/**
	 * Appends the character represented by given digit to the number shown in
	 * this fragment and optionally plays a sound.
	 * 
	 * @param digit
	 * @param sound
	 */
	private void pressKey(String digit, boolean sound) {
		// The click sound is skipped without a view, but the digit is still appended.
		if (sound && getView() != null)
			getView().playSoundEffect(SoundEffectConstants.CLICK);
		appendDigit(digit);
	}

	private void clearText() {
		// Counts as the first edit, so following keys append rather than clear again.
		this.deleteAll = false;
		ViewHelper.setTextById(getView(),
				R.id.digits_id, null);
	}

	/**
	 * Creates a NumberPadSupportDialogFragment with number given in a Money object.
	 * 
	 * @param number
	 * @param showDecimalSeparatorButton
	 * @param hint
	 * @param info
	 * @return
	 */
	public static NumberPadSupportDialogFragment newInstance(Money number,
			boolean showDecimalSeparatorButton, String hint, String info) {
		NumberPadSupportDialogFragment frag = new NumberPadSupportDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("show_decimal", showDecimalSeparatorButton);
		if (number != null) {
			// The seed is scaled to decimalScale places with half-up rounding, so it never has
			// more decimals than typing would allow.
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
	 * Set labels for a row of buttons in number pad.
	 * 
	 * @param rowId
	 * @param label1
	 * @param label2
	 * @param label3
	 */
	private void setRowButtons(View view, int rowId, String label1,
			String label2, String label3) {
		// Each row layout reuses the ids button1 to button3, so the buttons are looked up inside
		// the row view.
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
	 * One handler for every pad button; the label text is exactly what gets appended.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String character = ((Button) view).getText().toString();
			appendDigit(character);

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Use the target fragment or else the host activity as listener
		if (getTargetFragment() != null
				&& getTargetFragment() instanceof QuantityDialogListener) {
			listener = (QuantityDialogListener) getTargetFragment();
		} else if (activity instanceof QuantityDialogListener) {
			listener = (QuantityDialogListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement IDialogYesNoListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the dialog is built; without a title the pad layout takes the whole window.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
		// Used for the separator button, for the comma and period keys, and for conversion in
		// getEnteredText.
		decimalSeparator = decimalSymbols.getDecimalSeparator();

		if (savedInstanceState != null) {
			// After recreation the saved flag decides whether keys replace or append to the
			// restored text.
			this.deleteAll = savedInstanceState.getBoolean("deleteAll", false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Hardware keys are delivered to the dialog window, so onKey sees them only through this
		// listener.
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
		// With no info argument the info line is GONE and takes no space.
		if (getArguments().containsKey("info")) {
			ViewHelper.setTextById(view, R.id.info_text,
					getArguments().getString("info"));
			ViewHelper.setVisibilityById(view, R.id.info_text,
					View.VISIBLE);
		} else
			ViewHelper.setVisibilityById(view, R.id.info_text,
					View.GONE);
		setRowButtons(view, R.id.row1, "1", "2", "3");
		setRowButtons(view, R.id.row2, "4", "5", "6");
		setRowButtons(view, R.id.row3, "7", "8", "9");
		// When decimals are off, the separator slot shows an empty label.
		if (getArguments().getBoolean("show_decimal"))
			setRowButtons(view, R.id.row4, "", "0", String.valueOf(decimalSeparator));
		else
			setRowButtons(view, R.id.row4, "", "0", "");

		Button okButton = (Button) view.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Called before dismiss, while the digits view is still there for getEnteredText.
				if (listener != null)
					listener.onConfirmed(NumberPadSupportDialogFragment.this);
				NumberPadSupportDialogFragment.this.dismiss();
			}
		});
		Button closeButton = (Button) view.findViewById(R.id.cancel_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancelled(NumberPadSupportDialogFragment.this);
				NumberPadSupportDialogFragment.this.dismiss();
			}
		});
		ImageButton backButton = (ImageButton) view
				.findViewById(R.id.back_button);
		// Holding deletes one character per repeat, except that while deleteAll is set the first
		// repeat wipes the whole seed.
		backButton.setOnTouchListener(new RepeatingTouchListener() {

			@Override
			public void onRepeat(View v) {
				String currentNumber = ViewHelper.readText(
						NumberPadSupportDialogFragment.this
								.getView(), R.id.digits_id);
				// Nothing happens on empty text, so substring never sees a zero length and no
				// click plays.
				if (!TextUtils.isEmpty(currentNumber)) {
					if (deleteAll)
						clearText();
					else
						ViewHelper.setTextById(
								NumberPadSupportDialogFragment.this.getView(),
								R.id.digits_id,
								currentNumber.substring(0, currentNumber.length() - 1));
					v.playSoundEffect(SoundEffectConstants.CLICK);
				}
			}
		});
		// Typed text saved before recreation takes priority over the seed number in the arguments.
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
		// While deleteAll is set, any key event clears the seed before anything else, including
		// down events and keys the switch does not handle.
		if (deleteAll)
			clearText();
		// Only key-up events are acted on, so each press appends once. Both comma and period type
		// the locale separator when decimals are shown.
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
			case KeyEvent.KEYCODE_COMMA:
				if (getArguments().getBoolean("show_decimal"))
					pressKey(String.valueOf(decimalSeparator), true);
				return true;
			case KeyEvent.KEYCODE_PERIOD:
				if (getArguments().getBoolean("show_decimal"))
					pressKey(String.valueOf(decimalSeparator), true);
				return true;
			// Deletes one character; if a seed was just cleared above, the text is empty and this
			// does nothing.
			case KeyEvent.KEYCODE_DEL:
				String currentNumber = ViewHelper.readText(
						getView(), R.id.digits_id);
				if (!TextUtils.isEmpty(currentNumber)) {
					ViewHelper.setTextById(getView(),
							R.id.digits_id,
							currentNumber.substring(0,
									currentNumber.length() - 1));
					getView().playSoundEffect(SoundEffectConstants.CLICK);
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
		// Read back under the same keys in onCreate and onCreateView.
		outState.putBoolean("deleteAll", this.deleteAll);
		outState.putString("currentText",
				ViewHelper.readText(getView(), R.id.digits_id));
		super.onSaveInstanceState(outState);
	}

	public String getEnteredText() {
		// Converts the locale separator to a period, so "3,75" yields "3.75"; a null read stays
		// null.
		String enteredText = ViewHelper.readText(
				getView(), R.id.digits_id);
		if (enteredText != null)
			enteredText = enteredText.replace(decimalSeparator, '.');
		return enteredText;
	}

}
