package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenbanktabelle tRA_LinkPackageInvoice: Verbindung zwischen Paket und Rechnung.
 */
public class LinkPackageInvoiceEntity extends SyncableEntity implements Entity2 {

	/**
	 * ID des Exemplars
	 */
	public Long invoiceId;

	/**
	 * ID des Pakets
	 */
	public Long exchangePackageId;

	/**
	 * Liest die Felder des ValueSources in diesen Entität
	 * 
	 * @param source			Wertequelle
	 * @param loadRowId			Auch die ID der Zeile einlesen
	 * @param withSyncStatus	Wird nicht ausgewertet
	 * @throws AppException		Wenn ein Feld nicht korrekt eingestellt werden kann
	 */
	private void readFields(ContainerUtil source, boolean loadRowId, boolean withSyncStatus)
			throws AppException {

		// withSyncStatus is not read here, so sync_status is never loaded into this entity.
		if (loadRowId) {
			rowId = source.getLong(rowId, "link_package_invoice_id", false);
		}

		// Both ids are read with the last flag set to true and fall back to their current values.
		invoiceId = source.getLong(invoiceId, "invoice_id", true);
		exchangePackageId = source.getLong(exchangePackageId, "exchange_package_id", true);

	} // readFields

	 /**
	  * Findet Verbindungen nach ID des Pakets
	  *
	  * @param id		ID des Pakets
	  */
	 public static ArrayList<LinkPackageInvoiceEntity> findByExchangePackageId(long id) {

		// id is a primitive long, so the concatenated SQL holds only a number and no argument
		// binding is needed.
		String sql = "SELECT *"
					+ " FROM tRA_LinkPackageInvoice" 
					+ " WHERE exchange_package_id = " + id;
					
		 return queryList("tRA_LinkPackageInvoice", "link_package_invoice_id", 
				 LinkPackageInvoiceEntity.class, sql, null);

	} // findByExchangePackageId


	 /**
	  * Findet Verbindungen nach ID der Rechnung
	  *
	  * @param id		ID der Rechnung
	  */
	 public static ArrayList<LinkPackageInvoiceEntity> findByInvoiceId(long id) {

		String sql = "SELECT *"
					+ " FROM tRA_LinkPackageInvoice" 
					+ " WHERE invoice_id = " + id;
					
		 return queryList("tRA_LinkPackageInvoice", "link_package_invoice_id", 
				 LinkPackageInvoiceEntity.class, sql, null);

	} // findByInvoiceId


	/**
	 * There is no ORDER BY, so when a package has several links, which one is returned is
	 * unspecified.
	 */
	public static LinkPackageInvoiceEntity findFirstByExchangePackageId(long id) {

		String sql = "SELECT *"
					+ " FROM tRA_LinkPackageInvoice"
					+ " WHERE exchange_package_id = " + id;

		LinkPackageInvoiceEntity entity = queryFirst(
				"tRA_LinkPackageInvoice", "link_package_invoice_id",
				LinkPackageInvoiceEntity.class, sql, null);
		
		return entity;

	} // findFirstByExchangePackageId(long)


	/**
	 * Schreibt die Daten der aktuellen LinkPackageInvoice-Instanz in den Wertebehälter
	 *
	 * @param container			Wertebehälter, in den wir schreiben
	 * @param withRowId			Auch die ID der Zeile schreiben
	 * @param withSyncStatus	Wird nicht ausgewertet
	 * @return					Wertebehälter mit der gesetzten LinkPackageInvoice-Daten
	 * @throws JSONException	Wenn ein Feld nicht korrekt eingestellt werden kann
	 */
	 private ContainerUtil writeFields(ContainerUtil container, boolean withRowId, boolean withSyncStatus)
			 throws JSONException {
		if (withRowId) {
			container.put("link_package_invoice_id", rowId);
		}	

		// Only the two ids are written besides the optional row id; no sync status goes into the
		// container.
		container.put("invoice_id", invoiceId);
		container.put("exchange_package_id", exchangePackageId);
		
		return container;

	} // writeFields


	/**
	 * Findet eine Verbindung nach ihrer UID
	 * 
	 * @param	uid		eindeutige ID des zu suchenden Objekts
	 */
	@Override
	public LinkPackageInvoiceEntity get(String uid) {

		// The uid is bound as an argument; only the first matching row is returned.
		String sql = "SELECT *" +
				" FROM tRA_LinkPackageInvoice" +
				" WHERE link_package_invoice_uid = ?";
		String[] selectionArgs = {uid};
		
		LinkPackageInvoiceEntity e = queryFirst(
				"tRA_LinkPackageInvoice", "link_package_invoice_id",
				LinkPackageInvoiceEntity.class, sql, selectionArgs);
		
		return e;

	} // get(String uid)


