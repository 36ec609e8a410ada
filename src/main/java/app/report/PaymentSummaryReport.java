/*
 * Builds invoice payment totals per payment method or payment type and prints them in three
 * widths. Each loader resets rows, cashRows, otherRows and the three totals, runs a grouped query
 * over tRA_Move, tRA_MoveCash and tRA_SetPayMet, and appends every result row to rows and total.
 * When the country setting is Montenegro, each row is also filed under cashRows or otherRows by
 * the payment class EnumsME maps its method to. The print methods only read these fields, so a
 * loader must run first; outside Montenegro the split lists stay empty and only rows is printed.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.fiscalization.me.EnumsME;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Summary-by-payment-type report data, loaded from the local database.
 * Outside Montenegro it prints one row per payment method; in Montenegro it
 * prints separate cash and non-cash tables.
 */
public class PaymentSummaryReport extends ReportBase {

    /**
     * Non-static inner class, created by the loaders of this report. countedAmount is always zero
     * after any loader here, because every query selects the constant 0 for it.
     */
    public class PaymentLine {
        public PaymentMethod paymentMethod; // Payment method read by the query.
        public Money amount; // Total invoice amount for this payment method.
        public Money countedAmount; // Counted amount read from the query.
        public String typeName; // Payment type name (set by the grouped-by-type loaders).
    }

    /**
     * Rows come in query order, largest amount first: the by-method loaders order by column 2 and
     * the grouped-by-type loaders by column 3, the amount in each.
     */
    public ArrayList<PaymentLine> rows;
    /**
     * The same PaymentLine objects as in rows, not copies: in Montenegro each row lands in exactly
     * one of cashRows or otherRows.
     */
    public ArrayList<PaymentLine> cashRows;
    public ArrayList<PaymentLine> otherRows;
    /**
     * Sum of every row's amount; in Montenegro it equals cashTotal plus otherTotal, since each row
     * goes into exactly one split list.
     */
    public Money total;
    public Money cashTotal;
    public Money otherTotal;

    /**
     * Prefers the type name set by the grouped-by-type loaders, then the method's toString, then
     * "?" when both are missing; the Montenegro tables use the opposite order, method first.
     */
    private String paymentLabel(PaymentLine line) {
        if (!TextUtils.isEmpty(line.typeName)) return line.typeName;
        return line.paymentMethod != null ? line.paymentMethod.toString() : "?";
    }

