/*
 * Lists receipts of type B for one cash journal, with their number, date and amount, and prints
 * them with a total at three receipt widths. loadReceipts fills receipts and total from tRA_Move.
 * Each print method then writes a header, one date row per receipt through formatDateRow, an
 * equals line, and a trimmed total row sized to the same width.
 */
package app.report;

import android.database.Cursor;

import app.db.CursorReader;
import db.DbSession;
import app.money.Money;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

/*
Преглед благајничких рачуна по журналу */
public class ReceiptReport extends ReceiptFormatter {

    public ArrayList<ReceiptLine> receipts;
    /**
     * Sum of every loaded receipt amount; null until loadReceipts runs, which must happen before
     * any print method because it also creates receipts.
     */
    public Money total;

    public static class ReceiptLine {
        public String receiptNumber;
        public Date date;
        public Money amount;

    }

    @Override
    public void printNarrow(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // Narrow header columns are 10 + 10 + 12 = 32, matching the 32 width passed to
        // formatDateRow for each receipt.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_cash_receipt_number), 10);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_date), 10);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 12);
        builder.printLine(title);
        builder.printDashLine();

        for (ReceiptLine row : receipts) {
            builder.printLine(builder.formatDateRow(blankIfNull(row.receiptNumber), row.date, row.amount, 32));


        }

        builder.printEqualsLine();

        // The total row has 21 blank columns, then an 11-column amount, 32 in all, and is printed
        // through printTrimmed.
        String row = "";
        row = builder.appendWrapped(row, "", 21);
        builder.printTrimmed(builder.formatWithAmount(row, total, 11));

    }

    @Override
    public void printMedium(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // Medium: the header is 12 + 12 + 18 = 42 and the total row is 31 blank + 11 amount = 42,
        // matching the row width.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_cash_receipt_number), 12);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_date), 12);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 18);
        builder.printLine(title);
        builder.printDashLine();

        for (ReceiptLine row : receipts) {
            builder.printLine(builder.formatDateRow(blankIfNull(row.receiptNumber), row.date, row.amount, 42));

        }

        builder.printEqualsLine();



        String row = "";
        row = builder.appendWrapped(row, "", 31);
        builder.printTrimmed(builder.formatWithAmount(row, total, 11));

    }

    @Override
    public void printWide(ReportBuilder builder) {
        builder.printDashLine();
        String title = "";
        // Wide: the header is 22 + 22 + 36 = 80 and the total row is 61 blank + 19 amount = 80.
        title += ReportBuilder.padRight(builder.getResourceString(R.string.report_cash_receipt_number), 22);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_date), 22);
        title += ReportBuilder.padLeft(builder.getResourceString(R.string.report_amount), 36);
        builder.printLine(title);
        builder.printDashLine();

        for (ReceiptLine row : receipts) {
            builder.printLine(builder.formatDateRow(blankIfNull(row.receiptNumber), row.date, row.amount, 80));
        }

        builder.printEqualsLine();

        String row = "";
        row = builder.appendWrapped(row, "", 61);
        builder.printTrimmed(builder.formatWithAmount(row, total, 19));
    }

    /**
     * A null receipt number becomes a single space, so formatDateRow gets a non-null string.
     */
    private String blankIfNull(String input) {
        return input == null ? " " : input;
    }


    /**
     * Each call replaces receipts and resets total to ZERO, so repeated loads do not accumulate.
     */
    public void loadReceipts(long journalId) {


        receipts = new ArrayList<ReceiptLine>();

        total = Money.ZERO;

        // Rows are limited to the given journal and to invoice_type B, in ascending invoice_uts
        // order, which sets the print order.
        String query = "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax " +


                "  FROM tRA_Move i " +

                " WHERE i.journal_id = ? " +
                " AND i.invoice_type = ? " +

                " ORDER BY i.invoice_uts";


        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(query, new String[]{Long.toString(journalId), new String("B")});

        boolean navigationSuccessful = cursor.moveToFirst();
        while (navigationSuccessful) {
            try {
                ReceiptLine receipt = new ReceiptLine();
                receipt.receiptNumber = CursorReader.getString(cursor, "invoice_ref");
                receipt.date = CursorReader.getDate(cursor, "invoice_uts");
                receipt.amount = CursorReader.getAmount(cursor, "total_amount_with_tax");
                receipts.add(receipt);
                navigationSuccessful = cursor.moveToNext();

                // total is added after moveToNext, but from the amount already copied into
                // receipt, so the cursor move does not change it; a failure in either step closes
                // the cursor and rethrows.
                total = total.add(receipt.amount);

            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();

    }



}
