/*
 * Loads one order's item rows and totals from the local database and prints them as an item table
 * in compact, wide or full layout. loadItems must run first: it fills items, the totals that
 * writeTotals prints, and the VAT flag that decides whether each row gets net price and amount
 * lines. Each print method writes a header and one or more lines per row, choosing a detailed or
 * simple layout from the more-details printer setting. It then writes a double line and calls
 * writeTotals with that layout's line and amount widths. Tax factors and discount factors are kept
 * as loaded and turned into percentages only while printing.
 */
package app.invoice3;

import eu.ralsaren.pantheonra.R;

import app.config.AppSettings;

import app.money.BillingFactory;
import app.money.Money;

import db.CursorValues;
import db.DbSession;

import app.report.ReportBase;
import app.report.ReportBuilder;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Goods table in invoice
 */
public class ItemTable extends ReportBase {

    /**
     * Percent pattern with one or two decimals, e.g. 0.25 scaled by 100 prints "25.0" and 0.125
     * prints "12.5".
     */
    private NumberFormat percentFormat = new DecimalFormat("#0.0#");

    /**
     * Filled by loadItems in query order; null until loadItems runs, so the print methods depend
     * on it having run.
     */
    public ArrayList<ItemRow> items;
    /**
     * Set from the order's total_amount_with_tax on every row, so it holds the order total, not a
     * sum of item lines; stays ZERO when the order has no rows.
     */
    public Money grossTotal;
    /**
     * Sum over rows of quantity times original price with tax, each passed through dividePrecision
     * with the rounding amount.
     */
    private Money netTotal;
    /**
     * Set at the end of loadItems as netTotal minus the summed quantity times price with tax;
     * printed only when above zero.
     */
    private Money reducedTaxTotal;  // reduced tax total amount
    /**
     * Set at the end of loadItems as grossTotal minus the same calculated sum; printed whenever
     * non-zero.
     */
    public Money standardTaxTotal;  // standard tax total amount

    /**
     * Read from the partner joined to the order; stays false when no partner row matches.
     */
    private boolean isInPdv;

    /**
     * Labels wrap into columnWidth minus amountWidth, and amounts are right-aligned in
     * amountWidth; e.g. compact passes 32 and 10, leaving 22 characters for labels. The net line
     * and tax lines, with a double line under them, print only when at least one tax group exists;
     * the total with VAT always prints.
     */
    private void writeTotals(ReportBuilder r, int columnWidth, int amountWidth) {
        if (this.hasReducedTaxGroup() || this.hasStandardTaxGroup()) {
            // sum without tax
            String sumWithoutVatText = r.getResourceString(R.string.Invoice_TotalWithout) + " " + r.getResourceString(R.string.Report_VAT);
            // Wrapping into an empty string starts a fresh line; formatAmountColumn then adds the
            // amount column to it.
            String line = r.appendWrapped("", sumWithoutVatText, columnWidth - amountWidth);
            line = r.formatAmountColumn(line, netTotal, amountWidth);
            r.addTrimmedLine(line);

            // reduced tax
            if (this.hasReducedTaxGroup()) {
                // The rate name is upper-cased with the device's default locale before the VAT
                // word is added.
                String reducedTaxPrefix = r.getResourceString(R.string.Report_ReducedVatTaxRate).toUpperCase(Locale.getDefault());
                String reducedTaxText = reducedTaxPrefix + " " + r.getResourceString(R.string.Report_VAT);

                String taxLine = r.appendWrapped("", reducedTaxText, columnWidth - amountWidth);
                taxLine = r.formatAmountColumn(taxLine, reducedTaxTotal, amountWidth);
                r.addTrimmedLine(taxLine);
            }

            // standard tax
            if (this.hasStandardTaxGroup()) {
                String standardTaxPrefix = r.getResourceString(R.string.Report_StandardVatTaxRate).toUpperCase(Locale.getDefault());
                String standardTaxText = standardTaxPrefix + " " + r.getResourceString(R.string.Report_VAT);

                String taxLine = r.appendWrapped("", standardTaxText, columnWidth - amountWidth);
                taxLine = r.formatAmountColumn(taxLine, standardTaxTotal, amountWidth);
                r.addTrimmedLine(taxLine);
            }

            r.appendDoubleLine();
        }

        // total
        String sumWithVatText = r.getResourceString(R.string.Invoice_TotalWith) + " " + r.getResourceString(R.string.Report_VAT);
        String line = r.appendWrapped("", sumWithVatText, columnWidth - amountWidth);
        line = r.formatAmountColumn(line, this.grossTotal, amountWidth);

        r.addTrimmedLine(line);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasReducedTaxGroup() {
        // The reduced group counts only when strictly above zero, so a negative difference hides
        // its line.
        return this.reducedTaxTotal != null && this.reducedTaxTotal.greaterThan(Money.ZERO);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasStandardTaxGroup() {
        // The standard group counts whenever it is non-zero, including negative values.
        return this.standardTaxTotal != null && !this.standardTaxTotal.equalTo(Money.ZERO);
    }

    @Override
    public void printCompact(ReportBuilder r) {
        // Detailed layout: each row takes two lines, plus VAT-payer and note lines when present.
        // Otherwise each row gets one line with 10/6/8/8 columns. Totals use 32 and 10.
        if (AppSettings.isPrinterMoreDetailsYn()) {
            r.appendDashLine();
            // Header columns 17, 7 and 8 match the first row line: name, tax percent, amount.
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 17);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Category) + "%", 7);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 8);
            r.addLine(line);

