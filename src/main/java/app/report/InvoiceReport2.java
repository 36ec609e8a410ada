/*
 * Lays out one invoice as the item table and totals of a printed receipt, in narrow, medium and
 * wide variants drawn through a ReportBuilder. loadInvoice has to run first: it reads the
 * invoice's rows (or those of the invoice with the highest id when given null) into items, sums
 * the line totals, and sets the tax, partner and extended-mode flags that every print method
 * reads. Each print method picks a compact or an extended column set from showExtendedColumns and
 * builds each line by appending fixed-width columns left to right. The wide layout also changes
 * its columns by country and is the only one that goes on to print the totals block.
 */
package app.report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.enums.Country;
import app.money.Money;
import app.money.PolicyFactory;
import app.settings.AppSettings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Overrides the three width-specific print hooks of ReceiptFormatter, and all three read the
 * shared state that loadInvoice fills.
 */
public class InvoiceReport2 extends ReceiptFormatter {
    /**
     * Null until loadInvoice runs, then holds one entry per joined item row in cursor order; empty
     * if the query returns no rows.
     */
    public ArrayList<Item> items;
    /**
     * Taken from the invoice header column on every row, so it ends up as the stored invoice
     * total; stays zero when the invoice has no item rows.
     */
    public Money invoiceTotal;
    /**
     * Stored invoice total minus the recomputed sum of quantity × price with tax, rounded to
     * precision; printTotals shows it whenever it is non-zero.
     */
    public Money roundingDifference;
    /**
     * Sum over all rows of quantity × original price with tax, each product first passed through
     * dividePrecision with the amount policy.
     */
    private Money totalBeforeDiscount;
    /**
     * Null before loadInvoice, which hasDiscount allows for; afterwards totalBeforeDiscount minus
     * the discounted line sum.
     */
    private Money discountAmount;
    /**
     * True only when the invoice is in PDV and has a joined partner or a subject row; it turns on
     * the extra without-tax lines and forces extended mode.
     */
    private boolean hasPartnerOrSubject;
    /**
     * Overwritten by every row read in loadInvoice, so it holds the last row's is_in_pdv; it
     * decides whether the tax percent column shows values or stays blank.
     */
    private boolean inPdv;
    /**
     * Seeded from the printer setting when the object is built; loadInvoice can only switch it on
     * (OR with hasPartnerOrSubject), never back off, so repeated loads keep it on once set.
     */
    private boolean showExtendedColumns = AppSettings.isPrinterMoreDetailsYn();
    /**
     * Shows one or two decimals, so a factor of 0.25 prints as "25.0" and 0.055 as "5.5".
     */
    private NumberFormat percentFormat = new DecimalFormat("#0.0#");

