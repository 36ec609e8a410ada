/*
 * Builds the per-tax summary block of a receipt. reportQuery reads one invoice from the local
 * database, or the one with the highest invoice_id when the id is null. It groups that invoice's
 * tax lines by tax reference and rate, and stores one Porez row per group plus running totals in
 * public fields. The prepareFor32, prepareFor42 and prepareFor80 overrides print those fields as a
 * header, a separator, one row per tax and a totals row, with column widths adding up to 32, 42
 * and 48 characters. The layouts only read the stored fields, so reportQuery or a test method must
 * fill them first.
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

public class ReportTaxItem extends BaseReport {

    /**
     * Filled by reportQuery in tax_ref order; each entry is one (tax_ref, rate) group that passed
     * checkIfTaxApplicable.
     */
    public ArrayList<Porez> items;
    /**
     * Sums iznos_poreza over the kept rows only, so PDV groups excluded by checkIfTaxApplicable
     * never reach the totals row.
     */
    public BDecimal totalIznosPoreza;
    public BDecimal totalIznosOsnovica;
    public BDecimal totalIznosSaPorezom;
    /**
     * Read from the invoice row before the tax rows are filtered; if no invoice row is found, it
     * keeps whatever value the object already held.
     */
    public boolean is_in_pdv;

    /**
     * One printed tax row; stopa is the rate times 100, so a stored factor of 0.25 becomes 25, and
     * price_with_tax is base plus tax.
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
        // The id is bound as text; a null id leaves this slot null, and each query below then
        // targets the invoice with the highest invoice_id instead.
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
        // Only the first row is used; with no matching invoice, is_in_pdv is left unchanged and
        // the grouped query below returns no rows either.
        if (cur.moveToFirst()) {
            is_in_pdv = DbUtil.getBoolean(cur, "is_in_pdv");
        }
        cur.close();

        // Rows are grouped by reference and rate: two 25% lines with bases 100 and 50 and taxes 25
        // and 12.5 become one row with osnovica 150, iznos_poreza 37.5 and price_with_tax 187.5.
        select = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, " +
                "sum(base_amount)+sum(tax_amount) price_with_tax" +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id " +
                "    JOIN tRA_SetTax t on t.tax_id=it.tax_id ";

        if (invoiceId != null) {
            select += "WHERE i.invoice_id=? ";
            // args is still the one-element array here, because the first query only replaced it
            // when no id was given.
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

            // Applicability is looked up per group, with one TaxEntity.findByRef call for each
            // row.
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
     * Replaces items and totals with one fixed sample row, a long tax_ref with accented letters
     * and large amounts, then renders the 32-column layout; any state from reportQuery is
     * overwritten.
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
     * Header widths 12, 10 and 10 add up to 32 and are reused for the data and totals rows so the
     * columns line up; data rows are right-trimmed before they are added.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_tax_type_short), 12);    // tax_ref
        row += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax_short), 10);
        row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount_short), 10);
        rb.addText(row);

        rb.addLine();

        for (Porez item : items) {
            row = "";
            row = rb.textBoxExpandable(row, item.tax_ref, 12);
            row = rb.currencyBox(row, item.osnovica, 10);
            row = rb.currencyBox(row, item.iznos_poreza, 10);
            rb.addRtrimmedText(row);
        }

        rb.addDoubleLine();

        row = "";
        // The totals label is the tax-total text and the currency text joined by a space, placed
        // in the 12-wide first column.
        row = rb.textBoxExpandable(row, rb.getString(R.string.report_total_tax) + " " + rb.getString(R.string.report_currency), 12);
        row = rb.currencyBox(row, totalIznosOsnovica, 10);
        row = rb.currencyBox(row, totalIznosPoreza, 10);
        rb.addRtrimmedText(row);
    }

    /**
     * Same structure as prepareFor32, but with the full-length labels and widths 18, 12 and 12,
     * which add up to 42.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_tax_type), 18);    // tax_ref
        row += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 12);
        row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount), 12);
        rb.addText(row);

        rb.addLine();

        for (Porez item : items) {
            row = "";
            row = rb.textBoxExpandable(row, item.tax_ref, 18);
            row = rb.currencyBox(row, item.osnovica, 12);
            row = rb.currencyBox(row, item.iznos_poreza, 12);
            rb.addRtrimmedText(row);
        }

        rb.addDoubleLine();

        row = "";
        row = rb.textBoxExpandable(row, rb.getString(R.string.report_total_tax) + " " + rb.getString(R.string.report_currency), 18);
        row = rb.currencyBox(row, totalIznosOsnovica, 12);
        row = rb.currencyBox(row, totalIznosPoreza, 12);
        rb.addRtrimmedText(row);
    }

    /**
     * Uses the short labels with widths 20, 14 and 14; explicit 48-character dash and equals rules
     * match that sum in place of addLine and addDoubleLine.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) {
        String row;

        row = "";
        row += ReportBuilder.padRight(rb.getString(R.string.report_tax_type_short), 20);    // tax_ref
        row += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax_short), 14);
        row += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount_short), 14);
        rb.addText(row);
        rb.addText(ReportBuilder.getPadding("-", 48));

        for (Porez item : items) {
            row = "";
            row = rb.textBoxExpandable(row, item.tax_ref, 20);
            row = rb.currencyBox(row, item.osnovica, 14);
            row = rb.currencyBox(row, item.iznos_poreza, 14);
            rb.addRtrimmedText(row);
        }

        rb.addText(ReportBuilder.getPadding("=", 48));

        row = "";
        row = rb.textBoxExpandable(row, rb.getString(R.string.report_total_tax) + " " + rb.getString(R.string.report_currency), 20);
        row = rb.currencyBox(row, totalIznosOsnovica, 14);
        row = rb.currencyBox(row, totalIznosPoreza, 14);
        rb.addRtrimmedText(row);

    }

    /**
     * True when the invoice is in PDV, or when the tax's type is anything other than PDV; for an
     * invoice with is_in_pdv false, PDV taxes are left out of items and totals. Depends on
     * is_in_pdv having been read first.
     */
    private boolean checkIfTaxApplicable(String tax_ref) {
        TaxEntity tax = TaxEntity.findByRef(tax_ref);
        return (is_in_pdv || tax.taxType != TaxType.PDV);
    }
}
