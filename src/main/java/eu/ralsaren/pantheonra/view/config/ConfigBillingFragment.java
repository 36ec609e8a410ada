/*
 * Builds the billing settings screen: it shows the current invoice output number, business year
 * and the storno-note and FiskalB2B checkboxes, and lets the user overwrite the invoice number
 * only when InvoiceNumber allows it and a yes/no dialog is confirmed. Two date text views open
 * pickers that store a day in the shared fromDate/toDate fields and their formatted strings. The
 * sync button fills in a missing end of that range, then either runs GetInvoices, a background
 * cloud read filtered by those fields, or opens the download sync dialog when no date was picked.
 * Checkbox states go back to AppSettings on every pause.
 */
package eu.ralsaren.pantheonra.view.config;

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
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import eu.ralsaren.pantheonra.cloud.CloudController;
import eu.ralsaren.pantheonra.cloud.Direction;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.SyncDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picker listeners, the sync button and GetInvoices all share the date fields below, so they must
 * stay consistent with each other.
 */
public class ConfigBillingFragment extends HelpFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * onDateSet compares these tag values against the picker view's tag by reference.
     */
    private static final String DATE_PICKER_DATE_FROM = "datePicker_dateFrom";
    private static final String DATE_PICKER_DATE_TO = "datePicker_dateTo";
    /**
     * Opaque ARGB colour given to both buttons of each date picker dialog when it is shown.
     */
    private final int accentColor = 0xFF03A9F4;
    /**
     * Filled by writeToView; the edit field's click listener enables the set button only when the
     * typed number differs from it, or when it is still null.
     */
    private Long lastNumber;
    private TextView toDateTv;
    private TextView fromDateTv;
    private Button syncBtn;
    /**
     * Each date is set from a picked day reduced to midnight, or by the sync button when it fills
     * in a missing end.
     */
    private Date toDate;
    private Date fromDate;
    /**
     * Null until a date is picked; the sync button chooses its branch by whether these strings are
     * empty, not by the Date fields.
     */
    private String formattedDateTo;
    private String formattedDateFrom;
    /**
     * Fixed pattern with Locale.US, so the text is the same whatever the device locale; formatting
     * and then parsing a date drops its time of day.
     */
    private SimpleDateFormat dateFormatter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view =
                inflater.inflate(R.layout.fragment_config_billing_detail, container, false);

        final Button setInvoiceNumberButton = (Button) view.findViewById(R.id.button_set_invoice_number);
        EditText lastInvoiceNumberEdit = (EditText) view.findViewById(R.id.last_invoice_number);
        Button printTextBtn = (Button) view.findViewById(R.id.button_print_text);
        TextView infoLabel = (TextView) view.findViewById(R.id.invoice_number_info);
        TextView warningLabel = (TextView) view.findViewById(R.id.invoice_number_warning);
        toDateTv = (TextView) view.findViewById(R.id.to_date);
        fromDateTv = (TextView) view.findViewById(R.id.from_date);
        syncBtn = (Button) view.findViewById(R.id.button_resync);
        // The views and the formatter must be assigned before showDatePickerDialog and
        // writeToView, because the listeners and writeToView use them.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only attaches click listeners; no dialog opens here.
        showDatePickerDialog();

        this.writeToView(view);

        boolean isChangeable = InvoiceNumber.isInvoiceOutputNumberChangeable();

        if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.SERBIA) {
            // Kosovo and Serbia get the FiskalB2B row; every other country has it removed from the
            // layout.
            ViewUtil.setVisibility(view, R.id.fiskalB2BLayout, View.VISIBLE);//Make FiskalB2B checkbox available for Kosovo and Serbia
        } else {
            ViewUtil.setVisibility(view, R.id.fiskalB2BLayout, View.GONE); //Hide FiskalB2B checkbox
        }

        if(AppSettings.isKosovo()){
            // For Kosovo the whole last-number container is hidden as well, whatever isChangeable
            // says; the edit below is still enabled or disabled.
            ViewUtil.setVisibility(view, R.id.containerLastInvoiceNumber,View.GONE);
        }

        lastInvoiceNumberEdit.setEnabled(isChangeable);

        if (isChangeable) {
            infoLabel.setVisibility(View.GONE);
            warningLabel.setVisibility(View.VISIBLE);
            setInvoiceNumberButton.setVisibility(View.VISIBLE);

            // Runs on a tap of the field, not on a text change, so the button state is rechecked
            // only when the field is tapped. Example: lastNumber 120 with "120" typed disables the
            // button, and "121" enables it.
            lastInvoiceNumberEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = ViewUtil.getText(ConfigBillingFragment.this.getView(), R.id.last_invoice_number);
                    if (!TextUtils.isEmpty(value)) {
                        ViewUtil.setEnabled(ConfigBillingFragment.this.getView(), R.id.button_set_invoice_number
                                , lastNumber == null || !lastNumber.equals(Long.valueOf(value)));
                    }
                }
            });

            setInvoiceNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button acts; "no" does nothing in the switch and the
                    // dialog just closes.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The number is read again when the user confirms, so the
                                    // saved value is whatever is in the field at that moment; a
                                    // null result saves nothing and shows no toast.
                                    Long lastInvoiceNumber = ViewUtil.getLong(getView(), R.id.last_invoice_number);
                                    if (lastInvoiceNumber != null) {
                                        try {
                                            // On success lastNumber is not updated, so the enable
                                            // check keeps comparing against the value loaded in
                                            // writeToView.
                                            InvoiceNumber.setCurrentInvoiceOutputNumber(lastInvoiceNumber);
                                            ViewUtil.toastLong(R.string.toast_invoice_number_change_success);
                                        } catch (BusinessError e) {
                                            ViewUtil.toastErrorLong(e.getMessage());
                                        }
                                    }

                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.label_invoice_number_change_question)
                            .setPositiveButton(R.string.dialog_yes, dialogClickListener)
                            .setNegativeButton(R.string.dialog_no, dialogClickListener)
                            .show();
                }
            });

        } else {
            infoLabel.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.GONE);
            setInvoiceNumberButton.setVisibility(View.GONE);
        }

        printTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the print text settings in a separate activity.
                startActivity(new Intent(getActivity(), ConfigPrintTextActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the checkboxes each time the fragment pauses, so leaving the screen keeps their
        // state.
        this.save();
    }

    private void showDatePickerDialog() {
        toDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Calendar is made on each tap, so the dialog always opens on today rather
                // than on the day picked before.
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, like Calendar.MONTH. The time of day stays at
                        // the current time until format and parse reduce it to midnight, so 14:30
                        // on the chosen day becomes 00:00 that day.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date selectedDate = calendar.getTime();
                        formattedDateTo = dateFormatter.format(selectedDate);
                        try {
                            toDate = dateFormatter.parse(formattedDateTo);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        toDateTv.setText(formattedDateTo);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // Colours are set in onShow because getButton can return null until the dialog has
                // been shown.
                datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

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

        // Mirrors the end-date listener but writes fromDate, formattedDateFrom and the start text
        // view.
        fromDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date selectedDate = calendar.getTime();
                        formattedDateFrom = dateFormatter.format(selectedDate);
                        try {
                            fromDate = dateFormatter.parse(formattedDateFrom);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        fromDateTv.setText(formattedDateFrom);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button positiveButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negativeButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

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

        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local copies let each branch set the range, but the fields are also updated,
                // because GetInvoices reads the fields.
                Date finalFromDate = fromDate;
                Date finalToDate = toDate;

                // Only a start date picked: the end becomes now, with the current time kept, not
                // midnight.
                if (!TextUtils.isEmpty(formattedDateFrom) && TextUtils.isEmpty(formattedDateTo)) {
                    finalToDate = new Date();
                    formattedDateTo = dateFormatter.format(finalToDate);
                    toDateTv.setText(formattedDateTo);
                    toDate = finalToDate;
                } else
                    if (TextUtils.isEmpty(formattedDateFrom) && !TextUtils.isEmpty(formattedDateTo)) {
                    // Only an end date picked: the start becomes January 1 of the end date's year,
                    // so an end in May gives a range from January 1 of that same year.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(finalToDate);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    finalFromDate = cal.getTime();
                    formattedDateFrom = dateFormatter.format(finalFromDate);
                    fromDateTv.setText(formattedDateFrom);
                    fromDate = finalFromDate;
                }

                // Both dates are set only when at least one was picked; when neither was, both are
                // null and the download sync dialog opens instead.
                if (finalFromDate != null && finalToDate != null) {
                    GetInvoices task = new GetInvoices();
                    task.execute();
                } else {
                    SyncDialogFragment
                            .newInstance(Direction.DOWNLOAD)
                            .show(getFragmentManager(), "tag_resync_invoice");
                }
            }
        });
    }

    /**
     * A BusinessError from reading the invoice number skips every later line, leaving the year,
     * checkboxes and dates unfilled.
     */
    private void writeToView(View view) {
        try {
            lastNumber = InvoiceNumber.getCurrentInvoiceOutputNumber();
            ViewUtil.setLong(view, R.id.last_invoice_number, lastNumber);
            ViewUtil.setLong(view, R.id.business_year, (long) AppSettings.getBusinessYear());
            ViewUtil.setChecked(view, R.id.stornoNote, AppSettings.isStornoNote());
            ViewUtil.setChecked(view, R.id.fiskalB2B, AppSettings.isFiskalB2bOverride());
            // On first creation these strings are null; when the view is rebuilt on the same
            // fragment instance they restore the last picked dates.
            toDateTv.setText(formattedDateTo);
            fromDateTv.setText(formattedDateFrom);
        } catch (BusinessError e) {
            e.printStackTrace();
        }
    }

    private void save() {
        // Reads the checkboxes from getView(), so it relies on the view still existing when
        // onPause runs.
        AppSettings.setStornoNote(ViewUtil.getChecked(getView(), R.id.stornoNote), true);
        AppSettings.setFiskalB2bOverride(ViewUtil.getChecked(getView(), R.id.fiskalB2B), true);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        Date selectedDate = calendar.getTime();
        if (view.getTag() == DATE_PICKER_DATE_FROM || view.getTag() == DATE_PICKER_DATE_TO) {
            TextView textView = (TextView) view.findViewById(R.id.to_date);
            textView.setText(DateFormat.getDateFormat(getContext()).format(selectedDate));
        }
    }

    /**
     * Its fields are set when the task is built in the sync click listener, on the UI thread, so
     * the fragment must be attached to an activity at that point.
     */
    private class GetInvoices extends AsyncTask<Object, Void, Boolean> {

        String resultMessage = null;
        /**
         * The application context supplies the error text inside doInBackground without going
         * through the fragment.
         */
        Context context = PantheonRAApplication.getContext();
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        SimpleProgressBarDialogFragment progressDialog = SimpleProgressBarDialogFragment.getInstance(
                getString(R.string.label_please_wait),
                getString(R.string.label_syncing_data),
                false);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the background work starts and is dismissed in
            // onPostExecute whatever the outcome.
            progressDialog.show(fragmentManager, "tag_progress");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {

                // Reads fromDate and toDate when this runs on the background thread, not when the
                // button was pressed.
                CloudController.readFromCloudWithDateFilter(false, true, fromDate, toDate);

                return true;

            } catch (Exception e) {
                // Any exception is turned into false, with the prefixed message kept for the
                // toast.
                e.printStackTrace();
                resultMessage = context.getString(R.string.toast_error_prefix) + e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The null check guards the unboxing. Success gets a short toast, a failure with a
            // message gets a long toast of that message, and any other failure gets a short
            // generic toast.
            if ((result != null) && (result)) {
                Toast.makeText(getActivity(), getString(R.string.toast_update_success), Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (resultMessage != null) {
                    Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_update_failed), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }

    }
}
