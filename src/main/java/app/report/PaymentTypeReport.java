/*
 * Builds a receipt-style report of sales revenue per payment method, with returned amounts
 * subtracted. A load method queries the database for a journal, a date range or a filter set. It
 * fills items with one row per payment method (or per payment type name) and keeps a running
 * total. When the country setting is Montenegro it also sorts each row into cash or non-cash
 * lists, each with its own total. The print methods render those fields at 32, 42 or 80 columns
 * and pick the single list or the cash/non-cash split by the same country check, so a load must
 * run before any print.
 */
package app.report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import app.db.CursorReader;
import db.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;
import app.invoice2.PaymentCategory;
import app.invoice2.PaymentMethod;
import app.money.Money;
import app.settings.AppSettings;
import app.util.FormatUtil;

public class PaymentTypeReport extends ReceiptFormatter
{
    /**
     * One report row: a payment method with its net revenue; name is set only by the WithName
     * loaders and stays null after the others.
     */
    public class PaymentItem
    {
        public eu.ralsaren.pantheonra.enums.PaymentMethod paymentType;
        public String         name;
        public Money          amount;
    }

    /**
     * Rows in query order, largest amount first; read by every non-Montenegro layout and by
     * getCashAmount.
     */
    public ArrayList<PaymentItem> items;
    /**
     * Montenegro-only partition of items by payment category: each row lands in exactly one of
     * cashItems or nonCashItems, and both stay empty under any other country.
     */
    public ArrayList<PaymentItem> cashItems;
    public ArrayList<PaymentItem> nonCashItems;
    /**
     * Sum of every amount in items; cashTotal and nonCashTotal each sum only their own list, so
     * under Montenegro cashTotal plus nonCashTotal equals total.
     */
    public Money total;
    public Money cashTotal;
    public Money nonCashTotal;

    /**
     * Prefers the stored name unless it is null or empty, then the enum's text, and falls back to
     * "?" when neither exists, so a row never prints without a label.
     */
    private String getPaymentTypeName(PaymentItem item) {
        if (!TextUtils.isEmpty(item.name)) return item.name;
        return item.paymentType != null ? item.paymentType.toString() : "?";
    }