	/**
	 * Speichert die Verbindung in der Datenbank ab
	 */
	public void save(SyncStatus syncStatus) {

		ContentValues syncValues = new ContentValues();
		toContainer(syncValues, false);
		if (syncStatus != null) {
			syncValues.put("sync_status", Format.sqlEnum(syncStatus));
		}
		upsertRow("tRA_LinkPackageInvoice", "link_package_invoice_id", syncValues);
		
	} // save


	/**
	 * Gibt ein JSON-Objekt zurück.
	 */
	@Override
	public JSONObject toJson() throws AppException {

		try {
			ContainerUtil jsonAcc = new ContainerUtil(new JSONObject());
			// Row id is left out, so the JSON holds just invoice_id and exchange_package_id.
			writeFields(jsonAcc, false, false);
			JSONObject json = jsonAcc.getJsonObject();

			return json;
		}
		catch (JSONException e) {
			throw new AppException(R.string.error_json_write, e);
		}
		
	} // toJson


	/**
	 * Befüllt diese Entität aus einem JSON-Objekt (noch nicht gespeichert)
	 * 
	 * @param json		JSON-Objekt, das empfangen wurde
	 * @throws AppException		Wenn ein Feld nicht korrekt eingestellt werden kann
	 */
	@Override
	public void fromJson(JSONObject json) throws AppException {

		try {
			ContainerUtil jsonAcc = new ContainerUtil(json);
			readFields(jsonAcc, false, false);
		} catch (AppException e) {
			// The AppException is wrapped again with its message, so callers still see only
			// AppException.
			throw new AppException(R.string.error_json_load_arg, e, e.getMessage());
		}

	} // fromJson


	/**
	 * Synchronisiert diese Verbindung mit dem Server
	 */
	@Override
	public void sync() {
		save(SyncStatus.SENT);
	} // sync


	/**
	 * Creates a new link between an invoice and an exchange package and saves it.
	 *
	 * @param exchangePackageId: ID of the Package
	 * @param invoiceId: ID of the invoice
	 */
	public static LinkPackageInvoiceEntity create(long exchangePackageId, long invoiceId) {

		// The ids are primitives, so a created link never has null ids; saveInTransaction persists
		// it before it is returned.
		LinkPackageInvoiceEntity newEntity = new LinkPackageInvoiceEntity();
		
		newEntity.exchangePackageId = exchangePackageId;
		newEntity.invoiceId = invoiceId;
		
		newEntity.saveInTransaction();

		return newEntity;
		
	} // create


	@Override
	public void delete2() {

		deleteRecord("tRA_LinkPackageInvoice", "link_package_invoice_id");

	} // delete


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		// The null and class checks run before super.equals, so the cast below always succeeds.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		LinkPackageInvoiceEntity other = (LinkPackageInvoiceEntity) obj;
		
		if (invoiceId != null ? !invoiceId.equals(other.invoiceId) : other.invoiceId != null) {
			return false;
		}
		
		if (exchangePackageId != null ? !exchangePackageId.equals(other.exchangePackageId) : other.exchangePackageId != null) {
			return false;
		}
		
		return true;
	}


	@Override
	public int hashCode() {
		final int prime = 31;

		int result = super.hashCode();
		// Uses the same two fields as equals: result = 31 * result + idHash, with 0 for null.
		result = prime * result + ((this.invoiceId == null) ? 0 : this.invoiceId.hashCode());
		result = prime * result + ((this.exchangePackageId == null) ? 0 : this.exchangePackageId.hashCode());

		return result;
	}

	@Override
	public void delete() {

		deleteRow("tRA_LinkPackageInvoice", "link_package_invoice_id");
	
	} // purge


	@Override
	public void loadFromBundle(Bundle b, boolean readId) {
		
		try {
			ContainerUtil acc = new ContainerUtil(b);
			// A read error is only logged; the entity keeps whatever was assigned before the
			// failure.
			readFields(acc, readId, true);
			
		} catch (AppException e) {
			Log.debugWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
		
	} // fromBundle


	@Override
	public void loadFromCursor(Cursor c) {
		
		ContainerUtil source = new ContainerUtil(c);
		
		try {
			readFields(source, true, true);
			
		} catch (AppException e) {
			Log.debugWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
		
	} // fromCursor


	@Override
	protected void putToContainer(ContainerUtil values, boolean withIfd, boolean withSyncStatus) {
	
		try {
		
			writeFields(values, withIfd, true);
		
		} catch (JSONException e) {
			Log.debugWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
		
	} // writeFields2


	@Override
	public void save() {

		// Writes the current state without a row id and upserts it; no sync status is set here.
		ContentValues contents = new ContentValues();
		toContainer(contents, false);
	
		upsertRow("tRA_LinkPackageInvoice", "link_package_invoice_id", contents);

	} // save
	
}
