/*
 * Turns one stored invoice into the item section of a printed receipt. The constructor loads the
 * Invoice2 record and the printer detail setting. loadItems must then run, because it fills items,
 * the totals and the inPdv and hasSubjectLink flags that every print method reads, and it can
 * switch useNewLayout on. printCompact, printWide and printFull write the same content to a
 * ReportBuilder with different column widths. The new layout gives a title chosen from the invoice
 * state, column headings, and per item a name and tax header, a price, quantity and amount line,
 * optional discount and original price lines, and the note; the old layout gives one name,
 * quantity, price and amount line per item.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.model.Invoice2;
import app.model.TaxEntity;
import app.money.BillingFactory;
import app.money.Money;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Invoice print report
 */
public class InvoiceReport3 extends ReportBase {
    /**
     * Whether the invoice is in the PDV regime, rewritten from each row in loadItems. It decides
     * isTaxable and whether tax factor percentages are printed in the new layout, and it stays
     * false until loadItems has read a row.
     */
    private boolean inPdv;

    /**
     * One printed item, filled from one query row by loadItems. Its Money fields hold cursor
     * values as read, except amount, which is scaled by the rounding policy. taxRef stays null
     * when isTaxable rejects the item's tax, and taxFactors keeps the raw comma-separated factor
     * text.
     */
    public class InvoiceItem {
        public String measureRef;
        public String productName;
        public Money quantity;
        public Money originalPriceWithTax;
        public Money priceWithTax;
        public Money amountWithTax;
        public String taxFactors;
        public Money originalPrice;
        public Money price;
        public Money amount;
        /**
         * Fractions, not percentages: the print methods multiply by one hundred, so a factor of
         * 0.15 prints as 15%.
         */
        public Money discountFactor;
        /**
         * Invoice-level factor, repeated on every item row of the same invoice; it is printed only
         * when the item's own factor rounds to zero and the invoice-discount setting is on.
         */
        public Money invoiceDiscountFactor;
        public String note;
        public String upcCode;
        public String taxRef;
    }

    /**
     * Filled by loadItems in query row order and null until then, so loadItems must run before any
     * print method.
     */
    public ArrayList<InvoiceItem> items;
    /**
     * Invoice header total with tax, taken from the last row read; it stays ZERO when the invoice
     * has no items.
     */
    public Money totalAmount;
    /**
     * Stored invoice total minus the sum of quantity times price with tax, rounded to the billing
     * precision; for example, a stored 100.00 against a computed 99.98 gives 0.02.
     */
    public Money roundingDifference;

    private final Invoice2 invoice;
    /**
     * Sum of original amounts with tax minus the sum of discounted amounts with tax, set at the
     * end of loadItems; original 120.00 against 100.00 gives 20.00.
     */
    private Money discountAmount;
    private Money totalOriginalAmount;
    /**
     * True when the invoice is in PDV and has a partner or a subject row; outside Montenegro it
     * adds the original price and amount lines under each item.
     */
    private boolean hasSubjectLink;
    /**
     * Starts from the printer detail setting and is forced on by loadItems when hasSubjectLink
     * holds.
     */
    private boolean useNewLayout;

    /**
     * Prints at least one and at most two decimals, so a factor of 0.2 prints as 20.0 and 0.125 as
     * 12.5.
     */
    private NumberFormat percentFormat = new DecimalFormat("#0.0#");
    /**
     * Set only by the two-argument constructor; in the new layout it selects the proforma titles.
     */
    private boolean proforma = false;

    /**
     * The invoice is loaded here; the items and flags load only in loadItems, which may still
     * override the layout read from the setting.
     */
    public InvoiceReport3(Long invoiceId) {
        useNewLayout = AppSettings.isPrinterMoreDetailsYn();
        invoice = Invoice2.findById(invoiceId);
    }

    public InvoiceReport3(Long invoiceId, boolean isProforma) {
        useNewLayout = AppSettings.isPrinterMoreDetailsYn();
        this.invoice = Invoice2.findById(invoiceId);
        this.proforma = isProforma;
    }

