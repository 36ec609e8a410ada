/*
 * Sums invoice totals including tax per user name and prints them as an operator/income list 32,
 * 42 or 80 columns wide. Each reportQuery overload replaces items and rebuilds totalRevenue from
 * the rows it reads, largest revenue first since both sort on column 2 descending. The prepareFor
 * methods only read that state, so a query must run before them.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByUser extends BaseReport
{
	/**
	 * One row per user name; totalRevenue is their sum, reset to zero by each reportQuery.
	 */
	public ArrayList<Prihod> items;
	public BDecimal totalRevenue;
	public class Prihod
	{
		public String user_name;
		public BDecimal total_amount_with_tax;
	}

	/**
	 * Per-journal variant over type 'I' invoices. Because of the LEFT JOIN, invoices whose user_id
	 * has no match in tRA_SetUser are kept and grouped together under a null user_name.
	 */
	@SuppressWarnings("resource")
	public void reportQuery(final long id)
	{
		items = new ArrayList<Prihod>();
		totalRevenue = BDecimal.ZERO;
		String[] args =
		{
			Long.toString(id)
		};
		String sqlIzv =
				"SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax " +
				"  FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id " +
				" WHERE i.invoice_type='I' AND i.journal_id=? " +
				" GROUP BY u.user_name " +
				" ORDER BY 2 DESC";
		DbSession ds = DbSession.getSession();
		Cursor cur = ds.soloDb().rawQuery(sqlIzv, args);
		for (boolean has = cur.moveToFirst(); has; has = cur.moveToNext())
		{
			Prihod dr = new Prihod();
			// The raw name goes through User.simplifyUserName before it is stored for display.
			dr.user_name = User.simplifyUserName(DbUtil.getString(cur, "user_name"));
			dr.total_amount_with_tax = DbUtil.getBDecimal0(cur, "total_amount_with_tax");
			items.add(dr);
			this.totalRevenue = this.totalRevenue.add(dr.total_amount_with_tax);
		}
		cur.close();
	}

	/**
	 * Uses the same optional filters as the tax report's drill query: invoice type, dateFrom and
	 * dateTo as strict bounds, canceled, paid and then contact name. The fiscal filter adds SQL
	 * text only and binds no parameter. An unset argument drops its condition.
	 */
	@SuppressWarnings("resource")
	public void reportQuery(InvoiceType invoiceType, Date dateFrom, Date dateTo,
							ReversalBill reversalBill, PaidBill paidBill, FiscalledFilter fiskaled, String contactName)
	{
		items = new ArrayList<Prihod>();
		totalRevenue = BDecimal.ZERO;

		ArrayList<String> argsL = new ArrayList<String>();
		String sqlDrill =
				"SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax" +
				" FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id" +
				" LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
				" WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +
				(dateFrom == null ? "" : " AND i.invoice_uts > ? ") +
				(dateTo == null ? "" : " AND i.invoice_uts < ? ") +
				((reversalBill != null && reversalBill != ReversalBill.REVERSAL_BLANK) ?  " AND i.is_canceled = ? " : "") +
				((paidBill != null && paidBill != PaidBill.PAID_BILL_BLANK) ? " AND i.is_paid = ? " : "") +
				((fiskaled != null && fiskaled != FiscalledFilter.Blank) ? " AND (i.jir_code " + (fiskaled == FiscalledFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ") : "") +
				(contactName == null ? "" : " AND p.name LIKE ? ") +
				" GROUP BY u.user_name " +
				" ORDER BY 2 DESC"
				;

		// Arguments must be appended in the same order as the ? placeholders in sqlDrill.
		if (invoiceType != null) argsL.add(invoiceType.getCode());
		if (dateFrom != null) {
			argsL.add(Format.sqlDate(dateFrom));
		}
		if (dateTo != null) {
			argsL.add(Format.sqlDate(dateTo));
		}
		if (reversalBill != null && reversalBill != ReversalBill.REVERSAL_BLANK)
		{
			argsL.add(Format.sqlBoolean(reversalBill == ReversalBill.REVERSAL_CANCELED));
		}
		if (paidBill != null && paidBill != PaidBill.PAID_BILL_BLANK)
		{
			argsL.add(Format.sqlBoolean(paidBill == PaidBill.PAID_BILL_PAID));
		}
		if (contactName != null)
		{
			// Substring match on the partner name; once this is set, invoices with no partner
			// never match.
			argsL.add("%" + contactName + "%");
		}
		String[] argsA = {};
		argsA = argsL.toArray(argsA);

		DbSession ds = DbSession.getSession();
		Cursor cur = ds.soloDb().rawQuery(sqlDrill, argsA);
		for (boolean has = cur.moveToFirst(); has; has = cur.moveToNext())
		{
			Prihod dr = new Prihod();
			dr.user_name = User.simplifyUserName(DbUtil.getString(cur, "user_name"));
			dr.total_amount_with_tax = DbUtil.getBDecimal0(cur, "total_amount_with_tax");
			items.add(dr);
			this.totalRevenue = this.totalRevenue.add(dr.total_amount_with_tax);
		}
		cur.close();
	}

	/**
	 * The header holds the operator and income labels formatted to 32 columns. Each user row is a
	 * 21-wide name box plus an 11-wide currency box, and the grand total repeats that layout with
	 * an empty name.
	 */
	@Override
	public void prepareFor32(ReportBuilder rb)
	{
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_operator), rb.getString(R.string.report_income), 32));

		rb.addLine();
		for (Prihod dr : items)
		{
			String line = "";
			line = rb.textBoxExpandable(line, dr.user_name, 21);
			line = rb.currencyBox(line, dr.total_amount_with_tax, 11);
			rb.addRtrimmedText(line);
		}
		rb.addDoubleLine();
		String line = "";
		line = rb.textBoxExpandable(line, "", 21);
		line = rb.currencyBox(line, totalRevenue, 11);
		rb.addRtrimmedText(line);
	}

	/**
	 * 42-column version: rows and the total use a 31-wide name box plus an 11-wide currency box.
	 */
	@Override
	public void prepareFor42(ReportBuilder rb)
	{
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_operator), rb.getString(R.string.report_income), 42));

		rb.addLine();
		for (Prihod dr : items)
		{
			String line = "";
			line = rb.textBoxExpandable(line, dr.user_name, 31);
			line = rb.currencyBox(line, dr.total_amount_with_tax, 11);
			rb.addRtrimmedText(line);
		}
		rb.addDoubleLine();
		String line = "";
		line = rb.textBoxExpandable(line, "", 31);
		line = rb.currencyBox(line, totalRevenue, 11);
		rb.addRtrimmedText(line);
	}

	/**
	 * 80-column version: rows and the total use a 61-wide name box plus a 19-wide currency box.
	 */
	@Override
	public void prepareFor80(ReportBuilder rb)
	{
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_operator), rb.getString(R.string.report_income), 80));

		rb.addLine();
		for (Prihod dr : items)
		{
			String line = "";
			line = rb.textBoxExpandable(line, dr.user_name, 61);
			line = rb.currencyBox(line, dr.total_amount_with_tax, 19);
			rb.addRtrimmedText(line);
		}
		rb.addDoubleLine();
		String line = "";
		line = rb.textBoxExpandable(line, "", 61);
		line = rb.currencyBox(line, totalRevenue, 19);
		rb.addRtrimmedText(line);
	}
}
