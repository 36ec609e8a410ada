package app.report;

import android.content.res.Resources;
import android.database.Cursor;

import app.db.CursorReader;
import db.DbSession;
import app.entity.CashJournal;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.enums.ReportType;
import app.money.Money;
import app.util.FormatUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

/*
Zbir gotovinskih uplata (I) i isplata (W) depozita za period
 */
public class DepositReport2 extends ReceiptFormatter {

    /**
     * Rebuilt by each load method, with one entry per distinct acOperation found in the range.
     */
    public ArrayList<DepositLine> lines;
    public Money withdrawals = Money.ZERO;
    public Money initialDeposits = Money.ZERO;
    /**
     * Cash amount taken from PaymentTypeReport over the same shift or range, printed as the final
     * row of every layout.
     */
    public Money closingBalance = Money.ZERO;
    /**
     * Null unless the second constructor is used; only PERIODICAL_REPORT changes how each
     * DepositLine sets displayAmount.
     */
    public ReportType reportType = null;

    public DepositReport2() {
    }

    public DepositReport2(ReportType reportType) {
        this.reportType = reportType;
    }

    public static class DepositLine {
        public String label;
        public Money amount;
        public Money displayAmount;


        public DepositLine(ReportType reportType, Money initialDeposits) {
            if (reportType != null && reportType == ReportType.PERIODICAL_REPORT) {
                displayAmount = Money.ZERO;
            } else {
                displayAmount = initialDeposits;
            }
        }
    }