    @Override
    public void printNarrow(ReportBuilder rb) {
        if (showExtendedColumns) {
            // Extended Mode
            rb.printDashLine();
            String header = "";
            // First header row widths: item 17 + tax 7 + amount 8 = 32, the same widths the item's
            // first line uses below.
            header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 17);
            if (inPdv) {
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_tax_percent)+"%", 7);
            } else {
                header += ReportBuilder.padLeft("", 7);
            }
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 8);
            rb.printLine(header);

            // Second header row sits above the item's second line: quantity in 11 (7 for the
            // number plus 4 for the measure) and price in 9, with the discount label after.
            header = ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 14 - 3);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 12 - 3);
            header += ReportBuilder.padLeft("("+rb.getResourceString(R.string.report_discount)+"%)", 12);
            rb.printLine(header);

            rb.printDashLine();

            for (Item it : items) {
                // First item line: name wrapped at 17 columns, then the tax percent column and the
                // amount with tax.
                String line = rb.formatWrapped("", it.productName, 17, rb.getWidth());
                // tax_factor is a comma-separated list of fractions; each is multiplied by 100 and
                // formatted, and several rates are joined with spaces into one column, e.g.
                // "0.2,0.1" becomes "20.0 10.0". A non-numeric entry makes Double.valueOf throw
                // NumberFormatException.
                if (!TextUtils.isEmpty(it.taxFactor) && inPdv) {
                    String[] taxFactors = TextUtils.split(it.taxFactor, ",");

                    if (taxFactors.length == 1) {
                        double taxFactor = Double.valueOf(taxFactors[0]) * 100;
                        line = rb.appendPercentList(line, percentFormat.format(taxFactor), 7);
                    } else {
                        for (int index = 0; index < taxFactors.length; index++) {
                            double taxFactor = Double.valueOf(taxFactors[index]) * 100;
                            taxFactors[index] = percentFormat.format(taxFactor);
                        }
                        line = rb.appendPercentList(line, TextUtils.join(" ", taxFactors), 7);
                    }
                } else {
                    // Blank tax column keeps the amount aligned when there is no rate or the
                    // invoice is outside PDV.
                    line += ReportBuilder.padLeft("", 7);
                }
                rb.printTrimmed(rb.formatWithAmount(line, it.amountWithTax, 8));

                // Second item line starts with the quantity in 7 columns, then the measure padded
                // or cut to exactly 4 characters, e.g. "kg" → "kg  " and "litre" → "litr".
                line = rb.formatAmountLine("", it.quantity, 8 - 1);
                if (it.measure != null) {
                    line += (it.measure + "    ").substring(0, 4);
                } else {
                    line += "    ";
                }
                line = rb.formatWithAmount(line, it.originalPriceWithTax, 9);

                // A line counts as discounted when its own factor is non-zero after rounding;
                // failing that, the invoice-level factor counts only if the setting to show
                // invoice discounts on items is on.
                boolean hasPriceChanged = !it.discountFactor.roundToPrecision().equalTo(Money.ZERO);
                if (!hasPriceChanged) {
                    hasPriceChanged = !it.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems();
                }

                if (hasPriceChanged) {
                    // The item's own factor wins over the invoice factor. It is turned into a
                    // percent and printed without decimals when whole, e.g. 0.15 → 15 → "15%";
                    // otherwise it is rounded to cents.
                    Money itemDiscount = (it.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? it.invoiceDiscountFactor : it.discountFactor).multiply(Money.ONE_HUNDRED);
                    if (itemDiscount.remainder(Money.ONE).signum() == 0) {
                        itemDiscount = itemDiscount.roundToInteger();
                    } else {
                        itemDiscount = itemDiscount.roundToCents();
                    }
                    String discount = itemDiscount.toPlainString() + "%";
                    line += ReportBuilder.padLeft(discount, 12);
                }
                rb.printTrimmed(line);

                // Montenegro adds a line with the discount as money: original price with tax ×
                // quantity × item discount factor, negated and right-aligned in 32, e.g. 10.00 × 2
                // × 0.1 → -2.00.
                if(AppSettings.getCountry() == Country.MONTENEGRO && hasPriceChanged){
                    line = rb.formatWithAmount("", it.originalPriceWithTax.multiply(it.quantity).multiply(it.discountFactor).negate().roundToCents(), 32);
                    rb.printLine(line);
                }

                // For partner or subject invoices outside Montenegro, two indented lines follow:
                // the original price without tax and the net amount (quantity × net price), labels
                // wrapped at 17 and amounts in 8.
                if (hasPartnerOrSubject && AppSettings.getCountry() != Country.MONTENEGRO) {
                    line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_price_without_tax2) + " :", 17);
                    line = rb.formatWithAmount(line, it.originalPrice, 8);
                    rb.printTrimmed(line);
                    line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_amount_without_tax2) + " :", 17);
                    line = rb.formatWithAmount(line, it.amount, 8);
                    rb.printTrimmed(line);
                }

                // Any item note goes on its own trimmed line after the item's other lines.
                if (!TextUtils.isEmpty(it.note)) {
                    rb.printTrimmed(it.note);
                }
            }
        } else {
            // Compact narrow layout: item 10 + quantity 6 + price 8 + amount 8 = 32.
            rb.printDashLine();
            String header = "";
            header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 10);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_qty), 6);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 8);
            rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 8));
            rb.printDashLine();

            for (Item it : items) {
                // The name is wrapped to 10 columns and the quantity, discounted price and line
                // amount follow on the same line.
                String line = rb.formatWrapped("", it.productName, 10, rb.getWidth());
                line = rb.formatAmountLine(line, it.quantity, 6);
                line = rb.formatWithAmount(line, it.priceWithTax, 8);
                line = rb.formatWithAmount(line, it.amountWithTax, 8);
                rb.printTrimmed(line);
                if (!TextUtils.isEmpty(it.note)) {
                    rb.printTrimmed(it.note);
                }
            }
        }
        rb.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder rb) {
        if (showExtendedColumns) {
            // Extended Mode
            rb.printDashLine();
            String header = "";
            // First header row widths: item 16 + tax 8 + price 9 + amount 9 = 42.
            header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 16);
            if (inPdv) {
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_tax_percent)+"%", 8);
            } else {
                header += ReportBuilder.padLeft("", 8);
            }
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 9);
            rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 9));

            header = ReportBuilder.repeat("", 1 + 3);
            // Second header row, over the quantity, original price and discount of each item's
            // second line.
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 12);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 18 - 4);
            header += ReportBuilder.padLeft("("+rb.getResourceString(R.string.report_discount)+"%)", 16);
            rb.printLine(header);

            rb.printDashLine();

            for (Item it : items) {
                String line = rb.formatWrapped("", it.productName, 16, rb.getWidth());
                if (!TextUtils.isEmpty(it.taxFactor) && inPdv) {
                    String[] taxFactors = TextUtils.split(it.taxFactor, ",");

                    if (taxFactors.length == 1) {
                        double taxFactor = Double.valueOf(taxFactors[0]) * 100;
                        line = rb.appendPercentList(line, percentFormat.format(taxFactor), 8);
                    } else {
                        for (int index = 0; index < taxFactors.length; index++) {
                            double taxFactor = Double.valueOf(taxFactors[index]) * 100;
                            taxFactors[index] = percentFormat.format(taxFactor);
                        }
                        line = rb.appendPercentList(line, TextUtils.join(" ", taxFactors), 8);
                    }
                } else {
                    line += ReportBuilder.padLeft("", 8);
                }
                // Unlike the narrow layout, the first line carries the discounted price with tax
                // before the line amount.
                line = rb.formatWithAmount(line, it.priceWithTax, 9);
                rb.printTrimmed(rb.formatWithAmount(line, it.amountWithTax, 9));

                // The quantity uses 8 columns here and the measure is again padded or cut to 4
                // characters.
                line = rb.formatAmountLine(ReportBuilder.repeat("", 1 + 3), it.quantity, 8);
                if (it.measure != null) {
                    line += (it.measure + "    ").substring(0, 4);
                } else {
                    line += "    ";
                }
                // The original price before any discount goes in 14 columns, under the second-row
                // price header.
                line = rb.formatWithAmount(line, it.originalPriceWithTax, 18 - 4);

                boolean hasPriceChanged = !it.discountFactor.roundToPrecision().equalTo(Money.ZERO);
                if (!hasPriceChanged) {
                    hasPriceChanged = !it.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems();
                }

                if (hasPriceChanged) {
                    // Same precedence and formatting as the narrow layout: the item factor is used
                    // over the invoice factor, and whole percents print without decimals.
                    Money itemDiscount = (it.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? it.invoiceDiscountFactor : it.discountFactor).multiply(Money.ONE_HUNDRED);
                    if (itemDiscount.remainder(Money.ONE).signum() == 0) {
                        itemDiscount = itemDiscount.roundToInteger();
                    } else {
                        itemDiscount = itemDiscount.roundToCents();
                    }
                    String discount = itemDiscount.toPlainString() + "%";
                    line += ReportBuilder.padLeftWith(discount, 16, ' ');
                }
                rb.printTrimmed(line);

                if(AppSettings.getCountry() == Country.MONTENEGRO && hasPriceChanged){
                    // Montenegro discount amount line, right-aligned to the full 42-column width.
                    line = rb.formatWithAmount("", it.originalPriceWithTax.multiply(it.quantity).multiply(it.discountFactor).negate().roundToCents(), 42);
                    rb.printLine(line);
                }

                // Without-tax lines for partner or subject invoices outside Montenegro, with
                // labels wrapped at 19 and amounts in 9.
                if (hasPartnerOrSubject && AppSettings.getCountry() != Country.MONTENEGRO) {
                    line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_price_without_tax2) + " :", 19);
                    line = rb.formatWithAmount(line, it.originalPrice, 9);
                    rb.printTrimmed(line);
                    line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_amount_without_tax2) + " :", 19);
                    line = rb.formatWithAmount(line, it.amount, 9);
                    rb.printTrimmed(line);
                }

                if (!TextUtils.isEmpty(it.note)) {
                    rb.printTrimmed(it.note);
                }
            }
        } else {
            // Compact medium header: item 12 + quantity 12 + price 9 + amount 9 = 42. The item
            // lines below split the same width as 17 + 7 + 9 + 9.
            rb.printDashLine();
            String header = "";
            header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 12);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 15 - 3);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 10 - 1);
            rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 10 - 1));
            rb.printDashLine();

            for (Item it : items) {
                String line = rb.formatWrapped("", it.productName, 17, rb.getWidth());
                // Quantity goes through formatWithAmount here, where the other compact layouts use
                // formatAmountLine.
                line = rb.formatWithAmount(line, it.quantity, 7);
                line = rb.formatWithAmount(line, it.priceWithTax, 9);
                line = rb.formatWithAmount(line, it.amountWithTax, 9);
                rb.printTrimmed(line);
                if (!TextUtils.isEmpty(it.note)) {
                    rb.printTrimmed(it.note);
                }
            }
        }
        rb.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder rb) {
        if (showExtendedColumns) {
            rb.printDashLine();

            String header;
            // Kosovo header: number 4 + barcode 10 + item 13 + quantity 10 + price without tax 17
            // + discount 8 + tax 8 + amount 10 = 80.
            if(AppSettings.getCountry() == Country.KOSOVO){
                header = "";
                header += ReportBuilder.padRight(rb.getResourceString(R.string.report_numbering), 7 - 3);
                header += ReportBuilder.padRight(rb.getResourceString(R.string.report_bar_code), 17 - 7);
                header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 23 - 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price_without_tax), 17);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_discount)+"%", 8);
                if (inPdv) {
                    header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_tax_percent)+"%", 8);
                } else {
                    header += ReportBuilder.padLeft("", 8);
                }
                rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 10));

                rb.printDashLine();
            } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
                // Montenegro header: item 20 + quantity 10 + price 10 + discount 17 + tax 13 +
                // amount 10 = 80. The item rows fill the discount and tax span as 20 + 10.
                header = ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 20);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_discount)+"%", 10 + 7);
                if (inPdv) {
                    header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_tax_percent)+"%", 10 + 3);
                } else {
                    header += ReportBuilder.padLeft("", 10 + 3);
                }
                rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 10));

                rb.printDashLine();
            } else {
                // Header for other countries: item 25 + quantity 10 + price 10 + discount 10 + tax
                // 10 + amount 15 = 80.
                header = ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 25);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_quantity), 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 10);
                header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_discount)+"%", 10);
                if (inPdv) {
                    header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_tax_percent)+"%", 10);
                } else {
                    header += ReportBuilder.padLeft("", 10);
                }
                rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 15));

                rb.printDashLine();
            }

            // Running row number, used only by the Kosovo layout; it is pre-incremented, so the
            // first item is numbered 1.
            int index = 0;

            for (Item it : items) {

                if(AppSettings.getCountry() == Country.KOSOVO) {
                    String line = rb.appendWrapped("", String.valueOf(++index), 7 - 3);

                    // A missing UPC code leaves 10 blank columns, so the name and later columns
                    // stay under their headers.
                    if(it.upcCode != null){
                        line = rb.appendWrapped(line, it.upcCode, 17 - 7);
                    } else {
                        line += ReportBuilder.padLeft("", 17 - 7);
                    }

                    line = rb.appendWrapped(line, it.productName, 23 - 10);
                    // Quantity in 7 plus the measure cut or padded to 3 fills the 10-column
                    // quantity header.
                    line = rb.formatAmountLine(line, it.quantity, 18 - 11);
                    if (it.measure != null) {
                        line += (it.measure + "   ").substring(0, 3);
                    } else {
                        line += "   ";
                    }

                    // Kosovo shows the original price without tax, matching its "price without
                    // tax" header; the other wide layouts show the original price with tax.
                    line = rb.formatWithAmount(line, it.originalPrice, 17);

                    boolean hasPriceChanged = !it.discountFactor.roundToPrecision().equalTo(Money.ZERO);
                    if (!hasPriceChanged) {
                        hasPriceChanged = !it.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems();
                    }

                    if (hasPriceChanged) {
                        Money itemDiscount = (it.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? it.invoiceDiscountFactor : it.discountFactor).multiply(Money.ONE_HUNDRED);
                        if (itemDiscount.remainder(Money.ONE).signum() == 0) {
                            itemDiscount = itemDiscount.roundToInteger();
                        } else {
                            itemDiscount = itemDiscount.roundToCents();
                        }
                        String discount = itemDiscount.toPlainString() + "%";
                        // The discount, or 8 blanks when there is none, keeps the tax column
                        // aligned.
                        line += ReportBuilder.padLeftWith(discount, 8, ' ');
                    } else{
                        line += ReportBuilder.padLeft("", 8);
                    }

                    if (!TextUtils.isEmpty(it.taxFactor) && inPdv) {
                        String[] taxFactors = TextUtils.split(it.taxFactor, ",");

                        if (taxFactors.length == 1) {
                            double taxFactor = Double.valueOf(taxFactors[0]) * 100;
                            line = rb.appendPercentList(line, percentFormat.format(taxFactor), 8);
                        } else {
                            for (int j = 0; j < taxFactors.length; j++) {
                                double taxFactor = Double.valueOf(taxFactors[j]) * 100;
                                taxFactors[j] = percentFormat.format(taxFactor);
                            }
                            line = rb.appendPercentList(line, TextUtils.join(" ", taxFactors), 8);
                        }
                    } else{
                        line += ReportBuilder.padLeft("", 8);
                    }

                    rb.printTrimmed(rb.formatWithAmount(line, it.amountWithTax, 10));

                    if (hasPartnerOrSubject && AppSettings.getCountry() != Country.KOSOVO) {
                        line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_price_without_tax2) + " :", 15);
                        line = rb.formatWithAmount(line, it.originalPrice, 10);
                        rb.printTrimmed(line);
                        line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_amount_without_tax2) + " :", 15);
                        line = rb.formatWithAmount(line, it.amount, 10);
                        rb.printTrimmed(line);
                    }

                    if (!TextUtils.isEmpty(it.note)) {
                        rb.printTrimmed(it.note);
                    }

                } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    // Montenegro row: name wrapped at 20, then quantity 7 + measure 3, then the
                    // original price with tax in 10.
                    String line = rb.formatAmountLine(rb.appendWrapped("", it.productName, 20), it.quantity, 11 - 4);
                    if (it.measure != null) {
                        line += (it.measure + "   ").substring(0, 3);
                    } else {
                        line += "   ";
                    }

                    line = rb.formatWithAmount(line, it.originalPriceWithTax, 20 - 10);

                    boolean hasPriceChanged = !it.discountFactor.roundToPrecision().equalTo(Money.ZERO);
                    if (!hasPriceChanged) {
                        hasPriceChanged = !it.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems();
                    }

                    if (hasPriceChanged) {
                        Money itemDiscount = (it.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? it.invoiceDiscountFactor : it.discountFactor).multiply(Money.ONE_HUNDRED);
                        if (itemDiscount.remainder(Money.ONE).signum() == 0) {
                            itemDiscount = itemDiscount.roundToInteger();
                        } else {
                            itemDiscount = itemDiscount.roundToCents();
                        }
                        String discount = itemDiscount.toPlainString() + "%";
                        if(AppSettings.getCountry() == Country.MONTENEGRO){
                            // The negated discount money is appended after the percent, e.g. "10%
                            // -2.00", and the whole text is left-padded into 20 columns.
                            discount += "  " + it.originalPriceWithTax.multiply(it.quantity).multiply(it.discountFactor).negate().roundToCents().toPlainString();
                        }
                        line += ReportBuilder.padLeftWith(discount, 20, ' ');
                    }else{
                        // Without a discount, 20 blanks keep the tax and amount columns in place.
                        line += ReportBuilder.padLeft("", 20);
                    }

                    if (!TextUtils.isEmpty(it.taxFactor) && inPdv) {
                        String[] taxFactors = TextUtils.split(it.taxFactor, ",");

                        if (taxFactors.length == 1) {
                            double taxFactor = Double.valueOf(taxFactors[0]) * 100;
                            line = rb.appendPercentList(line, percentFormat.format(taxFactor), 10);
                        } else {
                            for (int j = 0; j < taxFactors.length; j++) {
                                double taxFactor = Double.valueOf(taxFactors[j]) * 100;
                                taxFactors[j] = percentFormat.format(taxFactor);
                            }
                            line = rb.appendPercentList(line, TextUtils.join(" ", taxFactors), 10);
                        }
                    } else{
                        line += ReportBuilder.padLeft("", 10);
                    }

                    rb.printTrimmed(rb.formatWithAmount(line, it.amountWithTax, 10));

                    if (!TextUtils.isEmpty(it.note)) {
                        rb.printTrimmed(it.note);
                    }

                } else {
                    // Row for other countries: name wrapped at 25, then quantity 7 + measure 3 and
                    // the original price with tax in 10.
                    String line = rb.formatAmountLine(rb.appendWrapped("", it.productName, 25), it.quantity, 11 - 4);
                    if (it.measure != null) {
                        line += (it.measure + "   ").substring(0, 3);
                    } else {
                        line += "   ";
                    }

                    line = rb.formatWithAmount(line, it.originalPriceWithTax, 20 - 10);

                    boolean hasPriceChanged = !it.discountFactor.roundToPrecision().equalTo(Money.ZERO);
                    if (!hasPriceChanged) {
                        hasPriceChanged = !it.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems();
                    }

                    if (hasPriceChanged) {
                        Money itemDiscount = (it.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? it.invoiceDiscountFactor : it.discountFactor).multiply(Money.ONE_HUNDRED);
                        if (itemDiscount.remainder(Money.ONE).signum() == 0) {
                            itemDiscount = itemDiscount.roundToInteger();
                        } else {
                            itemDiscount = itemDiscount.roundToCents();
                        }
                        String discount = itemDiscount.toPlainString() + "%";
                        if(AppSettings.getCountry() == Country.MONTENEGRO){
                            line += ReportBuilder.padRight("(" + discount + ") " + it.originalPriceWithTax.multiply(it.quantity).multiply(it.discountFactor).negate().roundToCents(), 10);
                        } else {
                            // The discount percent is right-aligned in 10 under the discount
                            // header.
                            line += ReportBuilder.padLeftWith(discount, 10, ' ');
                        }
                    }else{
                        line += ReportBuilder.padLeft("", 10);
                    }

                    if (!TextUtils.isEmpty(it.taxFactor) && inPdv) {
                        String[] taxFactors = TextUtils.split(it.taxFactor, ",");

                        if (taxFactors.length == 1) {
                            double taxFactor = Double.valueOf(taxFactors[0]) * 100;
                            line = rb.appendPercentList(line, percentFormat.format(taxFactor), 10);
                        } else {
                            for (int j = 0; j < taxFactors.length; j++) {
                                double taxFactor = Double.valueOf(taxFactors[j]) * 100;
                                taxFactors[j] = percentFormat.format(taxFactor);
                            }
                            line = rb.appendPercentList(line, TextUtils.join(" ", taxFactors), 10);
                        }
                    } else{
                        line += ReportBuilder.padLeft("", 10);
                    }

                    // The line amount uses the wider 15-column amount field of this layout.
                    rb.printTrimmed(rb.formatWithAmount(line, it.amountWithTax, 15));

                    // Here the without-tax lines depend only on hasPartnerOrSubject, with labels
                    // wrapped at 20 and amounts in 15.
                    if (hasPartnerOrSubject) {
                        line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_price_without_tax2) + " :", 20);
                        line = rb.formatWithAmount(line, it.originalPrice, 15);
                        rb.printTrimmed(line);

                        line = rb.appendWrapped("  ", rb.getResourceString(R.string.report_amount_without_tax2) + " :", 20);
                        line = rb.formatWithAmount(line, it.amount, 15);
                        rb.printTrimmed(line);
                    }

                    if (!TextUtils.isEmpty(it.note)) {
                        rb.printTrimmed(it.note);
                    }
                }
            }
        } else {
            rb.printDashLine();
            // Compact wide header: code 10 + item 30 + quantity 10 + price 15 + amount 15 = 80.
            String header = ReportBuilder.padRight(rb.getResourceString(R.string.report_code), 17 - 7);
            header += ReportBuilder.padRight(rb.getResourceString(R.string.report_item), 40 - 10);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_qty), 25 - 15);
            header += ReportBuilder.padLeft(rb.getResourceString(R.string.report_price), 30 - 15);
            rb.printLine(header + ReportBuilder.padLeft(rb.getResourceString(R.string.report_amount), 15));
            rb.printDashLine();

            for (Item it : items) {
                // The product code is wrapped into 10 columns, then the name into 30, before the
                // numeric columns.
                String line = rb.appendWrapped(rb.appendWrapped("", it.code, 17 - 7), it.productName, 40 - 10);
                line = rb.formatAmountLine(line, it.quantity, 25 - 15);
                line = rb.formatWithAmount(line, it.priceWithTax, 30 - 15);
                line = rb.formatWithAmount(line, it.amountWithTax, 15);
                rb.printTrimmed(line);
                if (!TextUtils.isEmpty(it.note)) {
                    rb.printTrimmed(it.note);
                }
            }
        }

        rb.printEqualsLine();
        // Totals use the full 80 columns with a 15-column amount, so each label gets 65.
        printTotals(rb, 80, 15);
    }

    /**
     * Summary block: when there is a discount or a rounding difference, it prints the pre-discount
     * total, then each adjustment that applies, then an equals line. It always ends with the
     * amount to pay. For example, 100.00 before discount, a 90.00 line sum and a 90.05 invoice
     * total print 100.00, 10.00, 0.05 and then 90.05.
     */
    private void printTotals(ReportBuilder rb, int width, int amountWidth) {
        if (hasDiscount() || hasRounding()) {
            String label = rb.getResourceString(R.string.report_total);
            label += " " + rb.getResourceString(R.string.report_currency);
            String line = rb.appendWrapped("", label, width - amountWidth);
            line = rb.formatWithAmount(line, totalBeforeDiscount, amountWidth);
            rb.printTrimmed(line);

            if (hasDiscount()) {
                // The adjustment labels are upper-cased with the device's default locale, so
                // casing follows the system language.
                label = rb.getResourceString(R.string.report_discount).toUpperCase(Locale.getDefault());
                label += " " + rb.getResourceString(R.string.report_currency);
                line = rb.appendWrapped("", label, width - amountWidth);
                line = rb.formatWithAmount(line, discountAmount, amountWidth);
                rb.printTrimmed(line);
            }

            if (hasRounding()) {
                label = rb.getResourceString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault());
                label += " " + rb.getResourceString(R.string.report_currency);
                line = rb.appendWrapped("", label, width - amountWidth);
                line = rb.formatWithAmount(line, roundingDifference, amountWidth);
                rb.printTrimmed(line);
            }

            rb.printEqualsLine();
        }

        // The to-pay line prints the stored invoice total, not the recomputed line sum.
        String label = rb.getResourceString(R.string.report_to_pay);
        label += " " + rb.getResourceString(R.string.report_currency);
        String line = rb.appendWrapped("", label, width - amountWidth);
        line = rb.formatWithAmount(line, invoiceTotal, amountWidth);
        rb.printTrimmed(line);
    }

    /**
     * Resets the lists and totals, then runs the same select list with one of two filters: the
     * given id as a bound parameter, or, for null, the invoice with the highest id, with params
     * left null. discountAmount is not reset here and is overwritten at the end.
     */
    public void loadInvoice(Long invoiceId) {
        items = new ArrayList<>();
        invoiceTotal = Money.ZERO;
        totalBeforeDiscount = Money.ZERO;
        roundingDifference = Money.ZERO;

        String sql;
        String[] params = null;
        String paramInvoiceId;

        if (invoiceId != null) {
            paramInvoiceId = Long.toString(invoiceId);
            // amount_with_tax is the stored line total, while amount_with_tax_calculated,
            // original_amount_with_tax and amount are recomputed in SQL from quantity × the
            // matching unit price.
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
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
                    "\t\t  p.code," +
                    "\t\t  p.upc_code ";
            sql += "    FROM tRA_Move i";
            sql += "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id";
            sql += "   JOIN tRA_SetItem p ON p.product_id=ii.product_id ";

            sql += "WHERE i.invoice_id=? ";
            params = new String[]{paramInvoiceId};
        } else {
            sql = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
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
                    "\t\t  p.code," +
                    "\t\t  p.upc_code ";
            sql += "    FROM tRA_Move i";
            sql += "   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id";
            sql += "   JOIN tRA_SetItem p ON p.product_id=ii.product_id ";

            sql += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
        }

        // The three SQL products are passed through dividePrecision with this amount policy before
        // being stored or summed.
        Money amountPolicy = PolicyFactory.getInstance().getAmountPolicy();

        Money totalAmountWithTax = Money.ZERO;
        // The inner joins to the item and product tables mean an item whose product row is missing
        // does not appear, and an invoice with no items yields no rows.
        Cursor cursor = DbSession.getSession().getDatabase().rawQuery(sql, params);

        // With no rows, items stays empty and all totals stay zero, so printTotals would show only
        // a zero amount to pay.
        for(boolean exists = cursor.moveToFirst(); exists; exists = cursor.moveToNext()) {
            Item item = new Item();

            item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            item.measure = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorReader.getAmount(cursor, "quantity");
            item.originalPriceWithTax = CursorReader.getAmount(cursor, "original_price_with_tax");
            item.priceWithTax = CursorReader.getAmount(cursor, "price_with_tax");
            item.amountWithTax = CursorReader.getAmount(cursor, "amount_with_tax");
            item.discountFactor = CursorReader.getAmount(cursor, "discount_factor");
            item.invoiceDiscountFactor = CursorReader.getAmount(cursor, "invoice_discount_factor");
            item.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
            item.originalPrice = CursorReader.getAmount(cursor, "original_price");
            CursorReader.getAmount(cursor, "price");
            item.amount = CursorReader.getAmount(cursor, "amount");
            item.amount = item.amount.dividePrecision(amountPolicy);
            item.note = cursor.getString(cursor.getColumnIndex("acNote"));
            // Every row carries the same invoice-level flag, so the last row read decides inPdv.
            inPdv = CursorReader.getBoolean(cursor, "is_in_pdv");

            item.code = cursor.getString(cursor.getColumnIndex("code"));
            item.upcCode = cursor.getString(cursor.getColumnIndex("upc_code"));

            items.add(item);

            Money value = CursorReader.getAmount(cursor, "total_amount_with_tax");
            // The header total repeats on every row; assigning it (instead of adding) keeps the
            // invoice total from being multiplied by the row count.
            invoiceTotal = value;

            value = CursorReader.getAmount(cursor, "amount_with_tax_calculated");
            value = value.dividePrecision(amountPolicy);
            // Accumulates quantity × discounted price with tax instead of the stored line totals;
            // the rounding and discount figures are measured against this sum.
            totalAmountWithTax = totalAmountWithTax.add(value);

            value = CursorReader.getAmount(cursor, "original_amount_with_tax");
            value = value.dividePrecision(amountPolicy);
            totalBeforeDiscount = totalBeforeDiscount.add(value);
        }
        cursor.close();

        // Reuses the same filter for the three flag queries, a placeholder when an id was given
        // and the subquery otherwise, so the same params array (or null) matches the placeholders.
        final String idFilter = params != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)";
        boolean isInPdv = queryBooleanColumn("SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = " + idFilter + " ", params, "is_in_pdv");
        // These queries select the 'Y' literal only when a joined partner or subject row exists;
        // with no row, queryBooleanColumn returns false.
        boolean hasPartner = queryBooleanColumn("SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = " + idFilter + " ", params, "is_partner");
        boolean hasSubject = queryBooleanColumn("SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = " + idFilter + " ", params, "is_subject");

        // The partner or subject extras apply only to invoices in PDV; a partner on a non-PDV
        // invoice leaves the flag false.
        hasPartnerOrSubject = isInPdv && (hasPartner || hasSubject);

        // Example: 100.00 before discount and a 90.00 discounted sum give discountAmount 10.00; an
        // invoice total of 90.05 gives roundingDifference 0.05.
        discountAmount = totalBeforeDiscount.subtract(totalAmountWithTax).roundToStandardScale();
        roundingDifference = invoiceTotal.subtract(totalAmountWithTax).roundToPrecision();
        // Partner or subject invoices force the extended columns even when the printer setting is
        // off.
        showExtendedColumns = showExtendedColumns || hasPartnerOrSubject;
    }

    /**
     * Only a positive discount prints; a zero or negative difference, where prices rose above the
     * original, is left out of the totals.
     */
    private boolean hasDiscount() {
        return discountAmount != null && discountAmount.greaterThan(Money.ZERO);
    }

    /**
     * A rounding difference of either sign is shown; it is false before loadInvoice has set the
     * field.
     */
    private boolean hasRounding() {
        return roundingDifference != null && !roundingDifference.equalTo(Money.ZERO);
    }

    /**
     * Reads the named column from the first result row only and returns false when there are no
     * rows. The finally block closes the cursor on both the return and the exception paths.
     */
    private boolean queryBooleanColumn(String sql, String[] params, String columnName) {
        Cursor cursor = null;
        try {
            cursor = DbSession.getSession().getDatabase().rawQuery(sql, params);
            if (cursor.moveToFirst()) {
                return CursorReader.getBoolean(cursor, columnName);
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Plain holder for one printed invoice line, filled in loadInvoice. The string fields can be
     * null, and the print code allows for null measure, note and upcCode.
     */
    public class Item {
        public String measure;
        public String productName;
        public Money quantity;
        public Money originalPriceWithTax;
        public Money priceWithTax;
        public Money amountWithTax;
        /**
         * Discount as a fraction of the original price; the print code multiplies it by 100 for
         * display and by price × quantity for the Montenegro discount amount.
         */
        public Money discountFactor;
        /**
         * The invoice-wide discount factor, copied onto every item of the invoice; it is shown
         * only when the item has no discount of its own.
         */
        public Money invoiceDiscountFactor;
        /**
         * Raw comma-separated list of tax fractions, parsed only at print time, not at load.
         */
        public String taxFactor;
        public Money originalPrice;
        /**
         * Quantity × net price after dividePrecision; shown only on the partner or subject
         * without-tax lines.
         */
        public Money amount;
        public String note;

        public String code;
        public String upcCode;
    }
}
