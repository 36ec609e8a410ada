/*
 * Builds a cash deposits and withdrawals report for a cash register session or for a date range,
 * and prints it in three widths. Each loader sums the tRA_FiscalWorkPlaceCash amounts per
 * operation into entries, labels "I" rows as deposits and "W" rows as withdrawals, and keeps those
 * two sums in fields. It then takes total from a PaymentSummaryReport loaded for the same journal
 * or range. reportType is set by the constructor and decides which amount the print methods show.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.ReportType;
import app.money.Money;
import app.model.CashRegister;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class PaymentReport extends ReportBase
{
	/**
	 * One operation total. For periodical reports the printed figure is baseAmount, otherwise it
	 * is amount.
	 */
	public static class PaymentEntry
	{
		public ReportType reportType;
		public String label;
		public Money amount;
		public Money baseAmount;

		/**
		 * For other report types the base amount keeps whatever was passed in. Both loaders pass
		 * the deposits field as it stands when the row is created.
		 */
		public PaymentEntry(final ReportType repType, final Money baseamount) {
			this.reportType = repType;
			// periodical reports get their base amount from the row sum once it is read
			if (this.reportType != null && this.reportType == ReportType.PERIODICAL_REPORT){
				this.baseAmount = Money.ZERO;
			} else {
				this.baseAmount = baseamount;
			}
		}
	}

	/**
	 * The withdrawals and deposits fields hold the last "W" and "I" sums read by a loader, and
	 * total holds the cash amount from PaymentSummaryReport. All three start at zero.
	 */
	public Money withdrawals		= Money.ZERO;
	public Money deposits		= Money.ZERO;
	public Money total			= Money.ZERO;
	public ReportType reportType	= null;
	public ArrayList<PaymentEntry> entries = new ArrayList<PaymentEntry>();

	@Override
	public void printCompact(ReportBuilder w)
	{
		w.appendDashLine();
		// The header widths 20 + 12 add up to a 32-column line.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.nbr_of_report), 20) + ReportBuilder.padLeft(w.getResourceString(R.string.report_amount), 12));
		w.appendDashLine();

		// This guard lets printing proceed without entries; the constructors already create the
		// list, so it matters only if entries was set to null later.
		if ( entries == null )
			entries = new ArrayList<PaymentEntry>();

		// add rows
		for (final PaymentEntry entry : entries)
		{
			String text = w.appendWrapped("", entry.label, 20);
			// Periodical reports print baseAmount. The loaders set it equal to amount for that
			// type, so both branches show the same sum there.
			if ( this.reportType == ReportType.PERIODICAL_REPORT ) {
				w.addLine(w.formatAmountColumn(text, entry.baseAmount, 12));
			} else {
				w.addLine(w.formatAmountColumn(text, entry.amount, 12));
			}
		}

		// add the total row
		String text = w.appendWrapped("", w.getResourceStringFormat(
				R.string.report_for_payment_method, PaymentMethod.CASH), 20);
		w.addLine(w.formatAmountColumn(text, total, 12));
		w.appendDoubleLine();
	}

	@Override
	public void printWide(ReportBuilder w)
	{
		w.appendDashLine();
		// The wide header splits 42 columns into two halves of 21, and the total row below uses 20
		// + 22 = 42.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.nbr_of_report), 21) + ReportBuilder.padLeft(w.getResourceString(R.string.report_amount), 21));
		w.appendDashLine();

		if ( entries == null )
			entries = new ArrayList<PaymentEntry>();

		// add rows
		for (final PaymentEntry entry : entries)
		{
			String text = w.appendWrapped("", entry.label, 21);
			if ( this.reportType == ReportType.PERIODICAL_REPORT ) {
				w.addLine(w.formatAmountColumn(text, entry.baseAmount, 21));
			} else {
				w.addLine(w.formatAmountColumn(text, entry.amount, 21));
			}
		}

		// add the total row
		String text = w.appendWrapped("", w.getResourceStringFormat(
				R.string.report_for_payment_method, PaymentMethod.CASH), 20);
		w.addLine(w.formatAmountColumn(text, total, 22));

		w.appendDoubleLine();
	}

	@Override
	public void printFull(ReportBuilder w)
	{
		w.appendDashLine();
		// The full layout uses two 40-column halves, 80 in all.
		w.addLine(ReportBuilder.padRight(w.getResourceString(R.string.nbr_of_report), 40) + ReportBuilder.padLeft(w.getResourceString(R.string.report_amount), 40));
		w.appendDashLine();

		if ( entries == null )
			entries = new ArrayList<PaymentEntry>();

		for (final PaymentEntry entry : entries)
		{
			String text = w.appendWrapped("", entry.label, 40);
			if ( this.reportType == ReportType.PERIODICAL_REPORT ) {
				w.addLine(w.formatAmountColumn(text, entry.baseAmount, 40));
			} else {
				w.addLine(w.formatAmountColumn(text, entry.amount, 40));
			}
		}

		// add the total row
		String text = w.appendWrapped("", w.getResourceStringFormat(
				R.string.report_for_payment_method, PaymentMethod.CASH), 40);
		w.addLine(w.formatAmountColumn(text, total, 40));

		w.appendDoubleLine();
	}

	/**
	 * Reads the register session by id and uses its start and end times as the window. A session
	 * with no end time runs up to now.
	 */
	public void loadForDay(final long journalId) {
		PaymentEntry entry = null;
		entries = new ArrayList<PaymentEntry>();

		CashRegister reg = CashRegister.findById(journalId);

		final Date dtFrom = reg.startTime;
		Date dtTo = reg.endTime;
		if (dtTo == null)
			dtTo = new Date();

		// The bounds are inclusive, and grouping by acOperation gives one row per operation code.
		final String queryClause =
				"SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash " +
						"WHERE adDateTime >= ? AND adDateTime <= ? " +
						"GROUP BY acOperation";

		final String args[] = { Format.sqlDate(dtFrom), Format.sqlDate(dtTo) };

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				// The constructor gets the current deposits value, which is still zero for a row
				// read before the "I" row.
				entry = new PaymentEntry(this.reportType, deposits);
				entry.amount = CursorValues.readEntity(cursor, "total_amount");
				if (this.reportType == ReportType.PERIODICAL_REPORT)
					entry.baseAmount = entry.amount;
				final String movetype = CursorValues.readString(cursor, "acOperation");

				Resources pr = PantheonRAApplication.getContext().getResources();
				// Rows whose code is neither "I" nor "W" are still added, but with no label.
				if (movetype.equals("I"))
				{
					entry.label = pr.getString(R.string.print_rata_deposits);
					this.deposits = entry.amount;
				} else if (movetype.equals("W") )
				{
					entry.label = pr.getString(R.string.print_rata_withdrawals);
					this.withdrawals = entry.amount;
				}

				entries.add(entry);
				valid = cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}

		// total comes from PaymentSummaryReport's cash amount for the same journal, not from the
		// rows summed above.
		final PaymentSummaryReport totals = new PaymentSummaryReport();
		totals.loadByJournal(journalId);
		total = totals.cashAmount();
	}


	/**
	 * Works like loadForDay, but takes the window as given instead of from a register session, and
	 * the summary is loaded by date range.
	 */
	public void loadBetween(final Date from, final Date to)
	{
		PaymentEntry entry = null;
		entries = new ArrayList<PaymentEntry>();

		final String queryClause =
				"SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash " +
						"WHERE adDateTime >= ? AND adDateTime <= ? " +
						"GROUP BY acOperation";

		final String args[] = { Format.sqlDate(from), Format.sqlDate(to) };

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		try
		{
			while (valid)
			{
				entry = new PaymentEntry(this.reportType, deposits);
				entry.amount = CursorValues.readEntity(cursor, "total_amount");
				if (this.reportType == ReportType.PERIODICAL_REPORT)
					entry.baseAmount = entry.amount;
				final String movetype = CursorValues.readString(cursor, "acOperation");

				Resources pr = PantheonRAApplication.getContext().getResources();
				if (movetype.equals("I"))
				{
					entry.label = pr.getString(R.string.print_rata_deposits);
					this.deposits = entry.amount;
				} else if (movetype.equals("W") )
				{
					entry.label = pr.getString(R.string.print_rata_withdrawals);
					this.withdrawals = entry.amount;
				}

				entries.add(entry);
				valid = cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}


		final PaymentSummaryReport totals = new PaymentSummaryReport();
		totals.loadByDateRange(from, to);
		total = totals.cashAmount();
	}

	/**
	 * This reportType is what both the loaders and the print methods compare against
	 * PERIODICAL_REPORT.
	 */
	public PaymentReport(final ReportType repType) {
		this.reportType = repType;
		this.entries = new ArrayList<PaymentEntry>();
	}


	/**
	 * Leaves reportType null, so the print methods show amount, not baseAmount.
	 */
	public PaymentReport() {
		this.entries = new ArrayList<PaymentEntry>();
	}

}
