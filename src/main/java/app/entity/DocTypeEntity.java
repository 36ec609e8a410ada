/*
 * Maps one tRA_SetDocType row to an object and back for local storage and cloud sync. Private
 * readFields and writeFields share the column names, and flags choose whether anDocTypeId and
 * sync_status take part; the JSON form omits both. Records can be found by local id, by document
 * type code in acType, by sync status, or by uid. updateSyncStatus stores the new state in the row
 * and also in the syncStatus field.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.DocumentType;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DocTypeEntity extends SyncableEntity implements CloudSyncable {

	public String docTypeUid;
	public String docType;
	public String dept;
	public Long deviceId;
	/**
	 * Kept private and read from acType. findByType queries the same column with FormatUtil.codeOf
	 * of a DocumentType, so the stored value must be that code for the lookup to hit.
	 */
	private String type;
	public String name;
	
	public DocTypeEntity() {}

	public static DocTypeEntity findById(long id) {
        return Entity.findById("tRA_SetDocType", "anDocTypeId", DocTypeEntity.class, id);
    }
	
	/**
	 *	Finds doc type by {@link DocumentType} 
	 * 
	 * @param type {@link DocumentType} Document type
	 * @return {@link DocTypeEntity}
	 */
	public static DocTypeEntity findByType(DocumentType type) {
        return Entity.queryFirst("tRA_SetDocType", "anDocTypeId", DocTypeEntity.class, "SELECT * FROM tRA_SetDocType WHERE acType = ?", new String[] {FormatUtil.codeOf(type)});
    }

	/**
	 * withId decides whether entityId is replaced from anDocTypeId, and withSyncStatus decides
	 * whether sync_status is parsed. An AppException stops the remaining reads, leaving later
	 * fields as they were.
	 */
	private void readFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws AppException {
		if (withId) {
			entityId = paramContainer.getLong(entityId, "anDocTypeId", false);
		}

		docTypeUid = paramContainer.getString(docTypeUid, "acDocTypeUid", false);
		docType = paramContainer.getString(docType, "acDocType", false);
		dept = paramContainer.getString(dept, "acDept", false);
		// The column name is anDevice_id, with the underscore, and writeFields uses the same key.
		deviceId = paramContainer.getLong(deviceId, "anDevice_id", true);
		type = paramContainer.getString(type, "acType", false);
		name = paramContainer.getString(name, "acName", false);
		
		if (withSyncStatus) {
			syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
		}
	}

	/**
	 * Finds doc types with requested {@link DocumentState}
	 * 
	 * @param syncState
	 * @return {@link ArrayList} of {@link DocTypeEntity} document types
	 */
	public static ArrayList<DocTypeEntity> findAllBySyncStatus(SyncStatus syncState) {
		return Entity.queryList("tRA_SetDocType", "anDocTypeId", DocTypeEntity.class, "SELECT * FROM tRA_SetDocType WHERE sync_status = ?", new String[] {
				FormatUtil.codeOf(syncState) });
	}

	/**
	 * Writes the same keys readFields reads, in the same order, so any new column has to be added
	 * to both methods.
	 */
	private ParamContainer writeFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws JSONException {
		if (withId) {
			paramContainer.putValue("anDocTypeId", entityId);
		}

		paramContainer.putValue("acDocTypeUid", docTypeUid);
		paramContainer.putValue("acDocType", docType);
		paramContainer.putValue("acDept", dept);
		paramContainer.putValue("anDevice_id", deviceId);
		paramContainer.putValue("acType", type);
		paramContainer.putValue("acName", name);

		if (withSyncStatus) {
			paramContainer.putValue("sync_status", syncStatus);
		}

		return paramContainer;
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public DocTypeEntity findByUid(String uid) {
		// COLLATE NOCASE makes the uid match ignore letter case, so "ab" and "AB" find the same
		// row.
		return Entity.queryFirst("tRA_SetDocType", "anDocTypeId", DocTypeEntity.class, "SELECT * FROM tRA_SetDocType WHERE acDocTypeUid = ? COLLATE NOCASE", new String[] { uid });
	}

	public void updateSyncStatus(SyncStatus newState) {
		ContentValues cv = new ContentValues();

		// putToValues supplies the field values, and the sync_status code replaces any syncStatus
		// key. The field is also assigned, so later writes through writeValues, which always
		// include syncStatus, keep the new state rather than the old one.
		putToValues(cv, false);

		if (newState != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", FormatUtil.codeOf(newState));
			syncStatus = newState;
		}

		saveRow("tRA_SetDocType", "anDocTypeId", cv);
	}

	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json;

		try {
			// Neither the id nor the sync status goes into the JSON, so the uid is what identifies
			// the record elsewhere.
			json = writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}

		return json;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			readFields(new ParamContainer(json), false, false);
		} catch (AppException ex) {
			// Wraps the failure with error_cloud_entity_load_arg and passes the inner message as
			// its argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[] { ex.getMessage() });
		}
	}

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);		
	}

	@Override
	public void delete() {
		markDeleted("tRA_SetDocType", "anDocTypeId");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Equality needs the same class, a true super.equals and all six fields matching, with
		// null matching only null. hashCode folds the same six fields with a factor of 31.
		if (!super.equals(o))
			return false;

		DocTypeEntity that = (DocTypeEntity) o;

		if (docTypeUid != null ? !docTypeUid.equals(that.docTypeUid) : that.docTypeUid != null)
			return false;
		if (docType != null ? !docType.equals(that.docType) : that.docType != null)
			return false;
		if (dept != null ? !dept.equals(that.dept) : that.dept != null)
			return false;
		if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
			return false;
		if (type != null ? !type.equals(that.type) : that.type != null)
			return false;
		return name != null ? name.equals(that.name) : that.name == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (docTypeUid != null ? docTypeUid.hashCode() : 0);
		result = 31 * result + (docType != null ? docType.hashCode() : 0);
		result = 31 * result + (dept != null ? dept.hashCode() : 0);
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
	public void purge() {
		deleteRow("tRA_SetDocType", "anDocTypeId");
	}

	@Override
	public void fromBundle(Bundle data, boolean isSaved) {
		try {
			// isSaved controls only the id; sync status is read every time. A failure is logged
			// and swallowed, leaving the fields read before it set.
			readFields(new ParamContainer(data), isSaved, true);
		} catch (AppException e) {
			Log.debugWithThrowable("DocTypeEntity", e.getMessage(), e);
		}		
	}

	@Override
	public void fromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
        try {
        	readFields(pc, true, true);
        } catch (AppException ex) {
        	Log.debugWithThrowable("DocTypeEntity", ex.getMessage(), ex);
        }
		
	}

	@Override
	protected void writeValues(ParamContainer cv, boolean isUpdate, boolean resetSync) {
		try {
			// isUpdate adds anDocTypeId to the values; sync status is always included.
			writeFields(cv, isUpdate, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("DocTypeEntity", e.getMessage(), e);
		}		
	}
	
}
