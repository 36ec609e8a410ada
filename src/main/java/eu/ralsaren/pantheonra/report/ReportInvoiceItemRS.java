/*
 * Loads the line items of one invoice, or of the newest invoice when no id is given, and prints
 * them as the item section of a receipt at three paper widths. reportQuery must run first: it
 * fills items, the totals, the discount and rounding difference, and the flags is_in_pdv,
 * show_netto_values and printMoreDetails. prepareFor32, prepareFor42 and prepareFor80 then only
 * read that state and write lines into the ReportBuilder. Their detailed layout also reads the
 * type and canceled flag of the invoice loaded by an id constructor. addSumRows prints the totals
 * block from the same fields.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Invoice;
import app.model.TaxEntity;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.TaxType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the queried item rows and totals between reportQuery and the width-specific prepare
 * methods, so one instance serves one invoice at a time.
 */
public class ReportInvoiceItemRS extends BaseReport {

    /**
     * One entry per invoice item row, in cursor order. reportQuery replaces it on every call, and
     * the test methods replace it with a single sample item.
     */
    public ArrayList<StavkaRacuna> items;
    /**
     * Read from settings once, when the object is built. reportQuery can only switch it on, never
     * off, so a second call keeps a true value.
     */
    private boolean printMoreDetails = AppSettings.isPrinterMoreDetailsYn();
    /**
     * Prints at least one and at most two decimals, so 9.5 gives "9.5" and 20 gives "20.0".
     */
    private NumberFormat nf = new DecimalFormat("#0.0#");
    /**
     * Null with the no-argument constructor. The detailed layouts read its invoice_type and
     * is_canceled to pick the heading label.
     */
    private final Invoice invoice;
    /**
     * Selects the copy variants of the sale and refund heading labels.
     */
    private boolean isCopy = false;
    /**
     * Taken from the invoice row joined into every item row, so after the loop it holds the
     * invoice's flag. It stays false when the invoice has no items.
     */
    private boolean is_in_pdv;
    private boolean show_netto_values;
    /**
     * The invoice's stored total, not a sum of the items. The gap between the two becomes
     * roundingDifference.
     */
    public BDecimal totalAmountWithTax;
    /**
     * Sum of quantity × original_price_with_tax over all items, each product divided by the
     * configured divisor.
     */
    private BDecimal originalTotalAmountWithTax;
    /**
     * originalTotalAmountWithTax minus the summed quantity × price_with_tax. It is positive when
     * prices were lowered from their originals.
     */
    private BDecimal totalDiscountWithTax;
    /**
     * Stored invoice total minus the summed quantity × price_with_tax, rounded with roundP.
     */
    public BDecimal roundingDifference;

    public ReportInvoiceItemRS() {
        invoice = null;
    }

    /**
     * Only loads the invoice used for the heading labels. The items still come from the id passed
     * to reportQuery, so callers pass the same id to both.
     */
    public ReportInvoiceItemRS(Long invoiceId) {
        invoice = Invoice.get(invoiceId);
    }

    public ReportInvoiceItemRS(Long invoiceId, boolean isCopy) {
        invoice = Invoice.get(invoiceId);
        this.isCopy = isCopy;
    }

