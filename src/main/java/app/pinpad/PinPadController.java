/*
 * Drives a numeric PIN pad layout: init must run first to find the text view and buttons and
 * attach the click listeners, and the other methods rely on those views. The PIN is kept as a
 * string of at most six digits, changed by digit, delete and enter clicks, each followed by a view
 * refresh that enables Delete and Enter only while the PIN is not empty. Enter hands the PIN to
 * the activity when it implements PinListener and then clears it.
 */
package app.pinpad;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

import app.dialog.SimpleDialogListener;
import app.dialog.MessageDialogFragment;
import app.settings.AppSettings;
import app.util.ViewUtils;

/**
 *
 * Controller klasa za PinPad layout
 *
 */
public class PinPadController implements SimpleDialogListener {

	private Fragment fragment;
	private View rootView;
	private Activity activity;

	/**
	 * Starts empty and is reset to empty after Enter and by onPinWrong.
	 */
	private String pin = ""; 

	private TextView pinText;
	private Button deleteButton;
	private Button enterButton;

	public PinPadController() {
	}
	
	private void bindImageButton(View root, int res, View.OnClickListener listener) {
		ImageView button = (ImageView) root.findViewById(res);
		button.setEnabled(true);
		button.setOnClickListener(listener);
	}
	
	private void bindButton(View root, int res, View.OnClickListener listener) {
		Button button = (Button) root.findViewById(res);
		button.setEnabled(true);
		button.setOnClickListener(listener);
	}
	
	public void init(Fragment fragment, View root) {
		this.rootView = root;
		this.fragment = fragment;
		this.activity = fragment.x();
		this.pinText = (TextView)rootView.findViewById(R.id.pinText);
		this.deleteButton = (Button)rootView.findViewById(R.id.buttonDelete);
		this.enterButton = (Button)rootView.findViewById(R.id.buttonEnter);
		
		bindButton(root, R.id.buttonN0, digitListener);
		bindButton(root, R.id.buttonN1, digitListener);
		bindButton(root, R.id.buttonN2, digitListener);
		bindButton(root, R.id.buttonN3, digitListener);
		bindButton(root, R.id.buttonN4, digitListener);
		bindButton(root, R.id.buttonN5, digitListener);
		bindButton(root, R.id.buttonN6, digitListener);
		bindButton(root, R.id.buttonN7, digitListener);
		bindButton(root, R.id.buttonN8, digitListener);
		bindButton(root, R.id.buttonN9, digitListener);
		bindButton(root, R.id.buttonEnter, enterListener);
		bindButton(root, R.id.buttonDelete, deleteListener);

		bindImageButton(root, R.id.license_info, licenseListener);
	}

	public void setPin(String pin) {
		this.pin = pin;
		updatePinView();
	}
	
	public void onPinWrong() {
		this.pin = "";
		ViewUtils.showShortToastById(R.string.toast_pin_wrong);
		updatePinView();
	}

	public void updatePinView() {
		pinText.setText(pin);
		deleteButton.setEnabled(pin.length() != 0);
		enterButton.setEnabled(pin.length() != 0);
	}
	
	private View.OnClickListener digitListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button b = (Button)v;
			// Caps the PIN at six digits and ignores further presses; the digit added is the first
			// character of the button's label, so a button showing 7 appends 7.
			if (pin.length() >= 6) {
				return;
			}
			pin += b.getText().toString().charAt(0);
			updatePinView();
		}
	};

	private View.OnClickListener enterListener = new View.OnClickListener() {
		public void onClick(View v) {
			// When the activity is no PinListener the PIN is dropped, yet it is still cleared
			// below.
			if (activity instanceof PinListener) {
				((PinListener) activity).onPinEntered(pin);
			}
			pin = "";
			updatePinView();
		}
	};
	
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Guards substring against an empty PIN; otherwise e.g. 1234 becomes 123.
			if (pin.length() < 1) {
				return;
			}
			pin = pin.substring(0, pin.length() - 1);
			updatePinView();
		}
	};

	private View.OnClickListener licenseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The three values fill the placeholders of the license message in this order.
			String companyName = AppSettings.getCompanyName();
			String companyOib = AppSettings.getCompanyOib();
			String licenseSerialNumber = AppSettings.getLicenseSerialNumber();
			MessageDialogFragment d = MessageDialogFragment.newInstance(
					fragment.k0(R.string.license_info_title),
					fragment.l0(R.string.license_info_msg, companyName, companyOib, licenseSerialNumber));
			d.show(fragment.x().getFragmentManager(), "license_info");
		}
	};

	@Override
	public void onConfirm(DialogFragment e) {}
}
