/*
 * Totals payments per payment type name. It prints them either as one list with a grand total or,
 * when the configured country is Montenegro, as separate cash and non-cash sections. Each load
 * method resets three lists and three totals, then runs a grouped query over tRA_Move joined to
 * its payment rows and payment types. Every row goes into entries and total; under Montenegro it
 * is also routed by its mapped EnumsME type into cashEntries or cardEntries. The print methods
 * read AppSettings.getCountry() again to choose their layout, so the Montenegro sections are only
 * filled if that setting was also Montenegro when loading.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import android.database.Cursor;
import android.text.TextUtils;

import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.fiscalization.me.EnumsME;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class PaymentSummary extends ReportBase {

    /**
     * One grouped payment row: type name, method decoded from the type's code, net amount, and a
     * counted amount that both queries set to 0.
     */
    public class PaymentEntry {
        public String typeName;
        public PaymentMethod paymentMethod;
        public Money amount;
        public Money countedAmount;
    }

    /**
     * Every loaded row, in query order. Only the non-Montenegro layout prints it.
     */
    public ArrayList<PaymentEntry> entries;
    /**
     * Subsets of entries, filled only under Montenegro; in that case each entry lands in exactly
     * one of the two.
     */
    public ArrayList<PaymentEntry> cashEntries;
    public ArrayList<PaymentEntry> cardEntries;

    /**
     * Sum of all rows; under Montenegro it equals cashTotal plus cardTotal.
     */
    public Money total;
    public Money cashTotal;
    public Money cardTotal;

    /**
     * Label for the single list: the stored type name if non-empty, otherwise the method's
     * toString, otherwise "?". TextUtils.isEmpty treats null and "" alike.
     */
    private String paymentTypeNameByMethod(PaymentEntry entry) {
        String name = "";
        if (!TextUtils.isEmpty(entry.typeName)) {
            name = entry.typeName;
        }
        else if (entry.paymentMethod != null) {
            name = entry.paymentMethod.toString();
        }
        else {
            name = "?";
        }
        return name;
    }

    public PaymentSummary() {
    }

    /**
     * 32-character layout. Outside Montenegro: a 21-character label column and an 11-character
     * amount column, with the total under them. In Montenegro: a cash section and a non-cash
     * section. Each section has its rows, a dash line, a totals line and a blank line, all built
     * by formatLabelAmount with width 20.
     */
    @Override
    public void printCompact(ReportBuilder writer) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            writer.appendDashLine();
            writer.addLine(writer.formatRightColumn(
                    writer.getResourceString(R.string.payment_methods_header),
                    writer.getResourceString(R.string.total_payments), 32));
            writer.appendDashLine();

            for (PaymentEntry entry : entries) {
                // The fallback label keeps rows readable when a type has no stored name.
                String column = writer.appendWrapped("",
                        paymentTypeNameByMethod(entry), 21);
                column = writer.formatAmountColumn(column, entry.amount, 11);
                writer.addTrimmedLine(column);
            }
            writer.appendDoubleLine();
            String column = writer.appendWrapped("", "", 21);
            column = writer.formatAmountColumn(column, total, 11);
            writer.addTrimmedLine(column);
        } else {
            writer.appendDashLine();
            writer.addLine(writer.getResourceString(R.string.cash));
            writer.appendDashLine();

            // Montenegro rows print typeName directly, without the fallback used for the single
            // list.
            for (PaymentEntry entry : cashEntries) {
                String column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 20);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            String column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cashTotal, 20);
            writer.addTrimmedLine(column);
            // The blank line separates the cash section from the non-cash heading that follows.
            writer.addLine("");

            writer.addLine(writer.getResourceString(R.string.non_cash));
            writer.appendDashLine();
            for (PaymentEntry entry : cardEntries) {
                column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 20);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cardTotal, 20);
            writer.addTrimmedLine(column);
            writer.addLine("");
        }
    }

    /**
     * Same two layouts at 42 characters: columns of 31 and 11, or formatLabelAmount width 30.
     */
    @Override
    public void printWide(ReportBuilder writer) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            writer.appendDashLine();
            writer.addLine(writer.formatRightColumn(
                    writer.getResourceString(R.string.payment_methods_header),
                    writer.getResourceString(R.string.total_payments), 42));
            writer.appendDashLine();

            for (PaymentEntry entry : entries) {
                String column = writer.appendWrapped("",
                        paymentTypeNameByMethod(entry), 31);
                column = writer.formatAmountColumn(column, entry.amount, 11);
                writer.addTrimmedLine(column);
            }
            writer.appendDoubleLine();
            String column = writer.appendWrapped("", "", 31);
            column = writer.formatAmountColumn(column, total, 11);
            writer.addTrimmedLine(column);
        } else {
            writer.appendDashLine();
            writer.addLine(writer.getResourceString(R.string.cash));
            writer.appendDashLine();

            for (PaymentEntry entry : cashEntries) {
                String column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 30);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            String column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cashTotal, 30);
            writer.addTrimmedLine(column);
            writer.addLine("");

            writer.addLine(writer.getResourceString(R.string.non_cash));
            writer.appendDashLine();
            for (PaymentEntry entry : cardEntries) {
                column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 30);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cardTotal, 30);
            writer.addTrimmedLine(column);
            writer.addLine("");
        }
    }

    /**
     * Same two layouts at 80 characters: columns of 61 and 19, or formatLabelAmount width 60.
     */
    @Override
    public void printFull(ReportBuilder writer) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            writer.appendDashLine();
            writer.addLine(writer.formatRightColumn(
                    writer.getResourceString(R.string.payment_methods_header),
                    writer.getResourceString(R.string.total_payments), 80));
            writer.appendDashLine();

            for (PaymentEntry entry : entries) {
                String column = writer.appendWrapped("",
                        paymentTypeNameByMethod(entry), 61);
                column = writer.formatAmountColumn(column, entry.amount, 19);
                writer.addTrimmedLine(column);
            }
            writer.appendDoubleLine();
            String column = writer.appendWrapped("", "", 61);
            column = writer.formatAmountColumn(column, total, 19);
            writer.addTrimmedLine(column);
        } else {
            writer.appendDashLine();
            writer.addLine(writer.getResourceString(R.string.cash));
            writer.appendDashLine();

            for (PaymentEntry entry : cashEntries) {
                String column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 60);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            String column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cashTotal, 60);
            writer.addTrimmedLine(column);
            writer.addLine("");

            writer.addLine(writer.getResourceString(R.string.non_cash));
            writer.appendDashLine();
            for (PaymentEntry entry : cardEntries) {
                column = writer.formatLabelAmount("",
                        entry.typeName, entry.amount, 60);
                writer.addTrimmedLine(column);
            }
            writer.appendDashLine();
            column = writer.formatLabelAmount("",
                    writer.getResourceString(R.string.totals_term), cardTotal, 60);
            writer.addTrimmedLine(column);
            writer.addLine("");
        }
    }


    /**
     * Filtered payment totals over all journals. The filters, placeholders and argument order
     * match PartnerSummary.loadPartnerTotalsFiltered, including strict date bounds and the
     * substring partner-name match.
     */
    public void loadPaymentTotalsFiltered(InvoiceType invoiceType, Date dateFrom, Date dateTo, ReversalBill cancelFilter, PaidBill paidBillType, YesNoBlank answerType, String partnerName) {
        entries = new ArrayList<>();
        cashEntries = new ArrayList<>();
        cardEntries = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        cardTotal = Money.ZERO;

        // Amounts are net of returns: each payment row adds amount minus return_amount, with a
        // NULL return counted as 0; for example, 50 paid with 20 returned adds 30. Inner joins
        // drop invoices with no payment rows or with an unmatched payment_type_id. The partner
        // LEFT JOIN is used only by the name filter. ORDER BY 2 is pt.payment_method, so rows come
        // sorted by method code descending.
        String sql = "SELECT ipt.payment_type_name, pt.payment_method" +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?")
                + (dateFrom == null ? "" : " AND i.invoice_uts > ? ")
                + (dateTo == null ? "" : " AND i.invoice_uts < ? ")
                + ((cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                + ((paidBillType == null || paidBillType == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                + ((answerType == null || answerType == YesNoBlank.Blank) ? "" : (" AND (i.jir_code " + ((answerType == YesNoBlank.No)
                ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")))
                + (partnerName == null ? "" : " AND p.name LIKE ? ")
                + "GROUP BY ipt.payment_type_name ORDER BY 2 DESC ";

        ArrayList<String> args = new ArrayList<>();
        // Arguments follow the clause order of the SQL above; the jir_code filter binds nothing.
        if (invoiceType != null) {
            args.add(invoiceType.getCode());
        }
        if (dateFrom != null) {
            args.add(Format.sqlDate(dateFrom));
        }
        if (dateTo != null) {
            args.add(Format.sqlDate(dateTo));
        }
        if (cancelFilter != null && cancelFilter != ReversalBill.REVERSAL_BLANK) {
            args.add(Format.sqlBoolean(cancelFilter == ReversalBill.REVERSAL_CANCELED));
        }
        if (paidBillType != null && paidBillType != PaidBill.PAID_BILL_BLANK) {
            args.add(Format.sqlBoolean(paidBillType == PaidBill.PAID_BILL_PAID));
        }
        if (partnerName != null) {
            args.add("%" + partnerName + "%");
        }

        String[] argsArray = args.toArray(new String[0]);

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, argsArray);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                PaymentEntry entry = new PaymentEntry();
                entry.typeName = CursorValues.readString(cursor, "payment_type_name");
                Money amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                entry.amount = amount;
                entry.countedAmount = CursorValues.readEntity(cursor, "total_counted_amount");
                // payment_method is neither grouped nor aggregated, so SQLite takes it from one
                // row of the group. Types that share a name but not a method end up with just one
                // of the methods.
                entry.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cursor, "payment_method"));

                entries.add(entry);
                total = total.add(amount);
                // Montenegro reports list cash and non-cash payments separately
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    // A row counts as cash only when its mapped EnumsME type is CASH; every other
                    // type goes to the non-cash list.
                    if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(entry.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                        cashEntries.add(entry);
                        cashTotal = cashTotal.add(amount);
                    }
                    else {
                        cardEntries.add(entry);
                        cardTotal = cardTotal.add(amount);
                    }
                }
                cursor.moveToNext();   // move to next record
            }
        }
        cursor.close();
    }

    /**
     * Issued invoices of one journal, grouped the same way but without filters. ORDER BY 3 here is
     * the amount, so rows sort by amount descending, unlike the filtered loader.
     */
    public void loadPaymentTotalsByJournal(long journalId) {
        // Everything is reset first, so a reload never mixes with results from an earlier load.
        entries = new ArrayList<>();
        cashEntries = new ArrayList<>();
        cardEntries = new ArrayList<>();
        total = Money.ZERO;
        cashTotal = Money.ZERO;
        cardTotal = Money.ZERO;

        // Same net-of-returns sum, restricted to one journal's issued invoices, with no partner
        // join since no name filter applies. The column order differs from the filtered query,
        // which changes what the ordinal ORDER BY refers to.
        String sql = "SELECT pt.payment_method, payment_type_name " +
                "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                "\t,0 total_counted_amount " +
                "FROM tRA_Move i " +
                "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                "WHERE i.invoice_type = 'I' " +
                "\tAND i.journal_id = ? " +
                "GROUP BY payment_type_name " +
                "ORDER BY 3 DESC";
        String[] args = new String[]{ Long.toString(journalId)};

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                PaymentEntry entry = new PaymentEntry();
                // Columns are read by name, so the different select order does not affect the
                // values read here.
                entry.paymentMethod = PaymentMethod.fromCode(CursorValues.readString(cursor, "payment_method"));
                Money amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                entry.amount = amount;
                entry.countedAmount = CursorValues.readEntity(cursor, "total_counted_amount");
                entry.typeName = CursorValues.readString(cursor, "payment_type_name");

                entries.add(entry);
                total = total.add(amount);
                // Montenegro reports list cash and non-cash payments separately
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    // Same cash and non-cash routing as the filtered loader. Outside Montenegro
                    // both sublists stay empty and their totals stay at zero.
                    if (EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(entry.paymentMethod).getType() == EnumsME.InvoiceSType.CASH) {
                        cashEntries.add(entry);
                        cashTotal = cashTotal.add(amount);
                    }
                    else {
                        cardEntries.add(entry);
                        cardTotal = cardTotal.add(amount);
                    }
                }
                cursor.moveToNext();   // move to next record
            }
        }
        cursor.close();
    }
}
