/*
 * Picture maps one row of tRA_ComPicture to fields and keeps the image itself as a bitmap file at
 * `path`, outside the database. Rows are read through loadFromCursor or loadFromBundle and written
 * through putToContainer, which the inherited save helpers call. JSON exchange adds a base64
 * "blob" key: loadFromJson decodes it to the file at `path`, and putToJson reads that file back
 * into the same key. save() stores the row as READY, while saveJson() stores it as SENT.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends SyncableEntity implements IJsonifiable {

	/**
	 * Tag passed to Log for failures in putToContainer and setBitmap.
	 */
	private static final String LOG = "Picture";

	public static final String TABLE = "tRA_ComPicture";

	public static final String ID = "picture_id";

	/**
	 * Only these three values plus the inherited id and sync_status are persisted; the bitmap is
	 * never stored in the table.
	 */
	public String picture_uid;
	public String name;
	public String path;

	public static Picture get(long id) {
		return _get(TABLE, ID, Picture.class, id);
	}
	
	/**
	 * Instance method that ignores this object's state and returns the first row whose picture_uid
	 * matches.
	 */
	@Override
	public Picture get(String uid) {
		String sql = "SELECT * FROM tRA_ComPicture WHERE picture_uid = ?";
		String[] arg = new String[] { uid };
		return _queryFirst(TABLE, ID, Picture.class, sql, arg);
	}
	
	@Override
	public void loadFromCursor(Cursor c) {
		// The id comes from the raw column index, while the other columns go through DbUtil;
		// sync_status is decoded from the code stored by putToContainer.
		id = c.getLong(c.getColumnIndex(ID));
		picture_uid = DbUtil.getString(c, "picture_uid");
		name = DbUtil.getString(c, "name");
		path = DbUtil.getString(c, "path");
		sync_status = SyncStatus.fromCode(DbUtil.getString(c, "sync_status"));
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
		// A JSONException here is only logged, so values may be left partly filled and the caller
		// is not told.
		try {
			if (includeId) {
				values.put(ID, id);
			}
			values.put("picture_uid", picture_uid);
			values.put("name", name);
			values.put("path", path);
			values.put("sync_status", Format.sqlEnum(sync_status));
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}
	

	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		BundleUtil b = new BundleUtil(values);
		if (includeId) {
			id = b.getLong(ID);
		}
		picture_uid = b.getString("picture_uid");
		name = b.getString("name");
		path = b.getString("path");
		sync_status = SyncStatus.fromCode(b.getString("sync_status"));
	}
	
	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			// Each field is passed to JsonLoader.getItem along with its current value.
			picture_uid = JsonLoader.getItem(picture_uid, "picture_uid", json, false);
			name = JsonLoader.getItem(name, "name", json, false);
			path = JsonLoader.getItem(path, "path", json, false);
			// The bitmap is written after `path` has been read from the same JSON, so the file
			// lands at the path given by this object.
			String blob64 = JsonLoader.getItem("", "blob", json, false);
			FileUtil.saveBitmapBase64(path, blob64);
		} catch (PantheonError e) {
			// Any load error is rewrapped with a resource message, keeping the cause and its text.
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() throws PantheonError {
		JSONObject cu = new JSONObject();
		try {
			// Null fields are written as JSONObject.NULL so that every key is present in the
			// output.
			cu.put("picture_uid", picture_uid != null ? picture_uid : JSONObject.NULL);
			cu.put("name", name != null ? name : JSONObject.NULL);
			cu.put("path", path != null ? path : JSONObject.NULL);
			
			String blob = null;
			// Failing to read the file is printed and swallowed; the JSON then carries "blob" as
			// null instead of failing.
			try {
				blob = path != null ? FileUtil.loadBitmapBase64(path) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			cu.put("blob", blob != null ? blob : JSONObject.NULL);
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
		return cu;
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}
	
	@Override
	public void save() {
		save(SyncStatus.READY);
	}

	/**
	 * Save to database. If syncStatus is not null, it overrides current sync status. 
	 */
	public void save(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putContentValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			// ContentValues.put replaces any "sync_status" already set, so the argument wins over
			// the field.
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		_save(TABLE, ID, values);
	}
	
	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	public static ArrayList<Picture> query() {
		String sql = "SELECT * FROM " + TABLE + " order by name";
		return _queryAll(TABLE, ID, Picture.class, sql, null);
	}

	public static ArrayList<Picture> queryBySyncStatus(SyncStatus syncStatus) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[] { Format.sqlEnum(syncStatus) };
		return _queryAll(TABLE, ID, Picture.class, sql, arg);
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Returns null when the file cannot be loaded, so callers must handle a missing image.
	 */
	public Bitmap getBitmap() {
		try {
			return FileUtil.loadBitmap(path);
		} catch (PantheonError e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void setBitmap(Bitmap bmp) {
		// The current image is read before the file is deleted so that it can be rewritten if
		// saving the new one fails.
		Bitmap old = path != null ? getBitmap() : null;
		try {
			if (path != null) FileUtil.deleteBitmap(path);
			FileUtil.saveBitmap(path, bmp);
		} catch (PantheonError e) {
			Log.errorWithThrowable(LOG, "Error saving new bitmap to disk", e);
			if (old != null) {
				try {
					FileUtil.saveBitmap(path, old);
				} catch (PantheonError e2) {
					Log.errorWithThrowable(LOG, "Error restoring previous bitmap to disk", e2);
				}
			}
		}
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((picture_uid == null) ? 0 : picture_uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Inherited state must match before picture_uid, name and path are compared, each with
		// null equal only to null.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Picture))
			return false;
		Picture other = (Picture) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (picture_uid == null) {
			if (other.picture_uid != null)
				return false;
		} else if (!picture_uid.equals(other.picture_uid))
			return false;
		return true;
	}

}
