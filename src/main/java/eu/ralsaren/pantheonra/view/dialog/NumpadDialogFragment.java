/*
 * A number-entry dialog with an on-screen keypad that also takes hardware digit, separator and
 * delete keys. The getInstance variants round the starting value to the configured decimal places
 * and store it with an optional hint and info line. onCreateView builds the keypad and shows that
 * value, and keypad and hardware input both go through addText, which allows one decimal separator
 * and no digits past the place limit. mDeleteAll makes the first input replace the preset value
 * instead of appending to it; the flag and the shown text are saved across recreation. getNumber
 * hands back the text with the locale separator turned into a period.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.OnTouchContinuousListener;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

public class NumpadDialogFragment extends DialogFragment implements
		DialogInterface.OnKeyListener {
	private static final String STATE_HINT = "hint";
	private static final String STATE_INFO = "info";
	private static final String STATE_NUMBER = "number";
	private static final String STATE_SHOW_DECIMAL = "show_decimal";
	/**
	 * Keys for the saved instance state, separate from the argument keys above.
	 */
	public static final String STATE_DELETE_ALL = "deleteAll";
	public static final String STATE_CURRENT_TEXT = "currentText";

	/**
	 * Read once when the class loads and shared by the starting-value formatting and by addText's
	 * digit limit.
	 */
	private static final int DECIMAL_PLACES = AppSettings.getDecimalSetting();
	private IDialogYesNoListener mListener;
	/**
	 * Replaced in onCreate with the default locale's separator.
	 */
	private char decimalSeperator = '.';
	/**
	 * True while the display still holds the preset value; the first key or delete clears it.
	 */
	private boolean mDeleteAll = true;

	public static NumpadDialogFragment getInstance(Double number) {
		return getInstance(number, true);
	}

	public static NumpadDialogFragment getInstance(Double number,
			boolean showDecimal) {
		return getInstance(number, showDecimal, null, null);
	}

	public static NumpadDialogFragment getInstance(Double number,
			boolean showDecimal, String hint, String info) {
		NumpadDialogFragment fragment = new NumpadDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean(STATE_SHOW_DECIMAL, showDecimal);
		if (number != null) {
			// Builds a pattern such as "%.2f" for two places, so 3.456 becomes "3.46";
			// String.format uses the default locale, so a comma locale gives "3,46", matching
			// decimalSeperator.
			arg.putString(STATE_NUMBER,
					String.format("%." + String.valueOf(DECIMAL_PLACES) + "f", number));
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

	public static NumpadDialogFragment getInstance(BDecimal number,
			boolean showDecimal, String hint, String info) {
		NumpadDialogFragment fragment = new NumpadDialogFragment();
		Bundle arg = new Bundle();
		arg.putBoolean(STATE_SHOW_DECIMAL, showDecimal);
		if (number != null) {
			// Rounds half up to the configured places, so 1.005 with two places becomes "1.01".
			arg.putString(STATE_NUMBER, number.setScale(DECIMAL_PLACES,
					BigDecimal.ROUND_HALF_UP).toPlainString());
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
		if (getTargetFragment() != null && getTargetFragment() instanceof IDialogYesNoListener) {
			mListener = (IDialogYesNoListener) getTargetFragment();
		} else if (activity instanceof IDialogYesNoListener) {
			mListener = (IDialogYesNoListener) activity;
		} else {
			// Activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement IDialogYesNoListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// This separator is used for the keypad label, for the checks in addText and for the
		// conversion in getNumber.
		decimalSeperator = dfs.getDecimalSeparator();
		// Restoring the flag keeps a half-typed entry from being wiped by the first key pressed
		// after recreation.
		if (savedInstanceState != null) {
			mDeleteAll = savedInstanceState.getBoolean(STATE_DELETE_ALL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_DELETE_ALL, mDeleteAll);
		// The shown text is saved because onCreateView would otherwise reload the preset number
		// from the arguments.
		outState.putString(STATE_CURRENT_TEXT,
				ViewUtil.getText(getView(), R.id.textDisplay));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_numpad, container);
		if (getArguments().containsKey(STATE_HINT)) {
			((TextView) rootView.findViewById(R.id.textDisplay))
					.setHint(getArguments().getString(STATE_HINT));
		}
		if (getArguments().containsKey(STATE_INFO)) {
			ViewUtil.setText(rootView, R.id.textInfo,
					getArguments().getString(STATE_INFO));
			ViewUtil.setVisibility(rootView, R.id.textInfo, View.VISIBLE);
		} else {
			ViewUtil.setVisibility(rootView, R.id.textInfo, View.GONE);
		}
		setButtonRow(rootView, R.id.rowFirst, "1", "2", "3");
		setButtonRow(rootView, R.id.rowSecond, "4", "5", "6");
		setButtonRow(rootView, R.id.rowThird, "7", "8", "9");
		// The left button of the last row is blank, and so is the right one when decimals are off;
		// a blank button still calls addText with "", which clears a preset value and appends
		// nothing.
		if (getArguments().getBoolean(STATE_SHOW_DECIMAL)) {
			setButtonRow(rootView, R.id.rowFourth, "", "0",
					String.valueOf(decimalSeperator));
		} else {
			setButtonRow(rootView, R.id.rowFourth, "", "0", "");
		}
		Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogPositiveClick(NumpadDialogFragment.this);
				}
				dismiss();
			}
		});
		Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogCancel(NumpadDialogFragment.this);
				}
				dismiss();
			}
		});
		ImageButton btnDelete = (ImageButton) rootView
				.findViewById(R.id.buttonDelete);
		// On each onTouchRepeat, a preset value is cleared all at once; otherwise one character is
		// removed from the end.
		btnDelete.setOnTouchListener(new OnTouchContinuousListener() {
			@Override
			public void onTouchRepeat(View view) {
				String currentText = ViewUtil.getText(NumpadDialogFragment.this.getView(),
						R.id.textDisplay);
				if (!TextUtils.isEmpty(currentText)) {
					if (mDeleteAll) {
						deleteAll();
					} else {
						ViewUtil.setText(
								NumpadDialogFragment.this.getView(),
								R.id.textDisplay,
								currentText.substring(0,
										currentText.length() - 1));
					}
					view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				}
			}
		});
		// Text saved before recreation takes priority over the starting number in the arguments.
		if (savedInstanceState != null) {
			ViewUtil.setText(rootView, R.id.textDisplay,
					savedInstanceState.getString(STATE_CURRENT_TEXT));
		} else if (getArguments() != null
				&& getArguments().containsKey(STATE_NUMBER)) {
			ViewUtil.setText(rootView, R.id.textDisplay, getArguments()
					.getString(STATE_NUMBER));
		}
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// Lets hardware key events reach onKey.
		d.setOnKeyListener(this);
		return d;
	}

	/**
	 * Shared by all twelve keypad buttons: the button's label is the text added.
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addText(((Button) v).getText().toString());
		}
	};

	private void setButtonRow(View rootView, int rowId, String left,
			String middle, String right) {
		View group = rootView.findViewById(rowId);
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
	 * For example, "12,5" becomes "12.5"; null when the display has no text.
	 */
	public String getNumber() {
		String result = ViewUtil.getText(getView(), R.id.textDisplay);
		if (result != null) {
			return result.replace(decimalSeperator, '.');
		} else {
			return null;
		}
	}

	private void addText(String s) {
		String sep = String.valueOf(decimalSeperator);
		String currentText = ViewUtil.getText(getView(), R.id.textDisplay);
		// The first input after a preset replaces it instead of appending.
		if (mDeleteAll) {
			currentText = null;
			mDeleteAll = false;
		}
		// Reject a second separator and digits beyond the allowed decimal places
		if (currentText != null && sep.equals(s) && currentText.contains(sep)) {
			return;
		} else if (currentText != null && currentText.contains(sep)
				&& currentText.indexOf(sep) + DECIMAL_PLACES < currentText.length()) {
			return;
		}
		String newText = (currentText == null ? "" : currentText) + s;
		ViewUtil.setText(getView(), R.id.textDisplay, newText);
	}

	/**
	 * Only the hardware key path asks for a click sound here, and the view can be null then.
	 */
	private void addText(String s, boolean playSound) {
		if (playSound && getView() != null) {
			getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
		}
		addText(s);
	}

	/**
	 * Clears the flag so later keys append to the empty display.
	 */
	private void deleteAll() {
		mDeleteAll = false;
		ViewUtil.setText(getView(), R.id.textDisplay, null);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Runs for every key event, down or up, before any key is matched, so a preset value is
		// cleared even by keys handled nowhere below.
		if (mDeleteAll) {
			deleteAll();
		}
		// Only key-up is handled, so each press adds a character once. Comma and period both
		// insert the locale separator when decimals are allowed.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_COMMA:
				if (getArguments().getBoolean(STATE_SHOW_DECIMAL)) {
					addText(String.valueOf(decimalSeperator), true);
				}
				// Consumed even when decimals are off, so the separator key never has any other
				// effect.
				return true;
			case KeyEvent.KEYCODE_PERIOD:
				if (getArguments().getBoolean(STATE_SHOW_DECIMAL)) {
					addText(String.valueOf(decimalSeperator), true);
				}
				return true;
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
			// Removes one character; a preset value was already cleared above, so this never
			// deletes everything at once.
			case KeyEvent.KEYCODE_DEL:
				String currentText = ViewUtil.getText(getView(),
						R.id.textDisplay);
				if (!TextUtils.isEmpty(currentText)) {
					ViewUtil.setText(getView(), R.id.textDisplay,
							currentText.substring(0, currentText.length() - 1));
					getView().playSoundEffect(
							android.view.SoundEffectConstants.CLICK);
				}
				return true;
			}
		}
		// Key-down events and unmatched keys return false, leaving them to the dialog's default
		// handling.
		return false;
	}
}
