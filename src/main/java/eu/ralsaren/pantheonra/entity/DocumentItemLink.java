/*
 * Maps rows of the tRA_LinkPackageStreams table to objects, each pairing one exchange_package_id
 * with one exchange_streams_id, and converts them to and from database rows, JSON and Bundles.
 * Static lookups run SQL through the Entity helpers, which reuse instances already cached in the
 * current DbSession. createDocumentLink builds a link and commits it at once. Every conversion
 * goes through loadData and saveData over a ContainerUtil wrapper, so a new column must be added
 * to both. Writes go through _save, which inserts when id is null and updates otherwise.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentItemLink extends SyncableEntity implements IJsonifiable {
	public static final String TABLE = "tRA_LinkPackageStreams";
	public static final String ID = "link_package_streams_id";
	public static final String UID = "link_package_streams_uid";
	public static final String LOG = "LinkPackageStreams";

	public Long exchange_streams_id;
	public Long exchange_package_id;

	public static DocumentItemLink get(long id) {
		return _get(TABLE, ID, DocumentItemLink.class, id);
	}

	/**
	 * Returns every link with this package id, in cursor order, or an empty list when none match;
	 * the id is appended to the SQL text as a number.
	 */
	public static ArrayList<DocumentItemLink> queryByDocumentId(long id) {
		String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_package_id = " + id;
		return _queryAll(TABLE, ID, DocumentItemLink.class, query,
				null);
	}

	public static ArrayList<DocumentItemLink> queryByDocumentItemId(long id) {
		String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_streams_id = " + id;
		return _queryAll(TABLE, ID, DocumentItemLink.class, query,
				null);
	}


	/**
	 * Returns the row matching both ids, or null when none does; if several rows share the pair,
	 * only the first the cursor yields is used.
	 */
	public static DocumentItemLink getDocumentItemLink(long packageId, long pageId) {
		String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_package_id = " + packageId + " AND exchange_streams_id = " + pageId;
		return _queryFirst(TABLE, ID, DocumentItemLink.class, query, null);
	}

	/**
	 * The new object has no id, so saveAndCommit makes _save insert a row and store the generated
	 * id before this returns.
	 */
	public static DocumentItemLink createDocumentLink(long docId, long pageId) {
		DocumentItemLink dil = new DocumentItemLink();
		dil.exchange_package_id = docId;
		dil.exchange_streams_id = pageId;
		dil.saveAndCommit();
		return dil;
	}

	/**
	 * putRelations is not read here, and the id column is read only when putId is true, so loading
	 * from JSON leaves id as it was.
	 */
	private void loadData(ContainerUtil cu, boolean putId, boolean putRelations) throws PantheonError {
		if (putId) id = cu.getLong(id, ID, false);
		exchange_streams_id = cu.getLong(exchange_streams_id, "exchange_streams_id", true);
		exchange_package_id = cu.getLong(exchange_package_id, "exchange_package_id", true);
	}

	private ContainerUtil saveData(ContainerUtil cu, boolean putId, boolean putRelations) throws JSONException {
		if (putId) cu.put(ID, id);
		cu.put("exchange_streams_id", exchange_streams_id);
		cu.put("exchange_package_id", exchange_package_id);
		return cu;
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean putId, boolean putRelations) {
		// Always passes true for putRelations; a JSONException is logged and swallowed, so values
		// put before the failure stay in the container.
		try {
			saveData(values, putId, true);
		} catch (JSONException ex) {
			Log.errorWithThrowable(LOG, ex.getMessage(), ex);
		}
	}

	@Override
	public void loadFromJson(JSONObject j) throws PantheonError {
		try {
			ContainerUtil data = new ContainerUtil(j);
			loadData(data, false, false);
		} catch (PantheonError ex) {
			// The load error is rethrown as a PantheonError that carries the original message as
			// the argument of a string resource.
			throw new PantheonError(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			// putId false keeps the local id out of the JSON, so only the two linked ids are
			// written.
			return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
		} catch (JSONException ex) {
			throw new PantheonError(R.string.error_cloud_entity_save, ex);
		}
	}

	@Override
	public DocumentItemLink get(String uid) {
		// Unlike the static lookups, the uid is bound as a query parameter; the result is null
		// when no row has it.
		String query = "SELECT * FROM tRA_LinkPackageStreams WHERE link_package_streams_uid = ?";
		String[] params = { uid };
		return _queryFirst(TABLE, ID, DocumentItemLink.class, query, params);
	}

	@Override
	public void saveJson() {
		// Writes the row with sync_status set to SENT, whereas save() leaves sync_status out of
		// the written values.
		this.save(SyncStatus.SENT);
	}

	@Override
	public void save() {
		ContentValues d = new ContentValues();
		// false keeps the id out of the values; _save decides between insert and update from
		// this.id instead.
		putContentValues(d, false);
		_save(TABLE, ID, d);
	}

	public void save(SyncStatus sentStatus) {
		ContentValues d = new ContentValues();
		putContentValues(d, false);
		// A null status writes the same columns as save().
		if (sentStatus != null) {
			d.put("sync_status", Format.sqlEnum(sentStatus));
		}
		_save(TABLE, ID, d);
	}
	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil data = new ContainerUtil(cursor);
		try {
			// Errors are logged, not thrown, so a failing row yields an object holding only the
			// fields read before the failure.
			loadData(data, true, true);
		} catch (PantheonError ex) {
			Log.errorWithThrowable(LOG, ex.getMessage(), ex);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean putId) {
		ContainerUtil data = new ContainerUtil(bundle);
		try {
			loadData(data, putId, true);
		} catch (PantheonError ex) {
			Log.errorWithThrowable(LOG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Requires the exact same class, an equal id through Entity.equals, and equal link ids,
		// where null equals only null.
		if (!super.equals(o)) return false;

		DocumentItemLink that = (DocumentItemLink) o;

		if (exchange_streams_id != null ? !exchange_streams_id.equals(that.exchange_streams_id) : that.exchange_streams_id != null)
			return false;
		return exchange_package_id != null ? exchange_package_id.equals(that.exchange_package_id) : that.exchange_package_id == null;
	}

	@Override
	public int hashCode() {
		// Example: id 5, streams 7, package 9 gives 36 from Entity, then 31*36+7=1123, then
		// 31*1123+9=34822.
		int result = super.hashCode();
		result = 31 * result + (exchange_streams_id != null ? exchange_streams_id.hashCode() : 0);
		result = 31 * result + (exchange_package_id != null ? exchange_package_id.hashCode() : 0);
		return result;
	}
}