    @Override
    public void printCompact(app.report.ReportBuilder w) {
        // Montenegro prints two label/amount tables, cash-class rows first and all other rows
        // under the card heading, each closed by its own total and a blank line; elsewhere one
        // two-column table with a grand total is printed.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            w.appendDashLine();
            w.addLine(w.getResourceString(R.string.rptSumByPayType));
            w.appendDashLine();
            for (PaymentLine row : cashRows) {
                PaymentLine r = row;
                // Method comes before typeName here, so a grouped-by-type row shows its method,
                // and typeName is used only when the method is null.
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 20));
            }
            // Each Montenegro table totals with cashTotal or otherTotal rather than total, so it
            // covers only its own rows.
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), cashTotal, 20));
            w.addLine("");
            w.addLine(w.getResourceString(R.string.rptSumByCard));
            w.appendDashLine();
            for (PaymentLine row : otherRows) {
                PaymentLine r = row;
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 20));
            }
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), otherTotal, 20));
            w.addLine("");
        } else {
            w.appendDashLine();
            // Header puts the name label at the left and the amount label at the right of a
            // 32-character line, matching each row below: a 21-character wrapped label plus an
            // 11-character amount.
            w.addLine(w.formatRightColumn(
                    w.getResourceString(R.string.rptNoName),
                    w.getResourceString(R.string.rptAmount),
                    32));
            w.appendDashLine();
            for (PaymentLine row : rows) {
                PaymentLine r = row;
                w.addTrimmedLine(w.formatAmountColumn(
                        w.appendWrapped("", paymentLabel(r), 21), r.amount, 11));
            }
            w.appendDoubleLine();
            // The grand total line has an empty label, so only total appears, aligned in the
            // amount column.
            w.addTrimmedLine(
                    w.formatAmountColumn(w.appendWrapped("", "", 21), total, 11));
        }
    }

    @Override
    public void printWide(app.report.ReportBuilder w) {
        // Same layout as the compact form with wider fields: label width 30 in the Montenegro
        // tables, and 31+11=42 characters elsewhere.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            w.appendDashLine();
            w.addLine(w.getResourceString(R.string.rptSumByPayType));
            w.appendDashLine();
            for (PaymentLine row : cashRows) {
                PaymentLine r = row;
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 30));
            }
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), cashTotal, 30));
            w.addLine("");
            w.addLine(w.getResourceString(R.string.rptSumByCard));
            w.appendDashLine();
            for (PaymentLine row : otherRows) {
                PaymentLine r = row;
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 30));
            }
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), otherTotal, 30));
            w.addLine("");
        } else {
            w.appendDashLine();
            w.addLine(w.formatRightColumn(
                    w.getResourceString(R.string.rptNoName),
                    w.getResourceString(R.string.rptAmount),
                    42));
            w.appendDashLine();
            for (PaymentLine row : rows) {
                PaymentLine r = row;
                w.addTrimmedLine(w.formatAmountColumn(
                        w.appendWrapped("", paymentLabel(r), 31), r.amount, 11));
            }
            w.appendDoubleLine();
            w.addTrimmedLine(
                    w.formatAmountColumn(w.appendWrapped("", "", 31), total, 11));
        }
    }

    @Override
    public void printFull(app.report.ReportBuilder w) {
        // Full width is 80: label width 60 in the Montenegro tables, and 61+19=80 elsewhere, with
        // a wider 19-character amount column.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            w.appendDashLine();
            w.addLine(w.getResourceString(R.string.rptSumByPayType));
            w.appendDashLine();
            for (PaymentLine row : cashRows) {
                PaymentLine r = row;
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 60));
            }
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), cashTotal, 60));
            w.addLine("");
            w.addLine(w.getResourceString(R.string.rptSumByCard));
            w.appendDashLine();
            for (PaymentLine row : otherRows) {
                PaymentLine r = row;
                String label = r.paymentMethod != null ? String.valueOf(r.paymentMethod) : r.typeName;
                w.addTrimmedLine(
                        w.formatLabelAmount("", label, r.amount, 60));
            }
            w.appendDashLine();
            w.addTrimmedLine(
                    w.formatLabelAmount("", w.getResourceString(R.string.rptTOTAL), otherTotal, 60));
            w.addLine("");
        } else {
            w.appendDashLine();
            w.addLine(w.formatRightColumn(
                    w.getResourceString(R.string.rptNoName),
                    w.getResourceString(R.string.rptAmount),
                    80));
            w.appendDashLine();
            for (PaymentLine row : rows) {
                PaymentLine r = row;
                w.addTrimmedLine(w.formatAmountColumn(
                        w.appendWrapped("", paymentLabel(r), 61), r.amount, 19));
            }
            w.appendDoubleLine();
            w.addTrimmedLine(
                    w.formatAmountColumn(w.appendWrapped("", "", 61), total, 19));
        }
    }

    /**
     * Returns the first row whose method is CASH, or ZERO when there is none or rows is empty. A
     * loader must have run first, because rows is null until one assigns it. After a
     * grouped-by-type load, several rows can be CASH, and only the first, the largest, is
     * returned.
     */
    public Money cashAmount() {
        // Scans rows rather than cashRows, so it works in every country and matches only the CASH
        // method, not the broader cash payment class used for the Montenegro split.
        for (PaymentLine row : rows) {
            PaymentLine r = row;
            if (r.paymentMethod == PaymentMethod.CASH) return r.amount;
        }
        return Money.ZERO;
    }

    public void loadByJournal(long journalId) {
        // Every loader resets all six fields first, so a repeat call replaces earlier results, and
        // a print after an empty result shows only rules and zero totals.
        rows = new ArrayList<>();
        cashRows = new ArrayList<>();
        otherRows = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        otherTotal = Money.ZERO;

        // Only issued invoices (type 'I') of the journal count. Each payment has its return
        // subtracted, a missing return counting as zero: payments of 100 returning 20 and 50 with
        // no return under one method give 80+50=130. ORDER BY 2 sorts on that sum, largest first.
        String sql =
                "SELECT pt.payment_method \t" +
                ",sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t" +
                ",0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' \t" +
                "AND i.journal_id = ?" +
                " GROUP BY pt.payment_method" +
                " ORDER BY 2 DESC";

        String[] args = new String[]{Long.toString(journalId)};
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        // The loop ends when moveToFirst or moveToNext returns false, so an empty result leaves
        // rows empty and every total zero.
        for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
            PaymentLine line = new PaymentLine();
            line.amount = CursorValues.readEntity(cr, "total_amount_with_tax");
            line.countedAmount = CursorValues.readEntity(cr, "total_counted_amount");
            // fromCode turns the stored method code into the enum that the Montenegro split and
            // cashAmount compare against.
            line.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cr, "payment_method"));
            rows.add(line);
            total = total.add(line.amount);
            // The country is checked per row at load time, so the split lists reflect the setting
            // when the loader ran, while the print methods check it again when printing.
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                // Split into cash and non-cash rows by payment class.
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(line.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                    cashRows.add(line);
                    cashTotal = cashTotal.add(line.amount);
                } else {
                    otherRows.add(line);
                    otherTotal = otherTotal.add(line.amount);
                }
            }
        }
        cr.close();
    }

    /**
     * Loads the payment summary for invoices matching the given filters.
     */
    public void loadFiltered(
            InvoiceType invoiceType,
            Date startDate,
            Date endDate,
            ReversalBill cancelFilter,
            PaidBill paidFilter,
            YesNoBlank answerFilter,
            String extraWhere) {
        rows = new ArrayList<>();
        cashRows = new ArrayList<>();
        otherRows = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        otherTotal = Money.ZERO;

        // WHERE 1=1 lets every optional filter be appended as an AND clause whether or not a type
        // is given. A null or blank filter adds no clause. The date bounds are strict, so invoices
        // stamped exactly at startDate or endDate are left out, unlike the inclusive bounds of
        // loadByDateRange.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT pt.payment_method ")
                .append("\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax ")
                .append("\t,0 total_counted_amount")
                .append(" FROM tRA_Move i")
                .append(" JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id")
                .append(" JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id")
                .append(" LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id ")
                .append(invoiceType == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?")
                .append(startDate == null ? "" : " AND i.invoice_uts > ? ")
                .append(endDate == null ? "" : " AND i.invoice_uts < ? ")
                .append(cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ")
                .append(paidFilter == null || paidFilter == PaidBill.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ")
                .append(answerFilter == null || answerFilter == YesNoBlank.Blank ? "" : (" AND (i.jir_code " + (answerFilter == YesNoBlank.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")))
                .append(extraWhere != null ? " AND p.name LIKE ? " : "")
                .append("GROUP BY pt.payment_method")
                .append(" ORDER BY 2 DESC ");

        // Arguments are added under the same conditions and in the same order as their
        // placeholders: type, start, end, cancel, paid, partner name. The answer filter takes
        // none, because its jir_code test, null or empty for No and non-empty for Yes, is written
        // into the SQL text.
        ArrayList<String> args = new ArrayList<>();
        // The invoice_type placeholder is present only for a non-null type, and its argument comes first.
        if (invoiceType != null) args.add(invoiceType.getCode());
        if (startDate != null) args.add(Format.sqlDate(startDate));
        if (endDate != null) args.add(Format.sqlDate(endDate));
        if (cancelFilter != null && cancelFilter != ReversalBill.REVERSAL_BLANK) {
            // REVERSAL_CANCELED selects is_canceled true and any other non-blank value false, in
            // the form Format.sqlBoolean gives.
            args.add(Format.sqlBoolean(cancelFilter == ReversalBill.REVERSAL_CANCELED));
        }
        if (paidFilter != null && paidFilter != PaidBill.PAID_BILL_BLANK) {
            args.add(Format.sqlBoolean(paidFilter == PaidBill.PAID_BILL_PAID));
        }
        // Wrapping in % makes LIKE match the text anywhere in the partner name; invoices without a
        // partner have a null p.name from the LEFT JOIN, so they drop out whenever this filter is
        // given.
        if (extraWhere != null) args.add("%" + extraWhere + "%");

        // The argument array holds exactly one string per placeholder in the built SQL, which
        // rawQuery binds by position.
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
            PaymentLine line = new PaymentLine();
            line.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cr, "payment_method"));
            line.amount = CursorValues.readEntity(cr, "total_amount_with_tax");
            line.countedAmount = CursorValues.readEntity(cr, "total_counted_amount");
            rows.add(line);
            total = total.add(line.amount);
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(line.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                    cashRows.add(line);
                    cashTotal = cashTotal.add(line.amount);
                } else {
                    otherRows.add(line);
                    otherTotal = otherTotal.add(line.amount);
                }
            }
        }
        cr.close();
    }

    /**
     * Load payment summary data for a date range without a journal ID.
     */
    public void loadByDateRange(java.util.Date from, java.util.Date to) {
        rows = new ArrayList<>();
        cashRows = new ArrayList<>();
        otherRows = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        otherTotal = Money.ZERO;

        // Same sums as loadByJournal but across all journals, with invoice_uts bounded inclusively
        // at both ends.
        String sql =
                "SELECT pt.payment_method \t" +
                ",sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t" +
                ",0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' \t" +
                "AND i.invoice_uts>=? AND i.invoice_uts<=?" +
                " GROUP BY pt.payment_method" +
                " ORDER BY 2 DESC";

        // Both bounds go through Format.sqlDate, the same form loadFiltered uses for its date
        // filters.
        String[] args = new String[]{
                Format.sqlDate(from),
                Format.sqlDate(to)
        };
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
            PaymentLine line = new PaymentLine();
            line.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cr, "payment_method"));
            line.amount = CursorValues.readEntity(cr, "total_amount_with_tax");
            line.countedAmount = CursorValues.readEntity(cr, "total_counted_amount");
            rows.add(line);
            total = total.add(line.amount);
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(line.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                    cashRows.add(line);
                    cashTotal = cashTotal.add(line.amount);
                } else {
                    otherRows.add(line);
                    otherTotal = otherTotal.add(line.amount);
                }
            }
        }
        cr.close();
    }

    /**
     * Load payment summary data for a journal grouped by individual payment type name.
     * Each payment type gets its own row instead of consolidating by payment method.
     */
    public void loadByJournalGroupedByType(long journalId) {
        rows = new ArrayList<>();
        cashRows = new ArrayList<>();
        otherRows = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        otherTotal = Money.ZERO;

        // Groups by payment_type_name instead of method, so two types sharing one method get
        // separate rows and cashAmount may see more than one CASH row. ORDER BY 3 is the sum,
        // because the name takes column 2.
        String sql =
                "SELECT pt.payment_method, payment_type_name \t" +
                ",sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t" +
                ",0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' \t" +
                "AND i.journal_id = ?" +
                " GROUP BY payment_type_name" +
                " ORDER BY 3 DESC";

        String[] args = new String[]{Long.toString(journalId)};
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
            PaymentLine line = new PaymentLine();
            line.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cr, "payment_method"));
            line.amount = CursorValues.readEntity(cr, "total_amount_with_tax");
            line.countedAmount = CursorValues.readEntity(cr, "total_counted_amount");
            // typeName is set only here and in loadByDateRangeGroupedByType, which makes
            // paymentLabel show the type name instead of the method.
            line.typeName = CursorValues.readString(cr, "payment_type_name");
            rows.add(line);
            total = total.add(line.amount);
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(line.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                    cashRows.add(line);
                    cashTotal = cashTotal.add(line.amount);
                } else {
                    otherRows.add(line);
                    otherTotal = otherTotal.add(line.amount);
                }
            }
        }
        cr.close();
    }

    /**
     * Load payment summary data grouped by individual payment type name
     * for a date range.
     */
    public void loadByDateRangeGroupedByType(java.util.Date from, java.util.Date to) {
        rows = new ArrayList<>();
        cashRows = new ArrayList<>();
        otherRows = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        otherTotal = Money.ZERO;

        // Combines the inclusive invoice_uts range of loadByDateRange with the per-type grouping
        // of loadByJournalGroupedByType; row handling matches the other loaders.
        String sql =
                "SELECT pt.payment_method, payment_type_name \t" +
                ",sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t" +
                ",0 total_counted_amount" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
                " JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id" +
                " WHERE i.invoice_type = 'I' \t" +
                "AND i.invoice_uts>=? AND i.invoice_uts<=?" +
                " GROUP BY payment_type_name" +
                " ORDER BY 3 DESC";

        String[] args = new String[]{
                Format.sqlDate(from),
                Format.sqlDate(to)
        };
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
            PaymentLine line = new PaymentLine();
            line.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cr, "payment_method"));
            line.amount = CursorValues.readEntity(cr, "total_amount_with_tax");
            line.countedAmount = CursorValues.readEntity(cr, "total_counted_amount");
            line.typeName = CursorValues.readString(cr, "payment_type_name");
            rows.add(line);
            total = total.add(line.amount);
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(line.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                    cashRows.add(line);
                    cashTotal = cashTotal.add(line.amount);
                } else {
                    otherRows.add(line);
                    otherTotal = otherTotal.add(line.amount);
                }
            }
        }
        cr.close();
    }

}