    /**
     * A null invoice_id selects the invoice with the highest invoice_id. All totals are reset
     * first, so calling it again does not add to earlier sums.
     */
    public void reportQuery(Long invoice_id) {

        items = new ArrayList<>();
        totalAmountWithTax = BDecimal.ZERO;
        originalTotalAmountWithTax = BDecimal.ZERO;
        roundingDifference = BDecimal.ZERO;
        // Running sum of quantity × price_with_tax. It is compared against both the original total
        // and the stored total.
        BDecimal totalAmountWithTaxCalculated = BDecimal.ZERO;

        // amount_with_tax is the stored item total, while amount_with_tax_calculated recomputes
        // quantity × price_with_tax. Keeping both lets the stored invoice total be checked against
        // the recomputed one.
        String sql = "SELECT "
                + "ii.product_name, "
                + "ii.quantity, "
                + "ii.price_with_tax, "
                + "ii.original_price_with_tax, "
                + "ii.total_price_with_tax amount_with_tax, "
                + "ii.quantity * ii.price_with_tax amount_with_tax_calculated, "
                + "ii.quantity * ii.original_price_with_tax original_amount_with_tax, "
                + "ii.discount_factor, "
                + "ii.measure_ref, "
                + "i.discount_factor as invoice_discount_factor, "
                + "ii.tax_factor, "
                + "ii.original_price, "
                + "ii.price, "
                + "ii.acNote, "
                + "ii.quantity * ii.price amount, "
                + "i.total_amount_with_tax total_amount_with_tax"
                + ", i.is_in_pdv"
                + ", p.upc_code "
                + ", t.tax_ref "
                + " FROM tRA_Move i "
                + "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "
                + "  JOIN tRA_SetItem p ON p.product_id=ii.product_id "
                + "  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=ii.tax_group_id "
                + "  JOIN tRA_SetTax t on t.tax_id=tgt.tax_id ";

        // One slot for the single "?" placeholder. The same array is reused for the three
        // follow-up queries, which use the same filter.
        String[] args = {null};

        // The taxes come from the item's own tax group, and grouping keeps one row per item (the ref
        // of one of its taxes when the group holds several).
        if (invoice_id != null) {
            sql = sql + "WHERE i.invoice_id=? GROUP BY ii.invoice_item_id ";
            args[0] = Long.toString(invoice_id);
        } else {
            // With the subselect there is no placeholder, so the argument array must be null
            // rather than holding a null value.
            sql = sql + "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) GROUP BY ii.invoice_item_id ";
            args = null;
        }
        // Products computed in SQL (amount and the two summed amounts) are divided by this divisor
        // with divP. The stored prices and totals read straight from columns are not divided.
        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        DbSession dbSession = DbSession.getSession();
        Cursor cur = dbSession.soloDb().rawQuery(sql, args);
        // Stops at the first false from moveToFirst or moveToNext. An empty result leaves items
        // empty and every total at zero.
        for (boolean hasItems = cur.moveToFirst(); hasItems; hasItems = cur.moveToNext()) {
            StavkaRacuna sr = new StavkaRacuna();
            // Must be assigned before checkIfTaxApplicable below, because that method reads this
            // field rather than taking it as a parameter.
            is_in_pdv = DbUtil.getBoolean(cur, "is_in_pdv");
            String tax_ref = cur.getString(cur.getColumnIndex("tax_ref"));
            // When the check fails, sr.tax_ref stays null for this item.
            if(checkIfTaxApplicable(tax_ref)) {
                sr.tax_ref = tax_ref;
            }
            sr.name = cur.getString(cur.getColumnIndex("product_name"));
            sr.measure_ref = cur.getString(cur.getColumnIndex("measure_ref"));
            sr.quantity = DbUtil.getBDecimal0(cur, "quantity");
            sr.original_price_with_tax = DbUtil.getBDecimal0(cur, "original_price_with_tax");
            sr.price_with_tax = DbUtil.getBDecimal0(cur, "price_with_tax");
            sr.amount_with_tax = DbUtil.getBDecimal0(cur, "amount_with_tax");
            sr.discount_factor = DbUtil.getBDecimal0(cur, "discount_factor");
            sr.invoice_discount_factor = DbUtil.getBDecimal0(cur, "invoice_discount_factor");
            sr.tax_factor = cur.getString(cur.getColumnIndex("tax_factor"));
            sr.original_price = DbUtil.getBDecimal0(cur, "original_price");
            sr.price = DbUtil.getBDecimal0(cur, "price");
            // Only this amount is scaled by the divisor. amount_with_tax on the same row keeps the
            // stored value as read.
            sr.amount = DbUtil.getBDecimal0(cur, "amount").divP(divisor);
            sr.note = cur.getString(cur.getColumnIndex("acNote"));
            sr.bar_code = cur.getString(cur.getColumnIndex("upc_code"));
            items.add(sr);
            // Every row carries the same invoice total, so reassigning it per row leaves that
            // invoice value.
            totalAmountWithTax = DbUtil.getBDecimal0(cur, "total_amount_with_tax");
            totalAmountWithTaxCalculated = totalAmountWithTaxCalculated.add(DbUtil.getBDecimal0(cur, "amount_with_tax_calculated").divP(divisor));
            originalTotalAmountWithTax = originalTotalAmountWithTax.add(DbUtil.getBDecimal0(cur, "original_amount_with_tax").divP(divisor));
        }

        // Closed before the follow-up queries, each of which opens and closes its own cursor.
        cur.close();

        // Repeats the first query's filter, so args (one id or null) still matches the number of
        // placeholders.
        final String idFilter = invoice_id != null ? "?" : "(SELECT MAX(invoice_id) FROM tRA_Move)";
        sql = "SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = " + idFilter + " ";
        // The helper returns false when no row comes back, so a missing invoice counts as not in
        // PDV.
        boolean fromDbIsInPdv = getBooleanFromDb(sql, args, "is_in_pdv");
        sql = "SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = " + idFilter + " ";
        // A row exists only when the invoice's partner_id joins a partner record, and its constant
        // 'Y' is read as true.
        boolean fromDbIsPartner = getBooleanFromDb(sql, args, "is_partner");
        sql = "SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = " + idFilter + " ";
        boolean fromDbIsSubject = getBooleanFromDb(sql, args, "is_subject");

        // Net prices are printed only for an invoice in PDV that also has a partner or a subject
        // row. Example: in PDV with no partner but a subject row gives true.
        show_netto_values = fromDbIsInPdv && (fromDbIsPartner || fromDbIsSubject);

        // Example: originals sum to 120.00 and current prices to 108.00, so the discount is 12.00,
        // rounded with roundI.
        totalDiscountWithTax = originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();
        // Example: stored total 108.00 against a recomputed 107.98 gives a rounding difference of
        // 0.02.
        roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();

        // The ternary binds after the ||, so this equals printMoreDetails || show_netto_values:
        // showing net values forces the detailed layout.
        printMoreDetails = printMoreDetails || show_netto_values ? true : false;
    }