    /**
     * The range is the shift's start and end dates; deposit rows are selected by time alone, while
     * the closing cash comes from PaymentTypeReport loaded by the journal id.
     */
    public void loadByShift(long journalId) {
        lines = new ArrayList<DepositLine>();
        CashJournal shift = CashJournal.findById(journalId);

        Date dateFrom = shift.startDate;
        Date dateTo = shift.endDate;
        // A shift with no end date yet is still open, so the range runs up to the current moment.
        if (dateTo == null) {
            dateTo = new Date();
        }

        // Both bounds are inclusive, and the grouping yields at most one summed row per operation
        // code, so initialDeposits and withdrawals are each set at most once per load.
        String query = "SELECT acOperation, SUM(anAmount) total_amount" +
                " FROM tRA_FiscalWorkPlaceCash" +
                " WHERE adDateTime >= ?" +
                " AND adDateTime <= ?" +
                " GROUP BY acOperation";

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(query, new String[]{FormatUtil.formatSqlDate(dateFrom), FormatUtil.formatSqlDate(dateTo)});

        boolean navigationSuccessful = cursor.moveToFirst();
        while (navigationSuccessful) {
            // Any failure while reading a row closes the cursor before rethrowing; the normal path
            // closes it after the loop instead.
            try {
                DepositLine line = new DepositLine(reportType, initialDeposits);
                line.amount = CursorReader.getAmount(cursor, "total_amount");
                String operation = CursorReader.getString(cursor, "acOperation");
                Resources resources = PantheonRAApplication.getContext().getResources();
                // Codes are compared case-sensitively; a row with any other code still adds a
                // line, but with a null label and without touching the totals.
                if (operation.equals("I")) {
                    line.label = resources.getString(R.string.report_initial_deposit);
                    initialDeposits = line.amount;
                } else if (operation.equals("W")) {
                    line.label = resources.getString(R.string.report_withdraw_deposit);
                    withdrawals = line.amount;
                }

                lines.add(line);
                navigationSuccessful = cursor.moveToNext();
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();

        PaymentTypeReport paymentTypeReport = new PaymentTypeReport();
        paymentTypeReport.loadByJournal(journalId);

        closingBalance = paymentTypeReport.getCashAmount();
    }

    /**
     * Same aggregation as loadByShift, but over caller-supplied bounds formatted as given, with
     * the closing cash loaded over the same range rather than by journal.
     */
    public void loadByDateRange(Date from, Date to) {
        lines = new ArrayList<DepositLine>();

        String query = "SELECT acOperation, SUM(anAmount) total_amount" +
                " FROM tRA_FiscalWorkPlaceCash" +
                " WHERE adDateTime >= ?" +
                " AND adDateTime <= ?" +
                " GROUP BY acOperation";

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(query, new String[]{FormatUtil.formatSqlDate(from), FormatUtil.formatSqlDate(to)});

        boolean navigationSuccessful = cursor.moveToFirst();
        while (navigationSuccessful) {
            try {
                DepositLine line = new DepositLine(reportType, initialDeposits);
                line.amount = CursorReader.getAmount(cursor, "total_amount");
                String operation = CursorReader.getString(cursor, "acOperation");
                Resources resources = PantheonRAApplication.getContext().getResources();
                if (operation.equals("I")) {
                    line.label = resources.getString(R.string.report_initial_deposit);
                    initialDeposits = line.amount;
                } else if (operation.equals("W")) {
                    line.label = resources.getString(R.string.report_withdraw_deposit);
                    withdrawals = line.amount;
                }

                lines.add(line);
                navigationSuccessful = cursor.moveToNext();
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();

        PaymentTypeReport paymentTypeReport = new PaymentTypeReport();
        paymentTypeReport.loadByDateRange(from, to);

        closingBalance = paymentTypeReport.getCashAmount();
    }

    /**
     * Each row is label 20 + amount 12 = 32 columns. Every report type prints the summed amount.
     */
    @Override
    public void printNarrow(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // The header takes its text from the report_no_of_invoices and report_tax_amount
        // resources, padded to the same 20 and 12 columns as the rows below.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_no_of_invoices), 20);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_amount), 12);
        builder.printLine(title);
        builder.printDashLine();

        for (DepositLine line : lines) {
            String row = "";
            row = builder.appendWrapped(row, line.label, 20);
            if (reportType == ReportType.PERIODICAL_REPORT) {
                row = builder.formatWithAmount(row, line.amount, 12);
            } else {
                row = builder.formatWithAmount(row, line.amount, 12);
            }
            builder.printLine(row);
        }




        String row = "";
        // The closing cash row uses a label formatted with PaymentMethod.CASH and keeps the 20/12
        // split of the deposit rows.
        String label = builder.getFormattedString(R.string.report_revenue_by_cash, PaymentMethod.CASH);
        row = builder.appendWrapped(row, label , 20);
        row = builder.formatWithAmount(row, closingBalance, 12);
        builder.printLine(row);

        builder.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // Medium layout: 21 + 21 = 42 columns for the header and the deposit rows.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_no_of_invoices), 21);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_amount), 21);
        builder.printLine(title);
        builder.printDashLine();

        for (DepositLine line : lines) {
            String row = "";
            row = builder.appendWrapped(row, line.label, 21);
            if (reportType == ReportType.PERIODICAL_REPORT) {
                row = builder.formatWithAmount(row, line.amount, 21);
            } else {
                row = builder.formatWithAmount(row, line.amount, 21);
            }
            builder.printLine(row);
        }




        String row = "";
        String label = builder.getFormattedString(R.string.report_revenue_by_cash, PaymentMethod.CASH);
        // The closing row fills the same 42 columns with a different split: 20 for the label and
        // 22 for the amount.
        row = builder.appendWrapped(row, label , 20);
        row = builder.formatWithAmount(row, closingBalance, 22);
        builder.printLine(row);

        builder.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // Wide layout: 40 + 40 = 80 columns for every row, including the closing cash row.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_no_of_invoices), 40);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_amount), 40);
        builder.printLine(title);
        builder.printDashLine();

        for (DepositLine line : lines) {
            String row = "";
            row = builder.appendWrapped(row, line.label, 40);
            if (reportType == ReportType.PERIODICAL_REPORT) {
                row = builder.formatWithAmount(row, line.amount, 40);
            } else {
                row = builder.formatWithAmount(row, line.amount, 40);
            }
            builder.printLine(row);
        }




        String row = "";
        String label = builder.getFormattedString(R.string.report_revenue_by_cash, PaymentMethod.CASH);
        row = builder.appendWrapped(row, label , 40);
        row = builder.formatWithAmount(row, closingBalance, 40);
        builder.printLine(row);

        builder.printEqualsLine();
    }
}
