/*
 * Builds an income-per-operator section for a receipt-style report. One of the load methods
 * queries invoice rows grouped by the user who issued them, fills operators with one entry per
 * user, and sets total to their sum. The print methods then lay those fields out for 32-, 42- or
 * 80-column output. A load call must come first, because every print method iterates operators and
 * prints total. Each loader rebuilds the list and resets total, so reloading replaces earlier
 * results rather than adding to them.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;
import app.money.Money;
import app.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class OperatorIncomeReport extends ReceiptFormatter {
    /**
     * One output row: the user name with any domain part removed by User.stripDomain, and that
     * user's summed amount with tax.
     */
    public class OperatorEntry {
        public String operatorName;
        public Money amount;
    }

    /**
     * Filled in query order, highest amount first; null until a load method runs.
     */
    public ArrayList<OperatorEntry> operators;
    /**
     * Sum of every entry's amount, added up in Java as rows are read, so it always matches the
     * printed rows.
     */
    public Money total;

    @Override
    public void printNarrow(ReportPrinter printer) {
        printer.printDashLine();
        // The header fits 32 columns, with the operator label on the left and the income label
        // pushed to the right edge.
        String line = printer.alignRight(printer.getResourceString(R.string.report_operator), printer.getResourceString(R.string.report_income), 32);
        printer.printLine(line);
        printer.printDashLine();
        for (OperatorEntry operatorEntry : operators) {
            // 21 columns for the name plus 11 for the amount make up the 32-column row.
            line = printer.appendWrapped("", operatorEntry.operatorName, 21);
            line = printer.formatWithAmount(line, operatorEntry.amount, 11);
            printer.printTrimmed(line);
        }
        printer.printEqualsLine();
        // The total row has an empty label, so only the amount shows, aligned under the
        // per-operator amounts.
        line = printer.appendWrapped("", "", 21);
        line = printer.formatWithAmount(line, total, 11);
        printer.printTrimmed(line);
    }

    @Override
    public void printMedium(ReportPrinter printer) {
        printer.printDashLine();
        String line = printer.alignRight(printer.getResourceString(R.string.report_operator), printer.getResourceString(R.string.report_income), 42);
        printer.printLine(line);
        printer.printDashLine();
        for (OperatorEntry operatorEntry : operators) {
            // 31 + 11 = 42 columns, matching the header width.
            line = printer.appendWrapped("", operatorEntry.operatorName, 31);
            line = printer.formatWithAmount(line, operatorEntry.amount, 11);
            printer.printTrimmed(line);
        }
        printer.printEqualsLine();
        line = printer.appendWrapped("", "", 31);
        line = printer.formatWithAmount(line, total, 11);
        printer.printTrimmed(line);
    }

    @Override
    public void printWide(ReportPrinter printer) {
        printer.printDashLine();
        String line = printer.alignRight(printer.getResourceString(R.string.report_operator), printer.getResourceString(R.string.report_income), 80);
        printer.printLine(line);
        printer.printDashLine();
        for (OperatorEntry operatorEntry : operators) {
            // The wide layout gives the amount 19 columns instead of 11: 61 + 19 = 80.
            line = printer.appendWrapped("", operatorEntry.operatorName, 61);
            line = printer.formatWithAmount(line, operatorEntry.amount, 19);
            printer.printTrimmed(line);
        }
        printer.printEqualsLine();
        line = printer.appendWrapped("", "", 61);
        line = printer.formatWithAmount(line, total, 19);
        printer.printTrimmed(line);
    }

    public void loadIncome(long journalId) {
        operators = new ArrayList<OperatorEntry>();
        total = Money.ZERO;

        String[] filterArg = new String[]{Long.toString(journalId)};
        // Only invoice_type 'I' rows of the given journal count. The LEFT JOIN keeps invoices
        // whose user_id has no tRA_SetUser row; they group together under a NULL user_name. ORDER
        // BY 2 sorts by the summed amount, largest first.
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(
                "SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax" +
                        "  FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id" +
                        " WHERE i.invoice_type='I' AND i.journal_id=?" +
                        " GROUP BY u.user_name" +
                        " ORDER BY 2 DESC", filterArg);

        boolean hasRow = cursor.moveToFirst();
        while (hasRow) {
            OperatorEntry operatorEntry = new OperatorEntry();
            operatorEntry.operatorName = CursorReader.getString(cursor, "user_name");
            operatorEntry.operatorName = User.stripDomain(operatorEntry.operatorName);
            operatorEntry.amount = CursorReader.getAmount(cursor, "total_amount_with_tax");
            operators.add(operatorEntry);
            // total is added after advancing the cursor, which works because it reads from
            // operatorEntry, not from the cursor.
            hasRow = cursor.moveToNext();

            total = total.add(operatorEntry.amount);
        }

        cursor.close();
    }

    public void loadIncomeFiltered(InvoiceType docKind, Date fromDate, Date toDate, ReversalType reversalType, PaidBillFilter paidFilter, FiscalStatus fiscalFilter, String filterByBuyers) {
        operators = new ArrayList<OperatorEntry>();
        total = Money.ZERO;

        ArrayList<Object> selectArgs = new ArrayList<Object>();

        // With docKind null the WHERE starts with 1=1, so every optional clause below can begin
        // with AND. Without a buyer filter the partner join restricts nothing; with one, p.name
        // LIKE drops invoices that have no matching partner, since NULL never matches.
        String sql = "SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax" +
                "   FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +

                " WHERE " + (docKind == null ? "1=1" : "i.invoice_type = ?");
        // Both date bounds are strict: an invoice stamped exactly at fromDate or toDate is
        // excluded.
        sql += fromDate == null ? "" : " AND i.invoice_uts > ? ";
        sql += toDate == null ? "" : " AND i.invoice_uts < ? ";

        sql += reversalType == null || reversalType == ReversalType.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ";
        sql += paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ";
        // This clause is literal SQL with no placeholder, so no argument is added for it below. No
        // keeps rows whose jir_code is NULL or empty; any other non-blank value keeps rows with a
        // non-empty jir_code.
        sql += fiscalFilter == null || fiscalFilter == FiscalStatus.Blank ? "" : (" AND (i.jir_code " + (fiscalFilter == FiscalStatus.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "));
        sql += filterByBuyers != null ?  " AND p.name LIKE ? " : "";
        sql +=
                " GROUP BY u.user_name" +
                " ORDER BY 2 DESC";

        // Arguments are appended in the same order as their placeholders in sql: invoice type,
        // from, to, canceled flag, paid flag, buyer pattern. A new clause needs its argument at
        // the matching place. Example: with only docKind and toDate set, the arguments are [code,
        // formatted toDate].
        if (docKind != null) selectArgs.add(docKind.getCode());
        if (fromDate != null) selectArgs.add(FormatUtil.formatSqlDate(fromDate));
        if (toDate != null) selectArgs.add(FormatUtil.formatSqlDate(toDate));
        if (reversalType != null && reversalType != ReversalType.REVERSAL_BLANK) {
            // The flag is true only for REVERSAL_CANCELED; any other non-blank value filters for
            // rows that are not canceled. The paid filter below follows the same pattern.
            selectArgs.add(FormatUtil.boolToString(reversalType == ReversalType.REVERSAL_CANCELED));
        }
        if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
            selectArgs.add(FormatUtil.boolToString(paidFilter == PaidBillFilter.PAID_BILL_PAID));
        }
        // The surrounding % signs make this a substring match on the partner name; an empty string
        // matches every partner with a non-null name.
        if (filterByBuyers != null) selectArgs.add("%" + filterByBuyers + "%");

        // toArray into a String[] throws ArrayStoreException if any element is not a String, so
        // every value added above must be a String.
        String[] filterArgs = selectArgs.toArray(new String[0]);
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, filterArgs);

        boolean hasRow = cursor.moveToFirst();
        while (hasRow) {
            OperatorEntry operatorEntry = new OperatorEntry();
            operatorEntry.operatorName = CursorReader.getString(cursor, "user_name");
            operatorEntry.operatorName = User.stripDomain(operatorEntry.operatorName);
            operatorEntry.amount = CursorReader.getAmount(cursor, "total_amount_with_tax");
            operators.add(operatorEntry);
            hasRow = cursor.moveToNext();

            total = total.add(operatorEntry.amount);
        }

        cursor.close();
    }
}
