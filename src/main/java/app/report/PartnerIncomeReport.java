/*
 * Builds a per-partner income list from tRA_Move, grouped by the joined partner name and sorted by
 * summed amount, largest first, plus a grand total, and prints it at three widths. Either load
 * method replaces rows and resets total before reading; the print methods only read those two
 * fields, so a load must come first. loadFiltered composes its WHERE clause from whichever filters
 * are set and binds parameters in the same order.
 */
package app.report;

import android.database.Cursor;

import app.db.CursorReader;
import db.DbSession;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;
import app.money.Money;
import app.util.FormatUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class PartnerIncomeReport extends ReceiptFormatter {

    public ArrayList<PartnerRow> rows;
    /**
     * Running sum of each row's amount, built in row order by the load methods alongside rows.
     */
    public Money total;

    @Override
    public void printNarrow(ReportBuilder sb) {
        sb.printDashLine();
        String str = sb.getResourceString(R.string.report_partner);
        String str2 = sb.getResourceString(R.string.report_income);
        // alignRight puts the partner label left and the income label right within 32 characters,
        // matching the rows below: 21 for the name plus 11 for the amount.
        sb.printLine(sb.alignRight(str, str2, 32));
        sb.printDashLine();
        for(PartnerRow row : rows) {
            String l = "";
            l = sb.appendWrapped(l, row.partnerName, 21);
            l = sb.formatWithAmount(l, row.amount, 11);
            sb.printTrimmed(l);
        }
        sb.printEqualsLine();
        String l = "";
        // An empty 21-character name column pushes the total under the amount column.
        l = sb.appendWrapped(l, "", 21);
        l = sb.formatWithAmount(l, total, 11);
        sb.printTrimmed(l);
    }

    @Override
    public void printMedium(ReportBuilder sb) {
        sb.printDashLine();
        String str = sb.getResourceString(R.string.report_partner);
        String str2 = sb.getResourceString(R.string.report_income);
        // Medium width is 42 characters: 31 for the name plus 11 for the amount.
        sb.printLine(sb.alignRight(str, str2, 42));
        sb.printDashLine();
        for(PartnerRow row : rows) {
            String l = "";
            l = sb.appendWrapped(l, row.partnerName, 31);
            l = sb.formatWithAmount(l, row.amount, 11);
            sb.printTrimmed(l);
        }
        sb.printEqualsLine();
        String l = "";
        l = sb.appendWrapped(l, "", 31);
        l = sb.formatWithAmount(l, total, 11);
        sb.printTrimmed(l);
    }

    @Override
    public void printWide(ReportBuilder sb) {
        sb.printDashLine();
        String str = sb.getResourceString(R.string.report_partner);
        String str2 = sb.getResourceString(R.string.report_income);
        // Wide width is 80 characters: 61 for the name plus 19 for the amount.
        sb.printLine(sb.alignRight(str, str2, 80));
        sb.printDashLine();
        for(PartnerRow row : rows) {
            String l = "";
            l = sb.appendWrapped(l, row.partnerName, 61);
            l = sb.formatWithAmount(l, row.amount, 19);
            sb.printTrimmed(l);
        }
        sb.printEqualsLine();
        String l = "";
        l = sb.appendWrapped(l, "", 61);
        l = sb.formatWithAmount(l, total, 19);
        sb.printTrimmed(l);
    }

    public void loadByJournal(long journalId) {
        rows = new ArrayList<PartnerRow>();
        // Resetting total keeps a second load from adding to the previous sum.
        this.total = Money.ZERO;
        String[] paramsArr = new String[] {
                Long.toString(journalId)
        };
        // LEFT JOIN keeps moves with no matching partner; their NULL name forms one group, shown
        // with the private-person label. ORDER BY 2 sorts on the summed amount, descending.
        Cursor cur = DbSession.getSession().openDatabase().rawQuery("SELECT p.name partner_name"
                + ", sum(i.total_amount_with_tax) total_amount_with_tax  "
                + " FROM tRA_Move i"
                + " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id "
                + " WHERE i.invoice_type='I' AND i.journal_id=? "
                + " GROUP BY p.name "
                + " ORDER BY 2 DESC"
                , paramsArr
        );
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                PartnerRow r = new PartnerRow();
                String n = CursorReader.getString(cur, "partner_name");
                // Null or blank names get the localized private-person string; a blank but
                // non-NULL name groups apart from NULL, so two rows can carry that label.
                if(n == null || n.trim().isEmpty())
                    r.partnerName = PantheonRAApplication.getContext().getString(R.string.report_private_person);
                else
                    r.partnerName = n;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                rows.add(r);
                // Example: rows of 500.00 and 120.00 leave total at 620.00.
                this.total = this.total.add(r.amount);
                next = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Each null argument, and each enum left at its BLANK value, drops its condition, so all-null
     * arguments report every move. Unlike loadByDateRange, both date bounds here are strict.
     */
    public void loadFiltered(
            InvoiceType invoiceKind
            , Date fromDate
            , Date toDate
            , ReversalType reversalType
            , PaidBillFilter paidBillFilter
            , FiscalStatus fiscalStatus
            , final String filterPartnerName
    ) {
        rows = new ArrayList<PartnerRow>();
        this.total = Money.ZERO;
        // The fiscal-status condition binds no parameter: No matches a NULL or empty jir_code, any
        // other non-Blank value a non-empty one.
        String sql = "SELECT p.name partner_name"
                + ", sum(i.total_amount_with_tax) total_amount_with_tax"
                + " FROM tRA_Move i"
                + " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id "
                + " WHERE " + (invoiceKind == null ? "1=1" : "i.invoice_type = ?")
                + (fromDate == null ? "" : " AND i.invoice_uts > ? ")
                + (toDate == null ? "" : " AND i.invoice_uts < ? ")
                + (reversalType == null || reversalType == ReversalType.REVERSAL_BLANK ? ""
                    : " AND i.is_canceled = ? ")
                + (paidBillFilter == null || paidBillFilter == PaidBillFilter.PAID_BILL_BLANK ? ""
                    : " AND i.is_paid = ? ")
                + (fiscalStatus == null || fiscalStatus == FiscalStatus.Blank ? ""
                    : " AND (i.jir_code "
                    + (fiscalStatus == FiscalStatus.No ? " IS NULL OR length(i.jir_code) = 0) "
                        : " IS NOT NULL AND length(i.jir_code) > 0) ")
                )
                + (filterPartnerName == null ? ""
                        : " AND p.name LIKE ? ")
                + " GROUP BY p.name "
                + " ORDER BY 2 DESC";
        // Parameters must be appended in the same order as the placeholders. The invoice kind,
        // when given, comes first.
        ArrayList<String> paramsArr = new ArrayList<>();
        if(invoiceKind != null)
            paramsArr.add(invoiceKind.getCode());
        if(fromDate != null)
            paramsArr.add(FormatUtil.formatSqlDate(fromDate));
        if(toDate != null)
            paramsArr.add(FormatUtil.formatSqlDate(toDate));
        // The reversal and paid filters bind a boolean string: true for REVERSAL_CANCELED or
        // PAID_BILL_PAID, false for any other non-blank value.
        if(reversalType != null && reversalType != ReversalType.REVERSAL_BLANK)
            paramsArr.add(FormatUtil.boolToString(reversalType == ReversalType.REVERSAL_CANCELED));
        if(paidBillFilter != null && paidBillFilter != PaidBillFilter.PAID_BILL_BLANK)
            paramsArr.add(FormatUtil.boolToString(paidBillFilter == PaidBillFilter.PAID_BILL_PAID));
        // Wrapping the name in % makes LIKE a substring match; any % or _ inside the name also act
        // as wildcards.
        if(filterPartnerName != null)
            paramsArr.add("%" + filterPartnerName + "%");
        // With no filters the list is empty, matching a query that has no placeholders.
        Cursor cur = DbSession.getSession().openDatabase().rawQuery(sql, paramsArr.toArray(new String[0]));
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                PartnerRow r = new PartnerRow();
                String n = CursorReader.getString(cur, "partner_name");
                if(n == null || n.trim().isEmpty())
                    r.partnerName = PantheonRAApplication.getContext().getString(R.string.report_private_person);
                else
                    r.partnerName = n;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                rows.add(r);
                this.total = this.total.add(r.amount);
                next = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Non-static inner class, so each instance holds a reference to the enclosing report; rows are
     * created only inside its load methods.
     */
    public class PartnerRow {
        public String partnerName;
        public Money amount;
    }
}
