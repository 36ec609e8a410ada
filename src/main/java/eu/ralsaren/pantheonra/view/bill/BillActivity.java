/*
 * Lists invoices of one InvoiceType taken from the launch intent, loading pages into the shared
 * items list that a DocumentScanAdapter shows, with a collapsible filter panel above it. onCreate
 * reads the type, builds the adapter and wires the listeners; onResume then calls loadInvoices,
 * which loads either a plain page or one filtered by the panel's dates, spinners, query and range
 * fields, and replaces or appends rows depending on the offset. Scrolling to the end appends
 * further pages of 50. needsRefresh is set whenever another screen is opened from here, and it
 * makes the next resume reload from offset 0. Menu items toggle the panel, open reports,
 * fiscalization or a new incoming invoice, or export a DURS report on a background task that then
 * tries to open the file.
 */
package eu.ralsaren.pantheonra.view.bill;

import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.config.AppSettings;
import app.dialog.DatePickerFragment;
import eu.ralsaren.pantheonra.enums.CancelledFilter;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PredefinedDateFilter;
import eu.ralsaren.pantheonra.enums.PaidFilter;
import app.enums.PaidStatus;
import error.AppException;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import app.model.Invoice2;
import app.model.Partner;
import app.money.BillingException;
import app.mode.LicenseManager;
import app.mode.Permission;
import app.report.DursReportWriter;
import app.report.InvoiceReport4;
import app.ui2.ResumableActivity;
import app.util.ViewHelper;
import fiscal2.FiscalFormat;
import invoice.DocumentScanAdapter;
import app.bill.InvoiceOpener;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.report.ReportActivity;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements OnDateSetListener so the picker shown from the two date fields writes back here, and
 * OnScrollListener so that reaching the end of the list triggers paging.
 */
public class BillActivity extends ResumableActivity implements DatePickerDialog.OnDateSetListener, AbsListView.OnScrollListener {

    /**
     * Kind of invoice listed, read from the "INVOICE_TYPE" extra on first creation or from saved
     * state, and saved back in onSaveInstanceState. It selects the title, row layout, menu items
     * and visible filter widgets, and which enum fills the payment status spinner.
     */
    private InvoiceType invoiceKind;
    /**
     * Compared in start: when the permission for the requested type equals this value, the screen
     * opens only if ViewHelper.requireNetwork() also returns true.
     */
    public static Permission incomingType = Permission.INCOMING_INVOICE;
    public static Permission invoiceType = Permission.INVOICE;
    private ListView listView;
    /**
     * Date field whose picker is open. The click listeners on the from and to fields set it just
     * before showing the picker, and onDateSet fills it in.
     */
    private TextView pickedDateView;
    private DocumentScanAdapter adapter;
    /**
     * Checked in onScroll; while true, reaching the end of the list loads nothing more.
     */
    private boolean loading = false;
    /**
     * Rows requested per load in onResume. It starts at 50 and is replaced on recreation by the
     * saved row count, so a list that showed 120 rows comes back as one load of 120.
     */
    private long pageLimit = 50L;
    /**
     * End of the visible window at the previous onScroll call, compared so that repeated callbacks
     * at the same end position request the next page only once.
     */
    private long lastFirstVisible = 0;

    /**
     * Rows shared with the adapter, each a map from "columnN" keys to text; "column0" holds the
     * invoice id that item clicks and fiscalizeSelected parse.
     */
    ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Set when another screen is launched from here, so the next onResume reloads from offset 0
     * instead of appending. onResume clears it, and it is carried across recreation.
     */
    protected boolean needsRefresh = false;

