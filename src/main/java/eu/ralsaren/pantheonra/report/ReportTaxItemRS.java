/*
 * Builds a tax breakdown block from the same data path as ReportTaxItem. reportQuery reads the
 * is_in_pdv flag and the grouped tax lines of one invoice, or of the invoice with the highest
 * invoice_id when the id is null, into public fields. The three prepareFor overrides print a
 * header, then one row for every kept tax, each followed by a separator. A row holds the
 * reference, a percent label, the rate followed by a % sign, and the absolute tax amount. The
 * block ends with the tax total. Layouts only read the fields, so reportQuery or a test method
 * must run first.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.TaxType;

import java.util.ArrayList;

public class ReportTaxItemRS extends BaseReport {

    /**
     * One entry per (tax_ref, rate) group kept by checkIfTaxApplicable, in tax_ref order.
     */
    public ArrayList<Porez> items;
    /**
     * Sums the tax amounts of kept rows; it is the only total these layouts print, and it is
     * printed as an absolute value.
     */
    public BDecimal totalIznosPoreza;
    public BDecimal totalIznosOsnovica;
    public BDecimal totalIznosSaPorezom;
    /**
     * Set from the first invoice row; decides whether taxes of type PDV are kept.
     */
    public boolean is_in_pdv;

    /**
     * stopa holds factor*100, so a factor of 0.2 becomes 20, which prints just before the % sign.
     */
    public class Porez {
        public String tax_ref;
        public BDecimal stopa;
        public BDecimal osnovica;
        public BDecimal iznos_poreza;
        public BDecimal price_with_tax;
    }

    public void reportQuery(Long invoiceId) {
        items = new ArrayList<>();
        totalIznosPoreza = BDecimal.ZERO;
        totalIznosOsnovica = BDecimal.ZERO;
        totalIznosSaPorezom = BDecimal.ZERO;

        String[] args = new String[1];
        // The id is bound as text; a null id leaves this slot null, and both queries then switch
        // to the highest-invoice_id form.
        args[0] = (invoiceId != null ? Long.toString(invoiceId) : null);

        DbSession session = DbSession.getSession();

        String select;
        if (invoiceId != null) {
            select = "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=?";
        } else {
            select = "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
            // the query has no placeholder, so no bind arguments
            args = null;
        }
        // run query
        Cursor cur = session.soloDb().rawQuery(select, args);
        // With no matching invoice, is_in_pdv keeps its previous value and the grouped query
        // returns no rows.
        if (cur.moveToFirst()) {
            is_in_pdv = DbUtil.getBoolean(cur, "is_in_pdv");
        }
        cur.close();

        // Two 10% lines with bases 40 and 60 and taxes 4 and 6 collapse to stopa 10, osnovica 100,
        // iznos_poreza 10 and price_with_tax 110.
        select = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, " +
                "sum(base_amount)+sum(tax_amount) price_with_tax" +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id " +
                "    JOIN tRA_SetTax t on t.tax_id=it.tax_id ";

        if (invoiceId != null) {
            select += "WHERE i.invoice_id=? ";
            // Reuses the array from the first query, which is still non-null because an id was
            // given.
            args[0] = Long.toString(invoiceId);
        } else {
            select += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
            args = null;
        }
        select += "GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref";
        // run query
        Cursor cur1 = session.soloDb().rawQuery(select, args);

        boolean hasRow = cur1.moveToFirst();
        while (hasRow) {

            String tax_ref = cur1.getString(cur1.getColumnIndex("tax_ref"));

            // One TaxEntity.findByRef lookup per group decides whether the row and its amounts are
            // kept.
            if (checkIfTaxApplicable(tax_ref)) {

                Porez item = new Porez();
                item.tax_ref = tax_ref;
                item.stopa = DbUtil.getBDecimal0(cur1, "stopa");
                item.osnovica = DbUtil.getBDecimal0(cur1, "osnovica");
                item.iznos_poreza = DbUtil.getBDecimal0(cur1, "iznos_poreza");
                item.price_with_tax = DbUtil.getBDecimal0(cur1, "price_with_tax");
                items.add(item);

                BDecimal tax_amount = DbUtil.getBDecimal0(cur1, "iznos_poreza");
                BDecimal price_with_tax = DbUtil.getBDecimal0(cur1, "price_with_tax");
                totalIznosPoreza = totalIznosPoreza.add(tax_amount);
                totalIznosOsnovica = totalIznosOsnovica.add(item.osnovica);
                totalIznosSaPorezom = totalIznosSaPorezom.add(price_with_tax);
            }

            hasRow = cur1.moveToNext();
        }
        cur1.close();
    }

    /**
     * Overwrites items and totals with one fixed sample row with a long accented tax_ref, then
     * renders the 32-column layout.
     */
    public void testPrepareFor32(ReportBuilder rb) {
        items = new ArrayList<>();
        Porez item = new Porez();
        item.tax_ref = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
        item.stopa = new BDecimal(12.34);
        item.osnovica = new BDecimal(1234.56);
        item.iznos_poreza = new BDecimal(1234.56);
        items.add(item);
        totalIznosPoreza = new BDecimal(1234.56);
        totalIznosSaPorezom = new BDecimal(1234.56);
        prepareFor32(rb);
    }

    /**
     * Same as testPrepareFor32, but with larger sample amounts, and it renders the 42-column
     * layout.
     */
    public void testPrepareFor42(ReportBuilder rb) {
        items = new ArrayList<>();
        Porez item = new Porez();
        item.tax_ref = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
        item.stopa = new BDecimal(1234.56);
        item.osnovica = new BDecimal(1234567.89);
        item.iznos_poreza = new BDecimal(123456789.01);
        items.add(item);
        totalIznosPoreza = new BDecimal(123456789.01);
        totalIznosSaPorezom = new BDecimal(123456789.01);
        prepareFor42(rb);
    }

    /**
     * Prints the header, then for each tax: a lead-in, the reference in a 9-wide box, the percent
     * label in 5, the rate in 9 plus a % sign, and the absolute tax in 8, then a single rule under
     * each tax.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padLeft(rb.getString(R.string.label_for_tax), 1);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 8);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_rate), 10);          // Stopa
        row += ReportBuilder.padLeft(rb.getString(R.string.label_new_tax), 8);        // Nova tarifa
        rb.addText(row);

        for (Porez item : items) {
            row = ReportBuilder.getPadding("", 1);                     // space
            row = rb.textBoxExpandable(row, item.tax_ref, 9);
            row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent), 5);
            row = rb.currencyBox(row, item.stopa, 9);
            row += "%";
            // abs() drops the sign, so a tax amount of -37.50 prints the same as 37.50; the rate
            // is printed with its sign.
            row = rb.currencyBox(row, item.iznos_poreza.abs(), 8);
            rb.addRtrimmedText(row);

            rb.addLine();
        }

        // Only the tax total is printed here; the base and gross totals from reportQuery are not
        // shown.
        row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_tax_total), 14);
        row = rb.currencyBox(row, totalIznosPoreza.abs(), 12);
        rb.addText(row);

        rb.addDoubleLine();
    }

    /**
     * Same layout as prepareFor32, with the rate widened to 11, the tax amount to 16, and a 16 +
     * 22 totals row.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padLeft(rb.getString(R.string.label_for_tax), 1);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 8);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_rate), 12);          // Stopa
        row += ReportBuilder.padLeft(rb.getString(R.string.label_new_tax), 16);        // Nova tarifa
        rb.addText(row);

        for (Porez item : items) {
            row = ReportBuilder.getPadding("", 1);
            row = rb.textBoxExpandable(row, item.tax_ref, 9);
            row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent), 5);
            row = rb.currencyBox(row, item.stopa, 11);
            row += "%";
            row = rb.currencyBox(row, item.iznos_poreza.abs(), 16);
            rb.addRtrimmedText(row);

            rb.addLine();
        }

        row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_tax_total), 16);
        row = rb.currencyBox(row, totalIznosPoreza.abs(), 22);
        rb.addText(row);

        rb.addDoubleLine();
    }

    /**
     * Narrows the reference box to 3 and widens the percent label and rate to 15 each; it draws
     * its own 48-character dash rule after every tax and an equals rule at the end.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padLeft(rb.getString(R.string.label_for_tax), 1);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_name2), 12);
        row += ReportBuilder.padLeft(rb.getString(R.string.label_rate), 16);          // Stopa
        row += ReportBuilder.padLeft(rb.getString(R.string.label_new_tax), 14);        // Nova tarifa
        rb.addText(row);

        for (Porez item : items) {
            row = ReportBuilder.getPadding("", 1);
            row = rb.textBoxExpandable(row, item.tax_ref, 3);
            row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_percent), 15);
            row = rb.currencyBox(row, item.stopa, 15);
            row += "%";
            row = rb.currencyBox(row, item.iznos_poreza.abs(), 14);
            rb.addRtrimmedText(row);

            rb.addText(ReportBuilder.getPadding("-", 48));
        }

        row = "";
        // Unlike the narrower layouts, the total label here is left-padded to 20 rather than
        // right-padded.
        row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_total), 20);
        row = rb.currencyBox(row, totalIznosPoreza.abs(), 28);
        rb.addText(row);

        rb.addText(ReportBuilder.getPadding("=", 48));
    }

    /**
     * True when the invoice is in PDV or the tax's type is not PDV; it must run after is_in_pdv
     * has been read.
     */
    private boolean checkIfTaxApplicable(String tax_ref) {
        TaxEntity tax = TaxEntity.findByRef(tax_ref);
        return (is_in_pdv || tax.taxType != TaxType.PDV);
    }
}
