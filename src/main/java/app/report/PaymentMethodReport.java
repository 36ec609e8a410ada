/*
 * Totals a journal's payments for invoice type "B" by payment method, and prints one line per
 * method followed by an overall total. loadByJournal fills methods and total, and the print
 * methods and cashTotal read them. So loadByJournal must run first.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.money.Money;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class PaymentMethodReport extends ReportBase
{
	/**
	 * One grouped result row. countedAmount is always zero as the query stands, and label is never
	 * set by this class.
	 */
	public class MethodTotal
	{
		public PaymentMethod method;
		public Money amount;
		public Money countedAmount;
		public String label;
	}

	/**
	 * Picks the text for a line: a non-empty label first, then the method's own string form, then
	 * "?" when the code did not match a method.
	 */
	private String paymentLabel(final MethodTotal total)
	{
		if (!TextUtils.isEmpty(total.label))
			return total.label;
		if (total.method != null)
			return total.method.toString();
		return "?";
	}

	public ArrayList<MethodTotal> methods;
	public Money total;

	@Override
	public void printCompact(ReportBuilder w)
	{
		w.appendDashLine();
		// The header splits 32 columns into a method label and an amount that ends at the right
		// edge.
		w.addLine(w.formatRightColumn(w.getResourceString(R.string.payment_method), w.getResourceString(R.string.payment_amount), 32));
		w.appendDashLine();

		for (final MethodTotal entry : methods)
		{
			String text = w.appendWrapped("", paymentLabel(entry), 21);
			// A 21-wide label and an 11-wide amount make the 32-column line.
			w.addTrimmedLine(w.formatAmountColumn(text, entry.amount, 11));
		}

		w.appendDoubleLine();
		String text = w.appendWrapped("", "", 21);
		w.addTrimmedLine(w.formatAmountColumn(text, total, 11));
	}

	@Override
	public void printWide(ReportBuilder w)
	{
		w.appendDashLine();
		w.addLine(w.formatRightColumn(w.getResourceString(R.string.payment_method), w.getResourceString(R.string.payment_amount), 42));
		w.appendDashLine();

		for (final MethodTotal entry : methods)
		{
			String text = w.appendWrapped("", paymentLabel(entry), 31);
			w.addTrimmedLine(w.formatAmountColumn(text, entry.amount, 11));
		}

		w.appendDoubleLine();
		String text = w.appendWrapped("", "", 31);
		w.addTrimmedLine(w.formatAmountColumn(text, total, 11));
	}

	@Override
	public void printFull(ReportBuilder w)
	{
		w.appendDashLine();
		w.addLine(w.formatRightColumn(w.getResourceString(R.string.payment_method), w.getResourceString(R.string.payment_amount), 80));
		w.appendDashLine();

		for (final MethodTotal entry : methods)
		{
			String text = w.appendWrapped("", paymentLabel(entry), 61);
			// The full layout widens the label to 61 and the amount to 19, for 80 columns.
			w.addTrimmedLine(w.formatAmountColumn(text, entry.amount, 19));
		}

		w.appendDoubleLine();
		String text = w.appendWrapped("", "", 61);
		w.addTrimmedLine(w.formatAmountColumn(text, total, 19));
	}

	/**
	 * Returns the amount of the first CASH entry in the loaded list, or zero when no CASH payment
	 * was made.
	 */
	public Money cashTotal()
	{
		for (final MethodTotal entry : methods)
			if (entry.method == PaymentMethod.CASH)
				return entry.amount;
		return Money.ZERO;
	}

	/**
	 * Each payment counts as its amount minus any returned amount, with a null return taken as 0.
	 * For example, 100.00 paid with 20.00 returned adds 80.00. Rows are grouped per method and
	 * sorted by that net sum, largest first, since ORDER BY 2 refers to the second selected
	 * column.
	 */
	public void loadByJournal(final long journalId)
	{
		MethodTotal entry = null;
		methods = new ArrayList<>();
		total = Money.ZERO;

		final String queryClause =
				"SELECT pt.payment_method " +
				"\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
				"\t,0 total_counted_amount " +
				"FROM tRA_Move i " +
				"JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
				"JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
				"WHERE i.invoice_type = 'B' " +
				"\tAND i.journal_id = ? " +
				"GROUP BY pt.payment_method " +
				"ORDER BY 2 DESC";

		final String args[] = { Long.toString(journalId) };

		final SQLiteDatabase db = DbSession.getSession().openDatabase();
		final Cursor cursor = db.rawQuery(queryClause, args);
		boolean valid = cursor.moveToFirst();

		while (valid)
		{
			entry = new MethodTotal();
			entry.method = PaymentMethod.fromCode(CursorValues.readString(cursor, "payment_method"));
			entry.amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
			entry.countedAmount = CursorValues.readEntity(cursor, "total_counted_amount");

			methods.add(entry);
			// total is the sum of the net amounts across the grouped rows, and it is what the last
			// print line shows.
			total = total.add(entry.amount);
			valid = cursor.moveToNext();
		}

		cursor.close();
	}
}
