/*
 * Loads invoice tax amounts summed per tax reference from the local database and prints them as a
 * report 32, 42 or 80 columns wide. The first two reportQuery overloads read only type 'I'
 * invoices, by journal or by date range, while the third builds its filter from optional
 * arguments. Each overload replaces items and rebuilds total_tax and total_base from the rows it
 * reads. The prepareFor methods only read that state, so a reportQuery must run first; otherwise
 * items is null and their loops throw. The layout depends on the configured country: Montenegro
 * gets a block per rate plus uppercase totals, and others get a compact table ending in the tax
 * total.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByTax extends BaseReport
{
	/**
	 * One entry per tax reference in query order, highest factor first, because every query sorts
	 * on column 2 (the factor) descending.
	 */
	public ArrayList<Porez> items;
	/**
	 * Running sums over items, reset to zero at the start of each reportQuery and added to once
	 * per row read.
	 */
	public BDecimal total_tax;
	public BDecimal total_base;
	public BDecimal total_sum;
	/**
	 * One result row: the rate's label, its factor as a fraction (printed as factor × 100, so 0.25
	 * shows as 25) and the summed base and tax amounts; sum_total is set only by the date-range
	 * query.
	 */
	public class Porez
	{
		public String tax_ref;
		public BDecimal factor;
		public BDecimal sum_base;
		public BDecimal sum_tax;
		public BDecimal sum_total;
	}

	/**
	 * Sums the tax lines of type 'I' invoices in one journal, joined to their tax definitions and
	 * grouped by tax_ref. The stored amounts are used as they are, with no recalculation.
	 */
	@SuppressWarnings("resource")
	public void reportQuery(final long id)
	{
		items = new ArrayList<Porez>();
		total_tax = BDecimal.ZERO;
		total_base = BDecimal.ZERO;
		total_sum = BDecimal.ZERO;
		String[] args =
		{
			Long.toString(id)
		};
		String sqlIzv =
				"SELECT t.tax_ref, t.factor, " +
				"sum(it.base_amount) sum_base, " +
				"sum(it.tax_amount) sum_tax " +
				" FROM tRA_Move i " +
				"  JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id " +
				"  JOIN tRA_SetTax t ON it.tax_id=t.tax_id " +
				" WHERE i.invoice_type='I' AND i.journal_id=? " +
				" GROUP BY t.tax_ref " +
				" ORDER BY 2 DESC" // sortirano po porezima
				;
		DbSession ds = DbSession.getSession();
		// The id is bound as the only ? parameter rather than concatenated into the SQL.
		Cursor cur = ds.soloDb().rawQuery(sqlIzv, args);
		try
		{
			// An empty result leaves items empty and both totals at zero.
			for (boolean has = cur.moveToFirst(); has; has = cur.moveToNext())
			{
				Porez dr = new Porez();
				dr.tax_ref = DbUtil.getString(cur, "tax_ref");
				dr.factor = DbUtil.getBDecimal0(cur, "factor");
				dr.sum_base = DbUtil.getBDecimal0(cur, "sum_base");
				dr.sum_tax = DbUtil.getBDecimal0(cur, "sum_tax");
				items.add(dr);
				total_tax = total_tax.add(dr.sum_tax);
				total_base = total_base.add(dr.sum_base);
			}
		}
		finally
		{
			// The cursor is closed in finally, so it is released even if reading a column throws.
			cur.close();
		}
	}

	/**
	 * Runs the same aggregation over invoice_uts from `from` to `to`, with both ends inclusive.
	 * When recalculateReport is set, each rate's tax and base are derived again from its gross
	 * amount.
	 */
	@SuppressWarnings("resource")
	public void reportQuery(Date from, Date to, boolean recalculateReport)
	{
		items = new ArrayList<Porez>();
		total_tax = BDecimal.ZERO;
		total_base = BDecimal.ZERO;
		total_sum = BDecimal.ZERO;
		String[] args =
		{
            Format.sqlDate(from), Format.sqlDate(to)
		};
		String sqlIzv =
				"SELECT t.tax_ref, t.factor, " +
				"sum(it.base_amount) sum_base, " +
				"sum(it.tax_amount) sum_tax " +
				" FROM tRA_Move i " +
				"  JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id " +
				"  JOIN tRA_SetTax t ON it.tax_id=t.tax_id " +
				" WHERE i.invoice_type='I' AND i.invoice_uts>=? AND i.invoice_uts<=? " +
				" GROUP BY t.tax_ref " +
				" ORDER BY 2 DESC" // sortirano po porezima
				;
		DbSession ds = DbSession.getSession();
		Cursor cur = ds.soloDb().rawQuery(sqlIzv, args);
		try
		{
			for (boolean has = cur.moveToFirst(); has; has = cur.moveToNext())
			{
				Porez dr = new Porez();
				dr.tax_ref = DbUtil.getString(cur, "tax_ref");
				dr.factor = DbUtil.getBDecimal0(cur, "factor");
				dr.sum_base = DbUtil.getBDecimal0(cur, "sum_base");
				dr.sum_tax = DbUtil.getBDecimal0(cur, "sum_tax");
				// The gross is computed before the optional split, so the split starts from the
				// stored base plus the stored tax.
				dr.sum_total = dr.sum_tax.add(dr.sum_base);

				if (recalculateReport) {	// split the gross total into tax and base by the tax factor
					// Tax is the gross divC ((1 + factor) × 100), then multiplied by factor × 100
					// and rounded to two places. With factor 0.25 and a gross of 125.00, those two
					// operands are 125 and 25. The base is the gross minus that rounded tax, so
					// any rounding difference ends up in the base.
					dr.sum_tax = dr.sum_total.divC(BDecimal.ONE.add(dr.factor).multiply(BDecimal.HUNDRED)).multiply(dr.factor.multiply(BDecimal.HUNDRED)).round2();
					dr.sum_base = dr.sum_total.add(dr.sum_tax.negate()).round2();
				}

				items.add(dr);
				// The totals add the possibly recalculated values, so they match the per-rate
				// figures that get printed.
				total_tax = total_tax.add(dr.sum_tax);
				total_base = total_base.add(dr.sum_base);
			}
		}
		finally
		{
			cur.close();
		}
	}

	/**
	 * Builds the WHERE clause from whichever arguments are set; a null or blank enum drops its
	 * condition, and '1=1' keeps the clause valid when no invoice type is given. Both dates are
	 * strict bounds here, unlike the inclusive range of the date overload. The LEFT JOIN to
	 * tRA_SetSubj keeps invoices that have no partner, but a contactName filter then excludes them
	 * because p.name is null.
	 */
	@SuppressWarnings("resource")
	public void reportQuery(InvoiceType invoiceType, Date dateFrom, Date dateTo,
							ReversalBill reversalBill, PaidBill paidBill, FiscalledFilter fiskaled, String contactName)
	{
		items = new ArrayList<Porez>();
		total_tax = BDecimal.ZERO;
		total_base = BDecimal.ZERO;

		ArrayList<String> argsL = new ArrayList<String>();
		String sqlDrill =
				"SELECT t.tax_ref, t.factor, " +
				"sum(it.base_amount) sum_base, " +
				"sum(it.tax_amount) sum_tax" +
				" FROM tRA_Move i " +
				"JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id " +
				"JOIN tRA_SetTax t ON it.tax_id=t.tax_id" +
				" LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +
				" WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +
				(dateFrom == null ? "" : " AND i.invoice_uts > ? ") +
				(dateTo == null ? "" : " AND i.invoice_uts < ? ") +
				((reversalBill != null && reversalBill != ReversalBill.REVERSAL_BLANK) ?  " AND i.is_canceled = ? " : "") +
				((paidBill != null && paidBill != PaidBill.PAID_BILL_BLANK) ? " AND i.is_paid = ? " : "") +
				((fiskaled != null && fiskaled != FiscalledFilter.Blank) ? " AND (i.jir_code " + (fiskaled == FiscalledFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ") : "") +
				(contactName == null ? "" : " AND p.name LIKE ? ") +
				" GROUP BY t.tax_ref " +
				" ORDER BY 2 DESC" // sortirano po porezima
				;

		// Arguments are appended in the same order as their placeholders above. Adding a condition
		// means adding its argument at the matching position, or every later value binds to the
		// wrong ?.
		if (invoiceType != null) argsL.add(invoiceType.getCode());
		if (dateFrom != null) {
			argsL.add(Format.sqlDate(dateFrom));
		}
		if (dateTo != null) {
			argsL.add(Format.sqlDate(dateTo));
		}
		if (reversalBill != null && reversalBill != ReversalBill.REVERSAL_BLANK)
		{
			// Only REVERSAL_CANCELED maps to true; any other non-blank value binds as false. The
			// paid filter below follows the same rule with PAID_BILL_PAID.
			argsL.add(Format.sqlBoolean(reversalBill == ReversalBill.REVERSAL_CANCELED));
		}
		if (paidBill != null && paidBill != PaidBill.PAID_BILL_BLANK)
		{
			argsL.add(Format.sqlBoolean(paidBill == PaidBill.PAID_BILL_PAID));
		}
		if (contactName != null)
		{
			// Wrapping the name in % makes it match anywhere in p.name; a % or _ inside
			// contactName also acts as a LIKE wildcard.
			argsL.add("%" + contactName + "%");
		}
		String[] argsA = {};
		// Gives an empty array when no filter is set, matching a WHERE clause of just 1=1.
		argsA = argsL.toArray(argsA);

		DbSession ds = DbSession.getSession();
		Cursor cur = ds.soloDb().rawQuery(sqlDrill, argsA);
		try
		{
			for (boolean has = cur.moveToFirst(); has; has = cur.moveToNext())
			{
				Porez dr = new Porez();
				dr.tax_ref = DbUtil.getString(cur, "tax_ref");
				dr.factor = DbUtil.getBDecimal0(cur, "factor");
				dr.sum_base = DbUtil.getBDecimal0(cur, "sum_base");
				dr.sum_tax = DbUtil.getBDecimal0(cur, "sum_tax");
				items.add(dr);
				total_tax = total_tax.add(dr.sum_tax);
				total_base = total_base.add(dr.sum_base);
			}
		}
		finally
		{
			cur.close();
		}
	}

	/**
	 * Outside Montenegro the header widths 10 + 10 + 12 add up to 32. Each rate prints its label
	 * row and then a percent/base/tax row. Under the double line only total_tax is printed, after
	 * a 21-wide blank box, in an 11-wide currency box (21 + 11 = 32).
	 */
	@Override
	public void prepareFor32(ReportBuilder rb)
	{
		if (AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine();
			rb.addText(rb.getString(R.string.report_tax));
			String line = "";
			line += ReportBuilder.padRight(rb.getString(R.string.report_tax_percent) + " %", 10);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 10);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 12);
			rb.addText(line);
			rb.addLine();
			for (Porez dr : items)
			{
				line = rb.formatLabelRows(dr.tax_ref, 32);
				rb.addRtrimmedText(line);
				// factor × 100 turns the stored fraction into the percent shown, for example 0.25
				// becomes 25.
				line = rb.amountsRow(dr.factor.multiply(BDecimal.HUNDRED), dr.sum_base, dr.sum_tax, 32);
				rb.addText(line);
			}
			rb.addDoubleLine();
			line = "";
			line = rb.textBoxExpandable(line, "", 21);
			line = rb.currencyBox(line, total_tax, 11);
			rb.addRtrimmedText(line);
		} else {
			// Montenegro layout: each rate gets a titled block of base, tax and base + tax,
			// followed by an uppercase totals block. Every taxRow call uses boxSize 22.
			final int boxSize = 22;
			rb.addLine();
			for (Porez item : items) {
				rb.addText(rb.getString(R.string.report_tax_title, item.tax_ref));
				rb.addLine();

				String line = "";
				line = rb.taxRow(line, rb.getString(R.string.report_price_without_tax) + " " + item.tax_ref, item.sum_base, boxSize);
				rb.addRtrimmedText(line);

				line = rb.taxRow(line, rb.getString(R.string.report_tax_amount) + " " + item.tax_ref, item.sum_tax, boxSize);
				rb.addRtrimmedText(line);

				// Revenue per rate is computed here as base + tax rather than read from sum_total,
				// which only the date-range query fills.
				line = rb.taxRow(line, rb.getString(R.string.report_tax_revenu_by, item.tax_ref), item.sum_base.add(item.sum_tax), boxSize);
				rb.addRtrimmedText(line);

				rb.addText("");
			}

			rb.addText(rb.getString(R.string.report_tax_title_total).toUpperCase());
			rb.addLine();

			String line = "";
			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), total_base, boxSize);
			rb.addRtrimmedText(line);

			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_tax_amount).toUpperCase(), total_tax, boxSize);
			rb.addRtrimmedText(line);

			// The grand revenue is likewise computed from the two totals, because total_sum is not
			// used for output.
			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_revenue).toUpperCase(), total_tax.add(total_base), boxSize);
			rb.addRtrimmedText(line);

			rb.addDoubleLine();
		}
	}
	@Override
	public void prepareFor42(ReportBuilder rb)
	{
		if (AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine();
			rb.addText(rb.getString(R.string.report_tax));
			String line = "";
			line += ReportBuilder.padRight(rb.getString(R.string.report_tax_percent) + " %", 12);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 12);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 18);
			rb.addText(line);
			rb.addLine();
			for (Porez dr : items)
			{
				line = rb.formatLabelRows(dr.tax_ref, 42);
				rb.addRtrimmedText(line);
				line = rb.amountsRow(dr.factor.multiply(BDecimal.HUNDRED), dr.sum_base, dr.sum_tax, 42);
				rb.addText(line);
			}
			rb.addDoubleLine();
			line = "";
			line = rb.textBoxExpandable(line, "", 31);
			line = rb.currencyBox(line, total_tax, 11);
			rb.addRtrimmedText(line);
		} else {
			final int boxSize = 35;
			rb.addLine();
			for (Porez item : items) {
				rb.addText(rb.getString(R.string.report_tax_title, item.tax_ref));
				rb.addLine();

				String line = "";
				line = rb.taxRow(line, rb.getString(R.string.report_price_without_tax) + " " + item.tax_ref, item.sum_base, boxSize);
				rb.addRtrimmedText(line);

				line = rb.taxRow(line, rb.getString(R.string.report_tax_amount) + " " + item.tax_ref, item.sum_tax, boxSize);
				rb.addRtrimmedText(line);

				line = rb.taxRow(line, rb.getString(R.string.report_tax_revenu_by, item.tax_ref), item.sum_base.add(item.sum_tax), boxSize);
				rb.addRtrimmedText(line);

				rb.addText("");
			}

			rb.addText(rb.getString(R.string.report_tax_title_total).toUpperCase());
			rb.addLine();

			String line = "";
			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), total_base, boxSize);
			rb.addRtrimmedText(line);

			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_tax_amount).toUpperCase(), total_tax, boxSize);
			rb.addRtrimmedText(line);

			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_revenue).toUpperCase(), total_tax.add(total_base), boxSize);
			rb.addRtrimmedText(line);

			rb.addDoubleLine();
		}
	}
	@Override
	public void prepareFor80(ReportBuilder rb)
	{
		if (AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine();
			rb.addText(rb.getString(R.string.report_tax));
			String line = "";
			line += ReportBuilder.padRight(rb.getString(R.string.report_tax_percent) + " %", 22);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 22);
			line += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 36);
			rb.addText(line);
			rb.addLine();
			for (Porez dr : items)
			{
				line = rb.formatLabelRows(dr.tax_ref, 80);
				rb.addRtrimmedText(line);
				line = rb.amountsRow(dr.factor.multiply(BDecimal.HUNDRED), dr.sum_base, dr.sum_tax, 80);
				rb.addText(line);
			}
			rb.addDoubleLine();
			line = "";
			line = rb.textBoxExpandable(line, "", 61);
			line = rb.currencyBox(line, total_tax, 19);
			rb.addRtrimmedText(line);
		}
		else {
			final int boxSize = 61;
			rb.addLine();
			for (Porez item : items) {
				rb.addText(rb.getString(R.string.report_tax_title, item.tax_ref));
				rb.addLine();

				String line = "";
				line = rb.taxRow(line, rb.getString(R.string.report_price_without_tax) + " " + item.tax_ref, item.sum_base, boxSize);
				rb.addRtrimmedText(line);

				line = rb.taxRow(line, rb.getString(R.string.report_tax_amount) + " " + item.tax_ref, item.sum_tax, boxSize);
				rb.addRtrimmedText(line);

				line = rb.taxRow(line, rb.getString(R.string.report_tax_revenu_by, item.tax_ref), item.sum_base.add(item.sum_tax), boxSize);
				rb.addRtrimmedText(line);

				rb.addText("");
			}

			rb.addText(rb.getString(R.string.report_tax_title_total).toUpperCase());
			rb.addLine();

			String line = "";
			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), total_base, boxSize);
			rb.addRtrimmedText(line);

			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_tax_amount).toUpperCase(), total_tax, boxSize);
			rb.addRtrimmedText(line);

			line = rb.taxRow(line, rb.getString(R.string.report_tax_total_revenue).toUpperCase(), total_tax.add(total_base), boxSize);
			rb.addRtrimmedText(line);

			rb.addDoubleLine();
		}
	}
}
