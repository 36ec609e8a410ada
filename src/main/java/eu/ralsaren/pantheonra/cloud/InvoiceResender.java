/*
 * Reads a list of invoice UIDs from the JSON input under "invoices_to_resend" and sets sync_status
 * to the READY value on every tRA_Move row whose invoice_uid matches, so those rows become due for
 * sending again.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import db.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;

import api.JsonLoader;

import error.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.util.ArrayList;

public class InvoiceResender {
	
	private final InputStream input;

	public InvoiceResender(InputStream input) {
		this.input = input;
	}

	/**
	 * Updates every move row of the invoice at once; a UID with no matching row changes nothing.
	 */
	private void markInvoiceForResend(String invoiceUid, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("sync_status", FormatUtil.toDbValue(SyncStatus.READY));
		db.update("tRA_Move", values, "invoice_uid=?", new String[] { invoiceUid });
	}

	protected void resendInvoices() throws AppException {
		ArrayList<String> invoiceUids = JsonLoader.readObjectList("invoices_to_resend", input, String.class);
		// A null or empty list returns without opening the database.
		if (invoiceUids != null && invoiceUids.size() > 0) {
			SQLiteDatabase db = DbSession.getSession().openDatabase();
			Log.debug("InvoiceResend", "marking invoices for resending");
			for (String inv : invoiceUids) {
				markInvoiceForResend(inv, db);
			}
		}
	}
}
