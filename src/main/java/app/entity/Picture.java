/*
 * Maps one picture record to a database row, while the image itself lives as a file at path. Rows
 * are read through findById, queryFirst and queryList, which reuse the session's cached instance
 * for a known id. They are written through saveWithStatus, which collects columns via
 * putToContainer and lets saveRow choose insert or update by entityId. For cloud sync, toJson
 * sends the row fields plus the file contents as a blob, and fromJson writes a received blob back
 * to disk at path. Each place here that writes or queries sync_status encodes it with
 * FormatUtil.stateCode, so stored values and status queries agree.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonLoader;
import app.db.CursorReader;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FileUtil;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ParamReader;
import error.AppException;

/**
 * <strong>Entity</strong> class maps to database
 * <strong>table:</strong>: {@code tRA_ComPicture}<br>
 */
public class Picture extends SyncableEntity implements CloudEntity {

	private static final String TABLE_NAME = "tRA_ComPicture";
	private static final String FIELD_PICTURE_ID = "picture_id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_PATH = "path";
	private static final String FIELD_RECORD_UID = "picture_uid";
	private static final String TAG = "Picture";

	/**
	 * uid maps to picture_uid and is what findByUid matches; path is the file location used by the
	 * bitmap and blob helpers.
	 */
	public String name, path, uid;

	// Query/Save
	public static Picture findPictureById(long id) {
        // Checks the session cache first and queries only on a miss; returns null when no row has
        // that id.
        return Entity.findById(TABLE_NAME, FIELD_PICTURE_ID, Picture.class, id);
    }

	@Override
	public void save() {
		// Every local save marks the row READY, replacing whatever status syncStatus held.
		saveWithStatus(SyncStatus.READY);
	}

    @Override
    public Picture findByUid(String uuid) {
        // Returns null when no row has that uid.
        return queryFirst(TABLE_NAME, FIELD_PICTURE_ID, Picture.class,
                "SELECT * FROM " + TABLE_NAME + " WHERE " + FIELD_RECORD_UID + " = ?",
                new String[]{uuid});
    }

	// Picture utils

