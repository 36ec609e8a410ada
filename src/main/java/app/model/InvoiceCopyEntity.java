package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenbanktabelle tRA_MoveCopy. Die gedruckten Kopien einer Rechnung.
 *
 */
public class InvoiceCopyEntity extends SyncableEntity implements Entity2 {
	
	/**
	 * UID der Kopie
	 */
	String copyUid;

	/**
	 * ID des entsprechenden Rechnung
	 */
	public Long invoiceId;
	
	/**
	 * Nummer di Kopie
	 */
	public Integer copyNumber;
	
	/**
	 * Datum und Uhrzeit des Drucks
	 */
	public Date copyDatetime;
	
	/**
	 * Standardkonstruktor ist erforderlich, dieses Datenbankobjekt zu erstellen
	 */
	InvoiceCopyEntity() {
		
	} // constructor


	/**
	 * Findet alle Kopien eines Exemplars
	 * 
	 * @param invoiceId		ID des Exemplars
	 */	
	public static ArrayList<InvoiceCopyEntity> findByInvoiceId(Long invoiceId) {

		// String.valueOf on a null invoiceId yields the text "null" as the bound argument.
		String sql = "SELECT *" +
					" FROM tRA_MoveCopy" +
					" WHERE invoice_id = ?";

		String[] selectionArgs = { String.valueOf(invoiceId) };

		return queryList("tRA_MoveCopy", "anMoveCopyId", InvoiceCopyEntity.class, sql, selectionArgs);

	} // findByInvoiceId

	
	/**
	 * Findet die letzte Ausfertigung eines Exemplars
	 * 
	 * @param invoiceId		ID des Exemplars
	 */
	static InvoiceCopyEntity findLatestByInvoiceId(Long invoiceId) {

		// Newest copy first by print time; LIMIT 1 keeps only that row, and ties on adCopyDatetime
		// have no defined order.
		String sql = "SELECT *" +
					" FROM tRA_MoveCopy" +
					" WHERE invoice_id = ?" + 
					" ORDER BY adCopyDatetime DESC" +
					" LIMIT 1";

		String[] selectionArgs = { String.valueOf(invoiceId) };

		return queryFirst("tRA_MoveCopy", "anMoveCopyId", InvoiceCopyEntity.class, sql, selectionArgs);

	} // findLatestByInvoiceId

	
	/**
	 * Befüllt dieses Kopierobjekt aus dem gegebenen Wert
	 * 
	 * @param source	Wertequelle
	 * @param loadRowId	ID der Zeile laden?
	 * @param withSyncStatus	Synchronisationsstatus laden?
	 * @throws AppException		bei Fehlern beim Zuweisen der Eigenschaften
	 */
	private void readFields(ContainerUtil source, boolean loadRowId, boolean withSyncStatus) 
			throws AppException {
		
		// Each optional read falls back to the field's current value when the key is absent.
		if (loadRowId) {
			rowId = source.getLong(rowId, "anMoveCopyId", false);
		}
		
		copyUid = source.getString(copyUid, "acMoveCopyUid", false);
		invoiceId = source.getLong(invoiceId, "invoice_id", false);
		
		// Copy number and print time are read with the last flag set to true, unlike uid and
		// invoice id.
		copyNumber = source.getInteger(copyNumber, "anCopyNumber", true);
		copyDatetime = source.getDate(copyDatetime, "adCopyDatetime", true);
		
		if (withSyncStatus) {
			// If sync_status is absent, null is passed to SyncStatus.fromString.
			syncStatus = SyncStatus.fromString(source.getString(null, "sync_status", false));
		}

	} // readFields
	

	
	/**
	 * Findet und gibt eine Liste aller Kopien zurück, die einen bestimmten SYNC-Status besitzen
	 * 
	 * @param syncStatus	SYNC-Status
	 * @return				Liste aller Kopien mit entsprechenden SYNC-Status
	 */
	public static ArrayList<InvoiceCopyEntity> findBySyncStatus(SyncStatus syncStatus) {

		String sql = "SELECT * FROM tRA_MoveCopy" + 
					" WHERE sync_status = ?";
		
		String[] selectionArgs = {Format.sqlEnum(syncStatus)};
	
		return queryList("tRA_MoveCopy", "anMoveCopyId", InvoiceCopyEntity.class, sql, selectionArgs);
	
	} // findBySyncStatus
	
	
	/**
	 * Schreibt die Felder der Klasse in ein ValueContainer-Objekt.
	 * 
	 * @param withId			Füge auch die ID hinzu
	 * @param withSync			Füge auch den Synchronisationsstatus hinzu 
	 */
	private ContainerUtil writeFields(
			ContainerUtil container, 
			boolean withId, 
			boolean withSync) throws JSONException {
		
		if (withId) {
			container.put("anMoveCopyId", rowId);
		}
		
		container.put("acMoveCopyUid", copyUid);
		container.put("invoice_id", invoiceId);
		container.put("anCopyNumber", copyNumber);
		// The Date object is handed over as is; conversion is left to the ContainerUtil.
		container.put("adCopyDatetime", copyDatetime);
		
		if (withSync) {
			container.put("sync_status", syncStatus);
		}
		
		return container;
		
	} // writeFields

