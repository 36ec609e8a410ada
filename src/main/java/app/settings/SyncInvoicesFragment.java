/*
 * Runs the invoice-numbering and sync screen. It shows the next output invoice number and the
 * business year, and it lets the user pick a from/to range for a filtered cloud synchronization.
 * Two fiscal checkboxes are written to AppSettings on every pause. setupDatePickers wires both
 * date fields and the sync button, which either starts SyncTask with the range or, when no range
 * was chosen, opens SyncDialogFragment for a download. Dates and their texts are fragment fields,
 * so they outlive view recreation, and bindSyncFields puts them into each new view. Manual editing
 * and reset of the invoice number are offered only when InvoiceNumber.hasNoMoves() holds.
 */
package app.settings;

import app.util.ViewHelper;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;

import app.ui2.HelpFragment;

import app.config.AppSettings;
import app.enums.Country;
import app.api.TransferDirection;
import app.dialog.ProgressDialogFragment;
import app.dialog.SyncDialogFragment;
import app.money.BillingException;
import app.money.InvoiceNumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncInvoicesFragment extends HelpFragment implements DatePickerDialog.OnDateSetListener{

    /**
     * Range passed to CloudService.synchronizeFiltered. Each Date is set together with its text,
     * both in the date dialogs and in the sync button's fill-in logic.
     */
    private Date dateFrom, dateTo;
    /**
     * Built in onCreateView before any listener can fire. Locale.US keeps the "yyyy-MM-dd" digits
     * ASCII whatever the device locale.
     */
    private SimpleDateFormat dateFormat;
    private Button syncButton;
    private TextView dateFromView, dateToView;
    private String dateFromText, dateToText;
    /**
     * Next output number read in bindSyncFields; the invoice field's click handler compares the
     * edited number with it.
     */
    private Long savedId;
    /**
     * Opaque ARGB color given to both buttons of each date dialog.
     */
    private final int accentColor = 0xFF03A9F4;


    private void saveSyncPreferences() {
        final View v = getView();
        // Reads the checkboxes from the current view; onPause is the only caller shown.
        AppSettings.setStornoNote(ViewHelper.isCheckedInView(v, R.id.chk_storno_print), true);
        AppSettings.setFiskalB2bOverride(ViewHelper.isCheckedInView(v, R.id.chk_no_b2b_sk), true);
    }

    /**
     * Sets up the date pickers and their respective onClickListeners.
     */
    private void setupDatePickers() {
        dateFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar holds the current instant, so each dialog opens on today's date.
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // DatePicker months are zero-based like Calendar.MONTH, so they
                                // pass through unchanged; the time of day from getInstance stays
                                // in the calendar.
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Date selectedDate = calendar.getTime();
                                // Formatting and then parsing drops the time: a pick made at 14:30
                                // becomes midnight of that day in the default time zone.
                                dateFromText = dateFormat.format(selectedDate);
                                try {
                                    dateFrom = dateFormat.parse(dateFromText);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dateFromView.setText(dateFromText);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                        );
                // The buttons are colored in the show listener because AlertDialog creates them
                // only when it is shown, and getButton returns null before that.
                datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        TextView positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                        if (positiveButton != null) {
                            positiveButton.setTextColor(accentColor);
                        }
                        if (negativeButton != null) {
                            negativeButton.setTextColor(accentColor);
                        }
                    }
                });
                datePickerDialog.show();
            }
        });

        // Mirrors the From field but writes dateTo and dateToText.
        dateToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Date selectedDate = calendar.getTime();
                                dateToText = dateFormat.format(selectedDate);
                                try {
                                    dateTo = dateFormat.parse(dateToText);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dateToView.setText(dateToText);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        TextView positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                        if (positiveButton != null) {
                            positiveButton.setTextColor(accentColor);
                        }
                        if (negativeButton != null) {
                            negativeButton.setTextColor(accentColor);
                        }
                    }
                });
                datePickerDialog.show();
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local copies drive the decision. The fields are updated as well, so later clicks
                // and a recreated view see the filled-in values.
                Date newDateTo = dateTo;
                Date newDateFrom = dateFrom;

                // When only To was chosen, From becomes the current instant, and that time of day
                // is not truncated.
                if (!TextUtils.isEmpty(dateToText) && TextUtils.isEmpty(dateFromText)) {
                    // Set dateFrom to today
                    newDateFrom = new Date();
                    dateFromText = dateFormat.format(newDateFrom);
                    dateFromView.setText(dateFromText);
                    dateFrom = newDateFrom;
                } else if (TextUtils.isEmpty(dateToText) && !TextUtils.isEmpty(dateFromText)) {
                    // Set dateTo to January 1st of dateFrom's year
                    Calendar calendar = Calendar.getInstance();
                    // When only From was chosen, To becomes 1 January of From's year with the same
                    // time of day; a From in June of year Y gives a To on 1 January of Y.
                    calendar.setTime(newDateFrom);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    newDateTo = calendar.getTime();

                    dateToText = dateFormat.format(newDateTo);
                    dateToView.setText(dateToText);
                    dateTo = newDateTo;
                }


                // Ensure both dateTo and dateFrom are set
                if (newDateTo != null && newDateFrom != null) {
                    new SyncTask().execute();
                } else {
                    SyncDialogFragment.newInstance(TransferDirection.DOWNLOAD)
                            .show(getFragmentManager(),"tag_resync_invoice");
                }
            }
        });


    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(year, month, dayOfMonth);
        Date pickedDate = selectedDate.getTime();
        if ("datePicker_dateFrom".equals(view.getTag())) {
            ((TextView) view.findViewById(R.id.tvInvoiceNr_DateFrom)).setText(DateFormat.getDateFormat(getContext()).format(pickedDate));

        } else if ("datePicker_dateTo".equals(view.getTag())) {
            ((TextView) view.findViewById(R.id.tvInvoiceNr_DateTo)).setText(DateFormat.getDateFormat(getContext()).format(pickedDate));
        }
    }

    /**
     * Method to display all information for the preference-elements.
     */
    private void bindSyncFields(View v){
        // A BillingException from peekOutputNumber skips the rest of the block, so the invoice
        // number, business year and dates are not shown.
        try {
            ViewHelper.setCheckedInView(v, R.id.chk_storno_print, AppSettings.isStornoNote());
            ViewHelper.setCheckedInView(v, R.id.chk_no_b2b_sk, AppSettings.isFiskalB2bOverride());
            savedId = InvoiceNumber.peekOutputNumber();
            ViewHelper.setLongText(v, R.id.invoice_nr_value, savedId);
            ViewHelper.setLongText(v,R.id.tax_number_value, (long) AppSettings.getBusinessYear());
            // Restores the texts kept in fields; on first creation they are null and the fields
            // show empty.
            dateFromView.setText(dateFromText);
            dateToView.setText(dateToText);

        } catch (BillingException e) {
            e.printStackTrace();
        }
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sync_invoices, container, false);

        final Button resetInvoiceNumberButton = (Button) v.findViewById(R.id.invoice_nr_reset);
        final EditText inputInvoiceNumber = (EditText) v.findViewById(R.id.invoice_nr_value);
        final Button printPrefecturesButton = (Button) v.findViewById(R.id.configure_prefectures_link);
        final android.widget.TextView inputMode = (TextView) v.findViewById(R.id.invoice_nr_input_mode);
        final android.widget.TextView outputMode = (TextView) v.findViewById(R.id.invoice_nr_output_mode);



        // Assigned before setupDatePickers, whose listeners use these fields.
        dateFromView = (TextView) v.findViewById(R.id.tvInvoiceNr_DateFrom);
        dateToView = (TextView) v.findViewById(R.id.tvInvoiceNr_DateTo);
        syncButton = (Button) v.findViewById(R.id.btnInvoiceNr_Sync);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        // Call to initialize the date pickers and their listeners
        setupDatePickers();
        bindSyncFields(v);

        // Decides between the editable mode with reset and the read-only mode.
        final boolean allowManualInvoiceNumber = InvoiceNumber.hasNoMoves();

        // The tax-number block is shown only for Kosovo and Serbia, and the sync-date block is
        // hidden for Kosovo.
        if(AppSettings.getCountry()== Country.KOSOVO || AppSettings.getCountry() == Country.SERBIA){
            ViewHelper.setVisibilityById(v,R.id.tax_number_container, View.VISIBLE);
        } else{
            ViewHelper.setVisibilityById(v,R.id.tax_number_container,View.GONE);
        }

        if(AppSettings.isKosovo()){
            ViewHelper.setVisibilityById(v,R.id.sync_date_container,View.GONE);
        }

        inputInvoiceNumber.setEnabled(allowManualInvoiceNumber);
        if (allowManualInvoiceNumber){
            inputMode.setVisibility(View.GONE);
            outputMode.setVisibility(View.VISIBLE);
            resetInvoiceNumberButton.setVisibility(View.VISIBLE);
            inputInvoiceNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With savedId 42, the text "43" enables reset and "42" disables it; empty
                    // text leaves the button as it was.
                    final String invoiceNumber = ViewHelper.readText(getView(), R.id.invoice_nr_value);
                    if(!TextUtils.isEmpty(invoiceNumber)){
                        ViewHelper.setEnabledById(getView(),R.id.invoice_nr_reset,
                                savedId == null || !savedId.equals(Long.valueOf(invoiceNumber)));
                    }
                }
            });
            resetInvoiceNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both buttons, and only the positive button writes. A
                    // null from readLong writes nothing, and a BillingException shows its message.
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface d, final int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which){
                                final Long invoiceNumber = ViewHelper.readLong(getView(),R.id.invoice_nr_value);
                                if (invoiceNumber != null){
                                    try {
                                        InvoiceNumber.setCurrentOutputNumber(invoiceNumber);
                                        ViewHelper.showLongToastById(R.string.invoice_nr_reset_success);
                                    } catch (BillingException e) {
                                        ViewHelper.showLongMessage(e.getMessage());
                                    }
                                }
                            }
                        }
                    };

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.invoice_nr_reset_confirm)
                            .setPositiveButton(R.string.Yes,listener)
                            .setNegativeButton(R.string.No,listener)
                            .show();
                }
            });

        }else{
            // Read-only mode: the field is already disabled, and the reset button is removed.
            inputMode.setVisibility(View.VISIBLE);
            outputMode.setVisibility(View.GONE);
            resetInvoiceNumberButton.setVisibility(View.GONE);
        }

        printPrefecturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), ConfigPrintTextActivity.class));
            }
        });

        return v;
    }
    @Override
    public void onPause(){
        super.onPause();
        // Runs on every pause, while the view is still attached.
        saveSyncPreferences();
    }

    /**
     * Field initializers run when the click handler constructs the task on the UI thread, so
     * getActivity and getString are evaluated while the fragment is attached. The progress dialog
     * is created then, shown in onPreExecute and dismissed in onPostExecute.
     */
    private class SyncTask extends AsyncTask<Object, Void, Boolean> {
        String errorMessage = null;
        /**
         * Application context used for the toasts, so onPostExecute does not need the fragment.
         */
        Context appContext = PantheonRAApplication.getContext();
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(
                getString(R.string.synchronizing_customers), getString(R.string.Please_wait_customers_db_alt), false);

        @Override
        protected Boolean doInBackground(Object... params) {
            // Any exception turns into false, with errorMessage built from the failure text
            // followed by the exception message.
            try {
                // Reads the fragment's dateFrom and dateTo when the task runs.
                CloudService.synchronizeFiltered(false,true,dateFrom,dateTo);
                return true;
            } catch (final Exception e) {
                e.printStackTrace();
                errorMessage = appContext.getString(R.string.synchronize_failed) + e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result){
            super.onPostExecute(result);
            // Dismissed only while it is still added, so a dialog already removed is not touched.
            if (progressDialog.isAdded()) {
                progressDialog.dismiss();
            }
            // A null or false result takes the failure path, showing errorMessage when one was set
            // and the generic text otherwise.
            if (result != null && result) {
                Toast.makeText(appContext, appContext.getString(R.string.sync_success), Toast.LENGTH_SHORT).show();
            } else {
                if (errorMessage != null){
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                } else{
                    Toast.makeText(appContext, appContext.getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog.show(fragmentManager, "tag_progress");
        }
    }


}