    /**
     * Hides PDV-type tax refs on invoices that are not in PDV. Taxes of any other type are always
     * kept.
     */
    private boolean checkIfTaxApplicable(String tax_ref) {
        app.model.TaxEntity tax;
        tax = TaxEntity.findByRef(tax_ref);
        // is_in_pdv is the field as it stands when this is called; reportQuery assigns it from
        // each row just before this check.
        return is_in_pdv || (tax.taxType != TaxType.PDV);
    }

    /**
     * Returns false when the query yields no row. Otherwise it returns the column read as a
     * boolean. The finally block closes the cursor on every path, including when reading throws.
     */
    private boolean getBooleanFromDb(String sql, String[] args, String column_name) {
        DbSession dbSession = DbSession.getSession();
        Cursor cur = null;
        try {
            cur = dbSession.soloDb().rawQuery(sql, args);
            if (!cur.moveToFirst()) {
                return false;
            }
            return DbUtil.getBoolean(cur, column_name);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Fills one sample item with a long name that includes accented letters, plus quantity, price
     * and amount, and prints it at 32-column width. Fields that are not set stay null.
     */
    public void testPrepareFor32(ReportBuilder rb) {
        items = new ArrayList<>();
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
     * Same check for 42 columns, with larger numbers to test whether the price, quantity and total
     * columns hold them.
     */
    public void testPrepareFor42(ReportBuilder rb) {
        items = new ArrayList<>();
        StavkaRacuna sr = new StavkaRacuna();
        sr.name = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
        sr.quantity = new BDecimal(12345.67);
        sr.price_with_tax = new BDecimal(123456.78);
        sr.amount_with_tax = new BDecimal(123456.78);
        items.add(sr);
        totalAmountWithTax = new BDecimal(1234567890.12);
        prepareFor42(rb);
    }

    /**
     * With printMoreDetails it prints a heading label, a header and per item a name line, a price
     * line and optional discount, net and note lines. Otherwise it prints one compact line per
     * item. Both paths end with a closing line.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) {
        String info;
        if (printMoreDetails) {
            // The first matching branch wins. Example: a canceled training copy fails the first
            // five tests and gets the training refund label. A training invoice that is not
            // canceled, not a copy and outside Serbia matches no branch and gets no label.
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING && !invoice.is_canceled) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_fiscal_training_sale));
            } else if (invoice.invoice_type == InvoiceType.INVOICE && isCopy == false && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_normal_sale));
            } else if (isCopy == true && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_sale));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && invoice.is_canceled == true && isCopy == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_normal_refund));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && isCopy == true && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_refund));
            } else if (invoice.invoice_type == InvoiceType.TRAINING && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_training_refund));
            }
            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_items), 12);
            rb.addText(info);
            rb.addDoubleLine();

            info = "";
            info += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 1);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 8);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 9);
            info += ReportBuilder.padLeft(rb.getString(R.string.label_total2), 12);
            rb.addText(info);

            for (StavkaRacuna sr : items) {
                info = "";
                // First item line: the name, wrapped to the printer width, then the tax ref in
                // brackets.
                info = rb.textBoxExpandableContinuous(info, sr.name, 12, rb.getWidth());
                info = rb.textBoxExpandable(info, "(" + sr.tax_ref + ")", 6);

                boolean showTaxPercentage = true;
                if (showTaxPercentage && !TextUtils.isEmpty(sr.tax_factor) && is_in_pdv) {
                    String taxFactors[] = TextUtils.split(sr.tax_factor, ",");
                    if (taxFactors.length == 1) {
                        double taxPercent100 = Double.valueOf(taxFactors[0]) * 100.0;
                        String percentStr = nf.format(taxPercent100);
                    } else {
                        for (int i = 0; i < taxFactors.length; i++) {
                            double taxPercent100 = Double.valueOf(taxFactors[i]) * 100.0;
                            String percentStr = nf.format(taxPercent100);
                            taxFactors[i] = percentStr;
                        }
                        String order = TextUtils.join(" ", taxFactors);
                    }
                }
                rb.addRtrimmedText(info);

                // Second item line, indented by four spaces. The quantity is printed as an
                // absolute value while the amount keeps its sign, so a refund line of -2 shows
                // quantity 2.
                info = ReportBuilder.getPadding("", 4);
                info = rb.currencyBox(info, sr.price_with_tax, 11);
                info = rb.quantityBox(info, sr.quantity.abs(), 10);
                info = rb.currencyBox(info, sr.amount_with_tax, 11);
                rb.addRtrimmedText(info);

                boolean show_invoice_discount = false;
                // The row is shown for a non-zero item discount. It is also shown for a non-zero
                // invoice discount when the config enables that. The printed percentage comes
                // from the item's own discount_factor, or from the invoice discount when the
                // item has none.
                if (!sr.discount_factor.roundP().same(BDecimal.ZERO) || (!sr.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    show_invoice_discount = true;
                }
                if (show_invoice_discount) {
                    // The item's own factor wins when non-zero. Example: factor 0.10 gives 10.00
                    // with remainder 0 and goes through round0; factor 0.125 gives 12.5 and goes
                    // through round2.
                    BDecimal discount = (sr.discount_factor.roundP().same(BDecimal.ZERO) ? sr.invoice_discount_factor : sr.discount_factor).multiply(BDecimal.HUNDRED);
                    if (discount.remainder(BDecimal.ONE).signum()==0) {
                        discount = discount.round0();
                    } else {
                        discount = discount.round2();
                    }
                    String strDiscount = discount.toPlainString() + "%";
                    info = "";
                    info += ReportBuilder.padLeft(strDiscount, 16, ' ');
                    rb.addRtrimmedText(info);
                }

                // Net price and net amount rows are never printed for Montenegro, even when
                // show_netto_values is true.
                if (show_netto_values && AppSettings.getCountry() != Country.MONTENEGRO) {
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_price_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.original_price, 6);
                    rb.addRtrimmedText(info);
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_amount_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.amount, 6);
                    rb.addRtrimmedText(info);
                }
                // The detailed layout skips empty notes, while the compact layout below only skips
                // null ones.
                if (!TextUtils.isEmpty(sr.note)) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        } else {
            // Compact layout: one header between two lines, then per item the name, the signed
            // quantity via currencyBox, price and amount on one line.
            rb.addLine();
            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_item), 6);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 6);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 6);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 6);
            rb.addText(info);
            rb.addLine();
            for (StavkaRacuna sr : items) {
                info = "";
                info = rb.textBoxExpandableContinuous(info, sr.name, 1, rb.getWidth());
                info = rb.currencyBox(info, sr.quantity, 7);
                info = rb.currencyBox(info, sr.price_with_tax, 9);
                info = rb.currencyBox(info, sr.amount_with_tax, 9);
                rb.addRtrimmedText(info);
                if (sr.note != null) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        }
        rb.addLine();
    }

    @Override
    public void prepareFor42(ReportBuilder rb) {
        String info;
        if (printMoreDetails) {
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING && !invoice.is_canceled) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_fiscal_training_sale));
            } else if (invoice.invoice_type == InvoiceType.INVOICE && isCopy == false && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_normal_sale));
            } else if (isCopy == true && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_sale));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && invoice.is_canceled == true && isCopy == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_normal_refund));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && isCopy == true && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_refund));
            } else if (invoice.invoice_type == InvoiceType.TRAINING && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_training_refund));
            }

            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_items), 12);
            rb.addText(info);
            rb.addDoubleLine();

            info = "";
            info += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 1);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 11);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 11);
            info += ReportBuilder.padLeft(rb.getString(R.string.label_total2), 17);
            rb.addText(info);

            // Each item prints like the 32-column layout, only the price, quantity and total boxes
            // are widened to 14, 12 and 16.
            for (StavkaRacuna sr : items) {
                info = "";
                info = rb.textBoxExpandableContinuous(info, sr.name, 12, rb.getWidth());
                info = rb.textBoxExpandable(info, "(" + sr.tax_ref + ")", 6);

                if (!TextUtils.isEmpty(sr.tax_factor) && is_in_pdv) {
                    String taxFactors[] = TextUtils.split(sr.tax_factor, ",");
                    if (taxFactors.length == 1) {
                        double taxPercent100 = Double.valueOf(taxFactors[0]) * 100.0;
                        String percentStr = nf.format(taxPercent100);
                    } else {
                        for (int i = 0; i < taxFactors.length; i++) {
                            double taxPercent100 = Double.valueOf(taxFactors[i]) * 100.0;
                            String percentStr = nf.format(taxPercent100);
                            taxFactors[i] = percentStr;
                        }
                        String order = TextUtils.join(" ", taxFactors);
                    }
                }
                rb.addRtrimmedText(info);

                info = ReportBuilder.getPadding("", 4);
                info = rb.currencyBox(info, sr.price_with_tax, 14);
                info = rb.quantityBox(info, sr.quantity.abs(), 12);
                info = rb.currencyBox(info, sr.amount_with_tax, 16);
                rb.addRtrimmedText(info);

                boolean show_invoice_discount = false;
                if (!sr.discount_factor.roundP().same(BDecimal.ZERO) || (!sr.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    show_invoice_discount = true;
                }
                if (show_invoice_discount) {
                    BDecimal discount = (sr.discount_factor.roundP().same(BDecimal.ZERO) ? sr.invoice_discount_factor : sr.discount_factor).multiply(BDecimal.HUNDRED);
                    if (discount.remainder(BDecimal.ONE).signum()==0) {
                        discount = discount.round0();
                    } else {
                        discount = discount.round2();
                    }
                    String strDiscount = discount.toPlainString() + "%";
                    info = "";
                    info += ReportBuilder.padLeft(strDiscount, 16, ' ');
                    rb.addRtrimmedText(info);
                }
                if (AppSettings.getCountry() == Country.MONTENEGRO && show_invoice_discount) {
                    info = "";
                    // Uses only the item's discount_factor. Example: 50.00 × 2 × 0.10 = 10.00,
                    // printed as -10.00. When the row was triggered only by the invoice discount,
                    // this amount is zero.
                    BDecimal discount = sr.original_price_with_tax.multiply(sr.quantity).multiply(sr.discount_factor).negate().round2();
                    info += rb.currencyBox(info, discount, 42);
                    rb.addText(info);
                }

                // Same net rows as the 32-column layout, with the amount boxes widened from 6 to
                // 9.
                if (show_netto_values && AppSettings.getCountry() != Country.MONTENEGRO) {
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_price_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.original_price, 9);
                    rb.addRtrimmedText(info);
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_amount_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.amount, 9);
                    rb.addRtrimmedText(info);
                }
                if (!TextUtils.isEmpty(sr.note)) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        } else {
            // The compact 42-column header spaces its columns 12, 12, 9 and 9 wide.
            rb.addLine();
            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_item), 12);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 12);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
            rb.addText(info);
            rb.addLine();
            for (StavkaRacuna sr : items) {
                info = "";
                info = rb.textBoxExpandableContinuous(info, sr.name, 17, rb.getWidth());
                info = rb.currencyBox(info, sr.quantity, 7);
                info = rb.currencyBox(info, sr.price_with_tax, 9);
                info = rb.currencyBox(info, sr.amount_with_tax, 9);
                rb.addRtrimmedText(info);
                if (sr.note != null) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        }
        rb.addLine();
    }

    /**
     * The label box takes width − amount_width and the amount fills the rest. Example: width 42
     * and amount_width 12 give a 30-column label. The subtotal block appears only with a positive
     * discount or a non-zero rounding difference; the amount-to-pay row always prints.
     */
    private void addSumRows(ReportBuilder rb, int width, int amount_width) {
        String info;
        info = "";
        if (isInvoiceDiscounted() || isRoundingDifference()) {
            // Ukupno bez popusta
            info = rb.textBoxExpandable(info, rb.getString(R.string.report_total) + " " + rb.getString(R.string.report_currency), width - amount_width);
            // The subtotal is the sum at original prices, so subtotal − discount + rounding equals
            // the amount to pay.
            info = rb.currencyBox(info, originalTotalAmountWithTax, amount_width);
            rb.addRtrimmedText(info);
            if (isInvoiceDiscounted()) {
                // Popust
                info = "";
                info = rb.textBoxExpandable(info, rb.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), width - amount_width);
                info = rb.currencyBox(info, totalDiscountWithTax, amount_width);
                rb.addRtrimmedText(info);
            }
            if (isRoundingDifference()) {
                info = "";
                info = rb.textBoxExpandable(info, rb.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), width - amount_width);
                info = rb.currencyBox(info, roundingDifference, amount_width);
                rb.addRtrimmedText(info);
            }
            // Separates the breakdown from the final row and is printed only when the breakdown
            // is.
            rb.addDoubleLine();
        }
        // Ukupno
        info = "";
        info = rb.textBoxExpandable(info, rb.getString(R.string.report_to_pay) + " " + rb.getString(R.string.report_currency), width - amount_width);
        // The stored invoice total, not a sum of the items.
        info = rb.currencyBox(info, totalAmountWithTax, amount_width);
        rb.addRtrimmedText(info);
    }

    /**
     * False for null or zero. A negative difference still counts and is printed.
     */
    private boolean isRoundingDifference() {
        return !(roundingDifference == null || roundingDifference.same(BDecimal.ZERO));
    }

    /**
     * Only a positive discount counts. Zero, null, or a negative value from prices raised above
     * their originals prints no discount row.
     */
    private boolean isInvoiceDiscounted() {
        if (totalDiscountWithTax == null || !totalDiscountWithTax.above(BDecimal.ZERO))  {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void prepareFor80(ReportBuilder rb) {
        String info;
        if (printMoreDetails) {
            if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING && !invoice.is_canceled) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_fiscal_training_sale));
            } else if (invoice.invoice_type == InvoiceType.INVOICE && isCopy == false && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString((R.string.label_normal_sale)));
            } else if (isCopy == true && invoice.is_canceled == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_sale));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && invoice.is_canceled == true && isCopy == false) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_normal_refund));
            } else if (invoice.invoice_type != InvoiceType.TRAINING && isCopy == true && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine(rb.getString(R.string.label_copy_refund));
            } else if (invoice.invoice_type == InvoiceType.TRAINING && invoice.is_canceled == true) {
                rb.addTextInsideSingleLine((rb.getString(R.string.label_training_refund)));
            }

            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_items), 12);
            rb.addText(info);
            rb.addDoubleLine();

            info = "";
            info += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 1);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 37);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 18);
            info += ReportBuilder.padLeft(rb.getString(R.string.label_total2), 22);
            rb.addText(info);

            // Item rows follow the narrower layouts, without the Montenegro discount amount line
            // that only prepareFor42 prints.
            for (StavkaRacuna sr : items) {
                info = "";
                info = rb.textBoxExpandableContinuous(info, sr.name, 12, rb.getWidth());
                info = rb.textBoxExpandable(info, "(" + sr.tax_ref + ")", 4);

                boolean showTaxPercentage = true;
                if (showTaxPercentage && !TextUtils.isEmpty(sr.tax_factor) && is_in_pdv) {
                    String taxFactors[] = TextUtils.split(sr.tax_factor, ",");
                    if (taxFactors.length == 1) {
                        double taxPercent100 = Double.valueOf(taxFactors[0]) * 100.0;
                        String percentStr = nf.format(taxPercent100);
                    } else {
                        for (int i = 0; i < taxFactors.length; i++) {
                            double taxPercent100 = Double.valueOf(taxFactors[i]) * 100.0;
                            String percentStr = nf.format(taxPercent100);
                            taxFactors[i] = percentStr;
                        }
                        String order = TextUtils.join(" ", taxFactors);
                    }
                }
                rb.addRtrimmedText(info);

                info = ReportBuilder.getPadding("", 4);
                info = rb.currencyBox(info, sr.price_with_tax, 40);
                info = rb.quantityBox(info, sr.quantity.abs(), 19);
                info = rb.currencyBox(info, sr.amount_with_tax, 21);
                rb.addRtrimmedText(info);

                boolean show_invoice_discount = false;
                if (!sr.discount_factor.roundP().same(BDecimal.ZERO) || (!sr.invoice_discount_factor.roundP().same(BDecimal.ZERO) && AppSettings.isPrinterShowInvoiceDiscountItems())) {
                    show_invoice_discount = true;
                }
                if (show_invoice_discount) {
                    BDecimal discount = (sr.discount_factor.roundP().same(BDecimal.ZERO) ? sr.invoice_discount_factor : sr.discount_factor).multiply(BDecimal.HUNDRED);
                    if (discount.remainder(BDecimal.ONE).signum()==0) {
                        discount = discount.round0();
                    } else {
                        discount = discount.round2();
                    }
                    String strDiscount = discount.toPlainString() + "%";
                    info = "";
                    info += ReportBuilder.padLeft(strDiscount, 16, ' ');
                    rb.addRtrimmedText(info);
                }

                // Net rows use 9-wide amount boxes here, as in the 42-column layout.
                if (show_netto_values && AppSettings.getCountry() != Country.MONTENEGRO) {
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_price_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.original_price, 9);
                    rb.addRtrimmedText(info);
                    info = "  ";
                    info = rb.textBoxExpandable(info, rb.getString(R.string.report_amount_without_tax2) + " :", 19);
                    info = rb.currencyBox(info, sr.amount, 9);
                    rb.addRtrimmedText(info);
                }
                if (!TextUtils.isEmpty(sr.note)) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        } else {
            // The compact layout uses the same column widths as the 42-column compact layout.
            rb.addLine();
            info = "";
            info += ReportBuilder.padRight(rb.getString(R.string.report_item), 12);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_quantity), 12);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_price), 9);
            info += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 9);
            rb.addText(info);
            rb.addLine();
            for (StavkaRacuna sr : items) {
                info = "";
                info = rb.textBoxExpandableContinuous(info, sr.name, 17, rb.getWidth());
                info = rb.currencyBox(info, sr.quantity, 7);
                info = rb.currencyBox(info, sr.price_with_tax, 9);
                info = rb.currencyBox(info, sr.amount_with_tax, 9);
                rb.addRtrimmedText(info);
                if (sr.note != null) {
                    rb.addRtrimmedText(sr.note);
                }
            }
        }
        // Closing line printed after either layout.
        rb.addLine();
    }



    /**
     * One printed item, filled by reportQuery from one query row. tax_factor holds the raw column
     * text, split on commas by the layouts. tax_ref is null when checkIfTaxApplicable rejected the
     * tax. code is never set by reportQuery.
     */
    public class StavkaRacuna {
        public String name;
        public String code;
        public String bar_code;
        public BDecimal quantity;
        public BDecimal price_with_tax;
        public BDecimal original_price_with_tax;
        public BDecimal original_price;
        public BDecimal amount_with_tax;
        public BDecimal price;
        /**
         * quantity × price from SQL, divided by the divisor. It is printed as the net amount.
         */
        public BDecimal amount;
        public String tax_ref;
        public BDecimal discount_factor;
        public BDecimal invoice_discount_factor;
        public String tax_factor;
        public String measure_ref;
        public String note;
    }
}
