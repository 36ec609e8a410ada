/*
 * Keeps one copy record of an invoice in tRA_MoveCopy: the invoice id, a copy number, the copy
 * time, and a uid that findByUid looks up. The finders run SQL with bound arguments through the
 * inherited queryList and queryFirst, and findLatestByInvoiceId sorts by adCopyDatetime in
 * descending order to pick the newest copy. Bundle, Cursor and JSON data all pass through readFrom
 * and writeTo on a ParamContainer, and JSON leaves out both the row id and the sync status. save
 * loads the parent invoice and stores the copy with that invoice's sync status, while markSent
 * stores it as SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kopie faktury
 */
public class MoveCopyEntity extends BaseEntity implements CloudEntity {
	public Long invoiceId;
  public Date copyDatetime;
	public Integer copyNumber;

	/**
	 * Package-private uid: findByUid matches rows on it, and it takes part in equals and hashCode.
	 */
	String acMoveCopyUid;

	/**
	 * Constructor
	 */
	MoveCopyEntity() {
	}

	/**
	 * Najde vsechny kopie podle invoice_id
	 */
	public static ArrayList<MoveCopyEntity> findByInvoiceId(Long invoiceId) {
		// Returns every copy row of the invoice, with the id bound as a text selection argument.
		// The query has no ORDER BY, so the list order is not fixed here.
		return queryList("tRA_MoveCopy", "anMoveCopyId", MoveCopyEntity.class,
										 "SELECT * FROM tRA_MoveCopy WHERE invoice_id = ?", new String[]{String.valueOf(invoiceId)});
	}

	/**
	 * Returns the latest copy of the invoice
	 */
	static MoveCopyEntity findLatestByInvoiceId(Long invoiceId) {
		// LIMIT 1 keeps only the newest copy by adCopyDatetime. If two copies share a time, this
		// code does not fix which one is returned.
		return queryFirst("tRA_MoveCopy", "anMoveCopyId", MoveCopyEntity.class,
			"SELECT * FROM tRA_MoveCopy WHERE invoice_id = ? ORDER BY adCopyDatetime DESC LIMIT 1", new String[]{String.valueOf(invoiceId)});
	}

	// Entity methods ============================================================================================

	private void readFrom(ParamContainer valueContainer, boolean loadId, boolean loadSyncStatus) throws AppException {
		// Read root entity data
		if (loadId) {
			// The row id is read only when loadId is set, so a JSON load leaves the local id as it
			// was.
			this.entityId = valueContainer.getLong(this.entityId, "anMoveCopyId", false);
		}
		this.acMoveCopyUid = valueContainer.getString(this.acMoveCopyUid, "acMoveCopyUid", false);

		// Read other
		this.invoiceId = valueContainer.getLong(this.invoiceId, "invoice_id", false);
		// These keys serve as column names, Bundle keys and JSON keys alike, because every source
		// goes through this one method.
		this.copyNumber = valueContainer.getInt(this.copyNumber, "anCopyNumber", true);
		this.copyDatetime = valueContainer.getDate(this.copyDatetime, "adCopyDatetime", true);

		// Read sync status
		if (loadSyncStatus) {
			// Only Bundle and Cursor loads pass true here. sync_status is read with a null default
			// and decoded by SyncStatus.fromCode.
			this.syncStatus = SyncStatus.fromCode(valueContainer.getString(null, "sync_status", false));
		}
	}

	/**
	 * Writes the same keys that readFrom reads, so a container written here reads back into equal
	 * fields. The date is handed over as a Date, and ParamContainer handles its format.
	 */
	private ParamContainer writeTo(ParamContainer valueContainer, boolean loadId, boolean loadSyncStatus) throws JSONException {
		// Write root entity data
		if (loadId) {
			valueContainer.putValue("anMoveCopyId", this.entityId);
		}
		valueContainer.putValue("acMoveCopyUid", this.acMoveCopyUid);

		// Write other data
		valueContainer.putValue("invoice_id", this.invoiceId);
		valueContainer.putValue("anCopyNumber", this.copyNumber);
		valueContainer.putValue("adCopyDatetime", this.copyDatetime);

		// Write sync status
		if (loadSyncStatus) {
			// The enum itself is passed to putValue, whereas saveWithStatus writes the toCode
			// string.
			valueContainer.putValue("sync_status", this.syncStatus);
		}
		return valueContainer;
	}

  // Entity implementation =====================================================================================

