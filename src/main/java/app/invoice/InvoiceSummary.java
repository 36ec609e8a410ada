/*
 * Lists invoices for display: findInvoices builds a SQL query over tRA_Move, left-joined to
 * tRA_SetSubj for the partner name and filtered by invoice type, and queryInvoices maps each
 * cursor row into an InvoiceSummary.
 */
package app.invoice;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.db.CursorReader;
import db.DbSession;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.money.Money;
import app.util.FormatUtil;

public class InvoiceSummary {
	public Long invoiceId;
	public Long invoiceNum;
	public Date invoiceDate;
	public String partnerName;
	/**
	 * May be null when the stored total is missing; partnerName may also be absent when no partner
	 * matches the join.
	 */
	public Money totalAmount;

	/**
	 * Walks the cursor from its first row and reads columns by name, so the query must select
	 * those exact columns. An empty result gives an empty list, and the cursor is closed even if a
	 * read throws.
	 */
	private static List<InvoiceSummary> queryInvoices(String query, String[] args) {
		List<InvoiceSummary> invoices = new ArrayList<InvoiceSummary>();
		Cursor c = DbSession.getSession().openDatabase().rawQuery(query, args);		
		try {
			boolean haveRecord = c.moveToFirst();
			while(haveRecord) {
				InvoiceSummary invoice = new InvoiceSummary();
				invoice.invoiceId = CursorReader.getLongOrNull(c, "invoice_id");
				invoice.invoiceNum = CursorReader.getLongOrNull(c, "invoice_num");
				invoice.invoiceDate = CursorReader.getDate(c, "invoice_uts");
				invoice.partnerName = CursorReader.getString(c, "name");
				invoice.totalAmount = CursorReader.getAmountOrNull(c, "total_amount_with_tax");
				invoices.add(invoice);
				
				haveRecord = c.moveToNext();
			}		
		} finally {
			c.close();
		}
		
		return invoices;
	}
	
	/**
	 * Types for which isNotIncomming is false keep only unpaid, not canceled invoices without a
	 * zki_code, limited to userId when it is given. Other types keep only undelivered invoices.
	 */
	public static List<InvoiceSummary> findInvoices(InvoiceType type, Long userId) {	
		StringBuilder v = new StringBuilder();
		
		v.append("SELECT i.invoice_id, i.invoice_num, i.invoice_uts, p.name, i.total_amount_with_tax FROM tRA_Move i");
		v.append(" LEFT OUTER JOIN tRA_SetSubj p ON i.partner_id = p.partner_id");
		v.append(" WHERE i.invoice_type='").append(FormatUtil.documentKindToString(type)).append("'");
		
		if (!InvoiceType.isNotIncomming(type)) {
			v.append(" AND (i.is_paid <> '").append(FormatUtil.boolToString(true)).append("'")
			.append(" OR i.is_paid is null)");
			
			v.append(" AND (i.zki_code is null OR i.zki_code = '')");
			
			// Unlike is_paid, a null is_canceled fails this comparison under SQL rules, so such
			// rows are excluded.
			v.append(" AND i.is_canceled <> '").append(FormatUtil.boolToString(true)).append("' ");
			
			if (userId != null)
				v.append(" AND i.user_id = ").append(userId.toString());
			
		} else {
			v.append(" AND (i.is_delivered <> '").append(FormatUtil.boolToString(true)).append("'")
			.append(" OR i.is_delivered is null)");
		}
		
		// All filter values are already written into the SQL text, so no bind arguments are
		// passed.
		return queryInvoices(v.toString(), null);
	}
}
