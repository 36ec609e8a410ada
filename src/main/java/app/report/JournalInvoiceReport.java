/*
 * Loads a journal's moves of invoice type "B" from tRA_Move, oldest first, together with the sum
 * of their with-tax amounts, and prints them as a three-column list. loadJournal must run before
 * any print method, since it creates the invoices list and sets total. The three print methods
 * differ only in column widths: 32, 42 and 80 characters.
 */
package app.report;

import app.money.Money;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class JournalInvoiceReport extends ReportBase
{
	/**
	 * Holds only what is printed: the reference, the issue time and the with-tax amount.
	 */
	public static class InvoiceLine
	{
		public String reference;
		public Date issued;
		public Money amount;
	}

	public ArrayList<InvoiceLine> invoices;
	public Money total;

	/**
	 * Gives a single space for a missing reference, so the row formatter always gets a string.
	 */
	private String orBlank(String value)
	{
		return value == null ? " " : value;
	}

	@Override
	public void printCompact(ReportBuilder w)
	{
		w.appendDashLine();
		// The header widths 10 + 10 + 12 make up the 32 columns passed to formatDateRow.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.bill_document), 10) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 10) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 12));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 32));

		w.appendDoubleLine();
		// A 21-wide blank label plus an 11-wide amount puts the total under the amount column.
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 21), total, 11));
	}

	@Override
	public void printWide(ReportBuilder w)
	{
		w.appendDashLine();
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.bill_document), 12) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 12) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 18));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 42));

		w.appendDoubleLine();
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 31), total, 11));
	}

	@Override
	public void printFull(ReportBuilder w)
	{
		w.appendDashLine();
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.bill_document), 22) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 22) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 36));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 80));

		w.appendDoubleLine();
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 61), total, 19));
	}

	/**
	 * Replaces any earlier list and total on each call, so loading a second journal does not add
	 * to the first.
	 */
	public void loadJournal(final long journalId)
	{
		this.invoices = new ArrayList<>();
		this.total = Money.ZERO;

		final String queryClause =
						"  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax " +
						"  FROM tRA_Move i " +
						" WHERE i.journal_id = ? " +
						" AND i.invoice_type = ? " +
						" ORDER BY i.invoice_uts";

		final String args[] = {Long.toString(journalId), new String("B")};

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				final InvoiceLine invoice = new InvoiceLine();
				// The reference may be null here, because blanks are applied only when printing.
				invoice.reference = CursorValues.readString(cursor, "invoice_ref");
				invoice.issued = CursorValues.readDate(cursor, "invoice_uts");
				invoice.amount = CursorValues.readEntity(cursor, "total_amount_with_tax");

				this.invoices.add(invoice);
				valid = cursor.moveToNext();
				total = total.add(invoice.amount);
			}
		}
		finally
		{
			cursor.close();
		}
	}
}
