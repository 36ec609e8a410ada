/*
 * Builds a two-row summary of issued invoices ('I'), with one row for corrective invoices and one
 * for unconfirmed invoices, and prints it at three paper widths. Either reportQuery overload fills
 * items, filtering by journal or by an inclusive date range. The prepareFor methods then read
 * items, so a query must run before printing for the rows to show. Each row carries the invoice
 * count and the summed gross amount and tax for its category.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.MontenegroInvoiceTypeForReport;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByInvoiceTypes extends BaseReport {

	/**
	 * One printed category: which category it is, how many invoices fall into it, and their summed
	 * tax and gross amount.
	 */
	public static class Racun {
		public MontenegroInvoiceTypeForReport invoiceType;
		public BDecimal total_tax;
		public BDecimal total_amount_with_tax;
		public int no_of_invoices;
	}

	private Racun item;
	public ArrayList<Racun> items = new ArrayList<>();

	/**
	 * Replaces items with exactly two entries for moves in the given journal, corrective first and
	 * unconfirmed second. An aggregate without GROUP BY yields one row even when nothing matches,
	 * with a count of 0 and NULL sums.
	 */
	public void reportQuery(long journal_id) {
		items = new ArrayList<>();

		// Corrective means issued invoices marked canceled that no other invoice cancels.
		String sqlCorrective =
			" SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax " +
			" FROM tRA_Move i" +
			" WHERE i.journal_id = ?" +
			" AND i.invoice_type = 'I'" +
			" AND i.is_canceled = 'Y'" +
			" AND i.canceled_by_invoice_id IS NULL" +
			" ORDER BY i.invoice_uts";

		String[] args = new String[] {
				Long.toString(journal_id)
		};

		DbSession dbSession = DbSession.getSession();

		Cursor c = dbSession.soloDb().rawQuery(sqlCorrective, args);

		try {
			// Runs once, since the aggregate has a single row.
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Racun values = new Racun();
				values.invoiceType = MontenegroInvoiceTypeForReport.KOREKTIVNI_RACUN;
				values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_tax = DbUtil.getBDecimal0(c, "total_tax");
				values.no_of_invoices = DbUtil.getInteger(c, "no_of_invoices");
				items.add(values);
			}

		} finally {
			c.close();
		}

		// Unconfirmed means issued invoices with no JIR code. An invoice that is canceled and
		// lacks a JIR code is counted here and in the corrective row too.
		String sqlUnconfirmed =
				" SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax " +
				" FROM tRA_Move i" +
				" WHERE i.journal_id = ?" +
				" AND i.invoice_type = 'I'" +
				" AND i.jir_code IS NULL" +
				" ORDER BY i.invoice_uts";

		// The same args array serves both queries because each has only the single journal
		// placeholder.
		c = DbSession.getSession().soloDb().rawQuery(sqlUnconfirmed, args);

		try {
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Racun values = new Racun();
				values.invoiceType = MontenegroInvoiceTypeForReport.NEPOTVRDENI;
				values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_tax = DbUtil.getBDecimal0(c, "total_tax");
				values.no_of_invoices = DbUtil.getInteger(c, "no_of_invoices");
				items.add(values);
			}

		} finally {
			c.close();
		}
	}

	/**
	 * Produces the same two rows as the journal overload, but selects by invoice_uts between the
	 * two dates, both ends included. The comparison uses the text produced by Format.sqlDate.
	 */
	public void reportQuery(Date fromDate, Date toDate) {
		items = new ArrayList<>();

		String sqlCorrective =
				" SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax " +
				" FROM tRA_Move i" +
				" WHERE i.invoice_uts >= ?" +
				" AND i.invoice_uts <= ? " +
				" AND i.invoice_type = 'I'" +
				" AND i.is_canceled = 'Y'" +
				" AND i.canceled_by_invoice_id IS NULL" +
				" ORDER BY i.invoice_uts";

		// The order must match the placeholders, from first and to second; both queries reuse this
		// array.
		String[] args = new String[] {
				Format.sqlDate(fromDate),
				Format.sqlDate(toDate)
		};

		DbSession dbSession = DbSession.getSession();

		Cursor c = dbSession.soloDb().rawQuery(sqlCorrective, args);

		try {
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Racun values = new Racun();
				values.invoiceType = MontenegroInvoiceTypeForReport.KOREKTIVNI_RACUN;
				values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_tax = DbUtil.getBDecimal0(c, "total_tax");
				values.no_of_invoices = DbUtil.getInteger(c, "no_of_invoices");
				items.add(values);
			}

		} finally {
			c.close();
		}

		String sqlUnconfirmed = " SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax " +
				" FROM tRA_Move i" +
				" WHERE i.invoice_uts >= ?" +
				" AND i.invoice_uts <= ? " +
				" AND i.invoice_type = 'I'" +
				" AND i.jir_code IS NULL" +
				" ORDER BY i.invoice_uts";

		c = DbSession.getSession().soloDb().rawQuery(sqlUnconfirmed, args);

		try {
			for (boolean rc = c.moveToFirst(); rc; rc = c.moveToNext()) {
				Racun values = new Racun();
				values.invoiceType = MontenegroInvoiceTypeForReport.NEPOTVRDENI;
				values.total_amount_with_tax = DbUtil.getBDecimal0(c, "total_amount_with_tax");
				values.total_tax = DbUtil.getBDecimal0(c, "total_tax");
				values.no_of_invoices = DbUtil.getInteger(c, "no_of_invoices");
				items.add(values);
			}

		} finally {
			c.close();
		}
	}

	private String notNull(String value) {
		return (value == null) ? " " : value;
	}

	@Override
	public void prepareFor32(ReportBuilder rb) {
		rb.addLine();
		String s = "";
		s += ReportBuilder.padLeft(rb.getString(R.string.report_no_of_invoices), 10);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 8);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount), 13);
		rb.addText(s);
		rb.addLine();

		// items is public and may have been set to null, in which case only the header and the
		// closing line print.
		if (items == null)
			items = new ArrayList<>();
		for (Racun item : items) {
			s = "";
			// Each category prints as a centered title line followed by a numbers row.
			rb.addTextCenter(item.invoiceType.toString(), ' ');
			// The row boxes of 10 + 8 + 14 make 32 characters.
			s = rb.textBoxExpandable(s, String.valueOf(item.no_of_invoices), 10);
			s = rb.currencyBox(s, item.total_amount_with_tax, 8);
			s = rb.currencyBox(s, item.total_tax, 14);
			rb.addText(s);
		}
		rb.addDoubleLine();
	}

	@Override
	public void prepareFor42(ReportBuilder rb) {
		rb.addLine();
		String s = "";
		s += ReportBuilder.padRight(rb.getString(R.string.report_no_of_invoices), 14);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 10);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount), 17);
		rb.addText(s);
		rb.addLine();

		if (items == null)
			items = new ArrayList<>();
		for (Racun item : items) {
			rb.addTextCenter(item.invoiceType.toString(), ' ');
			// amountsRow takes decimals, so the count is wrapped in a BDecimal to fill the first
			// column.
			s = rb.amountsRow(new BDecimal(item.no_of_invoices), item.total_amount_with_tax, item.total_tax, 42);
			rb.addText(s);
		}
		rb.addDoubleLine();
	}

	@Override
	public void prepareFor80(ReportBuilder rb) {
		rb.addLine();
		String s = "";
		// The header widths of 26 + 27 + 27 fill the 80-character line and match the row boxes
		// below.
		s += ReportBuilder.padRight(rb.getString(R.string.report_no_of_invoices), 26);
		s += ReportBuilder.padLeft(rb.getString(R.string.report_amount), 27);
		s += ReportBuilder.padRight(rb.getString(R.string.report_tax_amount), 27);
		rb.addText(s);
		rb.addLine();

		if (items == null)
			items = new ArrayList<>();
		for (Racun item : items) {
			s = "";
			rb.addTextCenter(item.invoiceType.toString(), ' ');
			s = rb.textBoxExpandable(s, String.valueOf(item.no_of_invoices), 26);
			s = rb.currencyBox(s, item.total_amount_with_tax, 27);
			s = rb.currencyBox(s, item.total_tax, 27);
			rb.addText(s);
		}
		rb.addDoubleLine();
	}
}
