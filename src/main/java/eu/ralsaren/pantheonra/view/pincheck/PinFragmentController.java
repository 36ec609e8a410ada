/*
 * Drives a numeric PIN keypad: digit buttons append to an in-memory pin of at most six characters,
 * delete removes the last one, and enter hands the pin to the host activity if it implements
 * IpinReceiver and then clears it. render binds the views and listeners; update keeps the shown
 * text and the enabled state of enter and delete in step with the pin. A license icon opens a
 * message dialog built from the company name, AppSettings.getCompanyOib and the license serial
 * number.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.DialogCallback;
import app.dialog.MessageDialogFragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.view.IfragmentController;

public class PinFragmentController implements IfragmentController, DialogCallback {
    /**
     * Maximum PIN length; digit presses beyond it are ignored.
     */
    private static final int MAX_LENGHT = 6;
    private static final String TAG_LICENSE_INFO = "license_info";
    private View rootView;
    private Fragment fragment;
    private Activity hostActivity;
    /**
     * Starts empty; the keypad handlers and setPin change it and then call update.
     */
    private String pin = "";
    private Button enterButton, deleteButton;
    private TextView pinText;

    private View.OnClickListener numKeypadPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            if (pin.length() >= MAX_LENGHT) return;
            // The digit is the first character of the button's label, so each digit button's text
            // must start with its digit. Example: pressing "7" with pin "12" gives "127".
            pin += String.valueOf(b.getText().toString().charAt(0));
            update();
        }
    };

    private View.OnClickListener enterPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // If the host is not an IpinReceiver the pin goes nowhere; either way it is cleared so
            // the next entry starts empty.
            if (hostActivity instanceof IpinReceiver) {

                ((IpinReceiver) hostActivity).onPinEntered(pin);
            }
            pin = "";
            update();
        }
    };

    private View.OnClickListener deletePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete on an empty pin does nothing; on "127" it leaves "12".
            if (pin.length() < 1) return;
            pin = pin.substring(0, pin.length() - 1);

            update();
        }
    };
    private View.OnClickListener license_info = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // These three values fill the placeholders of license_info_msg in order, through
            // getString's format arguments.
            Object[] os = {AppSettings.getCompanyName(), AppSettings.getCompanyOib(), AppSettings.getLicenseSerialNumber()};


            MessageDialogFragment f = MessageDialogFragment.newInstance(fragment.getString(R.string.license_info_title), fragment.getString(R.string.license_info_msg, os));

            // The dialog is shown with the activity's platform FragmentManager under the
            // license_info tag.
            f.show(fragment.getActivity().getFragmentManager(), TAG_LICENSE_INFO);
        }
    };

    @Override
    public void render(Fragment frag, View view) {
        rootView = view;
        fragment = frag;
        hostActivity = fragment.getActivity();
        pinText = (TextView) rootView.findViewById(R.id.pinText);
        deleteButton = (Button) rootView.findViewById(R.id.buttonDelete);
        enterButton = (Button) rootView.findViewById(R.id.buttonEnter);
        // Each call enables the button and attaches its listener; enter and delete are wired the
        // same way below.
        setNumpadButton(rootView, R.id.buttonN0, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN1, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN2, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN3, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN4, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN5, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN6, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN7, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN8, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonN9, numKeypadPressed);
        setNumpadButton(rootView, R.id.buttonEnter, enterPressed);
        setNumpadButton(rootView, R.id.buttonDelete, deletePressed);
        setInfo(rootView, R.id.license_info, license_info);
        // The text is set directly here rather than through update, so enter and delete stay
        // enabled until the first update call.
        pinText.setText(pin);
    }

    public void update() {
        // Before render() there are no views yet; the pin is kept and shown once they exist.
        if (pinText == null) return;
        pinText.setText(pin);
        // Both buttons are enabled only while the pin holds at least one digit.
        deleteButton.setEnabled(pin.length() != 0);
        enterButton.setEnabled(pin.length() != 0);
    }

    /**
     * Clears the pin and shows the wrong-PIN toast, then refreshes the views.
     */
    public void showFaultPIN(){
        pin = "";
        ViewHelper.showShortToast(R.string.toast_pin_wrong);
        update();
    }


    /**
     * Each id has to refer to a Button in rootView, or the cast fails.
     */
    private void setNumpadButton(View rootView, int id, View.OnClickListener listener) {
        Button b = (Button) rootView.findViewById(id);
        b.setEnabled(true);
        b.setOnClickListener(listener);
    }

    private void setInfo(View rootView, int id, View.OnClickListener listener) {
        ImageView b = (ImageView) rootView.findViewById(id);
        b.setEnabled(true);
        b.setOnClickListener(listener);
    }

    @Override
    public void onConfirm(DialogFragment dialog) {

    }

    public String getPin() {
        return pin;
    }

    /**
     * The new pin is taken as is, without the MAX_LENGHT check, and shown if the views exist.
     */
    public void setPin(String pin) {
        this.pin = pin;
        update();
    }
}
