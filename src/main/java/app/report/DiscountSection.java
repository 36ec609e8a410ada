/*
 * Works out the total discount given on invoice items in a date range and prints it as one line
 * between rules. loadForPeriod must run before any print method, because only it assigns
 * discountTotal. It sums the quantity times the discounted price and the quantity times the
 * original price over the matching rows, scales each amount by the money policy's divisor, and
 * stores the difference as the discount.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.money.Money;
import app.money.PolicyFactory;
import app.util.FormatUtil;

import java.util.Date;

public class DiscountSection extends ReceiptFormatter
{
    /**
     * Sum of quantity times the original price with tax over the loaded rows, after scaling.
     */
    private Money originalTotal;
    /**
     * Original total minus the discounted total, rounded by the policy's scale; remains null until
     * loadForPeriod runs.
     */
    private Money discountTotal;

    /**
     * After loading, holds total_amount_with_tax from the last row read, or zero if no rows
     * matched.
     */
    public Money invoiceTotal;

    @Override
    public void printNarrow(ReportBuilder sb)
    {
        sb.printDashLine();
        // The wide layout passes 40 where the narrow and medium layouts pass 20; otherwise the
        // three layouts print the same content.
        sb.printTrimmed(sb.formatItem("", sb.getResourceString(R.string.report_total_discount).toUpperCase(), this.discountTotal, 20));
        sb.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder sb)
    {
        sb.printDashLine();
        sb.printTrimmed(sb.formatItem("", sb.getResourceString(R.string.report_total_discount).toUpperCase(), this.discountTotal, 20));
        sb.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder sb)
    {
        sb.printDashLine();
        sb.printTrimmed(sb.formatItem("", sb.getResourceString(R.string.report_total_discount).toUpperCase(), this.discountTotal, 40));
        sb.printEqualsLine();
    }


    public void loadForPeriod(Date startDate, Date endDate)
    {
        // All three totals start from the same zero, so an empty period yields a discount of zero.
        Money translatedTotal = Money.ZERO;
        this.originalTotal = translatedTotal;

        this.invoiceTotal = translatedTotal;

        Money price;
        Money originalAmount;

        // Both bounds are bound as strings and compared inclusively against invoice_uts.
        String startDateStr = FormatUtil.formatSqlDate(startDate);
        String endDateStr = FormatUtil.formatSqlDate(endDate);

        String[] params = {startDateStr, endDateStr};

        // Every amount read from a row is divided by this divisor before it is added, so the
        // totals share one scale.
        Money scale100 = PolicyFactory.createPolicy().getScaleDivisor();

        // Returns one row per invoice item in the period, joined to its invoice and product; only
        // total_amount_with_tax, amount_with_tax_calculated and original_amount_with_tax are read
        // below.
        String sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
                "        ii.total_price_with_tax amount_with_tax," +
                "        ii.quantity * ii.price_with_tax amount_with_tax_calculated," +
                "        ii.quantity * ii.original_price_with_tax original_amount_with_tax," +
                "        ii.discount_factor," +
                "        ii.measure_ref, " +
                "\t\t  i.discount_factor as invoice_discount_factor, " +
                "\t\t  ii.tax_factor," +
                "\t\t  ii.original_price," +
                "\t\t  ii.price," +
                "\t\t  ii.acNote," +
                "\t\t  ii.quantity * ii.price amount, " +
                "\t\t  i.total_amount_with_tax total_amount_with_tax," +
                "       i.is_in_pdv," +
                "\t\t  p.upc_code " +
                "    FROM tRA_Move i" +
                "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                "   JOIN tRA_SetItem p ON p.product_id=ii.product_id" +
                "   WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  ";

        Cursor reader = DbSession.getSession().openDatabase().rawQuery(sql, params);
        try
        {

            for (boolean hasRows = reader.moveToFirst(); hasRows; hasRows = reader.moveToNext())
            {
                this.invoiceTotal = CursorReader.getAmount(reader, "total_amount_with_tax");

                // The quantity times the discounted price is computed in SQL, so any stored line
                // total is not used for this sum.
                price = CursorReader.getAmount(reader, "amount_with_tax_calculated");
                price = price.divideScaledDefault(scale100);

                translatedTotal = translatedTotal.add(price);

                originalAmount = CursorReader.getAmount(reader, "original_amount_with_tax");
                originalAmount = originalAmount.divideScaledDefault(scale100);

                this.originalTotal = originalTotal.add(originalAmount);
            }

        }
        finally
        {
            // The cursor is closed even if reading a row throws.
            reader.close();
        }

        // For example, quantity 2 at an original price of 10.00 and a price of 8.00 gives 20.00 -
        // 16.00 = 4.00 of discount.
        this.discountTotal = this.originalTotal.subtract(translatedTotal).roundToPolicyScale();
        this.invoiceTotal.subtract(translatedTotal).roundToDefaultScale();
    }
}
