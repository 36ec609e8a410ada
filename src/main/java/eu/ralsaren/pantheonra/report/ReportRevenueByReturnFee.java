/*
 * Collects the return fee of each move in one journal and prints only their sum. reportQuery fills
 * items, in time order, and the running total_amount_fee from a cursor. Each prepareFor method
 * prints a single labelled line with the rounded sum between a line and a double line. It prints
 * nothing when the sum is not positive.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByReturnFee extends BaseReport
{
    /**
     * Сделать отчет по дневникам
     * @param journal_id номер дневника
     */
    public void reportQuery(long journal_id)
    {
        // Both fields are reset here, so repeated calls do not add up and the prepareFor methods
        // read only this journal's data.
        items = new ArrayList<Racun>();

        total_amount_fee = BDecimal.ZERO;

        String journalStr = Long.toString(journal_id);

        String[] params = new String[]{journalStr};

        // Takes every move of the journal whatever its invoice type, ordered by invoice_uts.
        String query = "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_fee " +
                "  FROM tRA_Move i " +
                " WHERE i.journal_id = ? " +
                " ORDER BY i.invoice_uts";

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(query, params);
        try {
            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow=c.moveToNext()) {
                Racun row = new Racun();

                row.invoice_ref = DbUtil.getString(c, "invoice_ref");
                row.invoice_uts = DbUtil.getDate(c, "invoice_uts");
                row.total_amount_fee = DbUtil.getBDecimal0(c, "total_amount_fee");

                items.add(row);

                // The unrounded fees are summed, so rounding happens only once, when the total is
                // printed.
                total_amount_fee = total_amount_fee.add(row.total_amount_fee);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Maps null to a single space so the result can always be concatenated.
     */
    private String notNull(String in)
    {
        if (in==null) return " ";
        return in;
    }

    @Override
    public void prepareFor32(ReportBuilder prnt)
    {
        // A zero total, which includes an empty journal, and a negative total both print nothing
        // at all.
        if (total_amount_fee.compareTo(BDecimal.ZERO) > 0)
        {
            String list_line = "";

            prnt.addLine();
            list_line = prnt.textBoxExpandable(list_line, prnt.getString(R.string.report_return_fee_sum), 32 - 11);
            list_line = prnt.currencyBox(list_line, total_amount_fee.round2(), 11);
            prnt.addRtrimmedText(list_line);
            prnt.addDoubleLine();
        }
    }

    @Override
    public void prepareFor42(ReportBuilder prnt)
    {
        if (total_amount_fee.compareTo(BDecimal.ZERO) > 0)
        {
            String list_line = "";

            prnt.addLine();
            // The label box is 31 wide and the amount box 11, filling 42 columns.
            list_line = prnt.textBoxExpandable(list_line, prnt.getString(R.string.report_return_fee_sum), 42 - 11);
            list_line = prnt.currencyBox(list_line, total_amount_fee.round2(), 11);
            prnt.addRtrimmedText(list_line);
            prnt.addDoubleLine();
        }
    }

    @Override
    public void prepareFor80(ReportBuilder prnt) {
        if (total_amount_fee.compareTo(BDecimal.ZERO) > 0)
        {
            String list_line = "";

            prnt.addLine();
            // On 80 columns the label box grows to 69 while the amount keeps the same 11-character
            // box.
            list_line = prnt.textBoxExpandable(list_line, prnt.getString(R.string.report_return_fee_sum), 80 - 11);
            list_line = prnt.currencyBox(list_line, total_amount_fee.round2(), 11);
            prnt.addRtrimmedText(list_line);
            prnt.addDoubleLine();
        }
    }

    /**
     * One move's reference, timestamp and fee as read by reportQuery.
     */
    public static class Racun
    {
        public String invoice_ref;
        public Date invoice_uts;
        public BDecimal total_amount_fee;
    }

    public ArrayList<Racun> items;

    public BDecimal total_amount_fee;
}
