/*
 * Shows an invoice report and lets the user print it, or export it as PDF or CSV to open or send
 * by email. Filters arrive as intent extras written by startReport, and the checkboxes add the
 * include flags. A retained ReportFragment loads the text and calls back showReport for display or
 * showPreview for a PDF. Two chained confirm dialogs, told apart by tag, pick the export path,
 * with sendByEmail carrying the first answer into the second. Printing runs on a background
 * thread, and a progress dialog found by tag covers each load.
 */
package eu.ralsaren.pantheonra.view.report;

import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.config.AppSettings;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.dialog.ProgressDialogFragment;
import app.enums.Country;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.util.view.CsvUtil;
import app.mode.LicenseManager;
import eu.ralsaren.pantheonra.print.CsvPrinter;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.print.PdfWriter;
import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.InvoiceReport5;
import app.report.ReportBuilder;
import app.ui2.BaseActivity;
import eu.ralsaren.pantheonra.util.PdfUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.R;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

/**
 * Activity for report overview and printing, or exporting into pdf or csv files that are shared with another application or sent by email
 */
public class ReportActivity extends BaseActivity implements ReportFragment.ReportCallback, FullDialogListener {

    /**
     * The field is static, so it is shared by every instance and survives the activity being
     * recreated. startPrinting sets it and showReport clears it before printing the freshly loaded
     * text.
     */
    public static boolean printRequested = false;
    /**
     * Filled from the intent extras in onCreate and from the checkboxes in loadFilterFromSettings.
     * The same object is passed to the loader and read by buildFileName and sendCsv.
     */
    private ReportRequest filter = new ReportRequest();

    /**
     * Whether pdf should be sent by email after ConfirmDialogFragment result
     */
    private boolean sendByEmail = false;

    private ReportFragment loaderFragment;
    private ProgressDialogFragment progressDialog;

