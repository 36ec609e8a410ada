/*
 * PostCode maps a row of tRA_SetPostCode, with column names that match its field names. All
 * reading goes through loadData and all writing through saveData, which work on a ContainerUtil
 * wrapped around a JSONObject, Cursor or Bundle, so every format shares one field list. Their two
 * flags decide whether the primary key and sync_status are included. JSON carries neither of them,
 * while the database paths always carry sync_status. Failures while loading from the database or a
 * Bundle are only logged, whereas JSON failures are rethrown as PantheonError.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCode extends SyncableEntity implements IJsonifiable {

	public static final String LOG = "PostCodeEntity";

	public static final String TABLE = "tRA_SetPostCode";

	public static final String ID = "anPostId";
	/**
	 * Column used both to look up rows in get(String) and as the key written by saveData.
	 */
	public static final String UID = "acPostUid";

	public String acPostUid;
	public Long acCountryId;
	public String acPost;
	public String acName;

	public Date adTimeIns;
	public Long anUserIns;
	public Date adTimeChg;
	public Long anUserChg;

	public static PostCode get(long id) {
		return _get(TABLE, ID, PostCode.class, id);
	}

	/**
	 * The `id` flag copies the primary key and the `sync` flag copies sync_status; when a flag is
	 * false, that field is left as it was.
	 */
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
		if (id) {
			this.id = cu.getLong(this.id, ID, false);
		}
		acPostUid = cu.getString(acPostUid, "acPostUid", false);
		acCountryId = cu.getLong(acCountryId, "acCountryId", false);
		acPost = cu.getString(acPost, "acPost", false);
		acName = cu.getString(acName, "acName", false);
		adTimeIns = cu.getDate(adTimeIns, "adTimeIns", true);
		anUserIns = cu.getLong(anUserIns, "anUserIns", true);
		adTimeChg = cu.getDate(adTimeChg, "adTimeChg", true);
		anUserChg = cu.getLong(anUserChg, "anUserChg", true);
		if (sync) {
			// Null is passed as the first argument, whereas every other field passes its current
			// value.
			sync_status = cu.getSyncStatus(null, "sync_status", false);
		}
	}

	/**
	 * Writes into the given container and returns it, so callers can chain or reassign it.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
		if (id) {
			cu.put(ID, this.id);
		}
		cu.put(UID, acPostUid);
		cu.put("acCountryId", acCountryId);
		cu.put("acPost", acPost);
		cu.put("acName", acName);
		// Dates and Longs are handed to ContainerUtil as objects; their conversion for each target
		// format happens there.
		cu.put("adTimeIns", adTimeIns);
		cu.put("anUserIns", anUserIns);
		cu.put("adTimeChg", adTimeChg);
		cu.put("anUserChg", anUserChg);
		if (sync) {
			cu.put("sync_status", sync_status);
		}
		return cu;
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);

			// load data
			loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		JSONObject json = new JSONObject();
		try {
			ContainerUtil cu = new ContainerUtil(json);
			// save data
			cu = saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil cu, boolean id, boolean sync) {
		try {
			saveData(cu, id, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	public PostCode get(String uid) {
		// Returns the first row with a matching acPostUid, or whatever _queryFirst yields when
		// there is none.
		String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
		String[] arg = new String[] { uid };
		return _queryFirst(TABLE, ID, PostCode.class, sql, arg);
	}

	public static ArrayList<PostCode> queryBySyncStatus(SyncStatus syncStatus) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[] { Format.sqlEnum(syncStatus) };
		return _queryAll(TABLE, ID, PostCode.class, sql, arg);
	}

	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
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
			// ContentValues.put replaces the sync_status that putToContainer wrote, so a non-null
			// argument overrides the field.
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		_save(TABLE, ID, values);
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void loadFromCursor(Cursor c) {
		// The cursor is wrapped so that loadData can read columns by the same names it uses for
		// JSON.
		ContainerUtil cu = new ContainerUtil(c);

		try {
			loadData(cu, true, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable(LOG, pe.getMessage(), pe);
		}
	}

	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		// Whether the primary key is taken from the Bundle depends on includeId, while sync_status
		// is always taken.
		ContainerUtil cu = new ContainerUtil(values);

		try {
			loadData(cu, includeId, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable(LOG, pe.getMessage(), pe);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass, so an instance of a subclass is never equal to a PostCode.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		PostCode postCode = (PostCode) o;

		if (acPostUid != null ? !acPostUid.equals(postCode.acPostUid) : postCode.acPostUid != null) return false;
		if (acCountryId != null ? !acCountryId.equals(postCode.acCountryId) : postCode.acCountryId != null)
			return false;
		if (acPost != null ? !acPost.equals(postCode.acPost) : postCode.acPost != null) return false;
		if (acName != null ? !acName.equals(postCode.acName) : postCode.acName != null) return false;
		if (adTimeIns != null ? !adTimeIns.equals(postCode.adTimeIns) : postCode.adTimeIns != null) return false;
		if (anUserIns != null ? !anUserIns.equals(postCode.anUserIns) : postCode.anUserIns != null) return false;
		if (adTimeChg != null ? !adTimeChg.equals(postCode.adTimeChg) : postCode.adTimeChg != null) return false;
		// sync_status is not compared here, so two records that differ only in sync state are
		// equal unless super.equals checks it.
		return anUserChg != null ? anUserChg.equals(postCode.anUserChg) : postCode.anUserChg == null;

	}

	@Override
	public int hashCode() {
		// Each of the eight fields shifts the result by 31, so with all fields null the result is
		// super.hashCode() times 31 to the eighth power, with int overflow wrapping.
		int result = super.hashCode();
		result = 31 * result + (acPostUid != null ? acPostUid.hashCode() : 0);
		result = 31 * result + (acCountryId != null ? acCountryId.hashCode() : 0);
		result = 31 * result + (acPost != null ? acPost.hashCode() : 0);
		result = 31 * result + (acName != null ? acName.hashCode() : 0);
		result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
		result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
		result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
		result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
		return result;
	}
}
