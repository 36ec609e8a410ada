/*
 * Shows billing settings: the last invoice number, the business year, two fiscal options, and
 * buttons for print texts and an invoice resync. Values are read from InvoiceNumber and
 * AppSettings when the view is built, and the two fiscal checkboxes are written back on every
 * onPause through enableFiscalOptions. The invoice number can be edited only once invoices exist,
 * and a new value is applied only after a yes/no confirmation.
 */
package app.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;

import app.dialog.SyncDialogFragment;
import app.enums.Country;
import app.money.BillingException;
import app.money.InvoiceNumber;
import app.settings.AppSettings;
import app.ui.HelpFragment;
import app.util.ViewUtils;
import app.api.TransferDirection;

public class BillingConfigFragment extends HelpFragment {

	/**
	 * Invoice number read when the view was built; the edit field compares its text against it to
	 * decide whether the set button is enabled.
	 */
	private Long invoiceNumber;

	/**
	 * Saves the current state of both fiscal checkboxes from the visible view; called from
	 * onPause.
	 */
	private void enableFiscalOptions() {
		AppSettings.setStornoNote(ViewUtils.isChecked2(getView(), R.id.stornoNote), true);
		AppSettings.setFiskalB2bOverride(ViewUtils.isChecked2(getView(), R.id.fiskalB2B), true);
	}

	private void loadBillingValues(View layout) {
		try {
			// The field is assigned inside the argument. If reading it throws BillingException,
			// the rest of the block is skipped, so the business year and both checkboxes are not
			// loaded.
			ViewUtils.setLongText(layout, R.id.last_invoice_number, invoiceNumber = InvoiceNumber
					.currentInvoiceOutputNumber());
			ViewUtils.setLongText(layout, R.id.business_year, (long) AppSettings.getBusinessYear());
			ViewUtils.setChecked2(layout, R.id.stornoNote, AppSettings.isStornoNote());
			ViewUtils.setChecked2(layout, R.id.fiskalB2B, AppSettings.isFiskalB2bOverride());
		} catch (BillingException e) {
			e.printStackTrace();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_config_billing_detail, container, false);
		final Button setInvoiceNumberButton = layout.findViewById(R.id.button_set_invoice_number);
		final EditText lastInvoiceNumber = layout.findViewById(R.id.last_invoice_number);
		Button printTextButton = layout.findViewById(R.id.button_print_text);
		TextView invoiceNumberInfo = layout.findViewById(R.id.invoice_number_info);
		TextView invoiceNumberWarning = layout.findViewById(R.id.invoice_number_warning);
		Button resyncButton = layout.findViewById(R.id.button_resync);

		loadBillingValues(layout);

		boolean invoicesExist = InvoiceNumber.hasInvoices();

		// The B2B override row is shown only for Kosovo and Serbia; Kosovo also hides the whole
		// last-invoice-number block.
		if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == (Country.SERBIA)) {
			ViewUtils.setChildVisibility(layout, R.id.fiskalB2BLayout, View.VISIBLE);
		} else {
			ViewUtils.setChildVisibility(layout, R.id.fiskalB2BLayout, View.GONE);
		}
		if (AppSettings.isKosovo())
			ViewUtils.setChildVisibility(layout, R.id.containerLastInvoiceNumber, View.GONE);

		// With no invoices yet, the number can't be edited, and the info text takes the place of
		// the warning and the set button.
		lastInvoiceNumber.setEnabled(invoicesExist);
		if (invoicesExist) {
			invoiceNumberInfo.setVisibility(View.GONE);
			invoiceNumberWarning.setVisibility(View.VISIBLE);
			setInvoiceNumberButton.setVisibility(View.VISIBLE);
			lastInvoiceNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Empty text leaves the button as it was. For example, with a loaded number of
					// 120, the text "121" enables the button and "120" disables it; a null loaded
					// number always enables it.
					String invoiceText = ViewUtils.readNonEmptyTextFromView(getView(), R.id.last_invoice_number);
					if (!TextUtils.isEmpty(invoiceText)) {
						ViewUtils.setEnabledById(getView(), R.id.button_set_invoice_number, (invoiceNumber == null ||
								!invoiceNumber.equals(Long.valueOf(invoiceText))));
					}
				}
			});

			setInvoiceNumberButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// This local variable shadows the field, which keeps the value
								// loaded when the view was built; if the field can't be read as a
								// number, the click does nothing.
								Long invoiceNumber = ViewUtils.readLong(getView(), R.id.last_invoice_number);
								if (invoiceNumber != null) {
									try {
										InvoiceNumber.setCurrentInvoiceOutputNumber(invoiceNumber);
										ViewUtils.showLongToastById(R.string.toast_invoice_number_change_success);
									} catch (BillingException e) {
										// A rejected number shows the exception's message as a
										// toast instead of the success toast.
										ViewUtils.showLongToastText(e.getMessage());
									}
								}

							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.label_invoice_number_change_question).setPositiveButton(R.string
							.dialog_yes, dialogClickListener)
							.setNegativeButton(R.string.dialog_no, dialogClickListener).show();


				}
			});
		} else {
			invoiceNumberInfo.setVisibility(View.VISIBLE);
			invoiceNumberWarning.setVisibility(View.GONE);
			setInvoiceNumberButton.setVisibility(View.GONE);
		}

		printTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), ConfigPrintTextActivity.class));
			}
		});

		resyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens a sync dialog in the download direction under the tag
				// "tag_resync_invoice".
				SyncDialogFragment.newInstance(TransferDirection.DOWNLOAD)
						.show(getFragmentManager(), "tag_resync_invoice");
			}
		});

		return layout;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause means checkbox changes are stored whenever the screen leaves the
		// foreground, without a separate save button.
		enableFiscalOptions();
	}
}