    /**
     * Bind on click listener to view with certain id
     *
     * @param viewId   is Integer
     * @param listener is View.OnClickListener
     */
    private void bindClick(int viewId, View.OnClickListener listener) {
        // A missing view is skipped, so layouts without a given button still work. The cast needs
        // a Button or subclass, which the checkboxes bound here are.
        Button view = (Button) findViewById(viewId);

        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void dismissProgress() {

        // After recreation the field is null while the fragment manager may still hold the dialog,
        // so it is looked up by its tag.
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    /**
     * Builds a pdf file from the report text and shares it or sends it by email
     *
     * @param text        report text
     * @param sendByEmail whether the file is sent by email instead of shared
     */
    private void sendReportFile(String text, boolean sendByEmail) {

        // Empty text produces no file and no message.
        if (!Format.isEmpty(text)) {

            PdfWriter builder = new PdfWriter(buildFileName(), text);

            // The logo is added only for Kosovo and Montenegro.
            if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.MONTENEGRO) {
                builder.setLogo();
            }

            try {
                // The file is written first, then either sent as email with the report title plus
                // file name as subject, or opened. An AppException from either step is shown as a
                // short message.
                builder.printText();

                if (sendByEmail) {
                    builder.sendAsEmail(null, getString(R.string.title_report_w) + " " + buildFileName(), null);
                } else {
                    builder.openPdf();
                }

            } catch (AppException e) {
                ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
            }

        }

    }

    /**
     * Exporting csv onClickListener
     */
    private void exportCsv() {

        // Export is limited to the licensed version. The answer to this dialog comes back through
        // onConfirm or onOtherChosen with the tag tag_csv.
        if (LicenseManager.isLicensedVersion()) {

            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.dlg_choose), getString(R.string.txt_from_email));
            dialog.show(getFragmentManager(), "tag_csv");

        } else {
            ViewHelper.showShortToast(R.string.txt_need_full_version);
        }

    }

    /**
     * Exporting pdf onClickListener
     */
    private void exportPdf() {

        // The answer comes back under the tag tag_pdf and leads to a second, format dialog.
        if (LicenseManager.isLicensedVersion()) {

            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.dlg_choose), getString(R.string.txt_from_email));
            dialog.show(getFragmentManager(), "tag_pdf");

        } else {
            ViewHelper.showShortToast(R.string.txt_need_full_version);
        }

    }

    /**
     * Filename builder for reports
     */
    private String buildFileName() {

        // The name starts with r, and each set date is appended after an underscore. Both dates
        // give r_start_end, only an end date gives r_end, and no dates give r_ plus today's date,
        // each formatted by Format.localDate. The same name is used to look for an existing file,
        // so requests with equal dates reuse one file.
        StringBuilder builder = new StringBuilder("r");

        if (filter.startDate != null) {
            builder.append("_");
            builder.append(Format.localDate(filter.startDate));
        }

        if (filter.endDate != null) {
            builder.append("_");
            builder.append(Format.localDate(filter.endDate));
        }

        if (filter.startDate == null && filter.endDate == null) {
            builder.append("_");
            builder.append(Format.localDate(new Date()));
        }

        return builder.toString();
    }

    private ReportFragment getLoaderFragment() {

        // The fragment manager keeps the fragment across recreation, so the tag lookup returns one
        // that may still be loading; a new one is added only when none is found. The commit is
        // asynchronous, but the field holds the new instance at once, so a second call before the
        // commit does not add another.
        if (loaderFragment == null) {
            loaderFragment = (ReportFragment) getFragmentManager().findFragmentByTag("tag_report_loader");
        }

        if (loaderFragment == null) {
            loaderFragment = new ReportFragment();

            getFragmentManager().beginTransaction().add(loaderFragment, "tag_report_loader").commit();
        }

        return loaderFragment;
    }

    /**
     * Send CSV
     *
     * @param sendByEmail whether the file is sent by email instead of shared
     */
    private void sendCsv(boolean sendByEmail) {

        // When openCsvIfExists returns true nothing is rebuilt; otherwise the detailed rows are
        // loaded with the current filter.
        if (!CsvUtil.openCsvIfExists(buildFileName())) {

            InvoiceReport5 report = new InvoiceReport5();
            // This report is built synchronously on the calling thread, unlike the PDF paths,
            // which go through the loader fragment.
            report.loadDetailedRows(filter.source, filter.startDate, filter.endDate, filter.reversalType, filter.paidBillType, filter.answer, filter.reference);

            String text = report.toCsv();

            if (!Format.isEmpty(text)) {

                CsvPrinter builder = new CsvPrinter(buildFileName(), text);

                try {

                    builder.printText();

                    if (sendByEmail) {
                        builder.sendAsEmail(null, getString(R.string.title_report_w) + " " + buildFileName(), null);
                    } else {
                        builder.openCsv();
                    }

                } catch (AppException e) {
                    ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                }

            }

        }

    }

    /**
     * Send PDF by email
     */
    private void sendPdfByEmail() {


        // The include flags are refreshed because the checkboxes may have changed since the last
        // load. The result returns through showPreview, which emails only if sendByEmail is true.
        if (!PdfUtil.openPdfIfExists(buildFileName())) {

            loadFilterFromSettings();

            showProgress();

            // This is the same loader as loadReport, but preview answers through showPreview
            // instead of showReport.
            ReportFragment fragment = getLoaderFragment();
            fragment.setCallback(this);
            fragment.preview(filter);
        }

    }

    /**
     * Share the shown report as pdf
     */
    private void sharePdfA4() {

        if (!PdfUtil.openPdfIfExists(buildFileName())) {
            // Uses the text already on screen rather than reloading, so the PDF matches the
            // current view.
            String text = ViewHelper.readTextInActivity(this, R.id.text_report);

            // sendByEmail holds whatever the first PDF dialog set; this path is reached by picking
            // the other option in the format dialog.
            sendReportFile(text, sendByEmail);
        }

    }

    /**
     * Printing report click listener
     */
    private void printReport() {

        if (LicenseManager.isLicensedVersion()) {

            // Prints the text as currently shown, without reloading; startPrinting is the path
            // that reloads first. The file name is computed here on the main thread and handed to
            // the task.
            String text = ViewHelper.readTextInActivity(this, R.id.text_report);

            PrintTask printThread = new PrintTask(text, buildFileName());
            new Thread(printThread).start();
        } else {
            ViewHelper.showShortToast(R.string.txt_need_full_version);
        }
    }

    /**
     * Load filter options from the check boxes
     */
    private void loadFilterFromSettings() {

        // The main section is always included, and the other flags follow their checkboxes.
        filter.includeMain = true;
        filter.includeDetail = ViewHelper.isCheckedInActivity(this, R.id.check_include_detail);
        filter.includeHeader = ViewHelper.isCheckedInActivity(this, R.id.check_include_header);
        filter.includeFooter = ViewHelper.isCheckedInActivity(this, R.id.check_include_footer);
        filter.includeTotal = ViewHelper.isCheckedInActivity(this, R.id.check_include_total);
        filter.includeNote = ViewHelper.isCheckedInActivity(this, R.id.check_include_note);
        filter.includeSignature = ViewHelper.isCheckedInActivity(this, R.id.check_include_signature);
        filter.includeItems = ViewHelper.isCheckedInActivity(this, R.id.check_include_items);

    }

    /**
     * Load report with some UI changes
     */
    private void loadReport() {
        loadFilterFromSettings();

        showProgress();

        ReportFragment fragment = getLoaderFragment();
        fragment.setCallback(this);
        // refresh answers through showReport, which also dismisses the progress dialog.
        fragment.refresh(filter);
    }

    private void showProgress() {

        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
        }

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.progress_loading), false);
        }

        // show is called on every load, even when an existing dialog was found by tag.
        progressDialog.show(getFragmentManager(), "tag_progress");
    }

    /**
     * Encodes the filter as extras under the keys onCreate reads. Dates travel as epoch
     * milliseconds and enums as their codes. Null arguments are left out so onCreate keeps the
     * filter defaults. It always returns true.
     */
    public static boolean startReport(Context context, InvoiceType type, Date fromDate, Date toDate, INamed cancelledStatus, INamed paidStatus, INamed fiscalizedStatus, String partnerName) {
        Intent intent = new Intent(context, ReportActivity.class);

        if (type != null) {
            intent.putExtra("reportParameters.invoiceType", type.getCode());
        }

        if (fromDate != null) {
            intent.putExtra("fromDate", fromDate.getTime());
        }

        if (toDate != null) {
            intent.putExtra("toDate", toDate.getTime());
        }

        if (cancelledStatus != null) {
            intent.putExtra("canceled", cancelledStatus.getCode());
        }

        if (paidStatus != null) {
            intent.putExtra("paid", paidStatus.getCode());
        }

        if (fiscalizedStatus != null) {
            intent.putExtra("fiscaled", fiscalizedStatus.getCode());
        }

        if (partnerName != null) {
            intent.putExtra("partnerName", partnerName);
        }

        context.startActivity(intent);

        return true;
    }

    @Override
    public void showReport(String text) {

        TextView reportText = (TextView) findViewById(R.id.text_report);
        if (reportText != null) {
            // The scrolling movement method lets the text view scroll, and the monospace typeface
            // keeps column-aligned report text lined up.
            reportText.setMovementMethod(new ScrollingMovementMethod());
            reportText.setTypeface(Typeface.MONOSPACE);
            reportText.setText(text);
        }

        dismissProgress();

        // A print asked for in startPrinting runs once the reloaded text is here.
        if (printRequested) {
            // The flag is cleared before the thread starts, so a later reload from a checkbox
            // click does not print again.
            printRequested = false;
            PrintTask printThread = new PrintTask(text, buildFileName());
            new Thread(printThread).start();
        }

    }

    @Override
    public void onCancelled(DialogFragment fragment) {
        // pass

    }

    @Override
    public void onOtherChosen(DialogFragment fragment) {

        // Choosing the other option clears sendByEmail and opens the format dialog. In the format
        // dialog it shares the on-screen text, and in the CSV dialog it opens the CSV instead of
        // emailing it.
        if (fragment.getTag().equals("tag_pdf")) {
            sendByEmail = false;
            ConfirmDialogFragment dialogPdfA4 = ConfirmDialogFragment.newInstance(getString(R.string.dlg_format), getString(R.string.txt_pdf_format));
            dialogPdfA4.show(getFragmentManager(), "tag_pdf_a4");
        } else if (fragment.getTag().equals("tag_pdf_a4")) {
            sharePdfA4();
        } else if (fragment.getTag().equals("tag_csv")) {
            sendCsv(false);
        }

    }

    @Override
    public void showPreview(String text) {

        // The loader calls this after preview; sendByEmail is the value set when the first PDF
        // dialog was answered.
        dismissProgress();

        sendReportFile(text, sendByEmail);

    }

    /**
     * loadReport delivers its text through showReport, which prints it while printRequested is
     * set (printing here read the old or empty text before the async reload finished).
     */
    protected void startPrinting() {

        printRequested = true;
        loadReport();

    }

    @Override
    public void onConfirm(DialogFragment fragment) {

        // Confirming the first PDF dialog sets sendByEmail and opens the format dialog. Confirming
        // the format dialog reloads through sendPdfByEmail, and confirming the CSV dialog emails
        // the CSV.
        if (fragment.getTag().equals("tag_pdf")) {
            sendByEmail = true;
            ConfirmDialogFragment dialogPdfA4 = ConfirmDialogFragment.newInstance(getString(R.string.dlg_format), getString(R.string.txt_pdf_format));
            dialogPdfA4.show(getFragmentManager(), "tag_pdf_a4");
        } else if (fragment.getTag().equals("tag_pdf_a4")) {
            sendPdfByEmail();
        } else if (fragment.getTag().equals("tag_csv")) {
            sendCsv(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_main_layout);

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras.containsKey("reportParameters.invoiceType")) {
                // Missing keys leave the ReportRequest defaults in place. partnerName maps to
                // reference and fiscaled maps to answer.
                filter.source = InvoiceType.fromString(extras.getString("reportParameters.invoiceType"));
            }

            if (extras.containsKey("fromDate")) {
                filter.startDate = new Date(extras.getLong("fromDate"));
            }

            if (extras.containsKey("toDate")) {
                filter.endDate = new Date(extras.getLong("toDate"));
            }

            if (extras.containsKey("canceled")) {
                filter.reversalType = ReversalBill.fromString(extras.getString("canceled"));
            }

            if (extras.containsKey("paid")) {
                filter.paidBillType = PaidBill.fromString(extras.getString("paid"));
            }

            if (extras.containsKey("partnerName")) {
                filter.reference = extras.getString("partnerName");
            }

            if (extras.containsKey("fiscaled")) {
                filter.answer = YesNoBlank.fromString(extras.getString("fiscaled"));
            }


        }

        //UI
        bindClick(R.id.btn_print_report, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printReport();

            }
        });

        bindClick(R.id.btn_export_pdf, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                exportPdf();

            }
        });

        bindClick(R.id.btn_export_csv, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                exportCsv();

            }
        });

        // Without a printer the print button is hidden instead of bound.
        if (Settings.isPrinterAvailable()) {
            bindClick(R.id.btn_print, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPrinting();

                }
            });
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.btn_print, View.GONE);
        }

        View.OnClickListener checkListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadReport();
            }
        };

        // Every include checkbox reloads the report on click, so the shown text follows the ticked
        // flags.
        bindClick(R.id.check_include_detail, checkListener);
        bindClick(R.id.check_include_header, checkListener);
        bindClick(R.id.check_include_footer, checkListener);
        bindClick(R.id.check_include_total, checkListener);
        bindClick(R.id.check_include_note, checkListener);
        bindClick(R.id.check_include_signature, checkListener);
        bindClick(R.id.check_include_items, checkListener);

        // For cash receipts the items checkbox is relabelled.
        if (filter.source == InvoiceType.CASH_RECEIPT) {
            ViewHelper.setTextInActivity(this, R.id.check_include_items, getString(R.string.txt_receipts));
        }

        // The signature option is offered only to VAT companies.
        ViewHelper.setVisibilityInActivity(this, R.id.check_include_signature, AppSettings.isCompanyVat() ? View.VISIBLE : View.GONE);

        ViewHelper.setVisibilityInActivity(this, R.id.btn_print_report, View.VISIBLE);

        // A first start loads the report. After recreation the saved text is restored, and the
        // progress dialog stays only while the retained fragment is still loading.
        if (savedInstanceState == null) {
            loadReport();
        } else {

            ViewHelper.setTextInActivity(this, R.id.text_report, savedInstanceState.getString("reportText"));

            ReportFragment fragment = getLoaderFragment();

            if (fragment != null && fragment.isLoading()) {
                showProgress();
            } else {
                dismissProgress();
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);

        // Print is hidden without a printer and share is hidden for Kosovo non-B2B. The share item
        // prints the on-screen text through printReport.
        if (!Settings.isPrinterAvailable()) {
            menu.findItem(R.id.action_print).setVisible(false);
        }

        if (AppSettings.isKosovoNonB2b()) {
            menu.findItem(R.id.action_share).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.action_share_pdf:
                exportPdf();
                return true;
            case R.id.action_share_csv:
                exportCsv();
                return true;
            case R.id.action_share:
                printReport();
                return true;
            case R.id.action_print:
                startPrinting();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The callback is cleared while paused and set again in onResume, so the fragment holds no
        // reference to this activity while it is paused.
        ReportFragment fragment = getLoaderFragment();

        if (fragment != null) {
            fragment.setCallback(null);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        ReportFragment fragment = getLoaderFragment();
        fragment.setCallback(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so onCreate can restore the text after recreation without reloading.
        String text = ViewHelper.readTextInActivity(this, R.id.text_report);
        outState.putString("reportText", text);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on a background thread started by printReport or showReport; the text and file name are
     * fixed when it is created.
     */
    private class PrintTask implements Runnable {

        private final String text;
        private final String fileName;

        public PrintTask(String text, String fileName) {
            this.text = text;
            this.fileName = fileName;
        }

        @Override
        public void run() {

            // Empty text prints nothing.
            if (!Format.isEmpty(text)) {

                ReportBuilder reportBuilder = new ReportBuilder(fileName);
                reportBuilder.getBuffer().append(text);

                PrintController controller = new PrintController();

                try {
                    controller.printReport(reportBuilder, DrawerOpenOption.OPEN);
                } catch (PrinterException e) {
                    Log.debugWithThrowable("ReportActivity", "Error printing reoirt", e);
                    // The message is posted through runOnUiThread because this code runs off the
                    // main thread, and views must be touched on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ViewHelper.showShortMessage(e.getLocalizedMessage());

                        }
                    });
                }

            }

        }

    }

}
