/*
 * Maps a tax group row in tRA_BillTaxGroup to an object and converts it to and from cursors,
 * bundles and JSON for cloud sync. It also keeps the link table of member taxes in step with the
 * object. The member taxes are held as a set of tax ids. getTaxIds fills that set lazily from the
 * database, and loadFromBundle or loadFromJson replace it. save writes the group row first and
 * then calls saveTaxRelations to write the set back. A null set means the taxes were never loaded
 * or given, so saving then leaves the stored relations untouched.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Grupa poreza.
 */
public class TaxGroup extends SyncableEntity implements IJsonifiable {
	public static final String TABLE = "tRA_BillTaxGroup";
	public static final String ID = "tax_group_id";
	public static final String TAX_REL_TABLE = "tRA_BillTaxGroupTax";

	public String tax_group_uid;

	public String code;
	public String tax_group_ref;
	public boolean is_active;

	/**
	 * Ids of member taxes. Null is not the same as an empty set: null skips the relation sync on
	 * save, while an empty set removes every stored relation for this group.
	 */
	private HashSet<Long> taxes;


	public TaxGroup() {

	}

	public TaxGroup(boolean autoUid) {
		// Every call gives the new group a fresh uid, whatever the flag's value.
		this.tax_group_uid = Format.getNewUid();
	}

	public static TaxGroup get(long id) {
		return _get(TABLE, ID, TaxGroup.class, id);
	}

	@Override
	public TaxGroup get(String uid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE tax_group_uid = ?";
		String[] arg = new String[] { uid };
		return _queryFirst(TABLE, ID, TaxGroup.class, sql, arg);
	}

