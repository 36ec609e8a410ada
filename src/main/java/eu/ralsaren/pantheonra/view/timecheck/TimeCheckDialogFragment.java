package eu.ralsaren.pantheonra.view.timecheck;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import app.dialog.QuantityDialogListener;

/**
 * Shown when the clock check fails. OK opens the system date settings and Cancel dismisses. The
 * host hears of either only if it implements QuantityDialogListener (OK: onConfirmed, Cancel:
 * onDismissed).
 */
public class TimeCheckDialogFragment extends DialogFragment {

	private QuantityDialogListener mListener;

	private TimeCheckController controller = new TimeCheckController();

	public static TimeCheckDialogFragment getInstance() {
		return new TimeCheckDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		if (activity instanceof QuantityDialogListener) {
			// Keep the listener so we can send events to the host
			mListener = (QuantityDialogListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.label_date_time_check);

		final View rootView = inflater.inflate(R.layout.fragment_time_check_dialog, container);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Settings are started before the host is notified and before the dialog is
				// cancelled.
				controller.openSettings(getContext());

				// call listener callback
				if (mListener != null) {
					mListener.onConfirmed(TimeCheckDialogFragment.this);
				}

				// Null-guarded because the dialog may already be gone when the click arrives.
				if (getDialog() != null)
					getDialog().cancel();
			}
		});

		Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog before notifying the host, the reverse of OK.
				if (getDialog() != null)
					getDialog().cancel();

				// call listener callback
				if (mListener != null) {
					mListener.onDismissed(TimeCheckDialogFragment.this);
				}
			}
		});

		return rootView;
	}
}