    /**
     * Truncates a date to midnight in the default time zone and passes null through; 14:30 on a
     * day becomes 00:00:00.000 of that same day.
     */
    private Date startOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns the last second of the given day by truncating to midnight, adding one day, then
     * subtracting one second, so any time on a day maps to 23:59:59 of it with milliseconds at 0.
     * Null passes through.
     */
    private Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.SECOND,-1);
        return calendar.getTime();
    }

    /**
     * Exports the DURS report for the panel's from and to dates. The end is widened to the end of
     * its day; the start is used as parsed. A parse failure or a missing date shows the
     * interval-required toast, and when a date is missing the search panel is also opened if
     * hidden so the dates can be entered.
     */
    private void exportDursReport(){
        Date startDate, endDate;
        try {
            startDate = readDate(R.id.dateplus);
            endDate = readDate(R.id.datekonec);
        } catch (ParseException e) {
            ViewHelper.showShortToast(R.string.date_interval_required);
            return;
        }

        if (startDate != null && endDate != null) {
            Date end = endOfDay(endDate);
            new ExportReportTask(this).execute(new DateInterval(startDate, end));
        } else {
            ViewHelper.showShortToast(R.string.date_interval_required);
            if (findViewById(R.id.inputLayout).getVisibility() == View.GONE) {
                toggleSearchPanel();
            }
        }
    }

    /**
     * Carries the start and end dates into the export task as its single parameter.
     */
    private static class DateInterval {
        public Date start, end;

        public DateInterval(Date begin, Date end) {
            this.start = begin;
            this.end = end;
        }
    }

    /**
     * Runs the DURS export off the main thread and reports the outcome back on it. The activity is
     * held through a SoftReference so the task does not keep it reachable; if it has been cleared
     * by completion, only the message is shown.
     */
    private static class ExportReportTask extends AsyncTask<DateInterval, Void, ExportResult> {

        private SoftReference<Activity> activityRef;

        public ExportReportTask(Activity context) {
            super();
            this.activityRef = new SoftReference<>(context);
        }

        @Override
        protected ExportResult doInBackground(DateInterval... params) {
            // Failures are returned inside the result rather than thrown, so that onPostExecute,
            // running on the UI thread, can show them. Only AppException is caught here.
            ExportResult result = new ExportResult(null, null);
            try {
                DateInterval range = params[0];
                Uri fileUri = new DursReportWriter(range.start, range.end).exportReports();
                result.fileUri = fileUri;
            } catch (AppException e) {
                result.error = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            super.onPostExecute(result);
            // An error takes precedence over a file; with neither set, nothing is shown.
            if (result.error != null) {
                ViewHelper.showShortMessage(result.error.getLocalizedMessage());
            } else if (result.fileUri != null) {
                // result.toString() yields the file's path, or "unknown folder" when the Uri is
                // null.
                ViewHelper.showShortMessage("Report for DURS exported to : " + result.toString());


                if(activityRef.get() != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = result.fileUri;
                        intent.setDataAndType(uri, "resource/folder");
                        activityRef.get().startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                            Uri uri = result.fileUri;
                            intent2.setDataAndType(uri, "*/*");
                            activityRef.get().startActivity(intent2);
                        } catch (Exception e2) {
                            Log.debug("BillActivity", "No file explorer app");
                        }
                    }
                }
            }
        }
    }

    /**
     * Outcome of an export: the Uri returned by the writer or the exception caught while
     * exporting. toString supplies the path used in the success message.
     */
    private static class ExportResult {
        public Uri fileUri;
        public Exception error;

        public ExportResult(Uri fileUri, Exception error) {
            this.fileUri = fileUri;
            this.error = error;
        }

        @Override
        public String toString() {
            if (fileUri != null) {
                return fileUri.getPath();
            }
            return "unknown folder";
        }
    }
    /**
     * Starts a new incoming invoice or incoming return, passing the help link for the matching
     * menu label. These are the only two kinds handled; for any other kind nothing starts, but
     * needsRefresh is still set.
     */
    private void openIncomingInvoice() {
        HelpFactory fiscalService = AppSettings.getFiscalService();
        if (this.invoiceKind == InvoiceType.INCOMING_INVOICE) {
            String title = fiscalService.getHelpUrl(ProcessesActivity.MenuItem2.INCOMING_INVOICES.getLabelRes());

            IncomingInvoiceActivity.startNewInvoice(this, InvoiceType.INCOMING_INVOICE, title);
        } else if (this.invoiceKind == InvoiceType.INCOMING_RETURN) {
            String title = fiscalService.getHelpUrl(ProcessesActivity.MenuItem2.INCOMING_RETURNS.getLabelRes());
            IncomingInvoiceActivity.startNewInvoice(this, InvoiceType.INCOMING_RETURN, title);
        }

        needsRefresh = true;
    }

    /**
     * Collects the invoice id from "column0" of every row currently loaded into items and hands
     * the array to BillFiscalizeActivity. Long.parseLong throws if a row's column0 is not numeric.
     */
    private void fiscalizeSelected() {
        long[] ids = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final String columnId = items.get(i).get("column0");
            ids[i] = Long.parseLong(columnId);
        }
        BillFiscalizeActivity.startWithIds(this, ids);

        needsRefresh = true;
    }

    /**
     * Like readDate, but a parse error is logged and yields null, so unparseable text acts like an
     * empty field.
     */
    private Date readDateOrNull(int id) {
        Date result = null;
        try {
            result = readDate(id);
        } catch (ParseException e) {
            Log.errorWithThrowable("BillActivity", "error parsing date", e);
        }
        return result;
    }

    /**
     * Parses a date field with the device's short date format, the same format used when the
     * fields are filled. It returns null when the view is absent or its text is empty, and throws
     * ParseException when the text does not match.
     */
    private Date readDate(int id) throws ParseException {
        TextView textView = (TextView) findViewById(id);
        Date result = null;
        if (textView != null && !TextUtils.isEmpty(textView.getText())) {
            result = DateFormat.getDateFormat(this).parse(textView.getText().toString());
        }
        return result;
    }

    /**
     * Opens the partner register from the query field; the request code 101 branch of
     * onActivityResult writes a returned partner's name into that field.
     */
    private void openPartnerPicker() {
        PartnerActivity.startRegisterFromActivity(this);
        needsRefresh = true;
    }

    /**
     * Passes the row layout and the key and view-id arrays built below; both arrays depend on
     * orientation and screen size at the time the adapter is created.
     */
    private DocumentScanAdapter createAdapter() {
        return new DocumentScanAdapter(this, items, getLayoutId(),
                getColumnKeys(), getColumnIds());
    }

    /**
     * Hides the soft keyboard. When nothing has focus, a new unattached View is used, whose window
     * token is null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens ReportActivity with the same filters the panel applies to the list: both dates clamped
     * to whole days, the cancelled, payment and answer spinners, and the query when it is not
     * blank. Unlike loadInvoices, it reads the panel even when the panel is hidden, and it ignores
     * the range fields.
     */
    private void openReport() {
        Date startDate = readDateOrNull(R.id.dateplus);
        Date endDate = readDateOrNull(R.id.datekonec);
        Date start = startOfDay(startDate);
        Date end = endOfDay(endDate);
        INamed columnWriter = ViewHelper.getSelectedEnumInActivity(this, R.id.targetTypeSpinner, CancelledFilter.class);
        // The payment spinner holds PaidFilter values for cash receipts and PaidStatus values
        // otherwise, matching how onCreate filled it, so the class passed here must agree.
        INamed status = invoiceKind != InvoiceType.CASH_RECEIPT ? ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerPaymentStatus, PaidStatus.class) : ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerPaymentStatus, PaidFilter.class);
        INamed answerType = ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerAnswerType, YesNoBlank.class);
        String query = null;
        EditText queryEditText = (EditText) findViewById(R.id.query);
        if (queryEditText != null && !FiscalFormat.isBlank(queryEditText.getText().toString())) {
            query = queryEditText.getText().toString();
        }
        ReportActivity.startReport(this, invoiceKind, start, end, columnWriter, status, answerType, query);
    }

    /**
     * Loads at most limit rows starting at offset. With the search panel hidden, only the invoice
     * kind filters; when it is visible, every panel field is applied. Offset 0 replaces items and
     * any other offset appends, and the adapter is notified either way.
     */
    private void loadInvoices(long limit, long offset) {
        InvoiceReport4 invoiceReport4 = new InvoiceReport4();
        if (findViewById(R.id.inputLayout).getVisibility() != View.VISIBLE) {
            invoiceReport4.loadInvoicesForType(invoiceKind, limit, offset);
        }
        else {
            // The start date is passed as parsed, without startOfDay, while the end is extended to
            // the last second of its day.
            Date startDate = readDateOrNull(R.id.dateplus);
            Date endDate = readDateOrNull(R.id.datekonec);
            Date end = null;
            // With no end date entered, end stays null.
            if (endDate != null) {
                end = endOfDay(endDate);
            } else {
                end = endDate;
            }

            EditText editText = findViewById(R.id.currentFieldValue);
            EditText editTextCount = findViewById(R.id.targetFieldValue);

            // Empty range fields become null so they do not filter.
            String currentFieldValue = String.valueOf(editText.getText()).length() != 0 ? String.valueOf(editText.getText()) : null;
            String targetFieldValue = String.valueOf(editTextCount.getText()).length() != 0 ? String.valueOf(editTextCount.getText()) : null;

            // Integer.parseInt requires both fields to hold integers when both are filled. If the
            // first exceeds the second, a toast is shown and the method returns before items is
            // touched, so the list keeps its previous rows; for example, 10 and 5 is rejected,
            // while 5 and 10 passes.
            if ((currentFieldValue != null && targetFieldValue != null) && Integer.parseInt(currentFieldValue) > Integer.parseInt(targetFieldValue)) {
                ViewHelper.showShortToastById(R.string.currentFieldValueShouldntBeBiggerThanTaregtFieldValue);
                return;
            } else {
                INamed columnWriter = ViewHelper.getSelectedEnumInActivity(this, R.id.targetTypeSpinner, CancelledFilter.class);
                INamed status = invoiceKind != InvoiceType.CASH_RECEIPT ? ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerPaymentStatus, PaidStatus.class) : ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerPaymentStatus, PaidFilter.class);
                INamed answerType = ViewHelper.getSelectedEnumInActivity(this, R.id.spinnerAnswerType, YesNoBlank.class);
                String query = null;
                EditText queryEditText = (EditText) findViewById(R.id.query);
                if (queryEditText != null && !FiscalFormat.isBlank(queryEditText.getText().toString())) {
                    query = queryEditText.getText().toString();
                }

                BillActivity.hideKeyboard(this);
                invoiceReport4.loadInvoices(invoiceKind, startDate, end, columnWriter, status, answerType, query, limit, offset, currentFieldValue, targetFieldValue);
            }
        }

        // Offset 0 marks a fresh query, so old rows are dropped before the new page is added.
        if (offset == 0) {
            items.clear();
        }
        items.addAll(invoiceReport4.toTableRows());
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the from and to fields for a preset range using the default Calendar; BLANK clears
     * both. Times of day are left as they fall, since only the formatted date is written.
     */
    private void applyDatePreset(TextView fromDate, TextView toDate, PredefinedDateFilter dateRange) {
        Calendar cal = Calendar.getInstance();
        Date dateFrom = null;
        Date dateTo = null;
        switch (dateRange) {
            case BLANK: {
                break;
            }
            case TODAY: {
                dateFrom = new Date();
                dateTo = new Date();
                break;
            }
            case YESTERDAY: {
                cal.add(Calendar.DATE, -1);
                dateFrom = cal.getTime();
                dateTo = cal.getTime();
            }
            break;
            case CURRENT_WEEK: {
                // Moves to the locale's first day of this week for the start, then resets to today
                // for the end.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                dateFrom = cal.getTime();
                cal.setTime(new Date());
                dateTo = cal.getTime();
            }
            break;
            case CURRENT_MONTH: {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                dateFrom = cal.getTime();
                dateTo = new Date();
            }
            break;
            // Steps back to the start of this week and then 7 more days, giving last week's first
            // day; adding 6 gives its last. With Monday as the first day, on a Wednesday the
            // offset is (4-2+7)%7=2, so it goes back 9 days to last Monday and ends on last
            // Sunday.
            case LAST_WEEK: {
                cal.setTime(new Date());
                // days since the start of the current week, wrapped so it is never negative
                cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) - 7);
                dateFrom = cal.getTime();
                cal.add(Calendar.DATE, 6);
                dateTo = cal.getTime();
            }
            break;
            case LAST_MONTH: {
                cal.setTime(new Date());
                // For January, month -1 resolves through the lenient Calendar to December 1 of the
                // previous year.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) - 1, 1);
                dateFrom = cal.getTime();
                // Reads back the month just set, so the end is that month's actual last day, for
                // example 29 for February in a leap year.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DATE));
                dateTo = cal.getTime();
            }
            break;
            case CURRENT_QUARTER: {
                // Integer division maps months 0 to 11 onto quarters 0 to 3. August (7) gives 2,
                // so the range starts on July 1 (month 6) and, two months later, ends on September
                // 30.
                int thisQuarter = cal.get(Calendar.MONTH) / 3;
                cal.set(Calendar.MONTH, thisQuarter * 3);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                dateFrom = cal.getTime();
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
                dateTo = cal.getTime();
            }
            break;
            case LAST_QUARTER: {
                // Takes the current quarter index q; the previous quarter starts at month (q-1)*3.
                // In quarter 0 it wraps to 4 and moves a year back, giving October to December of
                // the previous year.
                int lastQuarter = cal.get(Calendar.MONTH) / 3;
                if (lastQuarter <= 0) {
                    // the last quarter of the previous year
                    lastQuarter = 4;
                    cal.add(Calendar.YEAR, -1);
                }
                cal.set(Calendar.MONTH, (lastQuarter - 1) * 3);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                dateFrom = cal.getTime();
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
                dateTo = cal.getTime();
            }
            break;
            case LAST_YEAR: {
                // Sets January 1 of the previous year, then December 31 of that same year, because
                // the year is read back from cal after the first set.
                cal.set(cal.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
                dateFrom = cal.getTime();
                cal.set(cal.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                dateTo = cal.getTime();
            }
            break;
        }


        // Of the listed cases, only BLANK leaves both dates null; every other case sets both, so
        // the two fields are always written together.
        if (dateFrom == null && dateTo == null) {
            fromDate.setText(null);
            toDate.setText(null);
        } else {
            fromDate.setText(DateFormat.getDateFormat(this).format(dateFrom));
            toDate.setText(DateFormat.getDateFormat(this).format(dateTo));
        }
    }

    /**
     * Launches the list for a type if the permission check passes and, for the incoming
     * permission, the network requirement also holds. The intent is built on the application
     * context and carries the type's code under "INVOICE_TYPE", which onCreate reads back. Returns
     * whether the activity was started.
     */
    public static boolean start(Context context, InvoiceType invoiceType, String helpUrl) {
        Permission permission = InvoiceType.getPermission(invoiceType);
        boolean isCheckResult = ViewHelper.checkResult(permission);

        boolean isAllPermissionMet = isCheckResult
                && (permission != incomingType || ViewHelper.requireNetwork());

        if (isAllPermissionMet) {
            Intent intent = new Intent(context.getApplicationContext(), BillActivity.class);
            intent.putExtra("INVOICE_TYPE", invoiceType.getCode());
            intent.putExtra("helpURL", helpUrl);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Shows the panel if it is hidden. Otherwise it clears the dates and query, hides the panel
     * and reloads the first 50 rows unfiltered, since loadInvoices ignores the panel once it is
     * gone. The range fields and spinners keep their values.
     */
    private void toggleSearchPanel() {
        View searchPanel = findViewById(R.id.inputLayout);
        if (searchPanel != null) {
            if (searchPanel.getVisibility() != View.VISIBLE) {
                searchPanel.setVisibility(View.VISIBLE);
            } else {
                TextView fromDate = (TextView) findViewById(R.id.dateplus);
                if (fromDate != null) {
                    fromDate.setText("");
                }
                TextView toDate = (TextView) findViewById(R.id.datekonec);
                if (toDate != null) {
                    toDate.setText("");
                }
                TextView query = (TextView) findViewById(R.id.query);
                if (query != null) {
                    query.setText("");
                }
                searchPanel.setVisibility(View.GONE);
                loadInvoices(50L, 0);
            }
        }
    }

    /**
     * Large-screen portrait gets five keys, with column6 or column4 chosen by license and the
     * Kosovo non-B2B setting; otherwise seven keys for Kosovo non-B2B, else eight. && binds
     * tighter than ||, so the first test reads as (portrait, large, licensed) or (portrait, large,
     * Kosovo non-B2B).
     */
    protected String[] getColumnKeys() {
        int configuration = getResources().getConfiguration().orientation;
        if (configuration == Configuration.ORIENTATION_PORTRAIT && isLargeScreen()
                && AppSettings.isLicenseValidForCountry() || (configuration == Configuration.ORIENTATION_PORTRAIT && isLargeScreen()
                && AppSettings.isKosovoNonB2b())) {
            return new String[]{"column2", "column5", "column6", "column9", "column11"};
        } else if (isLargeScreen() && configuration == Configuration.ORIENTATION_PORTRAIT
                && !AppSettings.isLicenseValidForCountry()) {
            return new String[]{"column2", "column5", "column4", "column9", "column11"};
        }

        if (AppSettings.isKosovoNonB2b()) {
            return new String[]{"column1", "column2", "column5", "column6", "column7", "column9", "column11"};
        }
        return new String[]{"column1", "column2", "column4", "column5", "column6", "column7", "column9", "column11"};
    }

    /**
     * Branches the same way as getColumnKeys: five ids for large-screen portrait, seven for Kosovo
     * non-B2B and eight otherwise. In each case the id count equals the key count.
     */
    protected int[] getColumnIds() {
        int configuration = getResources().getConfiguration().orientation;
        boolean isPortrait = configuration == Configuration.ORIENTATION_PORTRAIT;
        if (isLargeScreen() && isPortrait) {
            return new int[]{R.id.incomingInvoiceAccDescOrDoc, R.id.incomingInvoiceDateIssued, R.id.incomingInvoiceActivity, R.id.incomingInvoiceSum, R.id.incomingInvoiceInfoShort};
        }

        if (AppSettings.isKosovoNonB2b()) {
            return new int[]{R.id.incomingInvoiceAccount, R.id.incomingInvoiceAccDescOrDoc, R.id.incomingInvoiceDateIssued,
                    R.id.incomingInvoiceActivity, R.id.incomingInvoiceNonB2BBill, R.id.incomingInvoiceSum, R.id.incomingInvoiceInfoShort};
        }
        return new int[]{R.id.incomingInvoiceAccount, R.id.incomingInvoiceAccDescOrDoc, R.id.incomingInvoiceDocumentId, R.id.incomingInvoiceDateIssued,
                R.id.incomingInvoiceActivity, R.id.incomingInvoiceNonB2BBill, R.id.incomingInvoiceSum, R.id.incomingInvoiceInfoShort};
    }

    /**
     * INVOICE and VKR use the standard row layout; every other kind uses the Kosovo variant.
     */
    protected int getLayoutId() {
        return (this.invoiceKind == InvoiceType.INVOICE || this.invoiceKind == InvoiceType.VKR) ? R.layout.incoming_invoice_scan_layout : R.layout.incoming_invoice_scan_layout_kosovo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    Long id = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
                    Partner partner = (id != null) ? Partner.findByPartnerId(id) : null;
                    ViewHelper.setTextInActivity(this, R.id.query, partner != null ? partner.name : null);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the invoice kind, page size and refresh flag, checks the permission for the
        // kind and inflates the layout. It then wires list clicks, date pickers, the partner
        // picker, search and the preset spinner, and sets widget visibility by license, country
        // setting and kind.
        super.onCreate(savedInstanceState);

        setHelpTarget(ProcessesActivity.class);

        this.invoiceKind = null;
        if (savedInstanceState == null) {
            if ((getIntent().getExtras() != null)
                    && (getIntent().getExtras().containsKey("INVOICE_TYPE"))) {
                String invoiceTypeCode = getIntent().getExtras().getString("INVOICE_TYPE");
                this.invoiceKind = InvoiceType.fromCode(invoiceTypeCode);
            }
        } else {
            if (savedInstanceState.containsKey("INVOICE_TYPE")) {
                String code = savedInstanceState.getString("INVOICE_TYPE");
                this.invoiceKind = InvoiceType.fromCode(code);
            }
            if (savedInstanceState.containsKey("state_limit")) {
                // The page size is stored as an int in state and widened back to long.
                pageLimit = savedInstanceState.getInt("state_limit");
            }
            needsRefresh = savedInstanceState.getBoolean("refreshOnRestart", false);
        }

        ViewHelper.checkResultOrFinish(InvoiceType.getPermission(this.invoiceKind), this);
        setContentView(R.layout.activity_next_bill);

        // Set the proper title
        switch (this.invoiceKind) {
            case INCOMING_INVOICE:
                setTitle(getString(R.string.menu_incoming_invoices));
                break;
            case INCOMING_RETURN:
                setTitle(getString(R.string.menu_incoming_returns));
                break;
            case INVOICE:
                setTitle(getString(R.string.menu_written_out_invoices));
                break;
                case VKR:
                    setTitle(getString(R.string.vkr_title));
                    break;
        }

        this.listView = (ListView) findViewById(R.id.nextInvoicesListView);
        this.adapter = createAdapter();
        this.listView.setAdapter(this.adapter);


        // Looks up the invoice by the row's column0 id and opens it; a BillingException is logged
        // and its message shown. needsRefresh is set either way, so coming back reloads from the
        // top.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.debug("BillActivity", "onItemClick position=" + position + ", id=" + id + ", mInvoiceType=" + invoiceKind);

                HashMap<String, String> item = (HashMap<String, String>) BillActivity.this.adapter.getItem(position);
                Long invoiceID = Long.parseLong(item.get("column0"));

                Invoice2 inv = Invoice2.findById(invoiceID);

                InvoiceOpener io = new InvoiceOpener(inv);
                try {
                    io.openInvoice(BillActivity.this);
                } catch (BillingException e) {
                    Log.debugWithThrowable("BillActivity", "Unable to open invoice", e);
                    ViewHelper.showShortMessage(e.getLocalizedMessage());
                }

                needsRefresh = true;
            }

        });

        final TextView fromDate = (TextView) findViewById(R.id.dateplus);
        fromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records which field the picker belongs to so that onDateSet writes back to it,
                // and seeds the picker with the field's parsed date, or null.
                BillActivity.this.pickedDateView = (TextView) findViewById(R.id.dateplus);
                DatePickerFragment.newInstance(readDateOrNull(R.id.dateplus), null)
                        .show(getFragmentManager(), "DatePickerDialog");
            }
        });

        final TextView toDate = (TextView) findViewById(R.id.datekonec);
        toDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BillActivity.this.pickedDateView = (TextView) findViewById(R.id.datekonec);
                DatePickerFragment.newInstance(readDateOrNull(R.id.datekonec), null)
                        .show(getFragmentManager(), "DatePickerDialog");
            }
        });

        final EditText query = (EditText) findViewById(R.id.query);
        query.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPartnerPicker();
            }
        });

        final Button searchButton = (Button) this.findViewById(R.id.seachButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A search always starts over at offset 0 with a page of 50.
                loadInvoices(50L, 0);
            }
        });

        // Cash receipts get PaidFilter in the payment spinner and other kinds get PaidStatus;
        // loadInvoices and openReport read it back with the same class.
        if (this.invoiceKind != InvoiceType.CASH_RECEIPT) {
            ViewHelper.fillEnumSpinnerRes(this, R.id.targetTypeSpinner, CancelledFilter.class, CancelledFilter.Blank);
            ViewHelper.fillEnumSpinnerRes(this, R.id.spinnerPaymentStatus, PaidStatus.class, PaidStatus.Blank);
        } else {
            ViewHelper.fillEnumSpinnerRes(this, R.id.targetTypeSpinner, CancelledFilter.class, CancelledFilter.Blank);
            ViewHelper.fillEnumSpinnerRes(this, R.id.spinnerPaymentStatus, PaidFilter.class, PaidFilter.Blank);
        }
        ViewHelper.fillEnumSpinnerRes(this, R.id.spinnerAnswerType, YesNoBlank.class, YesNoBlank.Blank);

        ViewHelper.fillEnumSpinnerRes(this, R.id.dateRange, PredefinedDateFilter.class, PredefinedDateFilter.BLANK);
        final Spinner dateRangeSpinner = (Spinner) findViewById(R.id.dateRange);
        dateRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is turned into a string and passed to fromCode, so spinner
                // positions must match the enum codes.
                applyDatePreset(fromDate, toDate, PredefinedDateFilter.fromCode(String.valueOf(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The answer-type spinner is hidden unless the license is valid for the country and the
        // kind is INVOICE or VKR.
        if (AppSettings.isLicenseValidForCountry() && this.invoiceKind != InvoiceType.INVOICE && this.invoiceKind != InvoiceType.VKR) {
            ViewHelper.setVisibilityInActivity(this, R.id.spinnerAnswerType, View.GONE);
        } else if (!AppSettings.isLicenseValidForCountry()) {
            ViewHelper.setVisibilityInActivity(this, R.id.spinnerAnswerType, View.GONE);
        }

        // Its surrounding layout follows the same rule: visible only for a licensed INVOICE or VKR
        // list.
        ViewHelper.setVisibilityInActivity(this, R.id.layoutForBillsRegisterIncomeInvoiceSpinner,
                !AppSettings.isLicenseValidForCountry() ? View.GONE : this.invoiceKind != InvoiceType.INVOICE && this.invoiceKind != InvoiceType.VKR ?
                        View.GONE : View.VISIBLE);

        // This layout shows only without a valid license and for kinds other than
        // INCOMING_INVOICE, which gets its own spinner layout on the next line.
        ViewHelper.setVisibilityInActivity(this, R.id.layoutForBillsRegisterIncomeInvoice, AppSettings.isLicenseValidForCountry() || invoiceKind == InvoiceType.INCOMING_INVOICE ? View.GONE : View.VISIBLE);
        ViewHelper.setVisibilityInActivity(this, R.id.layoutForIncomingInvoicesSpinner, invoiceKind == InvoiceType.INCOMING_INVOICE ? View.VISIBLE : View.GONE);

        // Kosovo non-B2B invoice lists override the choices above: the spinner layout is shown and
        // the other two layouts are hidden, even without a valid license.
        if (AppSettings.isKosovoNonB2b() && invoiceKind == InvoiceType.INVOICE) {
            ViewHelper.setVisibilityInActivity(this, R.id.layoutForBillsRegisterIncomeInvoiceSpinnerNoPrijava, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.layoutForBillsRegisterIncomeInvoice, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.layoutForBillsRegisterIncomeInvoiceSpinner, View.VISIBLE);
        }

        listView.setOnScrollListener(this);
        // Hidden at start, so loadInvoices takes the unfiltered path until the user opens the
        // panel.
        findViewById(R.id.inputLayout).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The add item appears only for incoming invoices and returns, the two kinds
        // openIncomingInvoice handles. DURS export is offered only for Slovenia on INVOICE or VKR
        // lists, and fiscalize only with a valid license on those same kinds.
        if (this.invoiceKind == InvoiceType.INCOMING_INVOICE || this.invoiceKind == InvoiceType.INCOMING_RETURN) {
            MenuItem item = menu.add(Menu.NONE, MENUITEM_ADD_NEW_ID, 1, R.string.add_new_item);
            item.setIcon(R.drawable.ic_add_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        MenuItem item = menu.add(1, MENUITEM_SEARCH_ID, 1, R.string.menu_search);
        item.setIcon(R.drawable.ic_search_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (AppSettings.getCountry() == Country.SLOVENIA && (this.invoiceKind == InvoiceType.INVOICE || this.invoiceKind == InvoiceType.VKR)) {
            MenuItem itemExport = menu.add(1, MENUITEM_EXPORT_DURS_POS, 3, R.string.menu_export_dusr);
            itemExport.setIcon(R.drawable.document).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
		MenuItem reportItem = menu.add(1, MENUITEM_REPORTS_ID, 4, R.string.reports);
		reportItem.setIcon(R.drawable.ic_list_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (AppSettings.isLicenseValidForCountry() && (this.invoiceKind == InvoiceType.INVOICE || this.invoiceKind == InvoiceType.VKR)) {
            MenuItem fiscalizeItem = menu.add(1, MENUITEM_FISCALIZE_ID, 5, R.string.menu_fiscalize);
            fiscalizeItem.setIcon(R.drawable.ic_done_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based like Calendar's, so it is set directly; the time of day
        // stays at the current time, which does not matter because only the formatted date is
        // written.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        if (pickedDateView != null) {
            pickedDateView.setText(DateFormat.getDateFormat(this).format(calendar.getTime()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENUITEM_ADD_NEW_ID:
                openIncomingInvoice();
                return true;
            case MENUITEM_SEARCH_ID:
                toggleSearchPanel();
                return true;
            case 6:
                ViewHelper.showDefaultToast();
                return true;
            case MENUITEM_EXPORT_DURS_POS:
                    exportDursReport();
                return true;
            case MENUITEM_FISCALIZE_ID:
                    fiscalizeSelected();
                return true;
            case MENUITEM_REPORTS_ID:
                openReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Menu item ids used in onCreateOptionsMenu and onOptionsItemSelected; they must stay distinct
     * from each other and from 6, which onOptionsItemSelected handles separately.
     */
    private final static int MENUITEM_ADD_NEW_ID = 1;
    private final static int MENUITEM_SEARCH_ID = 8;
    private final static int MENUITEM_EXPORT_DURS_POS = 220;
    private final static int MENUITEM_REPORTS_ID = 221;
    private final static int MENUITEM_FISCALIZE_ID = 222;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Without a licensed version, the DURS item stays visible but is disabled and dimmed to an
        // alpha of 130 out of 255.
        MenuItem durs = menu.findItem(MENUITEM_EXPORT_DURS_POS);
        if (!LicenseManager.isLicensedVersion() && (durs != null)) {
            durs.setEnabled(false);
            durs.getIcon().setAlpha(130);
        }
        return true;
    }


    @Override
    protected void onResume() {
        // The adapter exists after onCreate, so the offset is 0 when needsRefresh is set and the
        // current row count otherwise. With 50 rows shown and pageLimit 50, returning without a
        // refresh appends rows 50 to 99, while with a refresh it reloads rows 0 to 49.
        super.onResume();
        if (adapter == null) {
            loadInvoices(pageLimit, 0);
        } else {
            loadInvoices(pageLimit, (needsRefresh) ? 0 : adapter.getCount());
        }
        needsRefresh = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("INVOICE_TYPE", this.invoiceKind.getCode());
        // Saves the number of rows currently shown, but never less than the page size. onCreate
        // restores it as the page size, so the first resume after recreation reloads that many rows from offset 0.
        outState.putInt("state_limit", (int) Math.max(adapter.getCount(), pageLimit));
        outState.putBoolean("refreshOnRestart", needsRefresh);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loadMore is true when the last visible row is the last in the list, and curFirst is then
        // totalItemCount, so it changes only when rows are added. Comparing it with the previous
        // call stops repeated loads at the same end, and lists shorter than 50 rows never page.
        // With rows 40 to 49 of 50 visible, 40+10>=50 and curFirst is 50, so if the last call
        // recorded another value, rows from offset 50 are requested.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        long curFirst = firstVisibleItem + visibleItemCount >= totalItemCount ? totalItemCount : firstVisibleItem + visibleItemCount;
        if (loadMore && totalItemCount >= 50 && !loading && curFirst != lastFirstVisible) {
            loadInvoices(50L, adapter.getCount());
        }
        lastFirstVisible = curFirst;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
