/*
 * Reads the invoices_to_resend uid list from a dataset stream. It then sets sync_status to READY
 * on every tRA_Move row whose invoice_uid is in that list.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.io.InputStream;
import java.util.ArrayList;

public class InvoiceResend {
	private static final String INVOICES_TO_RESEND = "invoices_to_resend";
	private static final String LOG = "InvoiceResend";
	private final InputStream inputStream;

	public InvoiceResend(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	protected void parseAndUpdateInvoicesToResend() throws PantheonError {

		ArrayList<String> invoices_to_resend = JsonLoader.parseObjectsFromDatasetStream(INVOICES_TO_RESEND,this.inputStream, String.class);
		// A null or empty list skips the database entirely; otherwise one session and database
		// handle are obtained and shared by all the updates.
		if (invoices_to_resend != null && invoices_to_resend.size() > 0) {

			DbSession dbSession = DbSession.getSession();
			SQLiteDatabase db = dbSession.soloDb();
			Log.debug(LOG,"marking invoices for resending");
			for (String uid : invoices_to_resend){
				updateInvoice(uid, db);
			}
		}

	}

	private void updateInvoice(String uid, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("sync_status", Format.sqlEnum(SyncStatus.READY));
		// One uid can match several tRA_Move rows, and all of them are updated.
		db.update("tRA_Move", cv, "invoice_uid=?", new String[]{uid});

	}
}