	@Override
	public void loadFromCursor(Cursor c) {
		super.id = c.getLong(c.getColumnIndex(ID));
		this.tax_group_uid = DbUtil.getString(c,"tax_group_uid");
		this.code = DbUtil.getString(c,"code");
		this.tax_group_ref = DbUtil.getString(c,"tax_group_ref");
		this.is_active = DbUtil.getBoolean(c,"is_active");
		sync_status = SyncStatus.fromCode(DbUtil.getString(c,"sync_status"));
	}


	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean detail) {
		try {
			if (includeId) {
				//noinspection ConstantConditions
				values.put("tax_group_id", id);
			}
			values.put("tax_group_uid", tax_group_uid);
			values.put("code", code);
			values.put("tax_group_ref", tax_group_ref);
			values.put("is_active", Format.sqlBoolean(is_active));
			values.put("sync_status", Format.sqlEnum(super.sync_status));
			// Tax ids are written only in detail mode and only when the set is non-empty. If the
			// set is still null, getTaxIds may load it from the database at this point.
			if (detail && getTaxIds().size() > 0) {
				// The boxed set is copied into a primitive array because putLongArray takes
				// long[]; the array follows the set's iteration order.
				long [] a = new long[getTaxIds().size()];
				int ic = 0;
				for (Long tax : getTaxIds()) {
					a[ic++] = tax;
				}
				values.putLongArray("taxes", a);
			}
		} catch (JSONException e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		BundleUtil b = new BundleUtil(values);
		if (includeId) {
			super.id = b.getLong("tax_group_id");
		}
		this.tax_group_uid = b.getString("tax_group_uid");
		this.code = b.getString("code");
		this.tax_group_ref = b.getString("tax_group_ref");
		this.is_active = Format.sqlBoolean(b.getString("is_active"));
		sync_status = SyncStatus.fromCode(b.getString("sync_status"));

		// The set is always replaced here. A bundle without taxes therefore gives an empty set,
		// and the next save deletes every stored relation of this group.
		taxes = new HashSet<Long>();
		if (values.containsKey("taxes")) {
			long[] a = values.getLongArray("taxes");
			if (a != null) {
				for (long tax : a) {
					taxes.add(tax);
				}
			}
		}
	}

	@Override
	public void loadFromJson(JSONObject jo) throws PantheonError {
		try {
			tax_group_uid = JsonLoader.getItem(tax_group_uid,"tax_group_uid", jo,false);
			code = JsonLoader.getItem(code,"code", jo,false);
			tax_group_ref = JsonLoader.getItem(tax_group_ref, "tax_group_ref", jo,false);
			is_active = JsonLoader.getItem(is_active,"is_active", jo);
		} catch (PantheonError pe) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, pe, TABLE, pe.getMessage());
		}

		// Reset to null so that JSON without taxes, or with taxes set to null, leaves the stored
		// relations as they are on save, because saveTaxRelations returns early on null.
		taxes = null;
		try {
			if (jo.has("taxes") && !jo.isNull("taxes")) {
				taxes = new HashSet<Long>();
				JSONArray uids = jo.getJSONArray("taxes");
				// Serves only as the receiver for the instance lookup get(String).
				Tax dt = new Tax();
				for (int i = 0; i < uids.length(); i++) {
					// A null entry or an unknown uid aborts the whole load with PantheonError.
					// Taxes resolved before that point stay in the set.
					if (uids.isNull(i)) {
						throw new PantheonError(R.string.error_cloud_entity_load_arg2, TABLE, "Null porez u listi poreza");
					}
					String uid = uids.getString(i);
					Tax t = dt.get(uid);
					if (t == null) {
						throw new PantheonError(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "tax_uid", uid);
					}
					taxes.add(t.id);
				}
			}

		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg2, e,TABLE, e.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError  {
		JSONObject json = new JSONObject();
		try {
			json.put("tax_group_uid", this.tax_group_uid == null ? JSONObject.NULL : this.tax_group_uid);
			json.put("code", this.code == null ? JSONObject.NULL : this.code);
			json.put("tax_group_ref", this.tax_group_ref == null ? JSONObject.NULL : this.tax_group_ref);
			json.put("is_active", this.is_active);
			JSONArray jta = new JSONArray();
			// The exported uids come from the database by this group's id, not from the in-memory
			// set, so changes to the set that are not yet saved are not exported.
			for (Tax t : Tax.queryByTaxGroupId(super.id)) {
				jta.put(t.tax_uid);
			}
			json.put("taxes", jta);
			return json;
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_put, e);
		}

	}

	@Override
	public void markSent() {
		super.baseMarkSent(TABLE, ID);
	}

	@Override
	public void save() {
		// A local save marks the row READY; saveJson saves with SENT instead.
		save(SyncStatus.READY);
	}

	public void save(SyncStatus sss) {
		ContentValues cv = new ContentValues();
		this.putContentValues(cv, false);
		if (sss != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", Format.sqlEnum(sss));
		}
		_save(TABLE, ID, cv);
		// Relations are written after the group row and are keyed by this group's id.
		saveTaxRelations();
	}

	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	public static EntityList<TaxGroup> query() {
		String sql = "SELECT * FROM " + TABLE + " ORDER BY code";
		return _queryAll(TABLE, ID, TaxGroup.class, sql, null);
	}

	public static EntityList<TaxGroup> queryActive() {
		// The flag is inlined with the same Format.sqlBoolean encoding used when writing
		// is_active, so the comparison matches stored values.
		String sql = "SELECT * FROM " + TABLE + " WHERE is_active='" + Format.sqlBoolean(true) + "' ORDER BY code";
		return _queryAll(TABLE, ID, TaxGroup.class, sql, null);
	}

	public static EntityList<TaxGroup> queryBySyncStatus(SyncStatus status) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[] {
				Format.sqlEnum(status)
		};
		return _queryAll(TABLE, ID, TaxGroup.class, sql, arg);
	}

	public static ArrayList<TaxGroup> querySearch(String searchText) {
		String sql = "SELECT * FROM " + TABLE;
		String[] arg = DbQuery.getArguments(searchText);
		// When the where part comes back empty, no filter is added and every group is listed by
		// code.
		String where = DbQuery.getSearchPart(searchText,"tax_group_ref", "code");
		if (!TextUtils.isEmpty(where)) {
			sql += " WHERE " + where;
		}
		// one set of arguments per searched column
		if (arg != null) {
			// For example, arguments [a, b] become [a, b, a, b].
			arg = Format.concatAll(arg,arg);
		}
		sql += " ORDER BY code";

		return _queryAll(TABLE, ID, TaxGroup.class, sql, arg);
	}

	public static String getNextCode(Character prefix) {
		// Code generation and the code-to-id lookup below are delegated to DbQuery with the letter
		// 'G'.
		return DbQuery.getNextCode(TABLE,prefix,'G');
	}

	/**
	 * Pronalazi ID grupe poreza po kodu
	 * @param code Kod grupe
	 * @return ID grupe
	 */
	public static Long getIdFromCode(String code) {
		return DbQuery.getIdFromCode(TABLE, ID, code, 'G');
	}

	@Override
	public String toString() {
		// A reference that is null, empty or only whitespace shows the localized new-group label
		// instead.
		if (tax_group_ref == null || tax_group_ref.trim().isEmpty()) {
			return PantheonRAApplication.getContext().getString(R.string.label_new_tax_group);
		}
		return tax_group_ref;
	}

	public HashSet<Long> getTaxIds() {
		// Loads on the first call and caches the result. A group with a null id gets an empty set.
		// The live set is returned, so a caller's changes to it are written by the next save.
		if (taxes == null) {
			taxes = new HashSet<Long>();
			if (super.id != null) {
				ArrayList<Tax> ts = Tax.queryByTaxGroupId(super.id);
				for (Tax t : ts) {
					taxes.add(t.id);
				}
			}
		}
		return taxes;
	}

	public void setTaxIds(HashSet<Long> taxes) {
		this.taxes = taxes;
	}

	public static TaxGroup getTaxGroupByName() {
		String sql = "SELECT * FROM " + TABLE + " WHERE tax_group_ref = ?";
		// Same query as getTaxGroupByRef, with a fixed reference value.
		String[] arg = new String[] { "PDV 15%" };
		return _queryFirst(TABLE, ID, TaxGroup.class, sql, arg);
	}

	public static TaxGroup getTaxGroupByRef(String name) {
		String sql = "SELECT * FROM " + TABLE + " WHERE tax_group_ref = ?";
		String[] arg = new String[] { name };
		return _queryFirst(TABLE, ID, TaxGroup.class, sql, arg);
	}

	// syncs stored tax relations with the in-memory set: adds new ones, removes dropped ones
	public void saveTaxRelations() {
		if (taxes == null) {
			return;
		}
		// Stored relations are compared with the set. For example, stored {1, 2} and set {2, 3}
		// inserts 3, deletes 1 and leaves 2 untouched.
		HashSet<Long> prevTaxIds = new HashSet<Long>();
		if (super.id != null) {
			ArrayList<Tax> qts = Tax.queryByTaxGroupId(super.id);
			for (Tax qt: qts) {
				prevTaxIds.add(qt.id);
			}
		}
		for (Long taxId: taxes) {
			if (!prevTaxIds.contains(taxId)) {
				this.saveRelation(taxId);
			}
		}
		for (Long dbQuestId: prevTaxIds) {
			if (!taxes.contains(dbQuestId)) {
				this.deleteRelation(dbQuestId);
			}
		}
	}

	@Override
	public void saveRelation(Long taxId) {
		_saveRelation(TAX_REL_TABLE, "tRA_SetTax", ID, "tax_id", taxId);
	}

	@Override
	public void deleteRelation(Long taxId) {
		_deleteRelation(TAX_REL_TABLE, "tRA_SetTax", ID, "tax_id", taxId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (is_active ? 1231 : 1237);
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((tax_group_ref == null) ? 0 : tax_group_ref.hashCode());
		result = prime * result + ((tax_group_uid == null) ? 0 : tax_group_uid.hashCode());
		// The tax set's loaded state takes part in hashing and equality. A group whose taxes are
		// still null therefore differs from the same group after getTaxIds has filled them.
		result = prime * result + ((taxes == null) ? 0 : taxes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (!(obj instanceof TaxGroup)) return false;
		TaxGroup other = (TaxGroup) obj;
		if (is_active != other.is_active) return false;
		if (code == null) {
			if (other.code != null) return false;
		} else if (!code.equals(other.code)) return false;
		if (tax_group_ref == null) {
			if (other.tax_group_ref != null) return false;
		} else if (!tax_group_ref.equals(other.tax_group_ref)) return false;
		if (tax_group_uid == null) {
			if (other.tax_group_uid != null) return false;
		} else if (!tax_group_uid.equals(other.tax_group_uid)) return false;
		if (taxes == null) {
			if (other.taxes != null) return false;
		} else if (!taxes.equals(other.taxes)) return false;
		return true;
	}

}