    @Override
    public void printNarrow(ReportBuilder pb)
    {
        // The country is checked again at print time, so the cash/non-cash lists hold rows only if
        // the load also ran under the Montenegro setting.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            pb.printDashLine();
            pb.printLine(pb.alignRight(pb.getResourceString(R.string.payment_type),
                    pb.getResourceString(R.string.report_income),
                    32));
            pb.printDashLine();
            for (PaymentItem item : items) {
                // Item rows split the 32 columns into a 21-column name and an 11-column amount (21
                // + 11 = 32), the same width as the header line.
                String name = pb.appendWrapped("", getPaymentTypeName(item), 21);
                String total = pb.formatWithAmount(name, item.amount, 11);
                pb.printTrimmed(total);
            }
            pb.printEqualsLine();
            // The total row sends an empty label through the same 21-column slot so its amount
            // lines up under the item amounts.
            String name = pb.appendWrapped("", "", 21);
            String total = pb.formatWithAmount(name, this.total, 11);
            pb.printTrimmed(total);
        } else {
            // [CG] ispiši novčane
            pb.printDashLine();
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_cash));
            pb.printDashLine();
            for (PaymentItem item : cashItems) {
                // Unlike getPaymentTypeName, this branch prefers the enum label and uses the
                // stored name only when no payment method was resolved.
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                String total = pb.formatItem("", name, item.amount, 20);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            String total = pb.formatItem("", pb.getResourceString(R.string.report_total), cashTotal, 20);
            pb.printTrimmed(total);
            // [CG] ispiši bezgotovinske
            pb.printLine("");
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_non_cash));
            pb.printDashLine();
            for (PaymentItem item : nonCashItems) {
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                total = pb.formatItem("", name, item.amount, 20);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            total = pb.formatItem("", pb.getResourceString(R.string.report_total), nonCashTotal, 20);
            pb.printTrimmed(total);
            pb.printLine("");
        }
    }

    @Override
    public void printMedium(ReportBuilder pb)
    {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            pb.printDashLine();
            // Same layout as the narrow receipt at 42 columns: a 31-column name plus an 11-column
            // amount.
            pb.printLine(pb.alignRight(pb.getResourceString(R.string.payment_type), pb.getResourceString(R.string.report_income), 42));
            pb.printDashLine();
            for (PaymentItem item : items) {
                String secondCol = getPaymentTypeName(item);
                String name = pb.appendWrapped("", secondCol, 31);
                String total = pb.formatWithAmount(name, item.amount, 11);
                pb.printTrimmed(total);
            }
            pb.printEqualsLine();
            String name = pb.appendWrapped("", "", 31);
            String total = pb.formatWithAmount(name, this.total, 11);
            pb.printTrimmed(total);
        } else {
            // [CG] ispiši novčane
            pb.printDashLine();
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_cash));
            pb.printDashLine();
            for (PaymentItem item : cashItems) {
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                // Montenegro rows use width 30 here, against 20 in the narrow and 60 in the wide
                // layout.
                String total = pb.formatItem("", name, item.amount, 30);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            String total = pb.formatItem("", pb.getResourceString(R.string.report_total), cashTotal, 30);
            pb.printTrimmed(total);
            // [CG] ispiši bezgotovinske
            pb.printLine("");
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_non_cash));
            pb.printDashLine();
            for (PaymentItem item : nonCashItems) {
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                total = pb.formatItem("", name, item.amount, 30);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            total = pb.formatItem("", pb.getResourceString(R.string.report_total), nonCashTotal, 30);
            pb.printTrimmed(total);
            pb.printLine("");
        }
    }

    @Override
    public void printWide(ReportBuilder pb)
    {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            pb.printDashLine();
            // At 80 columns the name slot is 61 and the amount slot 19 (61 + 19 = 80).
            pb.printLine(pb.alignRight(pb.getResourceString(R.string.payment_type), pb.getResourceString(R.string.report_income), 80));
            pb.printDashLine();
            for (PaymentItem item : items) {
                String secondCol = getPaymentTypeName(item);
                String name = pb.appendWrapped("", secondCol, 61);
                String total = pb.formatWithAmount(name, item.amount, 19);
                pb.printTrimmed(total);
            }
            pb.printEqualsLine();
            String name = pb.appendWrapped("", "", 61);
            String total = pb.formatWithAmount(name, this.total, 19);
            pb.printTrimmed(total);
        } else {
            // [CG] ispiši novčane
            pb.printDashLine();
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_cash));
            pb.printDashLine();
            for (PaymentItem item : cashItems) {
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                String total = pb.formatItem("", name, item.amount, 60);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            String total = pb.formatItem("", pb.getResourceString(R.string.report_total), cashTotal, 60);
            pb.printTrimmed(total);
            // [CG] ispiši bezgotovinske
            pb.printLine("");
            pb.printLine(pb.getResourceString(R.string.report_revenue_by_payment_type_non_cash));
            pb.printDashLine();
            for (PaymentItem item : nonCashItems) {
                String name = item.paymentType != null ? String.valueOf(item.paymentType) : item.name;
                total = pb.formatItem("", name, item.amount, 60);
                pb.printTrimmed(total);
            }
            pb.printDashLine();
            total = pb.formatItem("", pb.getResourceString(R.string.report_total), nonCashTotal, 60);
            pb.printTrimmed(total);
            pb.printLine("");
        }
    }

    /**
     * Returns the amount of the first row whose method is CASH, or Money.ZERO when items has no
     * such row or is empty. After a by-method load there is at most one CASH row. After a WithName
     * load several rows can carry CASH, and the first, the largest because of the descending
     * order, is returned.
     */
    public Money getCashAmount() {
        for (PaymentItem item : items) {
            if (item.paymentType == eu.ralsaren.pantheonra.enums.PaymentMethod.CASH) return item.amount;
        }
        return Money.ZERO;
    }
    
    /**
     * Resets all six result fields first, so a second load replaces the previous results rather
     * than adding to them.
     */
    public void loadByJournal(long journalID)
    {
        items = new ArrayList<>();
        
        cashItems = new ArrayList<>();
        nonCashItems = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        nonCashTotal = Money.ZERO;
        
        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // Sums each payment line's amount minus its returned amount, with a missing return counted
        // as zero, over type 'I' invoices of the journal, one row per payment method. For example,
        // payments of 50 and 30 with a return of 10 on the first give 70. ORDER BY 2 refers to the
        // summed amount, so the largest method comes first.
        String      qry = "SELECT pt.payment_method " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ? " +
                "GROUP BY pt.payment_method " +
                "ORDER BY 2 DESC";
        String[]    prms = { Long.toString(journalID) };
        Cursor      c = db.rawQuery(qry, prms);
        
        try {
            // moveToFirst returns false on an empty result, so no rows leave items empty and every
            // total at zero; otherwise moveToNext advances until it passes the last row.
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                PaymentItem pi = new PaymentItem();
                
                pi.amount = CursorReader.getAmount(c, "total_amount_with_tax");
                Money totalCount = CursorReader.getAmount(c,"total_counted_amount");
                pi.paymentType = eu.ralsaren.pantheonra.enums.PaymentMethod.fromCode(CursorReader.getString(c,"payment_method"));
                
                items.add(pi);
                
                total = total.add(pi.amount);
                // The category comes from the invoice2 PaymentMethod matched to the enum value;
                // anything other than CASH counts as non-cash.
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    PaymentCategory category = PaymentMethod.fromPaymentType(pi.paymentType).getCategory();
                    if (category == PaymentCategory.CASH) {
                        cashItems.add(pi);
                        cashTotal = cashTotal.add(pi.amount);
                    } else {
                        nonCashItems.add(pi);
                        nonCashTotal = nonCashTotal.add(pi.amount);
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }
    }

    /**
     * A filter that is null or set to its blank value adds no condition. Unlike the other loaders,
     * no invoice type is required when documentKind is null, so every document type is summed.
     */
    public void loadFiltered(InvoiceType documentKind, Date dateFrom, Date dateTo, ReversalType reversalType, PaidBillFilter paidBills, FiscalStatus fiscalStatus, String partnerName) {
        items = new ArrayList<>();

        cashItems = new ArrayList<>();
        nonCashItems = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        nonCashTotal = Money.ZERO;

        ArrayList<String> params = new ArrayList<>();

        StringBuilder qry = new StringBuilder();

        qry.append(
                "SELECT pt.payment_method " +
                        "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                        "\t,0 total_counted_amount " +
                        "FROM tRA_Move i " +
                        "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                        "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                        "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                        " WHERE " + (documentKind == null ? "1=1" : "i.invoice_type = ?"));


        // Date bounds here are exclusive, while loadByDateRange includes both ends.
        qry.append(dateFrom == null ? "" : " AND i.invoice_uts > ? ");
        qry.append(dateTo == null ? "" : " AND i.invoice_uts < ? ");
        qry.append(reversalType == null || reversalType == ReversalType.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ");
        qry.append(paidBills == null || paidBills == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ");
        // The fiscal filter is written straight into the SQL and binds no value: No means jir_code
        // is null or empty, and any other non-blank status means it is present and non-empty.
        qry.append(fiscalStatus == null || fiscalStatus == FiscalStatus.Blank ? "" :
                " AND (i.jir_code " + (fiscalStatus == FiscalStatus.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "));
        // Matches partner names containing the text anywhere; because the partner join is a LEFT
        // JOIN, invoices without a partner are kept unless this filter is set, since LIKE on a
        // null name fails.
        qry.append(partnerName == null ? "" : " AND p.name LIKE ? ");
        qry.append("GROUP BY pt.payment_method ORDER BY 2 DESC ");

        // dodaj parametre
        if (documentKind != null) {
            // Values are added in exactly the order their placeholders were appended above (type,
            // from, to, reversal, paid, partner); adding them in another order would bind values
            // to the wrong conditions.
            params.add(documentKind.getCode());
        }

        if (dateFrom != null) {
            params.add(FormatUtil.formatSqlDate(dateFrom));
        }
        if (dateTo != null) {
            params.add(FormatUtil.formatSqlDate(dateTo));
        }
        if (reversalType != null && reversalType != ReversalType.REVERSAL_BLANK) {
            // Booleans are bound through FormatUtil.boolToString: true for canceled or paid, false
            // for the other non-blank choice.
            params.add(FormatUtil.boolToString(reversalType == ReversalType.REVERSAL_CANCELED));
        }
        if (paidBills != null && paidBills != PaidBillFilter.PAID_BILL_BLANK) {
            params.add(FormatUtil.boolToString(paidBills == PaidBillFilter.PAID_BILL_PAID));
        }
        if (partnerName != null) {
            // The % wildcards wrap the partner text; any % or _ typed inside it still act as LIKE
            // wildcards.
            params.add("%" + partnerName + "%");
        }
        
        SQLiteDatabase db = DbSession.getSession().openDatabase();

        String[] prms = params.toArray(new String[0]);
        Cursor      c = db.rawQuery(qry.toString(), prms);

        try {
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                PaymentItem pi = new PaymentItem();

                pi.paymentType = eu.ralsaren.pantheonra.enums.PaymentMethod.fromCode(CursorReader.getString(c,"payment_method"));
                pi.amount = CursorReader.getAmount(c, "total_amount_with_tax");
                Money totalCount = CursorReader.getAmount(c,"total_counted_amount");

                items.add(pi);

                total = total.add(pi.amount);
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    PaymentCategory category = PaymentMethod.fromPaymentType(pi.paymentType).getCategory();
                    if (category == PaymentCategory.CASH) {
                        cashItems.add(pi);
                        cashTotal = cashTotal.add(pi.amount);
                    } else {
                        nonCashItems.add(pi);
                        nonCashTotal = nonCashTotal.add(pi.amount);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Same as loadByJournal, but for invoices whose invoice_uts lies between from and to, both
     * bounds included.
     */
    public void loadByDateRange(Date from, Date to)
    {
        items = new ArrayList<>();
        
        cashItems = new ArrayList<>();
        nonCashItems = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        nonCashTotal = Money.ZERO;
        
        SQLiteDatabase db = DbSession.getSession().openDatabase();
        String      qry = "SELECT pt.payment_method " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.invoice_uts>=? AND i.invoice_uts<=? " +
                "GROUP BY pt.payment_method " +
                "ORDER BY 2 DESC";
        // Both dates are formatted with FormatUtil.formatSqlDate, the same way loadFiltered
        // formats its bounds.
        String[]    prms = { 
                FormatUtil.formatSqlDate(from),
                FormatUtil.formatSqlDate(to)
            };
        Cursor      c = db.rawQuery(qry, prms);
        
        try {
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                PaymentItem pi = new PaymentItem();
                
                pi.paymentType = eu.ralsaren.pantheonra.enums.PaymentMethod.fromCode(CursorReader.getString(c,"payment_method"));
                pi.amount = CursorReader.getAmount(c, "total_amount_with_tax");
                Money totalCount = CursorReader.getAmount(c,"total_counted_amount");
                
                items.add(pi);
                
                total = total.add(pi.amount);
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    PaymentCategory category = PaymentMethod.fromPaymentType(pi.paymentType).getCategory();
                    if (category == PaymentCategory.CASH) {
                        cashItems.add(pi);
                        cashTotal = cashTotal.add(pi.amount);
                    } else {
                        nonCashItems.add(pi);
                        nonCashTotal = nonCashTotal.add(pi.amount);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Like loadByJournal, but grouped by payment_type_name instead of payment method, so two names
     * sharing one method give two rows, and each row keeps its name for printing.
     */
    public void loadByJournalWithName(long journalID)
    {
        items = new ArrayList<>();

        cashItems = new ArrayList<>();
        nonCashItems = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        nonCashTotal = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // Column 3 here is the amount, so ORDER BY 3 sorts rows by amount, descending, as the
        // by-method loaders do.
        String      qry = "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ? " +
                "GROUP BY " +
                "payment_type_name " +
                "ORDER BY 3 DESC";
        String[]    prms = { Long.toString(journalID) };
        Cursor      c = db.rawQuery(qry, prms);

        try {
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                PaymentItem pi = new PaymentItem();

                pi.paymentType = eu.ralsaren.pantheonra.enums.PaymentMethod.fromCode(CursorReader.getString(c,"payment_method"));
                pi.amount = CursorReader.getAmount(c, "total_amount_with_tax");
                Money totalCount = CursorReader.getAmount(c,"total_counted_amount");
                // The stored name is what getPaymentTypeName prints in place of the enum label.
                pi.name = CursorReader.getString(c,"payment_type_name");

                items.add(pi);

                total = total.add(pi.amount);
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    PaymentCategory category = PaymentMethod.fromPaymentType(pi.paymentType).getCategory();
                    if (category == PaymentCategory.CASH) {
                        cashItems.add(pi);
                        cashTotal = cashTotal.add(pi.amount);
                    } else {
                        nonCashItems.add(pi);
                        nonCashTotal = nonCashTotal.add(pi.amount);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Date-range counterpart of loadByJournalWithName. Bounds are inclusive, and rows are grouped
     * and ordered by amount as there.
     */
    public void loadByDateRangeWithName(Date from, Date to)
    {
        items = new ArrayList<>();

        cashItems = new ArrayList<>();
        nonCashItems = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        nonCashTotal = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        String      qry = "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.invoice_uts>=? AND i.invoice_uts<=? " +
                "GROUP BY payment_type_name " +
                "ORDER BY 3 DESC";
        String[]    prms = {
                FormatUtil.formatSqlDate(from),
                FormatUtil.formatSqlDate(to)
        };
        Cursor      c = db.rawQuery(qry, prms);

        try {
            for (boolean first = c.moveToFirst(); first; first = c.moveToNext()) {
                PaymentItem pi = new PaymentItem();

                pi.paymentType = eu.ralsaren.pantheonra.enums.PaymentMethod.fromCode(CursorReader.getString(c,"payment_method"));
                pi.amount = CursorReader.getAmount(c, "total_amount_with_tax");
                Money totalCount = CursorReader.getAmount(c,"total_counted_amount");
                pi.name = CursorReader.getString(c,"payment_type_name");

                items.add(pi);

                total = total.add(pi.amount);
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    PaymentCategory category = PaymentMethod.fromPaymentType(pi.paymentType).getCategory();
                    if (category == PaymentCategory.CASH) {
                        cashItems.add(pi);
                        cashTotal = cashTotal.add(pi.amount);
                    } else {
                        nonCashItems.add(pi);
                        nonCashTotal = nonCashTotal.add(pi.amount);
                    }
                }
            }
        } finally {
            c.close();
        }
    }
}