	@Override
	public void fromBundle(Bundle bundle, boolean loadId) {
		// A read failure is logged and swallowed. Fields read before the failing key keep their
		// new values.
		try {
			// Read invoice header
			this.readFrom(new ParamContainer(bundle), loadId, true);
		} catch (AppException e) {
			Log.errorWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
	}

	@Override
	public void fromCursor(Cursor cursor) {
		// Read invoice header
		ParamContainer p = new ParamContainer(cursor);
		try {
			// Cursor rows always include anMoveCopyId and sync_status, so both flags are true.
			this.readFrom(p, true, true);
		} catch (AppException e) {
			Log.errorWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
	}

	@Override
	protected void putValues(ParamContainer container, boolean loadId, boolean loadSyncStatus) {
		// The sync status is always written, whatever loadSyncStatus the caller passed.
		try {
			// Save invoice header
			this.writeTo(container, loadId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("InvoiceCopyEntity", e.getMessage(), e);
		}
	}

	@Override
	public void delete() {
		deleteRow("tRA_MoveCopy", "anMoveCopyId");
	}

	// CloudEntity implementation ===================================================================

	@Override
	public void save() {
		// Get parent invoice
		InvoiceEntity invoice = InvoiceEntity.findById(this.invoiceId);
		// The copy takes the sync status of the invoice it belongs to, so a findBySyncStatus query
		// matches it in the same state as its invoice.
		saveWithStatus(invoice.syncStatus);
	}

	@Override
	public MoveCopyEntity findByUid(String uid) {
		return queryFirst("tRA_MoveCopy", "anMoveCopyId", MoveCopyEntity.class,
																			 "SELECT * FROM tRA_MoveCopy WHERE acMoveCopyUid = ?", new String[]{uid});
	}

	/**
	 * Builds the row without its id. A non-null status drops any "syncStatus" key and puts
	 * FormatUtil.toCode(status) under sync_status, which replaces a sync_status value already in
	 * the values. A null status keeps whatever putToValues produced.
	 */
	public void saveWithStatus(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toCode(syncStatus));
		}
		saveRow("tRA_MoveCopy", "anMoveCopyId", values);
	}

	/**
	 * Vraci vsechny kopie s udanym stavem synchronizace
	 */
	public static ArrayList<MoveCopyEntity> findBySyncStatus(SyncStatus syncStatus) {
		// Encodes the status with the same toCode that saveWithStatus uses, so a status saved
		// there is found here.
		return queryList("tRA_MoveCopy", "anMoveCopyId", MoveCopyEntity.class,
										 "SELECT * FROM tRA_MoveCopy WHERE sync_status = ?", new String[]{FormatUtil.toCode(syncStatus)});
	}

	@Override
	public void markSent() {
		// Persists the current fields together with the SENT status.
		saveWithStatus(SyncStatus.SENT);
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_MoveCopy", "anMoveCopyId");
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			// The JSON carries the uid, invoice id, copy number and date, but neither the row id
			// nor the sync status.
			ParamContainer valueContainer = new ParamContainer(new JSONObject());
			// Store values in valueContainer
			this.writeTo(valueContainer, false, false);
			// Return lines json
			return valueContainer.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Load from
			this.readFrom(new ParamContainer(json), false, false);
		} catch (AppException e) {
			// Wraps the reader's error and passes its message as the format argument of the load
			// message.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}

	/**
	 * Only the exact class can match, and the BaseEntity check must pass. The uid, invoice id,
	 * copy number and copy time must then all match, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (MoveCopyEntity.class != object.getClass())
			return false;
		if (!super.equals(object))
			return false;
		MoveCopyEntity other = (MoveCopyEntity) object;
		if (acMoveCopyUid == null) {
			if (other.acMoveCopyUid != null)
				return false;
		} else if (!acMoveCopyUid.equals(other.acMoveCopyUid))
			return false;
		if (invoiceId == null) {
			if (other.invoiceId != null)
				return false;
		} else if (!invoiceId.equals(other.invoiceId))
			return false;
		if (copyNumber == null) {
			if (other.copyNumber != null)
				return false;
		} else if (!copyNumber.equals(other.copyNumber))
			return false;
		if (copyDatetime == null) {
			if (other.copyDatetime != null)
				return false;
		} else if (!copyDatetime.equals(other.copyDatetime))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, in a fixed order, with null counting
		// as 0.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((acMoveCopyUid == null) ? 0 : acMoveCopyUid.hashCode());
		result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
		result = prime * result + ((copyNumber == null) ? 0 : copyNumber.hashCode());
		result = prime * result + ((copyDatetime == null) ? 0 : copyDatetime.hashCode());
		return result;
	}
}
