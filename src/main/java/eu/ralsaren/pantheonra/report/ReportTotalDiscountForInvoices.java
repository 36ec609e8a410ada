/*
 * Computes the total discount given on all invoices whose invoice_uts falls in an inclusive date
 * range, and prints it as one line. reportQuery walks every item row of those invoices, summing
 * quantity times discounted price and quantity times original price, each divided by the
 * configured divisor. It also adds each invoice's stored total once. From these it derives the
 * discount (original minus calculated) and a rounding difference (stored minus calculated). The
 * print methods output only the discount, so reportQuery must run before them.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ReportTotalDiscountForInvoices extends BaseReport {
    /**
     * Sum over all item rows of quantity times original price with tax, after divP by the divisor.
     */
    private BDecimal originalTotalAmountWithTax;
    public BDecimal totalAmountWithTax;
    private BDecimal totalDiscountWithTax;
    /**
     * Stored invoice totals minus the recomputed item total, rounded with roundP; public for
     * callers and not printed by this class.
     */
    public BDecimal roundingDifference;


    public void reportQuery(Date dateFrom, Date dateTo) {
        originalTotalAmountWithTax = BDecimal.ZERO;
        totalAmountWithTax = BDecimal.ZERO;
        roundingDifference = BDecimal.ZERO;
        BDecimal totalAmountWithTaxCalculated = BDecimal.ZERO;
        // Invoice ids already counted; because of the inner joins, an invoice without items, or an
        // item whose product has no tRA_SetItem row, contributes nothing.
        Set<String> seenInvoices = new HashSet<>();

        String[] args = new String[2];
        // Both bounds are inclusive and are formatted with Format.sqlDate for comparison against
        // invoice_uts.
        args[0] = Format.sqlDate(dateFrom);
        args[1] = Format.sqlDate(dateTo);
        String select =
                "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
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
                        "\t\t  i.total_amount_with_tax total_amount_with_tax," +
                        "       i.is_in_pdv," +
                        "\t\t  p.upc_code" +
                        "     FROM tRA_Move i " +
                        "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                        "   JOIN tRA_SetItem p ON p.product_id=ii.product_id" +
                        "   WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  ";

        // Read once before the loop; every per-row quantity product is divided by it through divP.
        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();
        DbSession session = DbSession.getSession();
        Cursor cur = session.soloDb().rawQuery(select, args);
        // The finally block closes the cursor even when a lookup such as getColumnIndexOrThrow
        // throws.
        try {
            boolean hasRow = cur.moveToFirst();
            while (hasRow) {
                // Added once per invoice. After the loop this holds the sum of the stored invoice
                // totals, and roundingDifference compares it with the calculated sum over all rows.
                if (seenInvoices.add(cur.getString(cur.getColumnIndexOrThrow("invoice_id")))) {
                    totalAmountWithTax = totalAmountWithTax.add(DbUtil.getBDecimal0(cur, "total_amount_with_tax"));
                }
                totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(DbUtil.getBDecimal0(cur, "amount_with_tax_calculated").divP(divisor));
                originalTotalAmountWithTax = originalTotalAmountWithTax.add(DbUtil.getBDecimal0(cur, "original_amount_with_tax").divP(divisor));
                hasRow = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
        //Total amount of original prices - total amount of prices with applied discounts
        totalDiscountWithTax = originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();
        // Rounding difference between the stored total and the calculated total
        roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();
    }

    /**
     * Prints a single rule, then the upper-cased total-discount label with the amount through
     * taxRow using width 20, then a double rule.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {
        rb.addLine();
        String row = "";
        row = rb.taxRow(row, rb.getString(R.string.report_total_discount).toUpperCase(), totalDiscountWithTax, 20);
        rb.addRtrimmedText(row);
        rb.addDoubleLine();
    }

    /**
     * Identical to prepareFor32, including the width of 20 passed to taxRow.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) throws BusinessError {
        rb.addLine();
        String row = "";
        row = rb.taxRow(row, rb.getString(R.string.report_total_discount).toUpperCase(), totalDiscountWithTax, 20);
        rb.addRtrimmedText(row);
        rb.addDoubleLine();
    }

    /**
     * Same block as the narrower layouts, but taxRow gets width 40.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) throws BusinessError {
        rb.addLine();
        String row = "";
        row = rb.taxRow(row, rb.getString(R.string.report_total_discount).toUpperCase(), totalDiscountWithTax, 40);
        rb.addRtrimmedText(row);
        rb.addDoubleLine();
    }
}
