/*
 * Loads the tax breakdown of one invoice, or of the invoice with the highest invoice_id when no id
 * is given, and prints it in three widths. loadTaxes must run first: it reads the invoice's
 * is_in_pdv flag, and that flag then drives shouldIncludeTax while it reads the per-tax rows
 * grouped by tax_ref and rate. For each kept row it adds a TaxLine and accumulates the tax, base
 * and gross totals. Each print variant writes a header row, one line and one rule per TaxLine,
 * then the total tax and a closing rule, differing only in label positions, amount positions and
 * the kind of rule.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.entity.Tax;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.money.Money;

import java.util.ArrayList;

public class TaxReportSection extends ReceiptFormatter
{
    /**
     * Ordered by tax_ref as the query returns them, and holding only the taxes that
     * shouldIncludeTax keeps; null until loadTaxes runs.
     */
    public ArrayList<TaxLine> taxLines;
    /**
     * Signed sum of the kept tax amounts; the print methods show its absolute value.
     */
    public Money taxTotal;
    public boolean isInPdv;
    /**
     * Sum of the kept rows' base amounts.
     */
    public Money baseTotal;
    /**
     * Sum of base plus tax for each kept row, as computed in SQL.
     */
    public Money grossTotal;

    /**
     * When isInPdv is true every tax is kept; otherwise taxes of type TaxType.PDV are dropped. The
     * flag must already be read, which loadTaxes does before it calls this.
     */
    private boolean shouldIncludeTax(String taxRef)
    {
        Tax tax = Tax.findByRef(taxRef);

        return this.isInPdv || tax.taxType != TaxType.PDV;
    }

    /**
     * One grouped tax row; rate comes from factor*100 in SQL, so a factor of 0.25 is stored as 25.
     */
    public class TaxLine
    {
        public String taxRef;
        public Money rate;
        public Money baseAmount;
        public Money taxAmount;
    }

    @Override
    public void printNarrow(ReportBuilder sb)
    {
        String line = "";

        // The header labels are placed by left padding, and the padding numbers vary between the
        // three widths.
        line += sb.padLeft(sb.getResourceString(R.string.label_for_tax), 1);
        line += sb.padLeft(sb.getResourceString(R.string.label_name2), 8);
        line += sb.padLeft(sb.getResourceString(R.string.label_rate), 10);
        line += sb.padLeft(sb.getResourceString(R.string.label_new_tax), 8);
        sb.printLine(line);

        for (TaxLine tl : this.taxLines)
        {
            line = sb.repeat("", 1);
            // The tax reference goes first, followed by the localized percent label, the rate with
            // a literal "%" and the tax amount.
            line = sb.appendWrapped(line, tl.taxRef, 9);
            line += sb.padLeft(sb.getResourceString(R.string.report_tax_percent), 5);
            line = sb.formatWithAmount(line, tl.rate, 9);
            line += "%";
            // The sign is dropped, so negative taxes print as positive amounts.
            line = sb.formatWithAmount(line, tl.taxAmount.abs(), 8);

            sb.printTrimmed(line);
            // A dash rule follows every tax line, including the last.
            sb.printDashLine();
        }

        line = "";
        // In the narrow and medium layouts the total label is padded on the right so the amount
        // follows it.
        line += sb.padRight(sb.getResourceString(R.string.report_tax_total), 14);
        line = sb.formatWithAmount(line, this.taxTotal.abs(), 12);
        sb.printLine(line);

        sb.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder sb)
    {
        String line = "";

        line += sb.padLeft(sb.getResourceString(R.string.label_for_tax), 1);
        line += sb.padLeft(sb.getResourceString(R.string.label_name2), 8);
        line += sb.padLeft(sb.getResourceString(R.string.label_rate), 12);
        line += sb.padLeft(sb.getResourceString(R.string.label_new_tax), 16);
        sb.printLine(line);

        for (TaxLine tl : this.taxLines)
        {
            line = sb.repeat("", 1);
            line = sb.appendWrapped(line, tl.taxRef, 9);
            line += sb.padLeft(sb.getResourceString(R.string.report_tax_percent), 5);
            line = sb.formatWithAmount(line, tl.rate, 11);
            line += "%";
            line = sb.formatWithAmount(line, tl.taxAmount.abs(), 16);

            sb.printTrimmed(line);
            sb.printDashLine();
        }

        line = "";
        line += sb.padRight(sb.getResourceString(R.string.report_tax_total), 16);
        line = sb.formatWithAmount(line, this.taxTotal.abs(), 22);
        sb.printLine(line);

        sb.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder sb)
    {
        String line = "";

        line += sb.padLeft(sb.getResourceString(R.string.label_for_tax), 1);
        line += sb.padLeft(sb.getResourceString(R.string.label_name2), 12);
        line += sb.padLeft(sb.getResourceString(R.string.label_rate), 16);
        line += sb.padLeft(sb.getResourceString(R.string.label_new_tax), 14);
        sb.printLine(line);

        for (TaxLine tl : this.taxLines)
        {
            line = sb.repeat("", 1);
            line = sb.appendWrapped(line, tl.taxRef, 3);
            line += sb.padLeft(sb.getResourceString(R.string.report_tax_percent), 15);
            line = sb.formatWithAmount(line, tl.rate, 15);
            line += "%";
            line = sb.formatWithAmount(line, tl.taxAmount.abs(), 14);

            sb.printTrimmed(line);
            // The wide layout prints literal 48-character rules instead of the builder's dash and
            // equals lines.
            sb.printLine(sb.repeat("-", 48));
        }

        line = "";
        // Unlike the other widths, the wide layout pads the total label on the left.
        line += sb.padLeft(sb.getResourceString(R.string.report_tax_total), 20);
        line = sb.formatWithAmount(line, this.taxTotal.abs(), 28);
        sb.printLine(line);

        sb.printLine(sb.repeat("=", 48));
    }

    public void loadTaxes(Long transactionId)
    {
        // The list and totals are reset, so calling loadTaxes again does not add to earlier
        // results.
        this.taxLines = new ArrayList<>();

        this.taxTotal = Money.ZERO;
        this.baseTotal = Money.ZERO;
        this.grossTotal = Money.ZERO;

        String[] params = new String[1];

        params[0] = transactionId != null ? Long.toString(transactionId) : null;
        DbSession F = DbSession.getSession();

        // With no id, the subquery picks the invoice with the greatest invoice_id.
        String L_Sql = (transactionId != null) ?
                "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=?"
                :
                "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";

        // the query for the latest invoice has no parameter to bind
        Cursor L_reader = F.openDatabase().rawQuery(L_Sql, transactionId != null ? params : null);

        // If no invoice matches, isInPdv keeps its previous value, which is false on a new
        // instance.
        if (L_reader.moveToFirst())
        {
            this.isInPdv = CursorReader.getBoolean(L_reader, "is_in_pdv");
        }
        L_reader.close();

        // The two queries differ only in how the invoice is chosen; both end with a space so the
        // GROUP BY clause added below joins them cleanly.
        L_Sql = (transactionId != null) ?
                "SELECT t.tax_ref, " + "t.factor*100 stopa, "
                        + "sum(base_amount) osnovica, "
                        + "sum(tax_amount) iznos_poreza, "
                        + "sum(base_amount)+sum(tax_amount) price_with_tax "
                        + "FROM tRA_Move i "
                        + "  JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id    "
                        + " JOIN tRA_SetTax t on t.tax_id=it.tax_id "
                        + "WHERE i.invoice_id=? "
                :
                "SELECT t.tax_ref, "
                        + "t.factor*100 stopa, "
                        + "sum(base_amount) osnovica, "
                        + "sum(tax_amount) iznos_poreza, "
                        + "sum(base_amount)+sum(tax_amount) price_with_tax "
                        + "FROM tRA_Move i "
                        + "  JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id    "
                        + " JOIN tRA_SetTax t on t.tax_id=it.tax_id "
                        + "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";

        // The parameter array is rebuilt to match the chosen query, with no bind value for the
        // latest-invoice form.
        if (transactionId != null)
        {
            params = new String[1];
            params[0] = Long.toString(transactionId);
        }
        else
        {
            params = null;
        }

        // Grouping by tax_ref and rate gives one row per tax and rate, summing base and tax over
        // that invoice's tax rows.
        L_Sql += "GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref";

        L_reader = F.openDatabase().rawQuery(L_Sql, params);

        for (boolean T = L_reader.moveToFirst(); T; T = L_reader.moveToNext())
        {
            String taxRef = L_reader.getString(L_reader.getColumnIndex("tax_ref"));
            // The filter runs in Java after grouping, and skipped rows are left out of the totals
            // as well as the list.
            if (!shouldIncludeTax(taxRef))
            {
                continue;
            }

            TaxLine tl = new TaxLine();

            tl.taxRef = taxRef;
            tl.rate = CursorReader.getAmount(L_reader, "stopa");
            tl.baseAmount = CursorReader.getAmount(L_reader, "osnovica");
            tl.taxAmount = CursorReader.getAmount(L_reader, "iznos_poreza");
            // The gross value is taken from SQL (base plus tax) and is only added to grossTotal,
            // not stored on the TaxLine.
            Money l_gross = CursorReader.getAmount(L_reader, "price_with_tax");

            this.taxLines.add(tl);

            // This reads the same column as tl.taxAmount, so taxTotal is the sum of the listed tax
            // amounts.
            Money l_tax = CursorReader.getAmount(L_reader, "iznos_poreza");

            this.taxTotal = this.taxTotal.add(l_tax);
            this.baseTotal = this.baseTotal.add(tl.baseAmount);
            this.grossTotal = this.grossTotal.add(l_gross);
        }
        L_reader.close();
    }
}
