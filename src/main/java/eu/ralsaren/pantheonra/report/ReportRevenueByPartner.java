/*
 * Totals the gross amount of moves per partner name, largest first, and prints a partner/income
 * table with a grand total at three paper widths. Either reportQuery overload resets items and
 * totalRevenue and refills them from one grouped query. The prepareFor methods only read those
 * fields, so a query must run first. Moves with no partner or with a blank name are shown under
 * the localized private-person label.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByPartner extends BaseReport {

	/**
	 * One output row: the display name of the partner and the gross sum of its moves.
	 */
	public class Prihod {

		public String partner_name;
		public BDecimal total_amount_with_tax;
	}

	public ArrayList<Prihod> items;
	/**
	 * The sum of every row's amount, built while reading the cursor and printed as the closing
	 * total.
	 */
	public BDecimal totalRevenue;

	/**
	 * Groups issued invoices ('I') of one journal by partner; the argument is compared with
	 * journal_id.
	 */
	public void reportQuery(long period_id) {
		items = new ArrayList<Prihod>();
		totalRevenue = BDecimal.ZERO;

		// The LEFT JOIN keeps moves without a matching partner; their name is NULL and they group
		// together. ORDER BY 2 sorts on the summed amount.
		String sql = " SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax" +
				" FROM tRA_Move i" +
				" LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +
				" WHERE i.invoice_type='I' AND i.journal_id=?" +
				" GROUP BY p.name" +
				" ORDER BY 2 DESC";

		String[] args = new String[] {
				Long.toString(period_id)
		};

		DbSession dbSession = DbSession.getSession();

		Cursor c = dbSession.soloDb().rawQuery(sql, args);

		try {
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Prihod values = new Prihod();
				String partnerName = DbUtil.getString(c, "partner_name");
				// A NULL group and a group with an empty name both get the same label, so the
				// label can appear on two rows.
				if(partnerName == null || partnerName.trim().isEmpty())
				{
					values.partner_name = PantheonRAApplication.getContext().getString(R.string.report_private_person);
				} else
				{
					values.partner_name = partnerName;
				}
				BDecimal amount = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_amount_with_tax = amount;
				items.add(values);
				totalRevenue = totalRevenue.add(amount);
			}

		} finally {
			c.close();
		}
	}

	/**
	 * Each null or blank-valued filter is left out of the WHERE clause, and the rest are joined
	 * with AND. Unlike the other overload, every invoice type is included when invoiceType is
	 * null.
	 */
	public void reportQuery(InvoiceType invoiceType,
							Date fromDate, Date toDate,
							ReversalBill canceled, PaidBill paid, FiscalledFilter fiscalized,
							String partnerName)
	{
		items = new ArrayList<Prihod>();
		totalRevenue = BDecimal.ZERO;

		ArrayList<String> argsArray = new ArrayList<>();

		String sql = "SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax" +
				" FROM tRA_Move i" +
				" LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +
				" WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +
				((fromDate == null) ? "" : " AND i.invoice_uts > ? ") +
				((toDate == null) ? "" : " AND i.invoice_uts < ? ") +
				((canceled == null || canceled == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ") +
				((paid == null || paid == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ") +
				((fiscalized == null || fiscalized == FiscalledFilter.Blank) ? "" : " AND (i.jir_code " +
						(fiscalized == FiscalledFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
				((partnerName == null) ? "" : " AND p.name LIKE ? ") +
				" GROUP BY p.name" +
				" ORDER BY 2 DESC";

		// Arguments are added in the same order as the placeholders above; reordering either side
		// shifts values into the wrong clause. For example, with the invoice type set, no
		// fromDate, toDate set and paid = PAID_BILL_PAID, the list is [code, sqlDate(toDate),
		// sqlBoolean(true)].
		if (invoiceType != null) argsArray.add(invoiceType.getCode());
		if (fromDate != null) {
			argsArray.add(Format.sqlDate(fromDate));
		}
		if (toDate != null) {
			argsArray.add(Format.sqlDate(toDate));
		}
		if(canceled != null && canceled != ReversalBill.REVERSAL_BLANK) {
			// Any non-blank value other than REVERSAL_CANCELED filters for moves that are not
			// canceled.
			argsArray.add(Format.sqlBoolean(canceled == ReversalBill.REVERSAL_CANCELED));
		}
		if (paid != null && paid != PaidBill.PAID_BILL_BLANK) {
			argsArray.add(Format.sqlBoolean(paid == PaidBill.PAID_BILL_PAID));
		}
		if (partnerName != null) {
			// Wrapping the name in % lets it match anywhere within p.name.
			argsArray.add("%" + partnerName + "%");
		}

		String[] args = new String[0];
		args = argsArray.toArray(args);

		DbSession dbSession = DbSession.getSession();

		Cursor c = dbSession.soloDb().rawQuery(sql, args);

		try {
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Prihod values = new Prihod();
				String name = DbUtil.getString(c, "partner_name");
				if(name == null || name.trim().isEmpty())
				{
					values.partner_name = PantheonRAApplication.getContext().getString(R.string.report_private_person);
				} else
				{
					values.partner_name = name;
				}

				BDecimal amount = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_amount_with_tax = amount;
				items.add(values);
				totalRevenue = totalRevenue.add(amount);
			}

		} finally {
			c.close();
		}
	}

	@Override
	public void prepareFor32(ReportBuilder rb) {
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_partner), rb.getString(R.string.report_income), 32));
		rb.addLine();

		// The partner box of 21 plus the amount box of 11 make the 32-character line; the 42 and
		// 80 layouts use 31 + 11 and 61 + 19.
		for (Prihod item : items) {
			String row = "";
			row = rb.textBoxExpandable(row, item.partner_name, 21);
			row = rb.currencyBox(row, item.total_amount_with_tax, 11);
			rb.addRtrimmedText(row);
		}
		rb.addDoubleLine();
		// The total row uses an empty partner box so the total lines up under the amount column.
		String row = "";
		row = rb.textBoxExpandable(row,"",21);
		row = rb.currencyBox(row, totalRevenue, 11);
		rb.addRtrimmedText(row);
	}

	@Override
	public void prepareFor42(ReportBuilder rb) {
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_partner), rb.getString(R.string.report_income), 42));
		rb.addLine();

		for (Prihod item : items) {
			String row = "";
			row = rb.textBoxExpandable(row, item.partner_name, 31);
			row = rb.currencyBox(row, item.total_amount_with_tax, 11);
			rb.addRtrimmedText(row);
		}
		rb.addDoubleLine();
		String row = "";
		row = rb.textBoxExpandable(row,"",31);
		row = rb.currencyBox(row, totalRevenue, 11);
		rb.addRtrimmedText(row);
	}

	@Override
	public void prepareFor80(ReportBuilder rb) {
		rb.addLine();
		rb.addText(rb.formatLabelRow(rb.getString(R.string.report_partner), rb.getString(R.string.report_income), 80));
		rb.addLine();

		for (Prihod item : items) {
			String row = "";
			row = rb.textBoxExpandable(row, item.partner_name, 61);
			row = rb.currencyBox(row, item.total_amount_with_tax, 19);
			rb.addRtrimmedText(row);
		}
		rb.addDoubleLine();
		String row = "";
		row = rb.textBoxExpandable(row,"",61);
		row = rb.currencyBox(row, totalRevenue, 19);
		rb.addRtrimmedText(row);
	}
}
