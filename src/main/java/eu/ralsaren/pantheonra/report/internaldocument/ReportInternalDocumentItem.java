/*
 * Loads one document's line items and totals from the local database and prints them as an item
 * table for 32, 42 or 80 column output. reportQuery must run first: it fills the items list and
 * the total fields, which the prepareFor methods and the summary rows read. The two test methods
 * fill items and the total by hand instead, then render at 32 or 42 columns. addSumRows prints the
 * total, discount, rounding difference and amount-to-pay rows from the totals that reportQuery
 * derived.
 */
package eu.ralsaren.pantheonra.report.internaldocument;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportInternalDocumentItem extends BaseReport{

    /**
     * One printed row, filled field by field from the query; the test methods set only name,
     * quantity, price_with_tax and amount_with_tax.
     */
    public class StavkaRacuna {
        public String name;
        public BDecimal quantity;
        public BDecimal original_price_with_tax;
        public BDecimal price_with_tax;
        public BDecimal amount_with_tax;
        public BDecimal discount_factor;
        public String measure_ref;
        public String code;
        public BDecimal invoice_discount_factor;
        public String tax_factor;
        public BDecimal original_price;
        public BDecimal price;
        public BDecimal amount;
        public String note;
    }

    /**
     * Rebuilt by each reportQuery call, so it holds only the rows of the last document loaded.
     */
    public ArrayList<StavkaRacuna> items;
    /**
     * The total stored on the document header, not a sum of the lines.
     */
    public BDecimal totalAmountWithTax;
    /**
     * Sum over all lines of quantity times original price with tax, each product passed through
     * divP.
     */
    private BDecimal originalTotalAmountWithTax;
    /**
     * Original total minus the summed actual line amounts, set at the end of reportQuery.
     */
    private BDecimal totalDiscountWithTax;
    private boolean is_in_pdv;
    /**
     * Stored header total minus the summed line amounts, so it is nonzero only when the two
     * disagree.
     */
    public BDecimal roundingDifference;

    private NumberFormat nf=new DecimalFormat("#0.0#");

    /**
     * Loads the items and totals of the given document, or of the latest one when invoiceId is null.
     */
    /*
    BASIC REPORT
     */
    public void reportQuery(Long invoiceId){
        // Every total is reset here, so calling the method again does not add to the previous
        // document's sums.
        items = new ArrayList<>();

        totalAmountWithTax=BDecimal.ZERO;
        originalTotalAmountWithTax=BDecimal.ZERO;
        roundingDifference = BDecimal.ZERO;
        BDecimal totalAmountWithTaxCalculated=BDecimal.ZERO;

        // Stays null when no id is given, because the query then uses a subquery with no
        // placeholder.
        String[] args=null;

        String qry="";
        // The products quantity*price_with_tax, quantity*original_price_with_tax and
        // quantity*price are computed in SQL; total_amount_with_tax comes from the header and
        // repeats on every joined row.
        qry+="SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "+
                "       ii.total_price_with_tax amount_with_tax, "+
                "       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "+
                "       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "+
                "       ii.discount_factor, "+
                "       ii.measure_ref, "+
                "       i.discount_factor as invoice_discount_factor, "+
                "       ii.tax_factor,"+
                "       ii.original_price,"+
                "       ii.price,"+
                "       ii.acNote,"+
                "       ii.quantity * ii.price amount, "+
                "       i.total_amount_with_tax total_amount_with_tax "+
                "  FROM tRA_Move i "+
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id ";
        if(invoiceId!=null) {
            qry+="WHERE i.invoice_id=? ";
            args=new String[]{Long.toString(invoiceId)};
        }
        else {
            // Without an id the highest invoice_id in tRA_Move is taken; a document with no item
            // rows returns no rows, so every total stays zero.
            qry+="WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
        }

        // Every summed product and each line's amount is passed through divP with this divisor
        // before use.
        BDecimal divisor = BillingFactory.getBDecimalConfig().getDivisor();

        DbSession db = DbSession.getSession();
        Cursor c=db.soloDb().rawQuery(qry, args);
        for(boolean found=c.moveToFirst(); found; found=c.moveToNext()) {
            StavkaRacuna si=new StavkaRacuna();
            si.name=c.getString(c.getColumnIndex("product_name"));
            si.measure_ref=c.getString(c.getColumnIndex("measure_ref"));
            si.quantity=DbUtil.getBDecimal0(c,"quantity");
            si.original_price_with_tax=DbUtil.getBDecimal0(c,"original_price_with_tax");
            si.price_with_tax=DbUtil.getBDecimal0(c,"price_with_tax");
            si.amount_with_tax=DbUtil.getBDecimal0(c,"amount_with_tax");
            si.discount_factor=DbUtil.getBDecimal0(c, "discount_factor");
            si.invoice_discount_factor	=DbUtil.getBDecimal0(c, "invoice_discount_factor");
            si.tax_factor	=c.getString(c.getColumnIndex("tax_factor"));
            si.original_price=DbUtil.getBDecimal0(c, "original_price");
            si.price=DbUtil.getBDecimal0(c,"price");
            si.amount=DbUtil.getBDecimal0(c,"amount").divP(divisor);
            si.note =c.getString(c.getColumnIndex("acNote"));
            items.add(si);
            // Overwritten on each row, but every row carries the same header value, so the result
            // is the document's stored total.
            totalAmountWithTax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            totalAmountWithTaxCalculated=totalAmountWithTaxCalculated.add(DbUtil.getBDecimal0(c,"amount_with_tax_calculated").divP(divisor));
            originalTotalAmountWithTax=originalTotalAmountWithTax.add(DbUtil.getBDecimal0(c,"original_amount_with_tax").divP(divisor));
        }
        c.close();

        // Built with the same WHERE choice as the first query, so the args array still matches its
        // placeholder count: one bound id, or none.
        qry="SELECT is_in_pdv "+
                " FROM tRA_Move i"+
                " JOIN tRA_SetSubj p ON i.partner_id = p.partner_id"+
                " WHERE i.invoice_id = " + (invoiceId != null ? "? " : "(SELECT MAX(invoice_id) FROM tRA_Move) ");

        c=db.soloDb().rawQuery(qry, args);
        // If the document has no matching partner row, is_in_pdv stays false.
        is_in_pdv=false;
        if(c.moveToFirst()) {
            is_in_pdv=DbUtil.getBoolean(c, "is_in_pdv");
        }
        c.close();

        // For example, an original total of 120.00 and line amounts summing to 100.00 give a
        // discount of 20.00 before roundI.
        totalDiscountWithTax=originalTotalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundI();

       // For example, a stored total of 100.00 against line amounts summing to 99.98 gives 0.02
       // after roundP.
       roundingDifference = totalAmountWithTax.subtract(totalAmountWithTaxCalculated).roundP();
    }

    /*
    REPORT FOR TEST PURPOSES
     */
    public void testPrepareFor32(ReportBuilder rb) {
        // measure_ref is left unset here, so the rendered measure column gets a null value.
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

    @Override
    public void prepareFor32(ReportBuilder rb) {
        String so;

        rb.addLine();
        so = "";
        so += ReportBuilder.padRight(rb.getString(R.string.report_item), 32-16);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 8);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_measure), 8);
        rb.addText(so);
        rb.addLine();

        for (StavkaRacuna si : items) {
            so = "";
            // The name gets a 16-column box, with the full line width passed for its continuation.
            so = rb.textBoxExpandableContinuous(so, si.name, 32-16, rb.getWidth());
            so = rb.quantityBox(so, si.quantity, 8);
            so += ReportBuilder.padLeft(si.measure_ref, 8);
            rb.addRtrimmedText(so);
        }

        rb.addDoubleLine();
    }

    @Override
    public void prepareFor42(ReportBuilder rb) {
        String so;

        rb.addLine();
        so = "";
        so += ReportBuilder.padRight(rb.getString(R.string.report_item), 42 - 18);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 9);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_measure), 9);
        rb.addText(so);
        rb.addLine();

        for (StavkaRacuna si : items) {
            so = "";
            so = rb.textBoxExpandableContinuous(so, si.name, 42 - 18, rb.getWidth());
            so = rb.quantityBox(so, si.quantity, 9);
            so += ReportBuilder.padLeft(si.measure_ref, 9);
            rb.addRtrimmedText(so);
        }

        rb.addDoubleLine();
    }

    @Override
    public void prepareFor80(ReportBuilder rb) {
        String so;

        rb.addLine();
        so = "";
        so += ReportBuilder.padRight(rb.getString(R.string.report_item), 80 - 24);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_qty), 12);
        so += ReportBuilder.padLeft(rb.getString(R.string.report_measure), 12);
        rb.addText(so);
        rb.addLine();

        for (StavkaRacuna si : items) {
            so = "";
            so = rb.textBoxExpandableContinuous(so, si.name, 80 - 24, rb.getWidth());
            so = rb.quantityBox(so, si.quantity, 12);
            so += ReportBuilder.padLeft(si.measure_ref, 12);
            rb.addRtrimmedText(so);
        }

        rb.addDoubleLine();
    }

    /**
     * Each label takes lineWidth - numWidth columns and its amount the last numWidth columns. The
     * total, discount and rounding rows appear only when there is a positive discount or a nonzero
     * rounding difference. The amount-to-pay row is always printed.
     */
    private void addSumRows(ReportBuilder rb, int lineWidth, int numWidth) {
        String so;

        //ako postoji razlika u ukupnom ili dodatnom popustu na racunu
        if(isInvoiceDiscounted() || isRoundingDifference()){
            //UKUPNO
            so = "";
            so = rb.textBoxExpandable(so, rb.getString(R.string.report_total) + " " + rb.getString(R.string.report_currency), lineWidth - numWidth);
            // The total shown is the undiscounted original sum, so the discount row below explains
            // the gap to the amount to pay.
            so = rb.currencyBox(so, originalTotalAmountWithTax, numWidth);
            rb.addRtrimmedText(so);

	        //**DODATNI POPUST**//
	        //RabatUkupno se ne prositavlja ako nema popusta
            if (isInvoiceDiscounted()) {
                so = "";
                so = rb.textBoxExpandable(so, rb.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), lineWidth - numWidth);
                so = rb.currencyBox(so, totalDiscountWithTax, numWidth);
                rb.addRtrimmedText(so);
            }

            //RAZLIKA U ZAOKRUZIVANJU
            if(isRoundingDifference())
            {
                so = "";
                so = rb.textBoxExpandable(so, rb.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " " + rb.getString(R.string.report_currency), lineWidth - numWidth);
                so = rb.currencyBox(so, roundingDifference, numWidth);
                rb.addRtrimmedText(so);
            }

            rb.addDoubleLine();
        }

        //ZA UPLATU
        so = "";
        so = rb.textBoxExpandable(so, rb.getString(R.string.report_to_pay) + " " + rb.getString(R.string.report_currency), lineWidth - numWidth);
        so = rb.currencyBox(so, totalAmountWithTax, numWidth);
        rb.addRtrimmedText(so);
    }

    /**
     * The null check covers calls made before reportQuery has run, since the field starts out
     * null.
     */
    private boolean isRoundingDifference()
    {
        return  roundingDifference != null && !roundingDifference.same(BDecimal.ZERO);
    }

    /**
     * Only a positive discount counts; a zero or negative difference between original and actual
     * amounts hides the discount row.
     */
    private boolean isInvoiceDiscounted()
    {
        return totalDiscountWithTax != null && totalDiscountWithTax.above(BDecimal.ZERO);
    }
}