            line = "";
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Units), 11);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 11);
            line += ReportBuilder.padLeft("(" + r.getResourceString(R.string.Report_ReducedVatTaxRate) + "%)", 10);
            r.addLine(line);

            r.appendDashLine();

            for (ItemRow row : items) {
                String line2;
                // The product name wraps into 17 characters.
                line2 = r.appendWrapped("", row.productName, 17);

                // write tax factor
                if (!TextUtils.isEmpty(row.taxFactor)) {
                    String taxFactor;

                    // taxFactor may hold several comma-separated fractions; each is scaled by 100
                    // and formatted, then joined with spaces, e.g. "0.25,0.05" prints "25.0 5.0".
                    // A non-numeric part makes Double.valueOf throw NumberFormatException.
                    String[] factorList = TextUtils.split(row.taxFactor, ",");
                    if (factorList.length == 1) {
                        double factorNumber = Double.valueOf(factorList[0]);
                        factorNumber *= 100;
                        taxFactor = percentFormat.format(factorNumber);
                    } else {
                        for (int i = 0; i < factorList.length; i++) {
                            double factorNumber = Double.valueOf(factorList[i]);
                            factorNumber *= 100;
                            factorList[i] = percentFormat.format(factorNumber);
                        }
                        taxFactor = TextUtils.join(" ", factorList);
                    }
                    line2 = r.formatRightAligned(line2, taxFactor, 7);
                } else {
                    // Without a tax factor, seven spaces keep the amount column in place.
                    line2 += ReportBuilder.padLeft("", 7);
                }

                // The row amount is the stored total with tax, not quantity times price.
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 8);
                r.addTrimmedLine(line2);

                line2 = "";
                line2 = r.appendAmount(line2, row.quantity, 7);
                if (row.measureRef != null) {
                    // The unit is padded with four spaces and cut to four characters, so "kg"
                    // becomes "kg  " and "piece" becomes "piec".
                    String units = row.measureRef + "    ";
                    line2 += units.substring(0, 4);
                } else {
                    line2 += "    ";
                }
                // The second line shows the original price with tax next to the quantity.
                line2 = r.formatAmountColumn(line2, row.originalPriceWithTax, 11);

                // item discount
                Money itemDiscount = row.discountFactor.roundToPrecision();
                Money invoiceDiscount = row.invoiceDiscountFactor.roundToPrecision();
                // An invoice-level discount shows only when that printer setting is on. Its factor is
                // printed when the item has no discount of its own.
                if (!itemDiscount.equalTo(Money.ZERO) || (!invoiceDiscount.equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    //percent
                    Money distPercents = (itemDiscount.equalTo(Money.ZERO) ? row.invoiceDiscountFactor : row.discountFactor).multiply(Money.ONE_HUNDRED);
                    String discount;
                    // A whole percentage prints without decimals and any other value goes through
                    // roundToCents, e.g. a factor of 0.1 gives 10.0, remainder zero, so it prints
                    // "10%".
                    if (distPercents.remainder(Money.ONE).signum() == 0) {
                        discount = distPercents.roundToInteger().toPlainString();
                    } else {
                        discount = distPercents.roundToCents().toPlainString();
                    }

                    // The discount takes a 9-character right-aligned field; with no discount shown
                    // nothing is appended, since the line ends there.
                    line2 += ReportBuilder.padLeft(discount + "%", 9);
                }

                r.addTrimmedLine(line2);

                // details for VAT payers
                if (this.isInPdv) {
                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.NPReportBase_UnitPrice) + " :", 17);
                    line2 = r.formatAmountColumn(line2, row.originalPrice, 8);
                    r.addTrimmedLine(line2);

                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.Amount) + " :", 17);
                    line2 = r.formatAmountColumn(line2, row.amount, 8);
                    r.addTrimmedLine(line2);
                }

                // An item note prints on its own line after the row.
                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        } else {
            // Simple layout: one line per row with name, quantity, unit price with tax and amount.
            r.appendDashLine();
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Quantity), 6);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 8);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 8);

            r.addLine(line);
            r.appendDashLine();

            for (ItemRow row : items) {
                String line2 = r.appendWrapped("", row.productName, 10);
                line2 = r.appendAmount(line2, row.quantity, 6);
                // This layout shows price with tax, while the detailed layout shows the original
                // price with tax.
                line2 = r.formatAmountColumn(line2, row.priceWithTax, 8);
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 8);
                r.addTrimmedLine(line2);

                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        }

        // A double line closes the item list before the totals.
        r.appendDoubleLine();
        this.writeTotals(r, 32, 10);
    }

    @Override
    public void printWide(ReportBuilder r) {
        // Like compact, with wider columns; the first detailed row line also carries the unit
        // price with tax, and totals use 42 and 10.
        if (AppSettings.isPrinterMoreDetailsYn()) {
            r.appendDashLine();
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 16);

            line += ReportBuilder.padLeft(r.getResourceString(R.string.Category) + "%", 8);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 9);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 9);
            r.addLine(line);

            line = ReportBuilder.repeat("", 4) + ReportBuilder.padLeft(r.getResourceString(R.string.Units), 11);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 10);
            line += ReportBuilder.padLeft("(" + r.getResourceString(R.string.Report_ReducedVatTaxRate) + "%)", 10);
            r.addLine(line);

            r.appendDashLine();

            for (ItemRow row : items) {
                String line2;
                line2 = r.appendWrapped("", row.productName, 16);

                // write tax factor
                if (!TextUtils.isEmpty(row.taxFactor)) {
                    String taxFactor;

                    String[] factorList = TextUtils.split(row.taxFactor, ",");
                    if (factorList.length == 1) {
                        double factorNumber = Double.valueOf(factorList[0]);
                        factorNumber *= 100;
                        taxFactor = percentFormat.format(factorNumber);
                    } else {
                        for (int i = 0; i < factorList.length; i++) {
                            double factorNumber = Double.valueOf(factorList[i]);
                            factorNumber *= 100;
                            factorList[i] = percentFormat.format(factorNumber);
                        }
                        taxFactor = TextUtils.join(" ", factorList);
                    }
                    // The tax percent field is 8 wide here, against 7 in compact.
                    line2 = r.formatRightAligned(line2, taxFactor, 8);
                } else {
                    line2 += ReportBuilder.padLeft("", 8);
                }

                // Unlike compact, the first detailed line carries both the price with tax and the
                // amount.
                line2 = r.formatAmountColumn(line2, row.priceWithTax, 9);
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 9);
                r.addTrimmedLine(line2);

                line2 = ReportBuilder.repeat("", 4);
                line2 = r.appendAmount(line2, row.quantity, 7);
                if (row.measureRef != null) {
                    String units = row.measureRef + "    ";
                    line2 += units.substring(0, 4);
                } else {
                    line2 += "    ";
                }
                line2 = r.formatAmountColumn(line2, row.originalPriceWithTax, 10);

                // item discount
                Money itemDiscount = row.discountFactor.roundToPrecision();
                Money invoiceDiscount = row.invoiceDiscountFactor.roundToPrecision();
                if (!itemDiscount.equalTo(Money.ZERO) || (!invoiceDiscount.equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    //percent
                    Money distPercents = (itemDiscount.equalTo(Money.ZERO) ? row.invoiceDiscountFactor : row.discountFactor).multiply(Money.ONE_HUNDRED);
                    String discount;
                    if (distPercents.remainder(Money.ONE).signum() == 0) {
                        discount = distPercents.roundToInteger().toPlainString();
                    } else {
                        discount = distPercents.roundToCents().toPlainString();
                    }

                    // Space-filled left padding gives a 9-character right-aligned discount field;
                    // nothing is added when no discount is shown.
                    line2 += ReportBuilder.padLeftWith(discount + "%", 9, ' ');
                }

                r.addTrimmedLine(line2);

                // details for VAT payers
                if (this.isInPdv) {
                    // Net detail labels wrap into 19 characters with 10-character amounts, wider
                    // than compact's 17 and 8.
                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.NPReportBase_UnitPrice) + " :", 19);
                    line2 = r.formatAmountColumn(line2, row.originalPrice, 10);
                    r.addTrimmedLine(line2);

                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.Amount) + " :", 19);
                    line2 = r.formatAmountColumn(line2, row.amount, 10);
                    r.addTrimmedLine(line2);
                }

                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        } else {
            r.appendDashLine();
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 12);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Units), 12);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 9);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 9);

            r.addLine(line);
            r.appendDashLine();

            for (ItemRow row : items) {
                // Simple wide rows: the name in 17 characters, then quantity, unit price with tax
                // and amount, each placed by formatAmountColumn.
                String line2 = r.appendWrapped("", row.productName, 17);
                line2 = r.formatAmountColumn(line2, row.quantity, 7);
                line2 = r.formatAmountColumn(line2, row.priceWithTax, 9);
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 9);
                r.addTrimmedLine(line2);

                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        }

        r.appendDoubleLine();
        // Totals for a 42-character line with 10-character amounts.
        this.writeTotals(r, 42, 10);
    }

    @Override
    public void printFull(ReportBuilder r) {
        // The detailed full layout puts each row on one line: name, quantity and unit, original
        // price with tax, discount, tax percent, amount. The simple layout adds a leading code
        // column. Totals use 80 and 15.
        if (AppSettings.isPrinterMoreDetailsYn()) {
            r.appendDashLine();
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 25);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Units), 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_ReducedVatTaxRate) + "%", 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Category) + "%", 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 15);

            r.addLine(line);
            r.appendDashLine();

            for (ItemRow row : items) {
                String line2 = r.appendWrapped("", row.productName, 25);
                line2 = r.appendAmount(line2, row.quantity, 7);
                if (row.measureRef != null) {
                    // The unit is cut to three characters here, e.g. "piece" becomes "pie" and
                    // "kg" becomes "kg ".
                    String units = row.measureRef + "   ";
                    line2 += units.substring(0, 3);
                } else {
                    line2 += "   ";
                }
                line2 = r.formatAmountColumn(line2, row.originalPriceWithTax, 10);

                // item discount
                Money itemDiscount = row.discountFactor.roundToPrecision();
                Money invoiceDiscount = row.invoiceDiscountFactor.roundToPrecision();
                if (!itemDiscount.equalTo(Money.ZERO) || (!invoiceDiscount.equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    //percent
                    Money distPercents = (itemDiscount.equalTo(Money.ZERO) ? row.invoiceDiscountFactor : row.discountFactor).multiply(Money.ONE_HUNDRED);
                    String discount;
                    if (distPercents.remainder(Money.ONE).signum() == 0) {
                        discount = distPercents.roundToInteger().toPlainString();
                    } else {
                        discount = distPercents.roundToCents().toPlainString();
                    }

                    line2 += ReportBuilder.padLeftWith(discount + "%", 10, ' ');
                } else {
                    // With no discount, an empty 10-character field is still written, because the
                    // tax and amount columns follow on the same line.
                    line2 += ReportBuilder.padLeft("", 10);
                }

                // write tax factor
                if (!TextUtils.isEmpty(row.taxFactor)) {
                    String taxFactor;

                    String[] factorList = TextUtils.split(row.taxFactor, ",");
                    if (factorList.length == 1) {
                        double factorNumber = Double.valueOf(factorList[0]);
                        factorNumber *= 100;
                        taxFactor = percentFormat.format(factorNumber);
                    } else {
                        for (int i = 0; i < factorList.length; i++) {
                            double factorNumber = Double.valueOf(factorList[i]);
                            factorNumber *= 100;
                            factorList[i] = percentFormat.format(factorNumber);
                        }
                        taxFactor = TextUtils.join(" ", factorList);
                    }
                    line2 = r.formatRightAligned(line2, taxFactor, 10);
                } else {
                    // An empty 10-character field keeps the amount column aligned when there is no
                    // tax factor.
                    line2 += ReportBuilder.padLeft("", 10);
                }

                // The amount is the stored total with tax, in a 15-character column.
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 15);
                r.addTrimmedLine(line2);

                // details for VAT payers
                if (this.isInPdv) {
                    // Net detail labels wrap into 20 characters with 15-character amounts.
                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.NPReportBase_UnitPrice) + " :", 20);
                    line2 = r.formatAmountColumn(line2, row.originalPrice, 15);
                    r.addTrimmedLine(line2);

                    line2 = r.appendWrapped("  ", r.getResourceString(R.string.Amount) + " :", 20);
                    line2 = r.formatAmountColumn(line2, row.amount, 15);
                    r.addTrimmedLine(line2);
                }

                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        } else {
            r.appendDashLine();
            String line = ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Code), 10);
            line += ReportBuilder.padRight(r.getResourceString(R.string.Invoice_Item), 30);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Quantity), 10);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_UnitPrice), 15);
            line += ReportBuilder.padLeft(r.getResourceString(R.string.Report_Amount), 15);

            r.addLine(line);
            r.appendDashLine();

            for (ItemRow row : items) {
                String line2;
                // The code wraps into 10 characters and the name follows in 30, matching the
                // header widths.
                line2 = r.appendWrapped("", row.code, 10);
                line2 = r.appendWrapped(line2, row.productName, 30);
                line2 = r.appendAmount(line2, row.quantity, 10);
                line2 = r.formatAmountColumn(line2, row.priceWithTax, 15);
                line2 = r.formatAmountColumn(line2, row.amountWithTax, 15);
                r.addTrimmedLine(line2);

                if (!TextUtils.isEmpty(row.note)) {
                    r.addTrimmedLine(row.note);
                }
            }
        }

        r.appendDoubleLine();
        // Totals span 80 characters with 15 for amounts.
        this.writeTotals(r, 80, 15);
    }

    /**
     * Loads items from database
     *
     * @param orderId Order id to print; the last order if "null"
     */
    public void loadItems(Long orderId) {

        String[] params;
        String query;

        // Resets items and totals so that calling loadItems again does not add to earlier values;
        // reducedTaxTotal is not reset here but is overwritten at the end.
        this.items = new ArrayList<>();
        this.grossTotal = Money.ZERO;
        this.netTotal = Money.ZERO;
        this.standardTaxTotal = Money.ZERO;

        // Sum of quantity times price with tax over all rows; both tax totals are derived from it.
        Money calculatedTotal = Money.ZERO;

        // items
        if (orderId != null) {
            // Each item row is joined to its order, so the order's discount factor and total
            // arrive on every row; products such as quantity times price are computed in SQL.
            query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
                    + "       ii.total_price_with_tax amount_with_tax, "
                    + "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
                    + "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
                    + "       ii.discount_factor, "
                    + "       ii.measure_ref, "
                    + "\t\t  i.discount_factor as invoice_discount_factor, "
                    + "\t\t  ii.tax_factor,"
                    + "\t\t  ii.original_price,"
                    + "\t\t  ii.price,"
                    + "\t\t  ii.acNote,"
                    + "\t\t  ii.quantity * ii.price amount, "
                    + "\t\t  i.total_amount_with_tax total_amount_with_tax "
                    + "  FROM tRA_Order i "
                    + "  JOIN tRA_OrderItem ii ON ii.order_id=i.order_id "
                    + "WHERE i.order_id=? ";
            params = new String[]{Long.toString(orderId)};
        } else {
            // With no id, the subquery picks the order with the highest order_id.
            query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "
                    + "       ii.total_price_with_tax amount_with_tax, "
                    + "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
                    + "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
                    + "       ii.discount_factor, "
                    + "       ii.measure_ref, "
                    + "\t\t  i.discount_factor as invoice_discount_factor, "
                    + "\t\t  ii.tax_factor,"
                    + "\t\t  ii.original_price,"
                    + "\t\t  ii.price,"
                    + "\t\t  ii.acNote,"
                    + "\t\t  ii.quantity * ii.price amount, "
                    + "\t\t  i.total_amount_with_tax total_amount_with_tax "
                    + "  FROM tRA_Order i "
                    + "  JOIN tRA_OrderItem ii ON ii.order_id=i.order_id "
                    + "WHERE i.order_id=(SELECT MAX(order_id) FROM " + "tRA_Order" + ") ";
            params = null;
        }

        // Rounding amount from the billing policy; each SQL-computed amount is passed through
        // dividePrecision with it before being stored or summed.
        Money rounding = BillingFactory.createRoundingPolicy().getAmount();
        DbSession session = DbSession.getSession();
        Cursor cursor = session.openDatabase().rawQuery(query, params);
        // moveToFirst returns false for an empty result, so no rows are added and the totals stay
        // ZERO.
        boolean passed = cursor.moveToFirst();

        while (passed) {
            ItemRow row = new ItemRow();
            row.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            row.measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
            // Money columns go through CursorValues.readEntity; text columns are read directly by
            // column index.
            row.quantity = CursorValues.readEntity(cursor, "quantity");
            row.originalPriceWithTax = CursorValues.readEntity(cursor, "original_price_with_tax");
            row.priceWithTax = CursorValues.readEntity(cursor, "price_with_tax");
            row.amountWithTax = CursorValues.readEntity(cursor, "amount_with_tax");
            row.discountFactor = CursorValues.readEntity(cursor, "discount_factor");
            row.invoiceDiscountFactor = CursorValues.readEntity(cursor, "invoice_discount_factor");
            row.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
            row.originalPrice = CursorValues.readEntity(cursor, "original_price");
            row.price = CursorValues.readEntity(cursor, "price");
            // The net amount is quantity times price from SQL, passed through dividePrecision.
            row.amount = CursorValues.readEntity(cursor, "amount").dividePrecision(rounding);
            row.note = cursor.getString(cursor.getColumnIndex("acNote"));
            this.items.add(row);

            // Overwritten on every row with the same order total, so after the loop it holds that
            // total.
            this.grossTotal = CursorValues.readEntity(cursor, "total_amount_with_tax");
            Money itemAmount = CursorValues.readEntity(cursor, "amount_with_tax_calculated");
            // Sum of quantity times price with tax, each term passed through dividePrecision.
            calculatedTotal = calculatedTotal.add(itemAmount.dividePrecision(rounding));

            Money originalItemAmount = CursorValues.readEntity(cursor, "original_amount_with_tax");
            // Sum of quantity times original price with tax, each term passed through
            // dividePrecision.
            this.netTotal = this.netTotal.add(originalItemAmount.dividePrecision(rounding));

            passed = cursor.moveToNext();
        }
        cursor.close();

        // check "Porezni obveznik" (is in VAT)
        query = "SELECT is_in_pdv "
                + " FROM tRA_Order i "
                + " JOIN tRA_SetSubj p ON i.partner_id = p.partner_id "
                + " WHERE i.order_id = ? ";
        // The VAT flag comes from the partner joined by partner_id, using the same params array as
        // the item query; an order without a matching partner returns no row.
        cursor = session.openDatabase().rawQuery(query, params);

        // When no row matches, isInPdv keeps its current value, which is false for a new table.
        if (cursor.moveToFirst()) {
            this.isInPdv = CursorValues.readBoolean(cursor, "is_in_pdv");
        }
        cursor.close();

        // totals
        this.reducedTaxTotal = this.netTotal.subtract(calculatedTotal).roundToStandardScale();

        // standard tax total
        this.standardTaxTotal = this.grossTotal.subtract(calculatedTotal).roundToPrecision();
    }

    /**
     * Holds one item's values as loaded; loadItems fills the fields one by one and the print
     * methods only read them. As an inner class, each instance belongs to an ItemTable.
     */
    public class ItemRow {
        public String productName;
        public String code;
        public String measureRef;
        public Money quantity;
        public Money originalPriceWithTax;
        /**
         * Unit price with tax, shown in simple layouts; originalPriceWithTax is the one shown in
         * detailed layouts.
         */
        public Money priceWithTax;
        public Money amountWithTax;
        /**
         * Item discount as a fraction, printed times 100 as a percent.
         */
        public Money discountFactor;
        /**
         * The order-level discount factor, repeated on each row by the join.
         */
        public Money invoiceDiscountFactor;
        /**
         * Raw text, possibly several comma-separated fractions, parsed only while printing.
         */
        public String taxFactor;
        public Money originalPrice;
        public Money price;
        /**
         * Quantity times price from SQL after dividePrecision; printed only for VAT payers.
         */
        public Money amount;
        public String note;
    }
}