	public Bitmap loadBitmap() {
		try {
			// Returns null when reading fails, after printing the stack trace, so callers must
			// handle a missing image.
			return FileUtil.readBitmap(path);
		} catch (AppException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void saveBitmap(Bitmap bitmap) {
		try {
			// The old file at path is removed before the new JPEG is written to the same path; a
			// null path skips the delete but is still passed to the save, and errors are only
			// logged, so the caller cannot tell whether the write happened.
			if (path != null)
				FileUtil.deleteDirFile(path);
			FileUtil.saveBitmapJpeg(path, bitmap);
		} catch (AppException ae) {
			Log.debugWithThrowable(TAG, "Error saving new bitmap to disk", ae);
		}
	}

	/*******************************************************************************************
	 * Entity override
	 *******************************************************************************************/

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Equal only when entityId and all three string fields match; instanceof is used here, so
		// a subclass instance can compare equal.
		if (!super.equals(other))
			return false;
		if (!(other instanceof Picture))
			return false;
		Picture comparator = (Picture) other;
		if (name == null) {
			if (comparator.name != null)
				return false;
		} else if (!name.equals(comparator.name))
			return false;
		if (path == null) {
			if (comparator.path != null)
				return false;
		} else if (!path.equals(comparator.path))
			return false;
		if (uid == null) {
			if (comparator.uid != null)
				return false;
		} else if (!uid.equals(comparator.uid))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash of entityId, then mixes in name, path and uid, the same fields
		// equals compares.
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}


	/*******************************************************************************************
	 * Save/Update Common
	 *******************************************************************************************/

	public void saveWithStatus(SyncStatus status) {
		ContentValues values = new ContentValues();
		// The id is left out of the values; saveRow uses it only in the WHERE clause of an update.
		putToValues(values, false);
		if (status != null) {
			values.remove("syncStatus");
			// putToContainer already wrote sync_status from the field, and put replaces that entry
			// with the requested status; a null status keeps the field's value.
			values.put("sync_status", FormatUtil.stateCode(status));
		}
		saveRow(TABLE_NAME, FIELD_PICTURE_ID, values);
	}

	/*******************************************************************************************
	 * RemoteSave/Update (Cloud)
	 *******************************************************************************************/

	@Override
	public void saveRemote() {
		saveWithStatus(SyncStatus.SENT);
	}

	/** Acts as a load from JSON object ***/
	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Only the uid, name and path keys are mapped into fields; the id is never read from
			// JSON, so a loaded picture keeps its local entityId.
			uid = JsonLoader.readString(uid, FIELD_RECORD_UID, json, false);
			name = JsonLoader.readString(name, FIELD_NAME, json, false);
			path = JsonLoader.readString(path, FIELD_PATH, json, false);
			String blob = JsonLoader.readString("", "blob", json, false);
			// The blob is handed with path to FileUtil.writeBase64ToDir right away, before any row
			// save.
			FileUtil.writeBase64ToDir(path, blob);
		} catch (AppException ae) {
			// AppException failures are rewrapped with the cloud-load message resource and the
			// original message as argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, ae,
                    new Object[]{ae.getMessage()});
		}
	}

	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// JSONObject.NULL is used because putting a Java null removes the key, so each of
			// these keys is always present in the output.
			json.put(FIELD_RECORD_UID, null != uid ? uid : JSONObject.NULL);
			json.put(FIELD_NAME, null != name ? name : JSONObject.NULL);
			json.put(FIELD_PATH, null != path ? path : JSONObject.NULL);
			String file = null;
			// A failure reading the file is only printed, and the JSON is still built with a null
			// blob.
			try {
				if (null != path) {
					file = FileUtil.readFileBase64InDir(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			json.put("blob", null != file ? file : JSONObject.NULL);
		} catch (JSONException je) {
			throw new AppException(R.string.error_cloud_entity_save, je);
		}
		return json;
	}

	/*******************************************************************************************
	 * RemoteDelete (Cloud)
	 *******************************************************************************************/

	@Override
	public void deleteRemote() {
		// Delegates to the inherited deleteById with this table and its id column.
		deleteById(TABLE_NAME, FIELD_PICTURE_ID);
	}

	/*******************************************************************************************
	 * Delete Common
	 *******************************************************************************************/

	@Override
	public void delete() {
        // Only the row is deleted; the image file at path is not touched here.
        deleteRow(TABLE_NAME, FIELD_PICTURE_ID);
	}

	@Override
	public String toString() {
		// Returns null when name is unset.
		return name;
	}

	/*******************************************************************************************
	 * Row load/save utils
	 *******************************************************************************************/

	@Override
	public void loadFromBundle(Bundle fields, boolean withId) {
		ParamReader reader = new ParamReader(fields);
		// Without withId the existing entityId is kept, so a later save updates that row rather
		// than inserting.
		if (withId)
			this.entityId = reader.getLong(FIELD_PICTURE_ID);
		this.uid = reader.getString(FIELD_RECORD_UID);
		this.name = reader.getString(FIELD_NAME);
		this.path = reader.getString(FIELD_PATH);
		// syncStatus is inherited and is rebuilt from the stored code.
		this.syncStatus = SyncStatus.fromCode(reader.getString("sync_status"));
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		// The id is read through getColumnIndex directly, so the cursor must include picture_id;
		// the other columns go through CursorReader.
		this.entityId = cursor.getLong(cursor
				.getColumnIndex(FIELD_PICTURE_ID));
		this.uid = CursorReader.getString(cursor, FIELD_RECORD_UID);
		this.name = CursorReader.getString(cursor, FIELD_NAME);
		this.path = CursorReader.getString(cursor, FIELD_PATH);
		this.syncStatus = SyncStatus.fromCode(CursorReader
				.getString(cursor, "sync_status"));
	}

	@Override
	protected void putToContainer(ParamContainer writer, boolean withId,
			boolean save) {
		try {
			if (withId) {
				writer.putValue(FIELD_PICTURE_ID, entityId);
			}
			writer.putValue(FIELD_RECORD_UID, uid);
			writer.putValue(FIELD_NAME, name);
			writer.putValue(FIELD_PATH, path);
			// The status is always written, encoded as findPicturesByStatus expects;
			// saveWithStatus may then overwrite it.
			writer.putValue("sync_status",
                    FormatUtil.stateCode(syncStatus));
		} catch (JSONException e) {
			Log.debugWithThrowable(TAG, e.getMessage(), e);
		}
	}

	// Query utils
	public static ArrayList<Picture> findPicturesByStatus(SyncStatus status) {

		// Encodes the status the same way saveWithStatus does, so the bound value matches stored
		// codes; no match gives an empty list.
		String statusString = FormatUtil.stateCode(status);

		return queryList(TABLE_NAME, FIELD_PICTURE_ID, Picture.class, "SELECT * FROM "
                + TABLE_NAME + " WHERE sync_status = ?",
                new String[] { statusString });
    }
}
