/*
 * Builds a fixed-width text report of takings between two dates and lets the user print it or
 * export it as a PDF. startReport checks the permission and passes the dates, the report type
 * code, a recalculation flag and a help URL as extras. onCreate restores the first four from the
 * extras or from saved state, then calls buildReport. buildReport assembles company, device, tax,
 * invoice, payment and cash sections through a ReportBuilder into the receiptText view. Printing
 * and PDF export both read the text back from that view, so they output exactly what was
 * displayed. Printing runs ReportPrintTask on a new thread, and export goes through a confirm
 * dialog whose buttons call saveReport.
 */
package eu.ralsaren.pantheonra.view.journal;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.ReportType;
import error.AppException;
import app.mode.LicenseManager;
import app.mode.Permission;
import app.mode.SessionManager;
import app.model.CashDeposit;
import app.model.Entity;
import app.model.PosDeviceEnu;
import app.model.UserEntity;
import app.money.BillingException;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.print.PdfWriter;
import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.AmountReport;
import app.report.InvoiceReport5;
import app.report.InvoiceSummary;
import app.report.PaymentReport;
import app.report.PaymentSummaryReport;
import app.report.PeriodTotalsReport;
import app.report.ReportBase;
import app.report.ReportBuilder;
import app.report.TaxSummaryReport2;
import app.config.AppSettings;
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

public class ReportsPXZActivity extends BaseActivity implements FullDialogListener
{
    /**
     * Prints a finished report text from a background thread. Empty content prints nothing.
     * Otherwise the text is appended as-is to a fresh ReportBuilder carrying the title.
     */
    private class ReportPrintTask implements Runnable
    {
        final String content;
        final String title;

        public ReportPrintTask(String content, String title)
        {
            this.content = content;
            this.title = title;
        }

