package app.invoice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import eu.ralsaren.pantheonra.R;

import app.dialog.FullDialogListener;

public class YesNoDialogFragment extends DialogFragment {

	private FullDialogListener listener;
	private Switch statusSwitch;

	public static YesNoDialogFragment newInstance(boolean yesPref) {

		YesNoDialogFragment fragment = new YesNoDialogFragment();
		fragment.setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);

		Bundle bundle = new Bundle();
		bundle.putBoolean("status", yesPref);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Check Context or Target Fragment
		if (getTargetFragment() instanceof FullDialogListener) {
			// A target fragment takes precedence over the host activity as listener. If neither
			// implements FullDialogListener, attaching fails.
			listener = (FullDialogListener) getTargetFragment();
		} else if (activity instanceof FullDialogListener) {
			listener = (FullDialogListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement IDialogYesNoListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or outside-tap cancel reports onCancelled, never onConfirm or onOtherChosen.
		if (listener != null)
			listener.onCancelled(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

		final boolean yesPref = getArguments().getBoolean("status");

		statusSwitch = (Switch) view.findViewById(R.id.toggleSwitch);
		statusSwitch.setChecked(yesPref);

		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The switch state, not which button was pressed, decides between onConfirm and onOtherChosen.
				// The dialog is dismissed even with no listener.
				if (listener != null) {
					if (statusSwitch.isChecked()) {
						listener.onConfirm(YesNoDialogFragment.this);
					} else {
						listener.onOtherChosen(YesNoDialogFragment.this);
					}
				}

				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {

		super.onDetach();

		listener = null;
	}
}
