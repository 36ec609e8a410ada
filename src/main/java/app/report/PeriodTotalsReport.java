/*
 * Sums invoice item amounts over a date range and prints the resulting discount. loadPeriod runs
 * one query that joins invoices, their items and set items, and folds each row into running
 * totals. It then derives the discount and the rounding difference. The three print methods output
 * only the discount line, at label width 20 or 40. loadPeriod must run before printing, because
 * discount is set nowhere else.
 */
package app.report;

import android.database.Cursor;

import app.money.BillingFactory;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.R;
import db.CursorValues;
import db.DbSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PeriodTotalsReport extends ReportBase {

    /**
     * Sum of quantity times original price with tax for each item row, with each row amount passed
     * through dividePrecision.
     */
    private Money originalTotal;
    /**
     * Sum of the stored invoice totals over the period, with each invoice counted once.
     */
    public Money totalWithTax;
    private Money discount;

    /**
     * Invoice totals minus calculated item totals; for example, 30.00 stored against 29.98 from
     * the items gives 0.02 before roundToPrecision.
     */
    public Money roundingDifference;

    @Override
    public void printCompact(ReportBuilder builder) {
        builder.appendDashLine();

        // discount
        String item = builder.formatLabelAmount("", builder.getResourceString(R.string.report_period_discount).toUpperCase(), discount, 20);

        // print
        builder.addTrimmedLine(item);
        builder.appendDoubleLine();
    }

    @Override
    public void printWide(ReportBuilder builder) {
        builder.appendDashLine();

        // discount
        String item = builder.formatLabelAmount("", builder.getResourceString(R.string.report_period_discount).toUpperCase(), discount, 20);

        // print
        builder.addTrimmedLine(item);
        builder.appendDoubleLine();
    }

    @Override
    public void printFull(ReportBuilder builder) {
        builder.appendDashLine();

        // discount
        String item = builder.formatLabelAmount("", builder.getResourceString(R.string.report_period_discount).toUpperCase(), discount, 40);

        // print
        builder.addTrimmedLine(item);
        builder.appendDoubleLine();
    }

    public void loadPeriod(Date dateFrom, Date dateTo) {
        originalTotal = Money.ZERO;
        totalWithTax = Money.ZERO;
        roundingDifference = Money.ZERO;

        // Both date bounds are inclusive, and every item row repeats its invoice's
        // total_amount_with_tax.
        String query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
                "       ii.total_price_with_tax amount_with_tax, " +
                "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, " +
                "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, " +
                "       ii.discount_factor, " +
                "       ii.measure_ref, " +
                "       ii.invoice_id, " +
                "\t\t  i.discount_factor as invoice_discount_factor, " +
                "\t\t  ii.tax_factor," +
                "\t\t  ii.original_price," +
                "\t\t  ii.price," +
                "\t\t  ii.acNote," +
                "\t\t  ii.quantity * ii.price amount, " +
                "\t\t  i.total_amount_with_tax total_amount_with_tax, " +
                "      i.is_in_pdv," +
                "\t\t  p.upc_code" +
                "     FROM tRA_Move i" +
                "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                "   JOIN tRA_SetItem p ON p.product_id=ii.product_id" +
                "   WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  ";
        Money calculatedTotal = Money.ZERO;
        // Invoice ids already counted. An invoice with three items yields three rows, and adding
        // its 30.00 total on each row would give 90.00.
        Set<String> seenInvoices = new HashSet<>();
        // Each item amount is passed to dividePrecision with this policy amount before it is
        // summed.
        Money roundingStrategy = BillingFactory.createRoundingPolicy().getAmount();
        Cursor c = DbSession.getSession().openDatabase().rawQuery(query, new String[] { Format.sqlDate(dateFrom), Format.sqlDate(dateTo) });

        boolean hasData = c.moveToFirst();
        // On an empty result moveToFirst returns false, so the loop is skipped and every total
        // stays zero.
        while (hasData) {
            try {
                // Added once per invoice, so it ends as the sum of the invoice totals, or
                // stays zero when there are no rows.
                if (seenInvoices.add(c.getString(c.getColumnIndexOrThrow("invoice_id")))) {
                    totalWithTax = totalWithTax.add(CursorValues.<Money>readEntity(c, "total_amount_with_tax"));
                }
                calculatedTotal = calculatedTotal.add(CursorValues.<Money>readEntity(c, "amount_with_tax_calculated").dividePrecision(roundingStrategy));
                originalTotal = originalTotal.add(CursorValues.<Money>readEntity(c, "original_amount_with_tax").dividePrecision(roundingStrategy));
                hasData = c.moveToNext();
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }

        c.close();

        // For example, items originally worth 100.00 against 90.00 charged give a discount of
        // 10.00, which roundToStandardScale then rounds.
        discount = originalTotal.subtract(calculatedTotal).roundToStandardScale();

        // compute rounding difference
        roundingDifference = totalWithTax.subtract(calculatedTotal).roundToPrecision();
    }
}