        @Override
        public void run()
        {
            if(!Format.isEmpty(this.content))
            {
                ReportBuilder builder = new ReportBuilder(this.title);
                builder.getBuffer().append(this.content);

                PrintController controller = new PrintController();

                try
                {
                    // Every report print passes DrawerOpenOption.OPEN.
                    controller.printReport(builder, DrawerOpenOption.OPEN);
                }
                catch (final PrinterException e)
                {
                    Log.errorWithThrowable("ReportsPXZ Reports", "Error printing report",  e);

                    // run executes on the thread started by printReport, so the error message is
                    // shown through runOnUiThread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ViewHelper.showShortMessage(e.getLocalizedMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports use the journal-close permission, checked in both startReport and onCreate.
     */
    private static Permission permission = Permission.JOURNAL_CLOSE;

    /**
     * Report parameters, read in onCreate from extras or saved state and written back in
     * onSaveInstanceState. recalculateReport is only passed to TaxSummaryReport2.loadByPeriod.
     */
    private Date dateFrom, dateTo;
    private ReportType reportType;
    private boolean recalculateReport;

    /**
     * Writes two label/value lines and passes the longer label's length as the appendWrapped
     * offset for both. With labels of 10 and 8 characters, both lines use offset 10, so the values
     * can start in the same column.
     */
    private ReportBuilder addAlignedLine(ReportBuilder builder, String label1, String value1, String label2, String value2)
    {
        int offset = label1.length() > label2.length() ? label1.length() : label2.length();

        String processed = builder.appendWrapped("", label1, offset);
        processed += value1;

        builder.addTrimmedLine(processed);

        processed = builder.appendWrapped("", label2, offset);
        processed += value2;

        builder.addTrimmedLine(processed);

        return builder;
    }

    /**
     * Skips without error when the layout has no such Button.
     */
    private void setClickListener(int btn, View.OnClickListener listener)
    {
        Button b = (Button)findViewById(btn);

        if(b != null)
            b.setOnClickListener(listener);
    }

    /**
     * PDF export is offered only in the licensed version. The dialog tag "tag_pdf" is what
     * onConfirm and onOtherChosen match on.
     */
    private void showPdfDialog()
    {
        if(LicenseManager.isLicensedVersion())
        {
            ConfirmDialogFragment.newInstance(getString(R.string.save_as_pdf), getString(R.string.save_as_pdf_question)).show(getFragmentManager(), "tag_pdf");
        }
        else
        {
            ViewHelper.showShortToast(R.string.no_license_available);
        }

    }

    /**
     * Builds the PDF file name and mail subject from the report type and the local start and end
     * dates: the type's title, then "_", the start date, "-" and the end date. The default branch
     * covers any other type.
     */
    private String getReportTitle()
    {
        String title = "";

        switch (this.reportType)
        {
            case CURRENT_STATE_REPORT:
                title = getString(R.string.journal_regular);
                break;
            case DAILY_REPORT:
                title = getString(R.string.journal_daily);
                break;
            case PERIODICAL_REPORT:
                title = getString(R.string.journal_periodic);
                break;
            default:
                title = getString(R.string.journal_regular);
        }

        // the result of concat was dropped: file names lacked the dates and later periods were not saved
        title = title.concat("_" + Format.localDate(dateFrom) + "-" + Format.localDate(dateTo));

        return title;
    }

    private void saveReport(boolean applyShare)
    {
        // The name depends only on type and dates. A second export of the same period therefore
        // opens the existing PDF and builds nothing new, even if the shown report has since
        // changed.
        String fileName = getReportTitle();

        // check if file exists
        if(! PdfUtil.openPdfIfExists(fileName))
        {
            // Exports the text currently displayed; an empty view writes no file.
            String reportContent = ViewHelper.readTextInActivity(this, R.id.receiptText);

            if(!Format.isEmpty(reportContent))
            {
                PdfWriter builder = new PdfWriter(fileName, reportContent);
                try
                {
                    // Only Kosovo and Montenegro get a logo; the text is rendered after it.
                    if((AppSettings.getCountry() == Country.KOSOVO) || (AppSettings.getCountry() == Country.MONTENEGRO))
                        builder.setLogo();

                    // build PDF
                    builder.printText();

                    // applyShare is true from onConfirm, which mails the PDF, and false from
                    // onOtherChosen, which opens it locally.
                    if(applyShare)
                        builder.sendAsEmail(null, getString(R.string.subjectPdf) + " " + getReportTitle(), null);
                    else
                        builder.openPdf();
                }
                catch (AppException e)
                {
                    ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Printing also requires a license. The text is read from the view on the UI thread before the
     * worker thread starts, because views must not be touched from another thread.
     */
    private void printReport()
    {
        if(LicenseManager.isLicensedVersion())
        {
            String content = ViewHelper.readTextInActivity(this, R.id.receiptText);
            Thread t = new Thread(new ReportPrintTask(content, getReportTitle()));
            t.start();
        }
        else if(!LicenseManager.isLicensedVersion())
        {
            ViewHelper.showShortToast(R.string.no_license_available);
        }
    }

    /**
     * Assembles the report in fixed order: header, ENU code, title, date range, tax summary,
     * invoice summary, payments by type, payment report, period totals and cash in hands. The
     * footer follows, then deposit and invoice ranges for daily and periodical reports. A missing
     * company unit, POS device or active ENU device throws BillingException, which is logged and
     * shown. The text view is left unchanged, since it is only written at the end.
     */
    private void buildReport()
    {
        TextView tv = (TextView)findViewById(R.id.receiptText);

        try
        {
            // The builder gets a null title; the visible heading is added later with
            // addDashedText.
            ReportBuilder b = new ReportBuilder(null);
            b.addLine("");
            Entity activeCU = AppSettings.getCompanyUnit();
            Entity activeDevice = AppSettings.getPosDevice();

            // company unit and POS device must both be set
            if(activeCU == null || activeDevice == null || activeCU.rowId == null || activeDevice.rowId == null)
                throw new BillingException(R.string.err_no_company_unit_defined);


            b.addLine("");
            b.addCompanyInfo();

            b.addLine("");
            b.addOperator();

            // The ENU device must exist, be active and have a code. These checks run after header
            // lines were added, but a failure discards the whole builder.
            PosDeviceEnu posDeviceEnu = AppSettings.getEnuDevice();
            if(posDeviceEnu == null)
                throw new BillingException(R.string.err_pos_device_options);
            else if(!posDeviceEnu.isActive || Format.isEmpty(posDeviceEnu.enuCode))
                throw new BillingException(R.string.err_enu_pos_device_not_set);


            b.addLine(b.getResourceString(R.string.type_enu) + posDeviceEnu.enuCode);

            b.addLine("");
            String reportTitle = "";
            switch (this.reportType)
            {
                case CURRENT_STATE_REPORT:
                    reportTitle = b.getResourceString(R.string.journal_regular);
                    break;
                case DAILY_REPORT:
                    reportTitle = b.getResourceString(R.string.journal_daily);
                    break;
                case PERIODICAL_REPORT:
                    reportTitle = b.getResourceString(R.string.journal_periodic);
                    break;
                default:
                    reportTitle = b.getResourceString(R.string.journal_regular);
            }

            b.addDashedText(reportTitle);
            b.addLine("");

            // echo start/end date
            addAlignedLine(b, getString(R.string.start_date), Format.localDateTime(this.dateFrom), getString(R.string.end_date), Format.localDateTime(this.dateTo));

            // build tax summary
            b.addLine("");
            TaxSummaryReport2 taxSummary = new TaxSummaryReport2();
            // recalculateReport reaches only the tax summary; every other section loads without
            // it.
            taxSummary.loadByPeriod(this.dateFrom, this.dateTo, this.recalculateReport);
            taxSummary.print(b);

            b.addLine("");
            InvoiceSummary summary = new InvoiceSummary();

            summary.loadByDateRange(this.dateFrom, this.dateTo);
            summary.print(b);

            // build sales summary
            b.addLine("");
            PaymentSummaryReport salesSummary = new PaymentSummaryReport();
            salesSummary.loadByDateRangeGroupedByType(this.dateFrom, this.dateTo);
            salesSummary.print(b);

            // collect and calculate payment report
            b.addLine("");
            PaymentReport paymentReport = new PaymentReport(this.reportType);
            paymentReport.loadBetween(this.dateFrom, this.dateTo);

            // Outside Montenegro, or when paymentReport.withdrawals is null, this adjustment stays
            // Money.ZERO. In Montenegro, withdrawals of 50.00 become -50.00 for the sum below.
            Money withdrawals = Money.ZERO;
            if(paymentReport.withdrawals != null)
            {
                // withdrawals are subtracted from the cash in hands in Montenegro
                if (AppSettings.getCountry() == Country.MONTENEGRO)
                    withdrawals = paymentReport.withdrawals.negate();
            }

            // report for date from - date to
            paymentReport.print(b);

            b.addLine("");
            PeriodTotalsReport periodical = new PeriodTotalsReport();
            periodical.loadPeriod(this.dateFrom, this.dateTo);
            periodical.print(b);

            b.addLine("");
            // Periodical reports show paymentReport.total. Other types add cash sales, deposits
            // and the withdrawal adjustment, then round to cents. Cash 300.00, deposits 100.00 and
            // withdrawals 50.00 give 350.00 in Montenegro and 400.00 elsewhere.
            ReportBase cashAmountInHands = (this.reportType == ReportType.PERIODICAL_REPORT) ? new AmountReport(paymentReport.total) : new AmountReport(salesSummary.cashAmount().add(paymentReport.deposits).add(withdrawals).roundToCents());
            b.addLine("");
            cashAmountInHands.print(b);

            // end
            Date today = new Date();
            b.addLine(b.getResourceString(R.string.date) + Format.localDate(today));
            b.addLine(b.getResourceString(R.string.time) + Format.localTime(today));

            UserEntity user = SessionManager.getCurrentUser();
            // Needs a logged-in user: a null user fails here and is not caught, since only
            // BillingException is handled.
            b.addLine(b.getResourceString(R.string.operator) + ": " + user + " " + user.operatorCode);

            if(this.reportType == ReportType.DAILY_REPORT)
            {
                b.addLine("");
                // Daily reports show a single deposit count taken at dateTo; periodical reports
                // show a start-to-end pair instead.
                int cashDeposits = CashDeposit.countBefore(this.dateTo);
                b.addLine(b.getResourceString(R.string.count_deposits) + cashDeposits);

                // load invoices
                InvoiceReport5 invoices = new InvoiceReport5();
                invoices.loadInvoicesBetween(this.dateFrom, this.dateTo);

                // Shows the references of the first and last loaded invoices as a range, following
                // the order loadInvoicesBetween returns. When none load, " - " is shown.
                if(invoices.invoices != null && invoices.invoices.size() > 0)
                    b.addLine(b.getResourceString(R.string.invoice_refs) + invoices.invoices.get(0).reference + " - " + invoices.invoices.get(invoices.invoices.size() - 1).reference);
                else
                    b.addLine(b.getResourceString(R.string.invoice_refs) + " - ");
            }

            if(this.reportType == ReportType.PERIODICAL_REPORT)
            {
                b.addLine("");

                // end of the day of the start date (was today's date with only the day replaced,
                // wrong outside the current month)
                Date zeroDate = new Date(this.dateFrom.getTime());
                zeroDate.setDate(this.dateFrom.getDate());
                // A copy of dateFrom is moved to 23:59:59 on the same day, keeping its
                // milliseconds. 08:00 on the start day becomes 23:59:59 that day, so the first
                // count includes deposits made on the start day.
                zeroDate.setHours(23);
                zeroDate.setMinutes(59);
                zeroDate.setSeconds(59);

                int startCashDeposit = CashDeposit.countBefore(zeroDate);
                int endCashDeposit = CashDeposit.countBefore(this.dateTo);

                b.addLine(b.getResourceString(R.string.count_deposits) + startCashDeposit + " - " + endCashDeposit);

                // load invoices
                InvoiceReport5 invoices = new InvoiceReport5();
                invoices.loadInvoicesBetween(this.dateFrom, this.dateTo);

                if(invoices.invoices != null && invoices.invoices.size() > 0)
                    b.addLine(b.getResourceString(R.string.invoice_refs) + invoices.invoices.get(0).reference + " - " + invoices.invoices.get(invoices.invoices.size() - 1).reference);
                else
                    b.addLine(b.getResourceString(R.string.invoice_refs) + " - ");
            }

            // The text is set only after every section succeeded. Monospace keeps the columns
            // built by ReportBuilder aligned.
            if(tv != null)
            {
                tv.setMovementMethod(new ScrollingMovementMethod());
                tv.setTypeface(Typeface.MONOSPACE);
                tv.setText(b.getText());
            }
        }
        catch (BillingException e)
        {
            Log.errorWithThrowable("ReportsPXZ Reports", "Error creating journal report", e);
            ViewHelper.showShortMessageCopy(e.getMessage());
        }
    }

    /**
     * Returns false without launching when the permission check fails. The dates travel as
     * Serializable extras and the type as its code, so reportType must be non-null.
     */
    public static boolean startReport(Context context, Date dateFrom, Date dateTo, ReportType reportType, boolean recalculateReport, String helpUrl)
    {
        if(! ViewHelper.checkResult(permission))
            return false;

        Intent intent = new Intent(context.getApplicationContext(), ReportsPXZActivity.class);
        intent.putExtra("helpURL", helpUrl);
        intent.putExtra("dateFrom", dateFrom);
        intent.putExtra("dateTo", dateTo);
        intent.putExtra("reportType", reportType.getCode());
        intent.putExtra("recalculateReport", recalculateReport);
        context.startActivity(intent);

        return true;
    }

    @Override
    public void onCancelled(DialogFragment dialog)
    {
        // do nothing
    }

    @Override
    public void onOtherChosen(DialogFragment dialog)
    {
        // "Other" opens the PDF locally while confirm shares it. Both act only for the PDF
        // dialog's tag.
        if(dialog.getTag().equals("tag_pdf"))
        {
            saveReport(false);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog)
    {
        if(dialog.getTag().equals("tag_pdf"))
        {
            saveReport(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewHelper.checkResultOrFinish(permission, this);
        setContentView(R.layout.activity_reportspxz);

        // On a fresh start, each parameter is read only if its extra is present; missing ones keep
        // their default of null or false.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();

            if(extras != null && extras.containsKey("dateFrom"))
                this.dateFrom = (Date)extras.get("dateFrom");

            if(extras != null && extras.containsKey("dateTo"))
                this.dateTo = (Date)extras.get("dateTo");

            if(extras != null && extras.containsKey("reportType"))
                this.reportType = ReportType.fromCode(extras.getString("reportType"));

            if(extras != null && extras.containsKey("recalculateReport"))
                this.recalculateReport = extras.getBoolean("recalculateReport");
        }
        else
        {
            // Uses the same keys that onSaveInstanceState writes.
            this.reportType = ReportType.fromCode(savedInstanceState.getString("reportType"));
            this.dateFrom = (Date)savedInstanceState.get("dateFrom");
            this.dateTo = (Date)savedInstanceState.get("dateTo");
            this.recalculateReport = savedInstanceState.getBoolean("recalculateReport");
        }

        setClickListener(R.id.rpt_print, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                printReport();
            }
        });

        setClickListener(R.id.rpt_pdf, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPdfDialog();
            }
        });

        // The report is rebuilt from the data on every creation, including recreation after a
        // configuration change; the displayed text is not restored from state.
        buildReport();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // reportType must be set here, since getCode is called on it.
        savedInstanceState.putString("reportType", this.reportType.getCode());
        savedInstanceState.putSerializable("dateFrom", this.dateFrom);
        savedInstanceState.putSerializable("dateTo", this.dateTo);
        savedInstanceState.putSerializable("recalculateReport", this.recalculateReport);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