	@Override
	public InvoiceCopyEntity get(String uid) {

		String sql = "SELECT *" +
					" FROM tRA_MoveCopy" +
					" WHERE acMoveCopyUid = ?";

		String[] selectionArgs = { uid };

		return queryFirst("tRA_MoveCopy", "anMoveCopyId", InvoiceCopyEntity.class, sql, selectionArgs);

	} // get(Uid)

	/**
	 * Speichert diese Kopie in der datenbank ab
	 * 
	 * @param syncStatus	Neuer Synchronisationsstatus der Kopie, null zur Wiederverwendung des bestehenden
	 */
	public void save(SyncStatus syncStatus) {

		ContentValues values = new ContentValues();
		// Unlike MoveUndoEntity, no version time is stamped here; a null syncStatus keeps the
		// status already in the container.
		toContainer(values, false);
		
		// Setzen den neuen SYNC-Status, wenn wir kein null erhalten haben
		if (syncStatus != null) {
			// Wichtig: entferne zuerst syncStatus
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		
		upsertRow("tRA_MoveCopy", "anMoveCopyId", values);

	} // save


	/**
	 * Gibt das Exemplar als JSON-Objekt zurück (um es mit dem Server zu synchronisieren).
	 */
	@Override
	public JSONObject toJson() throws AppException {

		try {
			ContainerUtil jsonAcc = new ContainerUtil(new JSONObject());
			// Row id and sync status are left out, so the server payload holds only uid, invoice
			// id, copy number and print time.
			writeFields(jsonAcc, false, false);
			return jsonAcc.getJsonObject();

		} catch (JSONException e) {
			throw new AppException(R.string.error_json_write, e);
		}

	} // toJson
	

	/**
	 * Füllt dieses Exemplar mit den Daten aus dem JSON
	 */
	@Override
	public void fromJson(JSONObject json) throws AppException {

		try {
			ContainerUtil jsonAcc = new ContainerUtil(json);
			// Neither row id nor sync status is read, so a received copy keeps its local id and
			// status.
			readFields(jsonAcc, false, false);

		} catch (AppException e) {
			
			// Es tritt eine Parse-Exception auf, also werfen wir sie weiter und 
			// fügen einige Informationen über die fehlgeschlagene Instanz hinzu.
			throw new AppException(R.string.error_json_load_arg, e, e.getMessage());
			
		}

	} // fromJson

	
	/**
	 * Markiert diese Kopie als zum Server gesendet
	 */
	@Override
	public void sync() {
		save(SyncStatus.SENT);
	}


	/**
	 * Löscht dieses Exemplar aus der Datenbank
	 */
	@Override
	public void delete2() {

		deleteRecord("tRA_MoveCopy", "anMoveCopyId");

	} // delete


	
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		
		// obj is checked for null before getClass(), so equals(null) returns false without an
		// exception.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		InvoiceCopyEntity other = (InvoiceCopyEntity) obj;

		if (copyUid != null ? !copyUid.equals(other.copyUid) : other.copyUid != null) {
			return false;
		}
		
		if (invoiceId != null ? !invoiceId.equals(other.invoiceId) : other.invoiceId != null) {
			return false;
		}
		
		if (copyNumber != null ? !copyNumber.equals(other.copyNumber) : other.copyNumber != null) {
			return false;
		}
		
		if (copyDatetime != null ? !copyDatetime.equals(other.copyDatetime) : other.copyDatetime != null) {
			return false;
		}
		
		return true;

	} // equals

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		
		final int P = 31;

		int result = super.hashCode();
		
		result = P*result + ((copyUid != null) ? copyUid.hashCode() : 0);
		result = P*result + ((this.invoiceId != null) ? this.invoiceId.hashCode() : 0);
		result = P*result + ((this.copyNumber != null) ? this.copyNumber.hashCode() : 0);
		result = P*result + ((this.copyDatetime != null) ? this.copyDatetime.hashCode() : 0);
		
		return result;

	} // hashCode

	@Override
	public void delete() { 

		deleteRow("tRA_MoveCopy", "anMoveCopyId");
	
	} // purge


	@Override
	public void loadFromBundle(Bundle b, boolean readId) {

		try {
			ContainerUtil acc = new ContainerUtil(b);
			// A read error is only logged; fields read before the failing one keep their new
			// values, the rest keep their old ones.
			readFields(acc, readId, true);
			
		} catch (AppException e) {
			Log.debugWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
		
	} // fromBundle


	@Override
	public void loadFromCursor(Cursor c) {
		
		ContainerUtil source = new ContainerUtil(c);
		
		try {	
			readFields(source, true, true);
			
		} catch (AppException e) {
			Log.debugWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
		
	} // fromCursor()


	@Override
	protected void putToContainer(
			ContainerUtil values, boolean withIfd, boolean withSyncStatus) {
	
		try {
			
			// Always passes true for the sync flag, so sync_status is written regardless of
			// withSyncStatus.
			writeFields(values, withIfd, true); 
			
		} catch (JSONException e) {
			Log.debugWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
		
	} // writeFields2


	@Override
	public void save() {
		
		// Die Kopie übernimmt den Synchronisationsstatus der Rechnung
		Invoice2 invoice = Invoice2.findById(invoiceId);
		save(invoice.syncStatus);
		
	} // save
	
}
