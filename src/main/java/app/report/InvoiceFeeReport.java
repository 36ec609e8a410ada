/*
 * Sums the fee column over the tRA_Move rows of one journal and prints that total as a single
 * labelled amount between a dash rule and a double rule. loadByJournal must run before any print
 * method, because totalFee is null until it assigns it. The print methods read only totalFee, not
 * the per-invoice list that is filled alongside it.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import app.money.Money;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

/**
 * Invoice fee report data: prints the total fee for a journal when it is positive.
 */
public class InvoiceFeeReport extends ReportBase {

    public static class InvoiceLine {
        public String reference; // Invoice reference number (ref).
        public Date date; // Date of the invoice.
        public Money fee; // Total fee amount charged for this invoice.
    }

    public ArrayList<InvoiceLine> invoices;
    public Money totalFee;

    /**
     * labelWidth plus the fixed 11-character amount column gives the line width: 21+11=32 for
     * compact, 31+11=42 for wide and 69+11=80 for full. A zero or negative total, such as a
     * journal with no rows, prints nothing at all, not even the rules.
     */
    private static void appendFeeNote(app.report.ReportBuilder w, Money value, int labelWidth) {
        // Print nothing unless the total fee is positive.
        if (value.compareTo(Money.ZERO) <= 0) return;
        Money rounded = value.roundToCents();
        w.appendDashLine();
        w.addTrimmedLine(w.formatAmountColumn(
                w.appendWrapped("", w.getResourceString(R.string.rptInvPaidByExchange), labelWidth), rounded, 11));
        w.appendDoubleLine();
    }

    @Override
    public void printCompact(app.report.ReportBuilder w) {
        appendFeeNote(w, totalFee, 21);
    }

    @Override
    public void printWide(app.report.ReportBuilder w) {
        appendFeeNote(w, totalFee, 31);
    }

    @Override
    public void printFull(app.report.ReportBuilder w) {
        appendFeeNote(w, totalFee, 69);
    }

    /** Load invoice fee summary for a journal. */
    public void loadByJournal(long journalId) {
        invoices = new ArrayList<>();
        totalFee = Money.ZERO;

        // Takes every row of the journal, with no invoice-type condition, in invoice_uts order;
        // finally closes the cursor even when a read throws.
        String sql =
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_fee " +
                "  FROM tRA_Move i " +
                " WHERE i." + "journal_id" + " = ? " +
                " ORDER BY i." + "invoice_uts";

        String[] args = new String[]{Long.toString(journalId)};
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        try {
            for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
                InvoiceLine line = new InvoiceLine();
                line.reference = CursorValues.readString(cr, "invoice_ref");
                line.date = CursorValues.readDate(cr, "invoice_uts");
                line.fee = CursorValues.readEntity(cr, "total_amount_fee");
                invoices.add(line);
                totalFee = totalFee.add(line.fee);
            }
        } finally {
            cr.close();
        }
    }

}
