/*
 * Builds the line-item section of an order receipt, laid out 32, 42 or 80 characters wide.
 * reportQuery must run first. It loads the lines of one order, or of the newest order, into items
 * and sums original and discounted line amounts. It also reads the partner's is_in_pdv flag and
 * derives the discount and rounding totals. Each prepareForNN method then writes a header and
 * per-item rows through ReportBuilder, in a detailed or compact layout chosen by AppSettings, and
 * ends with addSumRows, which prints the totals that reportQuery left in the fields. The two test
 * methods fill items and the total by hand and render without touching the database.
 */
package eu.ralsaren.pantheonra.report.order;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shares state between reportQuery and the render methods through instance fields, so a render
 * call shows whatever the last reportQuery or test method stored.
 */
public class ReportOrderItem extends BaseReport {

    /**
     * Rebuilt from scratch by reportQuery and by each test method; the render methods only iterate
     * it.
     */
    public ArrayList<StavkaRacuna> items;
    /**
     * The order's stored total with tax, printed as the amount to pay; stays ZERO when the query
     * finds no rows.
     */
    public BDecimal totalAmountWithTax;
    /**
     * Stored order total minus the sum of quantity × price_with_tax over all lines; any nonzero
     * value, positive or negative, gets its own sum row.
     */
    public BDecimal roundingDifference;
    /**
     * Sum over lines of quantity × original_price_with_tax divided by the divisor, that is, the
     * total before discounts.
     */
    private BDecimal originalTotalAmountWithTax;
    /**
     * originalTotalAmountWithTax minus the calculated discounted total; a sum row for it is
     * printed only when it is above zero.
     */
    private BDecimal totalDiscountWithTax;
    /**
     * Read from the partner joined to the order. When true, the detailed layouts add
     * price-without-tax and amount-without-tax lines under each item.
     */
    private boolean is_in_pdv;
    /**
     * Formats tax percentages with at least one and at most two decimals, e.g. 25 becomes "25.0"
     * and 9.5 stays "9.5".
     */
    private NumberFormat nf = new DecimalFormat("#0.0#");

