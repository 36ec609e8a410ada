/*
 * Loads invoices from the tRA_Move table and turns them either into a printed list in three widths
 * or into semicolon-separated text. Three loaders fill invoices with reference, date, total with
 * tax and ZKI code: one by journal, one by optional filters, one by an inclusive date range.
 * loadDetailedRows fills invoiceRows with partner, net and tax amounts for toCsv instead. Every
 * loader resets total to zero and adds each row's with-tax amount to it, so total belongs to
 * whichever loader ran last. The print methods read invoices and total and toCsv reads
 * invoiceRows, so the matching loader must run first.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class InvoiceReport5 extends ReportBase
{
	/**
	 * One printed invoice line, filled by the three loaders that read the with-tax amount into
	 * amount.
	 */
	public static class InvoiceLine
	{
		public String reference;
		public Date issued;
		public Money amount;
		public String zkiCode;
	}

	/**
	 * One CSV row, filled only by loadDetailedRows, keeping net, tax and with-tax amounts apart.
	 */
	public static class InvoiceRow
	{
		public String reference;
		public String partnerName;
		public Date issued;
		public Money amount;
		public Money tax;
		public Money amountWithTax;
	}

	public ArrayList<InvoiceLine> invoices;
	public ArrayList<InvoiceRow> invoiceRows;
	public Money total;
	/**
	 * When true, each print method adds a second line under every invoice with the ZKI label and
	 * code.
	 */
	public boolean showZki = false;

	/**
	 * Turns null into a single space, so a missing reference or partner name still gives a string
	 * to the row formatter or a non-empty CSV field.
	 */
	private String orBlank(String value)
	{
		return value == null ? " " : value;
	}

	@Override
	public void printCompact(ReportBuilder w)
	{
		w.appendDashLine();
		// The header widths 10 + 10 + 12 add up to the 32 columns that formatDateRow is given
		// below.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.document), 10) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 10) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 12));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
		{
			// invoices must already be filled by a loader, because the list stays null until one
			// runs.
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 32));

			if (showZki)
				w.addLine(w.getResourceString(R.string.print_zki_code) + invoice.zkiCode);
		}

		w.appendDoubleLine();
		// The total row is a 21-wide blank label plus an 11-wide amount, which again gives 32
		// columns.
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 21), total, 11));
	}

	@Override
	public void printWide(ReportBuilder w)
	{
		w.appendDashLine();
		// The wide layout uses 12 + 12 + 18 = 42 columns, matching the row width and the total row
		// of 31 + 11.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.document), 12) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 12) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 18));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
		{
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 42));

			if (showZki)
				w.addLine(w.getResourceString(R.string.print_zki_code) + invoice.zkiCode);
		}

		w.appendDoubleLine();
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 31), total, 11));
	}

	@Override
	public void printFull(ReportBuilder w)
	{
		w.appendDashLine();
		// The full layout uses 22 + 22 + 36 = 80 columns, and its total row is 61 + 19 = 80.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.document), 22) + ReportBuilder.padLeft(w.getResourceString(R.string.description), 22) + ReportBuilder.padLeft(w.getResourceString(R.string.amount), 36));
		w.appendDashLine();

		for (final InvoiceLine invoice : invoices)
		{
			w.addLine(w.formatDateRow(orBlank(invoice.reference), invoice.issued, invoice.amount, 80));

			if (showZki)
				w.addLine(w.getResourceString(R.string.print_zki_code) + invoice.zkiCode);
		}

		w.appendDoubleLine();
		w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 61), total, 19));
	}

	/**
	 * Each null argument, or a BLANK enum value, drops its condition, so passing all nulls lists
	 * every move ordered by time. Unlike the other loaders, this one fills invoiceRows and leaves
	 * invoices as it was.
	 */
	public void loadDetailedRows(
			final InvoiceType invoiceType,
			final Date fromDt,
			final Date toDt,
			final ReversalBill isCanceledBlank,
			final PaidBill isPaidBlank,
			final YesNoBlank withJirOnly,
			final String partnerStartsWith)
	{
		invoiceRows = new ArrayList<>();
		total = Money.ZERO;

		final ArrayList<String> argList = new ArrayList<>();

		final String sqlSelect =
				"  SELECT i.invoice_ref, i.invoice_uts, i.invoice_num, i.invoice_type " +
				"      ,p.name partner_name, i.total_amount, i.total_tax, i.total_amount_with_tax " +
				"      ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled " +
				"  FROM tRA_Move i " +
				"  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id ";

		// "1=1" stands in when there is no type, so every later condition can start with AND. Both
		// dates are exclusive bounds. The JIR filter binds no argument: No keeps moves whose
		// jir_code is null or empty, Yes keeps those where it is present and non-empty.
		final String sqlWhere =
				" WHERE " +
				(invoiceType == null ? "1=1" : "i.invoice_type = ?") + (fromDt == null ? "" : " AND i.invoice_uts > ? ") +
				(toDt == null ? "" : " AND i.invoice_uts < ? ") +
				((isCanceledBlank == null || isCanceledBlank == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
				((isPaidBlank == null || isPaidBlank == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
				((withJirOnly == null || withJirOnly == YesNoBlank.Blank) ? "" :
						" AND (i.jir_code " + ((withJirOnly == YesNoBlank.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
				(partnerStartsWith == null ? "" : " AND p.name LIKE ? ") +
				" ORDER BY i.invoice_uts";

		// The invoice type, when given, binds the first placeholder.
		if (invoiceType != null)
			argList.add(invoiceType.getCode());

		// Arguments are added in the same order as their placeholders in sqlWhere, and each guard
		// repeats its condition there. For example, a null type, a start date and PAID give the
		// binds [start date, paid flag]. Changing one guard without the other shifts every later
		// value onto the wrong column.
		if (fromDt != null)
			argList.add(Format.sqlDate(fromDt));

		if (toDt != null)
			argList.add(Format.sqlDate(toDt));

		if (isCanceledBlank != null && isCanceledBlank != ReversalBill.REVERSAL_BLANK)
			argList.add(Format.sqlBoolean(isCanceledBlank == ReversalBill.REVERSAL_CANCELED));

		if (isPaidBlank != null && isPaidBlank != PaidBill.PAID_BILL_BLANK)
			argList.add(Format.sqlBoolean(isPaidBlank == PaidBill.PAID_BILL_PAID));

		// The value is wrapped in % on both sides, so LIKE matches the text anywhere in the
		// partner name, not just at its start.
		if (partnerStartsWith != null)
			argList.add("%" + partnerStartsWith + "%");

		final String query = sqlSelect + sqlWhere;
		final String args[] = argList.toArray(new String[] {});

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(query, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				final InvoiceRow invoice = new InvoiceRow();
				// Blanks are applied while reading, so every stored row already has a non-null
				// reference and partner name.
				invoice.reference = orBlank(CursorValues.readString(cursor, "invoice_ref"));
				invoice.issued = CursorValues.readDate(cursor, "invoice_uts");
				invoice.partnerName = orBlank(CursorValues.readString(cursor, "partner_name"));
				invoice.amount = CursorValues.readEntity(cursor, "total_amount");
				invoice.tax = CursorValues.readEntity(cursor, "total_tax");
				invoice.amountWithTax = CursorValues.readEntity(cursor, "total_amount_with_tax");

				invoiceRows.add(invoice);
				valid = cursor.moveToNext();
				// The row was already read into invoice, so moving the cursor before adding does
				// not change the sum.
				total = total.add(invoice.amountWithTax);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Needs loadDetailedRows to have run first, since invoiceRows stays null until then. Writes a
	 * six-column header row and then one line per row, with fields joined by ';' and each line
	 * ending in '\n'.
	 */
	public String toCsv()
	{
		final Context context = PantheonRAApplication.getContext();
		final StringBuilder sb = new StringBuilder();

		sb.append(context.getString(R.string.csv_document));
		sb.append(";");
		sb.append(context.getString(R.string.issued_invoice));
		sb.append(";");
		sb.append(context.getString(R.string.tax_invoice_partner));
		sb.append(";");
		sb.append(context.getString(R.string.csv_amount));
		sb.append(";");
		sb.append(context.getString(R.string.total_tax));
		sb.append(";");
		sb.append(context.getString(R.string.print_total_v2));
		sb.append("\n");

		for (final InvoiceRow invoice : invoiceRows)
		{
			sb.append(orBlank(invoice.reference));
			sb.append(";");
			// Dates and amounts are formatted for the device locale, so the text is meant for
			// reading rather than for parsing back.
			sb.append(Format.localDateTime(invoice.issued));
			sb.append(";");
			sb.append(orBlank(invoice.partnerName));
			sb.append(";");
			sb.append(Format.localCurrency(invoice.amount));
			sb.append(";");
			sb.append(Format.localCurrency(invoice.tax));
			sb.append(";");
			sb.append(Format.localCurrency(invoice.amountWithTax));
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Lists a journal's moves of every type except "B", oldest first.
	 * JournalInvoiceReport.loadJournal reads the same journal with the opposite type filter.
	 */
	public void loadJournalInvoices(final long journalId)
	{
		this.invoices = new ArrayList<>();
		this.total = Money.ZERO;

		final String queryClause =
				"  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code " +
				"  FROM tRA_Move i " +
				" WHERE i.journal_id = ? " +
				" AND i.invoice_type <> ? " +
				" ORDER BY i.invoice_uts";

		// The first value binds journal_id and the second binds the excluded invoice_type.
		final String args[] = {Long.toString(journalId), new String("B")};

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				final InvoiceLine invoice = new InvoiceLine();
				invoice.reference = CursorValues.readString(cursor, "invoice_ref");
				invoice.issued = CursorValues.readDate(cursor, "invoice_uts");
				invoice.amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
				invoice.zkiCode = CursorValues.readString(cursor, "zki_code");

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
	/**
	 * Applies the same optional filters as loadDetailedRows with the same argument order, but
	 * fills invoices, the list the print methods read.
	 */
	public void loadInvoices(
			final InvoiceType invoiceType,
			final Date fromDt,
			final Date toDt,
			final ReversalBill isCanceledBlank,
			final PaidBill isPaidBlank,
			final YesNoBlank withJirOnly,
			final String partnerStartsWith)
	{
		this.invoices = new ArrayList<>();
		this.total = Money.ZERO;

		final ArrayList<String> argList = new ArrayList<>();

		// The partner join is here only so the optional LIKE condition can refer to p.name.
		final String sqlSelect =
				"  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code " +
				"  FROM tRA_Move i " +
				"  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id ";

		final String sqlWhere =
				" WHERE " +
				(invoiceType == null ? "1=1" : "i.invoice_type = ?") + (fromDt == null ? "" : " AND i.invoice_uts > ? ") +
				(toDt == null ? "" : " AND i.invoice_uts < ? ") +
				((isCanceledBlank == null || isCanceledBlank == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
				((isPaidBlank == null || isPaidBlank == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
				((withJirOnly == null || withJirOnly == YesNoBlank.Blank) ? "" :
						" AND (i.jir_code " + ((withJirOnly == YesNoBlank.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
				(partnerStartsWith == null ? "" : " AND p.name LIKE ? ") +
				" ORDER BY i.invoice_uts";

		if (invoiceType != null)
			argList.add(invoiceType.getCode());

		if (fromDt != null)
			argList.add(Format.sqlDate(fromDt));

		if (toDt != null)
			argList.add(Format.sqlDate(toDt));

		if (isCanceledBlank != null && isCanceledBlank != ReversalBill.REVERSAL_BLANK)
			argList.add(Format.sqlBoolean(isCanceledBlank == ReversalBill.REVERSAL_CANCELED));

		if (isPaidBlank != null && isPaidBlank != PaidBill.PAID_BILL_BLANK)
			argList.add(Format.sqlBoolean(isPaidBlank == PaidBill.PAID_BILL_PAID));

		if (partnerStartsWith != null)
			argList.add("%" + partnerStartsWith + "%");

		final String query = sqlSelect + sqlWhere;
		final String args[] = argList.toArray(new String[] {});

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(query, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				final InvoiceLine invoice = new InvoiceLine();
				invoice.reference = CursorValues.readString(cursor, "invoice_ref");
				invoice.issued = CursorValues.readDate(cursor, "invoice_uts");
				invoice.amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
				invoice.zkiCode = CursorValues.readString(cursor, "zki_code");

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

	/**
	 * Unlike the filtered loaders, both bounds are inclusive here, so a move stamped exactly at
	 * from or to is included. Type "B" moves are left out, as in loadJournalInvoices.
	 */
	public void loadInvoicesBetween(final Date from, final Date to)
	{
		this.invoices = new ArrayList<>();
		this.total = Money.ZERO;

		final String queryClause =
				"  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code " +
				"  FROM tRA_Move i " +
				" WHERE i.invoice_uts >= ? AND i.invoice_uts <= ? " +
				" AND i.invoice_type <> ? " +
				" ORDER BY i.invoice_uts";

		// The binds follow the placeholder order: start, end, then the excluded type.
		final String args[] = {Format.sqlDate(from), Format.sqlDate(to), new String("B")};

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				final InvoiceLine invoice = new InvoiceLine();
				invoice.reference = CursorValues.readString(cursor, "invoice_ref");
				invoice.issued = CursorValues.readDate(cursor, "invoice_uts");
				invoice.amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
				invoice.zkiCode = CursorValues.readString(cursor, "zki_code");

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
