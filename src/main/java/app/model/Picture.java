/*
 * Pairs a tRA_ComPicture row holding uid, name, path and sync status with an image file kept on
 * disk at that path. toJson reads the file and embeds it in base64 under blob, and fromJson writes
 * the received blob back to the path it has just read. save marks rows READY and sync marks them
 * SENT, the values findBySyncStatus selects on. loadBitmap and saveBitmap work on the file alone
 * and leave the row untouched.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ValueSource;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.R;
import db.CursorValues;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends SyncableEntity  implements Entity2 {
	public String pictureUid;
	public String name;
	public String path;

	/*
	 * Database access
	 */
	public static Picture findById(long id) {
		return Entity.findById("tRA_ComPicture", "picture_id", Picture.class, id);
	}

	public static ArrayList<Picture> findBySyncStatus(SyncStatus status) {
		return Entity.queryList("tRA_ComPicture", "picture_id", Picture.class,
				"SELECT * FROM tRA_ComPicture WHERE sync_status = ?",
				new String[] { Format.sqlEnum(status) });
	}

	/*
	 * Transferable
	 */
	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json = new JSONObject();
		try {
			// Null fields are written as JSONObject.NULL so every key is present in the output.
			json.put("picture_uid", pictureUid == null ? JSONObject.NULL : pictureUid);
			json.put("name", name == null ? JSONObject.NULL : name);
			json.put("path", path == null ? JSONObject.NULL : path);
			Object blobValue = null;
			// A null path or a failed read leaves the blob null; the error is printed and the
			// export goes on instead of failing.
			try {
				if (path != null)
					blobValue = FileUtil.loadBitmapBase64(path);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			json.put("blob", blobValue == null ? JSONObject.NULL : blobValue);
		}
		catch (JSONException e) {
			throw new AppException(R.string.error_json_write, e);
		}
		return json;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			pictureUid = JsonHelper.optString(pictureUid, "picture_uid", json, false);
			name = JsonHelper.optString(name, "name", json, false);
			path = JsonHelper.optString(path, "path", json, false);
			// The blob is written to disk at the path taken from the same JSON, so the file lands
			// where the stored row points.
			final String blob = JsonHelper.optString("", "blob", json, false);
			// save picture
			FileUtil.saveBitmapBase64(path, blob);
		}
		catch (AppException e) {
			throw new AppException(R.string.error_json_load_arg, e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void sync() {
		saveWithStatus(SyncStatus.SENT);
	}

	/*
	 * Persistable
	 */
	@Override
	public Picture get(String code) {
		String sql = "SELECT * FROM tRA_ComPicture WHERE picture_uid = ?";
		return Entity.queryFirst("tRA_ComPicture", "picture_id", Picture.class, sql,
				new String[] { code });
	}

	@Override
	public void save() {
		saveWithStatus(SyncStatus.READY);
	}

	public void saveWithStatus(SyncStatus status) {
		ContentValues container = new ContentValues();
		this.toContainer(container, false);
		// A non-null status is stored in its sqlEnum form under sync_status; a null one keeps
		// whatever toContainer put there.
		if (status != null) {
			container.remove("syncStatus");
			container.put("sync_status", Format.sqlEnum(status));
		}
		upsertRow("tRA_ComPicture", "picture_id", container);
	}

	@Override
	public void delete2() {
		deleteRecord("tRA_ComPicture", "picture_id");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!super.equals(o))
			return false;
		if (!(o instanceof Picture))
			return false;
		Picture other = (Picture) o;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		}
		else if (!path.equals(other.path))
			return false;
		if (pictureUid == null) {
			if (other.pictureUid != null)
				return false;
		}
		else if (!pictureUid.equals(other.pictureUid))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (path == null ? 0 : path.hashCode());
		// Hashes the same three fields that equals compares.
		result = prime * result + (pictureUid == null ? 0 : pictureUid.hashCode());
		return result;
	}

	@Override
	public void delete() {
		deleteRow("tRA_ComPicture", "picture_id");
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	protected void putToContainer(ContainerUtil editor, boolean readId, boolean readSyncStatus) {
		try {
			if (readId)
				editor.put("picture_id", rowId);
			editor.put("picture_uid", pictureUid);
			editor.put("name", this.name);
			editor.put("path", this.path);
			// The sync status is always written in its sqlEnum form; the readSyncStatus flag is
			// not consulted.
			editor.put("sync_status", Format.sqlEnum(syncStatus));
		}
		catch (JSONException e) {
			Log.debugWithThrowable("Picture", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean readId) {
		ValueSource source = new ValueSource(bundle);
		if (readId)
			rowId = source.getLong("picture_id");
		pictureUid = source.getString("picture_uid");
		name = source.getString("name");
		path = source.getString("path");
		// Both the bundle and cursor paths parse sync_status with SyncStatus.fromString.
		syncStatus = SyncStatus.fromString(source.getString("sync_status"));
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex("picture_id"));
		pictureUid = CursorValues.readString(cursor, "picture_uid");
		name = CursorValues.readString(cursor, "name");
		path = CursorValues.readString(cursor, "path");
		syncStatus = SyncStatus.fromString(CursorValues.readString(cursor, "sync_status"));
	}

	public Bitmap loadBitmap() {
		try {
			// Returns null after printing the error when the file cannot be loaded.
			return FileUtil.loadBitmap(path);
		}
		catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void saveBitmap(Bitmap bitmap) {
		// The current image is loaded into memory before the file is deleted, because that copy is
		// all that is left to restore if writing the new one fails.
		Bitmap old = this.path != null ? loadBitmap() : null;
		try {
			if (this.path != null) {
				FileUtil.deleteBitmap(this.path);
			}
			FileUtil.saveBitmap(this.path, bitmap);
		}
		catch (AppException e) {
			Log.debugWithThrowable("Picture", "Error saving new bitmap to disk", e);
			if (old != null) {
				try {
					// Rewrites the old image at the same path; a second failure is only logged.
					FileUtil.saveBitmap(this.path, old);
				}
				catch (AppException e2) {
					Log.debugWithThrowable("Picture", "Error restoring previous bitmap to disk", e2);
				}
			}
		}
	}

}