    /**
     * Pass null to report the order with the highest order_id. All totals are reset first, so a
     * second call never adds onto earlier results.
     */
    public void reportQuery(Long InvoiceId) {
        items = new ArrayList<StavkaRacuna>();

        String query = "";
        String[] args = null;
        totalAmountWithTax = BDecimal.ZERO;
        originalTotalAmountWithTax = BDecimal.ZERO;
        roundingDifference = BDecimal.ZERO;
        BDecimal totalAmountWithTaxCalculated = BDecimal.ZERO;

        // Selects one row per order line, with the order-level discount factor and stored total
        // repeated on every row by the join. It also computes quantity × price products in SQL for
        // the calculated and original sums.
        query =
                "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, " +
                        "       ii.total_price_with_tax amount_with_tax, " +
                        "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, " +
                        "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, " +
                        "       ii.discount_factor, " +
                        "ii.measure_ref, \t\t  i.discount_factor as invoice_discount_factor, \t\t  ii.tax_factor, " +
                        "\t\t  ii.original_price, " +
                        "\t\t  ii.price, " +
                        "\t\t  ii.acNote, " +
                        "\t\t  ii.quantity * ii.price amount, \t\t  i.total_amount_with_tax total_amount_with_tax" +
                        "   FROM tRA_Order i " +
                        "   JOIN tRA_OrderItem ii ON ii.order_id=i.order_id ";
        if (InvoiceId != null) {
            query += "WHERE i.order_id=? ";
            args = new String[1];
            args[0] = Long.toString(InvoiceId);
        } else {
            // Without an id the subquery picks the newest order, so no bind arguments are needed
            // and args stays null.
            query += "WHERE i.order_id=(SELECT MAX(order_id) FROM tRA_Order) ";
        }
        // The quantity × price products from SQL are divided by this configured divisor before
        // they are stored or summed; the stored line total amount_with_tax is read as is.
        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        Cursor c;
        DbSession dbSession = DbSession.getSession();
        c = dbSession.soloDb().rawQuery(query, args);

        // On an empty cursor moveToFirst returns false, so items stays empty and every total keeps
        // its ZERO reset value.
        for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
            StavkaRacuna values = new StavkaRacuna();
            values.name = c.getString(c.getColumnIndex("product_name"));
            values.measure_ref    = c.getString(c.getColumnIndex("measure_ref"));
            values.quantity       = DbUtil.getBDecimal0(c, "quantity");
            values.original_price_with_tax = DbUtil.getBDecimal0(c, "original_price_with_tax");
            values.price_with_tax = DbUtil.getBDecimal0(c, "price_with_tax");
            values.amount_with_tax = DbUtil.getBDecimal0(c, "amount_with_tax");
            values.discount_factor = DbUtil.getBDecimal0(c, "discount_factor");
            values.invoice_discount_factor = DbUtil.getBDecimal0(c, "invoice_discount_factor");
            values.tax_factor     = c.getString(c.getColumnIndex("tax_factor"));
            values.original_price = DbUtil.getBDecimal0(c, "original_price");
            values.price          = DbUtil.getBDecimal0(c, "price");
            // amount is the derived quantity × price product divided by the divisor, unlike price
            // and original_price, which are read unscaled.
            values.amount = DbUtil.getBDecimal0(c, "amount").divP(divisor);
            values.note           = c.getString(c.getColumnIndex("acNote"));
            items.add(values);
            // Overwritten on each row, but the join gives every row the same order total, so the
            // last value equals the first.
            totalAmountWithTax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            // Running sums drive the derived totals below. With a divisor of 1, two units at
            // original 10.00 and price 9.00 add 18.00 here and 20.00 to the original sum.
            totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(
                    DbUtil.getBDecimal0(c, "amount_with_tax_calculated").divP(divisor));
            originalTotalAmountWithTax = originalTotalAmountWithTax.add(
                    DbUtil.getBDecimal0(c, "original_amount_with_tax").divP(divisor));
        }
        c.close();
        // Looks up the partner's flag for the same order. The placeholder is used only when an id
        // was given, so the args array from the first query fits both cases.
        query =
                "SELECT is_in_pdv " +
                " FROM tRA_Order i " +
                " JOIN tRA_SetSubj p ON i.partner_id = p.partner_id " +
                " WHERE i.order_id = " + (InvoiceId != null ? "? " : "(SELECT MAX(order_id) FROM tRA_Order) ");
        c = dbSession.soloDb().rawQuery(query, args);
        // With no matching partner row the flag stays false.
        is_in_pdv = false;
        if(c.moveToFirst()) {
            is_in_pdv = DbUtil.getBoolean(c, "is_in_pdv");
        }
        c.close();
        // Derived only after the loop, once both sums are complete. In the example above, 20.00 −
        // 18.00 gives a discount of 2.00.
        totalDiscountWithTax = originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();
        // With a stored total of 18.05 against the calculated 18.00, this gives a rounding
        // difference of 0.05.
        roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();
    }

    /**
     * Renders one sample line with a long name that includes non-ASCII letters, so the 32-column
     * wrapping can be checked without a database query.
     */
    public void testPrepareFor32(ReportBuilder rb) {
        items = new ArrayList<StavkaRacuna>();

        StavkaRacuna sr = new StavkaRacuna();
        sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
        sr.quantity = new BDecimal(12.34);
        sr.price_with_tax = new BDecimal(1234.56);
        sr.amount_with_tax = new BDecimal(1234.56);
        items.add(sr);

        totalAmountWithTax = new BDecimal(1234.56);
        prepareFor32(rb);
    }

    /**
     * Same as the 32-column test, but with larger quantity, price and total values to check the
     * 42-column field widths.
     */
    public void testPrepareFor42(ReportBuilder rb) {
        items = new ArrayList<StavkaRacuna>();

        StavkaRacuna sr = new StavkaRacuna();
        sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
        sr.quantity = new BDecimal(12345.67);
        sr.price_with_tax = new BDecimal(123456.78);
        sr.amount_with_tax = new BDecimal(123456.78);
        items.add(sr);

        totalAmountWithTax = new BDecimal(1234567890.12);
        prepareFor42(rb);
    }

    @Override
    public void prepareFor32(ReportBuilder rb) {

        if (AppSettings.isPrinterMoreDetailsYn()) {
                rb.addLine();
                String s = "";
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 17);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 7);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
                rb.addText(s);
                s = "";
                s += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 11);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 11);
                s += ReportBuilder.padLeft("(" + rb.getString(R.string.report_discount) + "%)", 10);
                rb.addText(s);
                rb.addLine();
                for (StavkaRacuna item : items) {
                    s = "";
                    // textBoxExpandable takes the running line plus a value and a width and
                    // returns the extended line; each column is appended this way, left to right.
                    s = rb.textBoxExpandable(s, item.name, 17);
                    if(!TextUtils.isEmpty(item.tax_factor)) {
                        String tax_text;
                        // tax_factor may hold several comma-separated fractions. "0.25" prints as
                        // "25.0", while "0.25,0.05" prints as "25.0 5.0".
                        String[] taxes = TextUtils.split(item.tax_factor, ",");
                        if(taxes.length == 1) {
                            double pct = Double.valueOf(taxes[0]) * 100;
                            tax_text = nf.format(pct);
                        } else {
                            for (int i = 0; i < taxes.length; i++) {
                                double pct = Double.valueOf(taxes[i]) * 100;
                                taxes[i] = nf.format(pct);
                            }
                            tax_text = TextUtils.join(" ", taxes);
                        }
                        s = rb.textBoxExpandablePadLeft(s, tax_text, 7);
                    } else {
                        // Keeps the amount column aligned when an item has no tax text.
                        s += ReportBuilder.padLeft("", 7); // tax_text
                    }
                    s = rb.currencyBox(s, item.amount_with_tax, 8);
                    // The second row starts fresh, with quantity (7 wide), a 4-character unit and
                    // the original price before discount (11 wide).
                    rb.addRtrimmedText(s);
                    s = ""; // new line
                    s = rb.quantityBox(s, item.quantity, 7);
                    if (item.measure_ref != null) {
                        // Appending four spaces and cutting to four characters pads or truncates
                        // the unit: "kg" becomes "kg  " and "pieces" becomes "piec".
                        s += (item.measure_ref + "    ").substring(0, 4); // pad right
                    } else {
                        s += "    ";
                    }
                    s = rb.currencyBox(s, item.original_price_with_tax, 11);
                    // By Java precedence this reads as item discount nonzero OR (invoice discount
                    // nonzero AND the setting allows invoice-discount items). A nonzero item
                    // discount therefore always shows the column.
                    if (!item.discount_factor.roundP().same(BDecimal.ZERO) || !item.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems()) {
                        // The percentage printed comes from discount_factor alone. A whole number
                        // such as 10 from 0.1 goes through round0, while 12.5 from 0.125 goes
                        // through round2.
                        BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
                        if(pct.remainder(BDecimal.ONE).signum()==0) {
                            pct = pct.round0();
                        } else {
                            pct = pct.round2();
                        }
                        String discount = pct.toPlainString() + "%";
                        s += ReportBuilder.padLeft(discount, 9);
                    }
                    rb.addRtrimmedText(s);
                // Price and amount without tax come from the unscaled price field and the
                // divisor-scaled amount field read by reportQuery.
                if(is_in_pdv){
                    s = "  ";
                    s = rb.textBoxExpandable(s, rb.getString(R.string.report_price_without_tax2) + " :", 17);
                    s = rb.currencyBox(s, item.original_price, 8);
                    rb.addRtrimmedText(s);
                    s = "  ";
                    s = rb.textBoxExpandable(s, rb.getString(R.string.report_amount_without_tax2) + " :", 17);
                    s = rb.currencyBox(s, item.amount, 8);
                    rb.addRtrimmedText(s);
                }
                    if (!TextUtils.isEmpty(item.note)) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            } else {
                rb.addLine();
                String s = "";
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 6);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 8);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
                rb.addText(s);
                rb.addLine();
                // Each compact row holds name, quantity, unit price with tax and line total with
                // tax; an item note, when present, follows on its own line.
                for (StavkaRacuna item : items) {
                    s = "";
                    s = rb.textBoxExpandable(s, item.name, 10);
                    s = rb.quantityBox(s, item.quantity, 6);
                    s = rb.currencyBox(s, item.price_with_tax, 8);
                    s = rb.currencyBox(s, item.amount_with_tax, 8);
                    rb.addRtrimmedText(s);
                    if (!TextUtils.isEmpty(item.note)) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            }
            rb.addDoubleLine();
            // Splits 32 columns into a 22-character label and a 10-character amount for every sum
            // row.
            addSumRows(rb, 32, 10);
    }

    @Override
    public void prepareFor42(ReportBuilder rb) {
        if (AppSettings.isPrinterMoreDetailsYn()) {
                rb.addLine();
                String s = "";
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 16);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 8);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
                rb.addText(s);
                s = ReportBuilder.getPadding("", 4);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 11);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 10);
                s += ReportBuilder.padLeft("(" + rb.getString(R.string.report_discount) + "%)", 10);
                rb.addText(s);
                rb.addLine();
                for (StavkaRacuna item : items) {
                    s = "";
                    // The name box here is 16 wide, against 17 in the 32-column layout, leaving
                    // 8+9+9 for tax, price and amount.
                    s = rb.textBoxExpandable(s, item.name, 16);
                    if(!TextUtils.isEmpty(item.tax_factor)) {
                        String tax_text;
                        String[] taxes = TextUtils.split(item.tax_factor, ",");
                        if(taxes.length == 1) {
                            double pct = Double.valueOf(taxes[0]) * 100.0;
                            tax_text = nf.format(pct);
                        } else {
                            for (int i = 0; i < taxes.length; i++) {
                                double pct = Double.valueOf(taxes[i]) * 100.0;
                                taxes[i] = nf.format(pct);
                            }
                            tax_text = TextUtils.join(" ", taxes);
                        }
                        // Multiple tax rates share the 8-character box, joined by spaces as in the
                        // 32-column layout.
                        s = rb.textBoxExpandablePadLeft(s, tax_text, 8);
                    } else {
                        s += ReportBuilder.padLeft("", 8);
                    }
                    s = rb.currencyBox(s, item.price_with_tax, 9);
                    s = rb.currencyBox(s, item.amount_with_tax, 9);
                    rb.addRtrimmedText(s);
                    // The 4-space indent, 7-wide quantity, 4-character unit and 10-wide original
                    // price place the discount column after position 25.
                    s = ReportBuilder.getPadding("", 4); // new line
                    s = rb.quantityBox(s, item.quantity, 7);
                    if (item.measure_ref != null) {
                        s += (item.measure_ref + "    ").substring(0, 4); // pad right
                    } else {
                        s += "    ";
                    }
                    s = rb.currencyBox(s, item.original_price_with_tax, 10);
                    // The same precedence applies as in the 32-column layout: the setting only
                    // gates the invoice-discount half of the test.
                    if (!item.discount_factor.roundP().same(BDecimal.ZERO) || !item.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems()) {
                        BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
                        if(pct.remainder(BDecimal.ONE).signum()==0) {
                            pct = pct.round0();
                        } else {
                            pct = pct.round2();
                        }
                        String discount = pct.toPlainString() + "%";
                        s += ReportBuilder.padLeft(discount, 9, ' ');
                    }
                    rb.addRtrimmedText(s);
                    if(is_in_pdv){
                        s = "  ";
                        // The labels get a 19-character box after the 2-space indent, so the
                        // 10-wide amounts end at column 31.
                        s = rb.textBoxExpandable(s, rb.getString(R.string.report_price_without_tax2) + " :", 19);
                        s = rb.currencyBox(s, item.original_price, 10);
                        rb.addRtrimmedText(s);
                        s = "  ";
                        s = rb.textBoxExpandable(s, rb.getString(R.string.report_amount_without_tax2) + " :", 19);
                        s = rb.currencyBox(s, item.amount, 10);
                        rb.addRtrimmedText(s);
                    }
                    if (!TextUtils.isEmpty(item.note)) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            } else {
                rb.addLine();
                String s = "";
                // The compact header is 12+12+9+9 = 42 columns, while each item row uses 17+7+9+9.
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 12);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 12);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
                rb.addText(s);
                rb.addLine();
                for (StavkaRacuna item : items) {
                    s = "";
                    s = rb.textBoxExpandable(s, item.name, 17);
                    s = rb.quantityBox(s, item.quantity, 7);
                    s = rb.currencyBox(s, item.price_with_tax, 9);
                    s = rb.currencyBox(s, item.amount_with_tax, 9);
                    rb.addRtrimmedText(s);
                    // This layout tests note only for null, so an empty note still adds a blank
                    // line, unlike the TextUtils.isEmpty checks elsewhere.
                    if (item.note!= null) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            }
            rb.addDoubleLine();
            // Splits 42 columns into a 32-character label and a 10-character amount.
            addSumRows(rb, 42, 10);
    }
    /**
     * Prints the sum rows under the item table. The total, discount and rounding rows appear only
     * when there is a positive discount or a nonzero rounding difference, and they are closed by a
     * double line. The amount-to-pay row is always printed. Labels take width − width2 characters
     * and amounts take width2.
     */
    private void addSumRows(ReportBuilder rb, int width, int width2) {
        String s = "";
        if (isInvoiceDiscounted() || isRoundingDifference()) {
            s = rb.textBoxExpandable(s, rb.getString(R.string.report_total) + " " + rb.getString(R.string.report_currency), width - width2);
            // The first total shown is the pre-discount sum, so the rows read as total, minus
            // discount, plus rounding, giving the amount to pay.
            s = rb.currencyBox(s, originalTotalAmountWithTax, width2);
            rb.addRtrimmedText(s);
            if(isInvoiceDiscounted()) {
                s = "";
                // The discount label is upper-cased with the device's default locale before the
                // currency label is appended.
                s = rb.textBoxExpandable(s, rb.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), width - width2);
                s = rb.currencyBox(s, totalDiscountWithTax, width2);
                rb.addRtrimmedText(s);
            }
            if (isRoundingDifference()) {
                s = "";
                s = rb.textBoxExpandable(s, rb.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), width - width2);
                s = rb.currencyBox(s, roundingDifference, width2);
                rb.addRtrimmedText(s);
            }
            rb.addDoubleLine();
        }
        s = "";
        s = rb.textBoxExpandable(s, rb.getString(R.string.report_to_pay) + " " + rb.getString(R.string.report_currency), width - width2);
        // The amount to pay is the stored order total, not a sum recomputed from the printed
        // lines.
        s = rb.currencyBox(s, totalAmountWithTax, width2);
        rb.addRtrimmedText(s);
    }

    /**
     * The null check covers a render that runs before reportQuery has reset the field, as happens
     * in the test methods.
     */
    private boolean isRoundingDifference() {
        return (roundingDifference != null) && !roundingDifference.same(BDecimal.ZERO);
    }

    /**
     * Only a positive discount counts; a zero or negative difference between the original and
     * calculated totals prints no discount row.
     */
    private boolean isInvoiceDiscounted() {
        return totalDiscountWithTax != null && totalDiscountWithTax.above(BDecimal.ZERO);
    }

    @Override
    public void prepareFor80(ReportBuilder rb) {

            if (AppSettings.isPrinterMoreDetailsYn()) {
                rb.addLine();
                String s = "";
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 25);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_discount) + "%", 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent) + "%", 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 15);
                rb.addText(s);

                rb.addLine();
                for (StavkaRacuna item : items) {

                    s = "";
                    s = rb.textBoxExpandable(s, item.name, 25);
                    s = rb.quantityBox(s, item.quantity, 7);
                    if (item.measure_ref != null) {
                        // The unit is cut or padded to 3 characters here, so quantity and unit
                        // fill exactly the 10-character quantity column of the header.
                        s += (item.measure_ref + "   ").substring(0, 3); // pad right
                    } else {
                        s += "   ";
                    }
                    s = rb.currencyBox(s, item.original_price_with_tax, 10);
                    // This is the negation of the condition used in the narrower layouts: a blank
                    // 10-character box is written when neither discount qualifies, so the tax
                    // column stays aligned.
                    if (item.discount_factor.roundP().same(BDecimal.ZERO) && (item.invoice_discount_factor.roundP().same(BDecimal.ZERO) || !AppSettings.isPrinterShowInvoiceDiscountItems())) {
                        s += ReportBuilder.padLeft("", 10);
                    } else {
                        BDecimal pct = item.discount_factor.multiply(BDecimal.HUNDRED);
                        if(pct.remainder(BDecimal.ONE).signum()==0){
                            pct = pct.round0();
                        } else {
                            pct = pct.round2();
                        }
                        String discount = pct.toPlainString() + "%";
                        s += ReportBuilder.padLeft(discount, 10, ' ');
                    }
                    if(!TextUtils.isEmpty(item.tax_factor)) {
                        String tax_text;
                        String[] taxes = TextUtils.split(item.tax_factor, ",");
                        if(taxes.length == 1) {
                            double pct = Double.valueOf(taxes[0]) * 100;
                            tax_text = nf.format(pct);
                        } else {
                            for (int i = 0; i < taxes.length; i++) {
                                double pct = Double.valueOf(taxes[i]) * 100;
                                taxes[i] = nf.format(pct);
                            }
                            tax_text = TextUtils.join(" ", taxes);
                        }
                        // Tax comes after discount in this layout, matching the order of the
                        // 80-column header.
                        s = rb.textBoxExpandablePadLeft(s, tax_text, 10);
                    } else {
                        s += ReportBuilder.padLeft("", 10);
                    }
                    s = rb.currencyBox(s, item.amount_with_tax, 15);
                    rb.addRtrimmedText(s);
                    if(is_in_pdv) {
                        s = "  ";
                        s = rb.textBoxExpandable(s, rb.getString(R.string.report_price_without_tax2) + " :", 20);
                        s = rb.currencyBox(s, item.original_price, 15);
                        rb.addRtrimmedText(s);
                        s = "  ";
                        s = rb.textBoxExpandable(s, rb.getString(R.string.report_amount_without_tax2) + " :", 20);
                        s = rb.currencyBox(s, item.amount, 15);
                        rb.addRtrimmedText(s);
                    }
                    if (!TextUtils.isEmpty(item.note)) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            } else {
                rb.addLine();
                String s = "";
                s += ReportBuilder.padRight(rb.getString(R.string.report_code), 10);
                s += ReportBuilder.padRight(rb.getString(R.string.report_item), 30);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 10);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_price), 15);
                s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 15);
                rb.addText(s);
                rb.addLine();
                for (StavkaRacuna item : items) {
                    s = "";
                    // reportQuery does not select a code column, so item.code keeps whatever a
                    // caller assigned to it.
                    s = rb.textBoxExpandable(s, item.code, 10);
                    s = rb.textBoxExpandable(s, item.name, 30);
                    s = rb.quantityBox(s, item.quantity, 10);
                    s = rb.currencyBox(s, item.price_with_tax, 15);
                    s = rb.currencyBox(s, item.amount_with_tax, 15);
                    rb.addRtrimmedText(s);
                    if (!TextUtils.isEmpty(item.note)) {
                        rb.addRtrimmedText(item.note);
                    }
                }
            }
            rb.addDoubleLine();
            // Splits 80 columns into a 65-character label and a 15-character amount.
            addSumRows(rb, 80, 15);
    }

    /**
     * Inner class holding one printed order line, filled by reportQuery from the joined row or by
     * the test methods. Factor fields hold fractions, e.g. 0.1 for 10 %, and tax_factor may list
     * several comma-separated fractions.
     */
    public class StavkaRacuna {
        public String code;
        public String name;
        public String note;
        public BDecimal quantity;
        public BDecimal original_price;
        public BDecimal price;
        public BDecimal amount;
        public BDecimal original_price_with_tax;
        public BDecimal price_with_tax;
        public BDecimal amount_with_tax;
        public String tax_factor;
        public BDecimal discount_factor;
        public BDecimal invoice_discount_factor;
        public String measure_ref;
    }
}