    /**
     * Whether the tax ref is shown: always when the invoice is in PDV, otherwise only for non-PDV taxes
     * @param taxRef tax ref
     * @return is shown
     */
    private boolean isTaxable(String taxRef) {
        // The result depends on inPdv as left by the current row in loadItems, so that field must
        // be set before this call.
        TaxEntity tax = TaxEntity.findByRef(taxRef);
        return inPdv || tax.taxType != TaxType.PDV;
    }

    //flag query
    private boolean queryFlag(String query, String[] arg, String columnName) {
        // Runs a single-value query and reads the named column of its first row as a boolean,
        // returning false when there are no rows. The finally block closes the cursor on both
        // returns and also when the query throws.
        Cursor cursor = null;
        try {
            DbSession dbSession = DbSession.getSession();
            cursor = dbSession.openDatabase().rawQuery(query, arg);
            if (cursor.moveToFirst()) {
                return CursorValues.readBoolean(cursor, columnName);
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void printCompact(ReportBuilder reportBuilder) {
        // useNewLayout has its final value only after loadItems; true picks the detailed layout
        // with title, tax data and discount lines, false the plain four-column table.
        if (useNewLayout) {
            //title
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING && !invoice.canceled) {
                // Serbian training invoices that are not canceled get their own title, and this
                // test runs before every other title rule.
                reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_qeardtach000000414));
            } else {
                // The branches are tried in order and at most one title is printed. Outside the
                // Serbian training case a proforma wins over the invoice type, and a canceled
                // training invoice gets its own title. A state that no branch matches, such as an
                // uncanceled training invoice outside Serbia, prints no title.
                if (invoice.invoiceType == InvoiceType.INVOICE && !proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_atting_invoice_message));
                } else if (proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_proforma_invoice_ask));
                } else if (invoice.canceled && !proforma && invoice.invoiceType != InvoiceType.TRAINING) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau));
                } else if (proforma && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau_proforma));
                } else if (invoice.invoiceType == InvoiceType.TRAINING && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_training_canceled_info));
                }
            }
            //start number
            String startNumberTitle = reportBuilder.getResourceString(R.string.const_start_number);
            // Only the heading text is written, padded right to 12 characters; the double line
            // then closes the header block.
            String completeLine = "";
            completeLine += ReportBuilder.padRight(startNumberTitle, 12);
            reportBuilder.addLine(completeLine);
            reportBuilder.appendDoubleLine();

            //column titles
            String sifra = reportBuilder.getResourceString(R.string.const_sifra);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String cenabp = reportBuilder.getResourceString(R.string.const_cenabp);
            String ukIznos = reportBuilder.getResourceString(R.string.const_uk_iznos);
            completeLine = "";
            // Headings are padded left to 1, 8, 9 and 12 for the compact layout; printWide and
            // printFull pad the same headings wider.
            completeLine += ReportBuilder.padLeft(sifra, 1);
            completeLine += ReportBuilder.padLeft(kolicina, 8);
            completeLine += ReportBuilder.padLeft(cenabp, 9);
            completeLine += ReportBuilder.padLeft(ukIznos, 12);
            reportBuilder.addLine(completeLine);

            //values
            for (InvoiceItem item : items) {
                //product name
                String productHeader = reportBuilder.formatWrapped("", item.productName, 12, reportBuilder.getLineWidth());

                //vat(%)
                String taxValue = "(" + item.taxRef + ")";
                // The product name, the tax ref in parentheses and the optional percentages are
                // built into one header string and added as a single trimmed line.
                productHeader = reportBuilder.appendWrapped(productHeader, taxValue, 6);

                //tax factor list(%)
                if (!TextUtils.isEmpty(item.taxFactors) && inPdv) {
                    // Factors are stored as comma-separated fractions and shown only when the
                    // invoice is in PDV. One factor is formatted directly; several are converted
                    // in place and joined by spaces, so "0.2,0.05" prints as "20.0 5.0". A
                    // non-numeric factor makes Double.valueOf throw NumberFormatException.
                    String factors[] = TextUtils.split(item.taxFactors, ",");
                    Double percent;
                    if (factors.length == 1) {
                        percent = Double.valueOf(factors[0]) * 100;
                        productHeader = reportBuilder.appendWrapped(productHeader, percentFormat.format(percent), 6);
                    } else {
                        for (int i = 0; i < factors.length; i++) {
                            percent = Double.valueOf(factors[i]) * 100;
                            factors[i] = percentFormat.format(percent);
                        }
                        productHeader = reportBuilder.appendWrapped(productHeader, TextUtils.join(" ", factors), 6);
                    }
                }
                reportBuilder.addTrimmedLine(productHeader);

                //price with tax x quantity = amount with tax
                String value = "";
                value += ReportBuilder.repeat("", 4);
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 11);
                // Quantity is printed through abs(), so its sign never shows, while price and
                // amount with tax are printed as stored.
                value = reportBuilder.appendAmount(value, item.quantity.abs(), 10);
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 11);
                reportBuilder.addTrimmedLine(value);

                //discount factor
                if (!item.discountFactor.roundToPrecision().equalTo(Money.ZERO) || (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    // The item factor wins, and the invoice factor is used only when the item
                    // factor rounds to zero. Whole percents lose their decimals: 0.15 gives 15%,
                    // while 0.125 gives 12.5 rounded to cents.
                    Money discountPercent = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
                    discountPercent = discountPercent.remainder(Money.ONE).signum() == 0 ? discountPercent.roundToInteger() : discountPercent.roundToCents();
                    value = discountPercent.toPlainString() + "%";
                    reportBuilder.addTrimmedLine(ReportBuilder.padLeftWith(value, 16, ' '));
                }

                //original price and amount
                if (hasSubjectLink && AppSettings.getCountry() != Country.MONTENEGRO) {
                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined151_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.originalPrice, 6);
                    reportBuilder.addTrimmedLine(value);

                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined172_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.amount, 6);
                    reportBuilder.addTrimmedLine(value);
                }

                //note
                if (!TextUtils.isEmpty(item.note)) {
                    // The note is printed as its own trimmed line, and an empty or null note
                    // prints nothing.
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        } else {
            // The old layout has no title, tax data, discount or original price lines; each item
            // is one line framed by dash lines.
            reportBuilder.appendDashLine();

            //column titles
            String nazivi = reportBuilder.getResourceString(R.string.const_naziv);
            String quantityTitle = reportBuilder.getResourceString(R.string.const_quantity_title);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String amountTitle = reportBuilder.getResourceString(R.string.const_amount_title);
            String completeLine = "";
            completeLine += ReportBuilder.padRight(nazivi, 6);
            completeLine += ReportBuilder.padLeft(quantityTitle, 6);
            completeLine += ReportBuilder.padLeft(kolicina, 6);
            completeLine += ReportBuilder.padLeft(amountTitle, 6);
            reportBuilder.addLine(completeLine);
            reportBuilder.appendDashLine();

            //values
            int lines = 1;
            for (InvoiceItem item : items) {
                //product name
                String value = "";
                value = reportBuilder.formatWrapped(value, item.productName, lines, reportBuilder.getLineWidth());
                //Quantity
                value = reportBuilder.formatAmountColumn(value, item.quantity, 7);
                //Price
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 9);
                //Amount
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 9);
                reportBuilder.addTrimmedLine(value);

                if (!TextUtils.isEmpty(item.note)) {
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        }
        // The closing dash line is written in both layouts, also when items is empty.
        reportBuilder.appendDashLine();
    }

    @Override
    public void printWide(ReportBuilder reportBuilder) {
        // Follows the same steps as printCompact with wider columns; the only extra content is the
        // Montenegro discount amount line.
        if (useNewLayout) {
            //title
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING && !invoice.canceled) {
                reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_qeardtach000000414));
            } else {
                if (invoice.invoiceType == InvoiceType.INVOICE && !proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_atting_invoice_message));
                } else if (proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_proforma_invoice_ask));
                } else if (invoice.canceled && !proforma && invoice.invoiceType != InvoiceType.TRAINING) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau));
                } else if (proforma && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau_proforma));
                } else if (invoice.invoiceType == InvoiceType.TRAINING && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_training_canceled_info));
                }
            }
            //start number
            String startNumberTitle = reportBuilder.getResourceString(R.string.const_start_number);
            String completeLine = "";
            completeLine += ReportBuilder.padRight(startNumberTitle, 12);
            reportBuilder.addLine(completeLine);
            reportBuilder.appendDoubleLine();

            //column titles
            String sifra = reportBuilder.getResourceString(R.string.const_sifra);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String cenabp = reportBuilder.getResourceString(R.string.const_cenabp);
            String ukIznos = reportBuilder.getResourceString(R.string.const_uk_iznos);
            completeLine = "";
            completeLine += ReportBuilder.padLeft(sifra, 1);
            completeLine += ReportBuilder.padLeft(kolicina, 11);
            completeLine += ReportBuilder.padLeft(cenabp, 11);
            completeLine += ReportBuilder.padLeft(ukIznos, 17);
            reportBuilder.addLine(completeLine);

            //values
            for (InvoiceItem item : items) {
                //product name
                String productHeader = reportBuilder.formatWrapped("", item.productName, 12, reportBuilder.getLineWidth());

                //vat(%)
                String taxValue = "(" + item.taxRef + ")";
                productHeader = reportBuilder.appendWrapped(productHeader, taxValue, 6);

                //tax factor list(%)
                if (!TextUtils.isEmpty(item.taxFactors) && inPdv) {
                    String factors[] = TextUtils.split(item.taxFactors, ",");
                    Double percent;
                    if (factors.length == 1) {
                        percent = Double.valueOf(factors[0]) * 100;
                        productHeader = reportBuilder.appendWrapped(productHeader, percentFormat.format(percent), 6);
                    } else {
                        for (int i = 0; i < factors.length; i++) {
                            percent = Double.valueOf(factors[i]) * 100;
                            factors[i] = percentFormat.format(percent);
                        }
                        productHeader = reportBuilder.appendWrapped(productHeader, TextUtils.join(" ", factors), 6);
                    }
                }
                reportBuilder.addTrimmedLine(productHeader);

                //price with tax x quantity = amount with tax
                String value = "";
                value += ReportBuilder.repeat("", 4);
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 14);
                // Quantity goes through abs() here too, with the price and amount columns widened
                // to 14 and 16.
                value = reportBuilder.appendAmount(value, item.quantity.abs(), 12);
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 16);
                reportBuilder.addTrimmedLine(value);

                //discount factor
                boolean isShowDiscount = !item.discountFactor.roundToPrecision().equalTo(Money.ZERO) || (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems());
                if (isShowDiscount) {
                    Money discountPercent = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
                    discountPercent = discountPercent.remainder(Money.ONE).signum() == 0 ? discountPercent.roundToInteger() : discountPercent.roundToCents();
                    value = discountPercent.toPlainString() + "%";
                    reportBuilder.addTrimmedLine(ReportBuilder.padLeftWith(value, 16, ' '));
                }

                if (AppSettings.getCountry() == Country.MONTENEGRO && isShowDiscount) {
                    // The amount is original price with tax times quantity times the item's own
                    // discount factor, negated and rounded to cents: 10.00 × 2 × 0.1 gives -2.00.
                    // It is placed in a 42-wide column and added with addLine rather than
                    // addTrimmedLine.
                    value = reportBuilder.formatAmountColumn("", item.originalPriceWithTax.multiply(item.quantity).multiply(item.discountFactor).negate().roundToCents(), 42);
                    reportBuilder.addLine(value);
                }

                //original price and amount
                if (hasSubjectLink && AppSettings.getCountry() != Country.MONTENEGRO) {
                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined151_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.originalPrice, 9);
                    reportBuilder.addTrimmedLine(value);

                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined172_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.amount, 9);
                    reportBuilder.addTrimmedLine(value);
                }

                //note
                if (!TextUtils.isEmpty(item.note)) {
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        } else {
            // The old wide layout pads the headings to 12, 12, 9 and 9, but the value columns keep
            // the compact widths of 7, 9 and 9.
            reportBuilder.appendDashLine();
            //column titles
            String nazivi = reportBuilder.getResourceString(R.string.const_naziv);
            String quantityTitle = reportBuilder.getResourceString(R.string.const_quantity_title);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String amountTitle = reportBuilder.getResourceString(R.string.const_amount_title);
            String completeLine = "";
            completeLine += ReportBuilder.padRight(nazivi, 12);
            completeLine += ReportBuilder.padLeft(quantityTitle, 12);
            completeLine += ReportBuilder.padLeft(kolicina, 9);
            completeLine += ReportBuilder.padLeft(amountTitle, 9);
            reportBuilder.addLine(completeLine);

            reportBuilder.appendDashLine();

            //values
            int lines = 17;
            for (InvoiceItem item : items) {
                //product name
                String value = "";
                value = reportBuilder.formatWrapped(value, item.productName, lines, reportBuilder.getLineWidth());
                //Quantity
                value = reportBuilder.formatAmountColumn(value, item.quantity, 7);
                //Price
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 9);
                //Amount
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 9);
                reportBuilder.addTrimmedLine(value);

                if (!TextUtils.isEmpty(item.note)) {
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        }
        reportBuilder.appendDashLine();
    }

    @Override
    public void printFull(ReportBuilder reportBuilder) {
        // Follows the same steps as printCompact with the widest columns; the tax ref and factors
        // are appended with 4 instead of 6.
        if (useNewLayout) {
            //title
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING && !invoice.canceled) {
                reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_qeardtach000000414));
            } else {
                if (invoice.invoiceType == InvoiceType.INVOICE && !proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_atting_invoice_message));
                } else if (proforma && !invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_proforma_invoice_ask));
                } else if (invoice.canceled && !proforma && invoice.invoiceType != InvoiceType.TRAINING) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau));
                } else if (proforma && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_reta_akyau_proforma));
                } else if (invoice.invoiceType == InvoiceType.TRAINING && invoice.canceled) {
                    reportBuilder.addDashTitle(reportBuilder.getResourceString(R.string.const_training_canceled_info));
                }
            }
            //start number
            String startNumberTitle = reportBuilder.getResourceString(R.string.const_start_number);
            String completeLine = "";
            completeLine += ReportBuilder.padRight(startNumberTitle, 12);
            reportBuilder.addLine(completeLine);
            reportBuilder.appendDoubleLine();

            //column titles
            String sifra = reportBuilder.getResourceString(R.string.const_sifra);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String cenabp = reportBuilder.getResourceString(R.string.const_cenabp);
            String ukIznos = reportBuilder.getResourceString(R.string.const_uk_iznos);
            completeLine = "";
            completeLine += ReportBuilder.padLeft(sifra, 1);
            completeLine += ReportBuilder.padLeft(kolicina, 37);
            completeLine += ReportBuilder.padLeft(cenabp, 18);
            completeLine += ReportBuilder.padLeft(ukIznos, 22);
            reportBuilder.addLine(completeLine);

            //values
            for (InvoiceItem item : items) {
                //product name
                String productHeader = reportBuilder.formatWrapped("", item.productName, 12, reportBuilder.getLineWidth());

                //vat(%)
                String taxValue = "(" + item.taxRef + ")";
                productHeader = reportBuilder.appendWrapped(productHeader, taxValue, 4);

                //tax factor list(%)
                if (!TextUtils.isEmpty(item.taxFactors) && inPdv) {
                    String factors[] = TextUtils.split(item.taxFactors, ",");
                    Double percent;
                    if (factors.length == 1) {
                        percent = Double.valueOf(factors[0]) * 100;
                        productHeader = reportBuilder.appendWrapped(productHeader, percentFormat.format(percent), 4);
                    } else {
                        for (int i = 0; i < factors.length; i++) {
                            percent = Double.valueOf(factors[i]) * 100;
                            factors[i] = percentFormat.format(percent);
                        }
                        productHeader = reportBuilder.appendWrapped(productHeader, TextUtils.join(" ", factors), 4);
                    }
                }
                reportBuilder.addTrimmedLine(productHeader);

                //price with tax x quantity = amount with tax
                String value = "";
                value += ReportBuilder.repeat("", 4);
                // Price, quantity and amount columns widen to 40, 19 and 21 on the full-width
                // paper, matching the wider heading padding above.
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 40);
                value = reportBuilder.appendAmount(value, item.quantity.abs(), 19);
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 21);
                reportBuilder.addTrimmedLine(value);

                //discount factor
                if (!item.discountFactor.roundToPrecision().equalTo(Money.ZERO) || (!item.invoiceDiscountFactor.roundToPrecision().equalTo(Money.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    Money discountPercent = (item.discountFactor.roundToPrecision().equalTo(Money.ZERO) ? item.invoiceDiscountFactor : item.discountFactor).multiply(Money.ONE_HUNDRED);
                    discountPercent = discountPercent.remainder(Money.ONE).signum() == 0 ? discountPercent.roundToInteger() : discountPercent.roundToCents();
                    value = discountPercent.toPlainString() + "%";
                    reportBuilder.addTrimmedLine(ReportBuilder.padLeftWith(value, 16, ' '));
                }

                //original price and amount
                if (hasSubjectLink && AppSettings.getCountry() != Country.MONTENEGRO) {
                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined151_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.originalPrice, 9);
                    reportBuilder.addTrimmedLine(value);

                    value = "  ";
                    value = reportBuilder.appendWrapped(value, reportBuilder.getResourceString(R.string.const_undefined172_text) + " :", 19);
                    value = reportBuilder.formatAmountColumn(value, item.amount, 9);
                    reportBuilder.addTrimmedLine(value);
                }

                //note
                if (!TextUtils.isEmpty(item.note)) {
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        } else {
            // The old full layout is built the same way as the old wide layout, with the same
            // widths and the same lines value of 17.
            reportBuilder.appendDashLine();

            //column titles
            String nazivi = reportBuilder.getResourceString(R.string.const_naziv);
            String quantityTitle = reportBuilder.getResourceString(R.string.const_quantity_title);
            String kolicina = reportBuilder.getResourceString(R.string.const_kolicina);
            String amountTitle = reportBuilder.getResourceString(R.string.const_amount_title);
            String completeLine = "";
            completeLine += ReportBuilder.padRight(nazivi, 12);
            completeLine += ReportBuilder.padLeft(quantityTitle, 12);
            completeLine += ReportBuilder.padLeft(kolicina, 9);
            completeLine += ReportBuilder.padLeft(amountTitle, 9);
            reportBuilder.addLine(completeLine);
            reportBuilder.appendDashLine();

            //values
            int lines = 17;
            for (InvoiceItem item : items) {
                //product name
                String value = "";
                value = reportBuilder.formatWrapped(value, item.productName, lines, reportBuilder.getLineWidth());
                //Quantity
                value = reportBuilder.formatAmountColumn(value, item.quantity, 7);
                //Price
                value = reportBuilder.formatAmountColumn(value, item.priceWithTax, 9);
                //Amount
                value = reportBuilder.formatAmountColumn(value, item.amountWithTax, 9);
                reportBuilder.addTrimmedLine(value);

                if (!TextUtils.isEmpty(item.note)) {
                    reportBuilder.addTrimmedLine(item.note);
                }
            }
        }

        reportBuilder.appendDashLine();
    }

    /**
     * Reads the invoice items and totals, then the flags that decide the extra lines; a null id
     * selects the invoice with the highest invoice_id. The list and totals are reset first, so a
     * second call replaces them, but useNewLayout, once forced on, stays on.
     */
    public void loadItems(Long invoiceId) {
        items = new ArrayList<>();

        totalAmount = Money.ZERO;
        Money totalAmountWithTaxCalculated = Money.ZERO;
        totalOriginalAmount = Money.ZERO;
        roundingDifference = Money.ZERO;

        String query;
        String arg[] = null;
        // Both queries are the same except for their filter: a given id is bound as a parameter,
        // while the null case uses a MAX subquery and leaves arg null.
        if (invoiceId != null) {
            query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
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
                    "\t\t  p.upc_code," +
                    "          t.tax_ref " +
                    " FROM tRA_Move i " +
                    "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                    "  JOIN tRA_SetItem p ON p.product_id=ii.product_id " +
                    "  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=ii.tax_group_id " +
                    "  JOIN tRA_SetTax t on t.tax_id=tgt.tax_id ";

            // The taxes come from the item's own tax group, and grouping keeps one row per item
            // (the ref of one of its taxes when the group holds several).
            query += "WHERE i.invoice_id=? GROUP BY ii.invoice_item_id ";
            arg = new String[]{Long.toString(invoiceId)};
        } else {
            query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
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
                    "\t\t  p.upc_code," +
                    "          t.tax_ref " +
                    " FROM tRA_Move i " +
                    "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                    "  JOIN tRA_SetItem p ON p.product_id=ii.product_id " +
                    "  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=ii.tax_group_id " +
                    "  JOIN tRA_SetTax t on t.tax_id=tgt.tax_id ";
            query += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") GROUP BY ii.invoice_item_id ";
        }

        // Values that the SQL forms as a product of two columns (quantity times a price) are
        // divided by this rounding policy amount with dividePrecision; columns read straight from
        // the tables are used as stored.
        Money precision = BillingFactory.createRoundingPolicy().getAmount();

        // An empty result skips the loop and leaves items empty and all totals at ZERO; the cursor
        // is closed after the loop.
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(query, arg);
        boolean hasItems = cursor.moveToFirst();
        while (hasItems) {
            InvoiceItem item = new InvoiceItem();
            String taxRef = cursor.getString(cursor.getColumnIndex("tax_ref"));
            // The field is overwritten on every row, before isTaxable reads it. The print methods
            // later use the value from the last row, which is the same for all rows of one invoice.
            inPdv = CursorValues.readBoolean(cursor, "is_in_pdv");
            // When isTaxable rejects the tax, taxRef is left null on the item, while the rest of
            // the item is still filled and printed.
            if (isTaxable(taxRef)) {
                item.taxRef = taxRef;
            }
            item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            item.measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorValues.readEntity(cursor, "quantity");
            item.originalPriceWithTax = CursorValues.readEntity(cursor, "original_price_with_tax");
            item.priceWithTax = CursorValues.readEntity(cursor, "price_with_tax");
            item.amountWithTax = CursorValues.readEntity(cursor, "amount_with_tax");
            item.discountFactor = CursorValues.readEntity(cursor, "discount_factor");
            item.invoiceDiscountFactor = CursorValues.readEntity(cursor, "invoice_discount_factor");
            item.taxFactors = cursor.getString(cursor.getColumnIndex("tax_factor"));
            item.originalPrice = CursorValues.readEntity(cursor, "original_price");
            item.price = CursorValues.readEntity(cursor, "price");
            item.amount = CursorValues.readEntity(cursor, "amount").dividePrecision(precision);
            item.note = cursor.getString(cursor.getColumnIndex("acNote"));
            item.upcCode = cursor.getString(cursor.getColumnIndex("upc_code"));
            items.add(item);
            // The header total repeats on every row of the invoice, so keeping the last one is
            // enough, while the two sums below grow with each row.
            totalAmount = CursorValues.readEntity(cursor, "total_amount_with_tax");
            totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(CursorValues.readEntity(cursor, "amount_with_tax_calculated").dividePrecision(precision));
            totalOriginalAmount = totalOriginalAmount.add(CursorValues.readEntity(cursor, "original_amount_with_tax").dividePrecision(precision));

            hasItems = cursor.moveToNext();
        }
        cursor.close();

        // Reuses arg so the flag queries select the same invoice as the item query: "?" with the
        // bound id, or the same MAX subquery when arg is null.
        final String idFilter = arg != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)";
        // This local flag comes from the invoice header rather than from the item rows, so it is
        // set even when the invoice has no items, and it feeds only hasSubjectLink.
        boolean inPdv = queryFlag("SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = " + idFilter + " ", arg, "is_in_pdv");
        // Each query returns the text 'Y' when its join or table has a matching row, and queryFlag
        // reads that column as a boolean; no row gives false.
        boolean partner = queryFlag("SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = " + idFilter + " ", arg, "is_partner");
        boolean subject = queryFlag("SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = " + idFilter + " ", arg, "is_subject");

        hasSubjectLink = inPdv && (partner || subject);

        // Both differences use the sums built in the loop. For example, original 120.00 against
        // discounted 100.00 gives discountAmount 20.00, and a stored total of 100.00 against 99.98
        // gives a roundingDifference of 0.02.
        discountAmount = totalOriginalAmount.subtract(totalAmountWithTaxCalculated).roundToStandardScale();
        roundingDifference = totalAmount.subtract(totalAmountWithTaxCalculated).roundToPrecision();

        // Forces the detailed layout when hasSubjectLink holds, because only the new-layout
        // branches print the original price and amount lines; this line never turns the layout
        // off.
        useNewLayout = useNewLayout || hasSubjectLink;
    }
}
