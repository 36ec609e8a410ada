/*
 * Loads invoice summary rows for a list. findInvoices builds the SQL for one invoice type with
 * status filters, and queryInvoices runs it and maps each cursor row into an InvoiceListItem.
 */
package app.invoice;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import android.database.Cursor;

import db.CursorValues;
import db.DbSession;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Invoice list row
 */
public class InvoiceListItem {

	public Long invoiceId;
	public Long invoiceNumber;
	public Date invoiceDate;
	public String partnerName;
	/**
	 * Null when the row has no total_amount_with_tax value.
	 */
	public Money totalAmount;

	private static List<InvoiceListItem> queryInvoices(String sql, String[] args) {

		ArrayList<InvoiceListItem> invoices = new ArrayList<InvoiceListItem>();

		// The cursor is closed in finally even if mapping a row throws.
		Cursor c = DbSession.getSession().openDatabase().rawQuery(sql, args);
		try {
			// An empty result leaves the loop at once and returns an empty list.
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
				InvoiceListItem invoice = new InvoiceListItem();
				invoice.invoiceId = CursorValues.readLongOrNull(c, "invoice_id");
				invoice.invoiceNumber = CursorValues.readLongOrNull(c, "invoice_num");
				invoice.invoiceDate = CursorValues.readDate(c, "invoice_uts");
				invoice.partnerName = CursorValues.readString(c, "name");
				invoice.totalAmount = CursorValues.readEntityOrNull(c, "total_amount_with_tax");

				invoices.add(invoice);
			}
		} finally {
			c.close();
		}
		return invoices;
	}

	public static List<InvoiceListItem> findInvoices(InvoiceType invoiceType, Long userId) {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT i.invoice_id, i.invoice_num, i.invoice_uts, p.name, i.total_amount_with_tax");
		sql.append(" FROM tRA_Move i");
		// The left join keeps invoices that have no matching partner row.
		sql.append(" LEFT OUTER JOIN tRA_SetSubj p ON i.partner_id = p.partner_id");
		sql.append(" WHERE i.invoice_type='").append(Format.sqlEnum(invoiceType)).append("'");
		// When isNotIncomming is false, only invoices that are unpaid, have no ZKI code and are
		// not canceled are listed, optionally for one user; otherwise only undelivered invoices
		// are listed.
		if (!InvoiceType.isNotIncomming(invoiceType)) {
			sql.append(" AND (i.is_paid <> '").append(Format.sqlBoolean(true)).
					append("' OR i.is_paid is null)");
			sql.append(" AND (i.zki_code is null OR i.zki_code = '')");
			sql.append(" AND i.is_canceled <> '").append(Format.sqlBoolean(true)).append("' ");

			// A null userId lists invoices of every user.
			if (userId != null) {
				sql.append(" AND i.user_id = ").append(userId.toString());
			}

		} else {
			sql.append(" AND (i.is_delivered <> '").append(Format.sqlBoolean(true)).
					append("' OR i.is_delivered is null)");
		}

		// All values are written into the SQL text, so no bind arguments are passed.
		return queryInvoices(sql.toString(), null);
	}
}
