/*
 * Keeps a tax group in tRA_BillTaxGroup together with the set of taxes linked to it through
 * tRA_BillTaxGroupTax. The scalar fields travel through JSON, Bundles, cursors and sync
 * parameters. Tax membership is held in taxIds, where null means "not set". The set is filled by
 * fromJson, fromBundle or setTaxIds, or loaded on demand by getTaxIds. saveWithStatus writes the
 * group row and then calls syncTaxes, which compares taxIds with the links in the database and
 * adds or removes links until they match.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import api.JsonLoader;
import app.db.CursorReader;
import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ParamReader;
import error.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxGroup extends SyncableEntity implements CloudEntity {
	/**
	 * Vrati grupaPoreza zapis za ID koji je primljen.
	 * @param groupId vrijednost IDa koji je primljen
	 * @return objekt koji predstavlja grupu poreza
	 */
	public static TaxGroup findById(long groupId) {
		return queryById("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, groupId);
	}
	
	public static Long getIdByUid(String groupUid) {
		return DbQuery.findLongByCode("tRA_BillTaxGroup", "tax_group_id", groupUid, 'G');
	}
	
	public static String getUidById(Character originator) {
		return DbQuery.nextCode("tRA_BillTaxGroup", originator, 'G');
	}
	
	public static EntityList<TaxGroup> listAll() {
		return queryList("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class,
			"SELECT * FROM tRA_BillTaxGroup ORDER BY code", null);
	}

	/**
	 * is_active is matched against the string form from FormatUtil.boolToString(true), the same
	 * form writeToSync stores.
	 */
	public static EntityList<TaxGroup> listActive() {
		String active = FormatUtil.boolToString(true);
		return queryList(
			"tRA_BillTaxGroup", "tax_group_id", TaxGroup.class,
			"SELECT * FROM tRA_BillTaxGroup WHERE is_active='" + active + "' ORDER BY code", null);
	}
	
	public static EntityList<TaxGroup> listBySyncStatus(SyncStatus status) {
		return queryList(
			"tRA_BillTaxGroup", "tax_group_id", TaxGroup.class,
			"SELECT * FROM tRA_BillTaxGroup WHERE sync_status = ?",
			new String[] {FormatUtil.documentStateToCode(status)});
	}
	
	/**
	 * Vrati listu grupa poreza za koje tax_group_ref ili code odgovaraju zadanoj vrijednosti.
	 * @param text tekst za pretragu
	 * @return lista sa zapisima koji zadovoljavaju postavljeni filter
	 */
	public static ArrayList<TaxGroup> listByTaxGroupRef(String text) {
		// When the text yields no LIKE clause, the WHERE part is omitted. When args1 is null, args
		// stays null and the query runs with no bound arguments.
		String[] args1 = DbQuery.splitToLikePatterns(text);
		String clause = DbQuery.buildLikeClause(text, "tax_group_ref", "code");
		String query = "SELECT * FROM tRA_BillTaxGroup";
		if (!TextUtils.isEmpty(clause))
			query += " WHERE " + clause;
		
		String[] args = null;
		if (args1 != null)
			args = FormatUtil.concatArrays(args1, new String[][] {args1});
		
		return queryList(
			"tRA_BillTaxGroup", "tax_group_id", TaxGroup.class,
			query + " ORDER BY code",
			args);
	}
	
	/**
	 * Sifra grupe poreza.
	 */
	public String code;
	
	/**
	 * Oznaka grupe poreza.
	 */
	public String taxGroupRef;
	
	/**
	 * Oznaka da li je grupa poreza aktivna.
	 */
	public boolean active;
	
	/**
	 * Jedinstveni uuid grupe poreza.
	 */
	public String taxGroupUid;
	
	// membri privatnog karaktera
	private HashSet<Long> taxIds = null;
	
	public TaxGroup() {
	}
	
	@Override
	public String toString() {
		// Falls back to a localized label when the reference is null or only whitespace.
		if (taxGroupRef != null && !taxGroupRef.trim().isEmpty()) {
			return taxGroupRef;
		}
		return PantheonRAApplication.getContext().getString(R.string.label_new_tax_group);
	}
	
	@Override
	public TaxGroup findByUid(String groupUid) {
		return (TaxGroup) queryFirst(
			"tRA_BillTaxGroup", "tax_group_id", TaxGroup.class,
			"SELECT * FROM tRA_BillTaxGroup WHERE tax_group_uid = ?",
			new String[] {groupUid});
	}
	
	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json = new JSONObject();
		try {
			// Null fields are sent as JSONObject.NULL, not left out.
			json.put("tax_group_uid", taxGroupUid != null ? taxGroupUid : JSONObject.NULL);
			json.put("code", code != null ? code : JSONObject.NULL);
			json.put("tax_group_ref", taxGroupRef != null ? taxGroupRef : JSONObject.NULL);
			json.put("is_active", active);
			
			JSONArray jsonTaxes = new JSONArray();
			// The taxes array is built from the links already stored in the database, not from a
			// pending taxIds set, and it lists tax uids rather than local ids.
			EntityList<Tax> taxes = Tax.findByTaxGroup(entityId);
			for (Tax tax : taxes) {
				jsonTaxes.put(tax.taxUid);
			}
			json.put("taxes", jsonTaxes);
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_put, ex);
		}
		return json;
	}
	
	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// A failure reading any scalar field is rethrown with the table name and the inner
			// message.
			taxGroupUid = JsonLoader.readString(taxGroupUid, "tax_group_uid", json, false);
			code = JsonLoader.readString(code, "code", json, false);
			taxGroupRef = JsonLoader.readString(taxGroupRef, "tax_group_ref", json, false);
			active = JsonLoader.readOptionalBoolean(active, "is_active", json);
		} catch (AppException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg2, ex,
				"tRA_BillTaxGroup",
				ex.getMessage());
		}
		
		// taxIds is reset first. If "taxes" is missing or null it stays null, and syncTaxes then
		// leaves the links untouched. An empty array gives an empty set, and saving then removes
		// every link. A null entry or a uid with no local Tax aborts the whole load with an
		// AppException.
		taxIds = null;
		try {
			if (json.has("taxes") && !json.isNull("taxes")) {
				taxIds = new HashSet<>();
				JSONArray jsonTaxes = json.getJSONArray("taxes");
				// findByUid is an instance method, so a blank Tax serves only as the object it is
				// called on.
				Tax tax = new Tax();
				for (int i = 0; i < jsonTaxes.length(); i++) {
					if (jsonTaxes.isNull(i))
						throw new AppException(R.string.error_cloud_entity_load_arg2,
							"tRA_BillTaxGroup",
							"Null porez u listi poreza");
					String taxUid = jsonTaxes.getString(i);
					Tax found = tax.findByUid(taxUid);
					if (found == null)
						throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3,
							"tRA_BillTaxGroup",
							"tax_uid",
							taxUid);
					taxIds.add(found.entityId);
				}
			}
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg2, ex,
				"tRA_BillTaxGroup",
				ex.getMessage());
		}
	}
	
	@Override
	public void markReady() {
		// Always READY, regardless of any other entity's status.
		saveWithStatus(SyncStatus.READY);
	}
	
	@Override
	protected void writeToSync(ParamContainer params, boolean writeId, boolean isNew) {
		try {
			if (writeId)
				params.putValue("tax_group_id", entityId);
			params.putValue("tax_group_uid", taxGroupUid);
			params.putValue("code", code);
			params.putValue("tax_group_ref", taxGroupRef);
			params.putValue("is_active", FormatUtil.boolToString(active));
			params.putValue("sync_status", FormatUtil.documentStateToCode(syncStatus));
			
			if (isNew && getTaxIds().size() > 0) {
				long[] taxIds = new long[getTaxIds().size()];
				int i = 0;
				for (Long taxId : getTaxIds()) {
					taxIds[i] = taxId;
					i++;
				}
				params.putLongArray("taxes", taxIds);
			}
		} catch (JSONException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}
	
	/**
	 * Unlike the status-setting path in other entities, the syncStatus field is not assigned here;
	 * only the stored row receives the code. syncTaxes runs after the row is written and uses
	 * entityId to find the links that already exist.
	 */
	public void saveWithStatus(SyncStatus status) {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (status != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.documentStateToCode(status));
		}
		saveRow("tRA_BillTaxGroup", "tax_group_id", values);
		
		syncTaxes();
	}
	
	@Override
	public void markSent() {
		saveWithStatus(SyncStatus.SENT);
	}
	
	@Override
	public void deleteEntity() {
		deleteRecord("tRA_BillTaxGroup", "tax_group_id");
	}
	
	@Override
	public void deleteLocal() {
		deleteRow("tRA_BillTaxGroup", "tax_group_id");
	}
	
	/**
	 * Pridruzuje porez <code>taxId</code> grupi poreza.
	 * @param taxId redni broj (id) poreza u bazi
	 */
	@Override
	public void addTax(Long taxId) {
		insertRelation("tRA_BillTaxGroupTax", "tRA_SetTax", "tax_group_id", "tax_id", taxId);
	}
	
	/**
	 * Uklanja zadani porez sa grupe poreza.
	 * @param taxId redni broj poreza u bazi
	 */
	@Override
	public void removeTax(Long taxId) {
		deleteRelationRow("tRA_BillTaxGroupTax", "tRA_SetTax", "tax_group_id", "tax_id", taxId);
	}
	
	/**
	 * Sinkronizira veze grupe sa porezima u bazi prema postavljenom skupu poreza.
	 */
	public void syncTaxes() {
		// prekoci porez ako nije postavljen skup od strane forme
		if (taxIds == null)
			return;
		
		// Set difference in both directions. Example: with taxIds {1,2} and database links {2,3},
		// tax 1 is added, tax 3 is removed and tax 2 is left alone. While entityId is null, no
		// links are read, so every id in taxIds is added.
		HashSet<Long> taxIdsInDb = new HashSet<>();
		if (entityId != null) {
			EntityList<Tax> taxesInDb = Tax.findByTaxGroup(entityId);
			for (Tax tax : taxesInDb) {
				taxIdsInDb.add(tax.entityId);
			}
		}
		
		for (Long taxId : taxIds) {
			if (!taxIdsInDb.contains(taxId)) {
				addTax(taxId);
			}
		}
		
		for (Long taxId : taxIdsInDb) {
			if (!taxIds.contains(taxId)) {
				removeTax(taxId);
			}
		}
	}
	
	/**
	 * Vrati skup poreza pridruzenih grupi u vezi <code>tRA_BillTaxGroupTax</code>.<br>
	 * Ako skup nije postavljen, podatak se dohvaca iz baze.
	 * @return skup ID-eva poreza
	 */
	public HashSet<Long> getTaxIds() {
		// Loads the set on first call and caches it; with a null entityId the cached set stays
		// empty. The live set is returned, so changes the caller makes to it are what the next
		// syncTaxes applies.
		if (taxIds == null) {
			taxIds = new HashSet<>();
			if (entityId != null) {
				EntityList<Tax> taxes = Tax.findByTaxGroup(entityId);
				for (Tax tax : taxes) {
					taxIds.add(tax.entityId);
				}
			}
		}
		return taxIds;
	}
	
	public void setTaxIds(HashSet<Long> taxIds) {
		// The reference is stored as given. Passing null restores "not set", so syncTaxes skips
		// and getTaxIds reloads from the database.
		this.taxIds = taxIds;
	}
	
	/**
	 * Oživljava objekt klase sa podacima spremljenim u bundleu.
	 * @param params bundle sa podacima objekta
	 * @param isNew <code>TRUE</code> ukoliko se iz bundlea cita i ID zapisa
	 */
	@Override
	public void fromBundle(Bundle params, boolean isNew) {
		// taxIds always ends up non-null here, empty when the bundle has no "taxes" key or a null
		// array, so saving afterwards removes every existing link for the group.
		ParamReader reader = new ParamReader(params);
		if (isNew)
			entityId = reader.getLong("tax_group_id");
		taxGroupUid = reader.getString("tax_group_uid");
		code = reader.getString("code");
		taxGroupRef = reader.getString("tax_group_ref");
		active = FormatUtil.stringToBool(reader.getString("is_active"));
		syncStatus = SyncStatus.fromCode(reader.getString("sync_status"));
		
		taxIds = new HashSet<>();
		if (params.containsKey("taxes")) {
			long[] ids = params.getLongArray("taxes");
			if (ids != null) {
				for (long id : ids) {
					taxIds.add(id);
				}
			}
		}
	}
	
	/**
	 * Preuzima podatke iz cursora i puni clanske varijable objekta sa njima.
	 * @param cursor objekt klase <code>Cursor</code> sa spremnim rezultatom za citanje
	 */
	@Override
	public void fromCursor(Cursor cursor) {
		// taxIds is not touched, so a group read from a cursor loads its taxes lazily through
		// getTaxIds.
		this.entityId = cursor.getLong(cursor.getColumnIndex("tax_group_id"));
		this.taxGroupUid = CursorReader.getString(cursor, "tax_group_uid");
		this.code = CursorReader.getString(cursor, "code");
		this.taxGroupRef = CursorReader.getString(cursor, "tax_group_ref");
		this.active = CursorReader.getBoolean(cursor, "is_active");
		this.syncStatus = SyncStatus.fromCode(CursorReader.getString(cursor, "sync_status"));
	}
	
	@Override
	public boolean equals(Object obj) {
		// taxIds is compared as the field currently holds it, so a group whose set was loaded
		// differs from an otherwise identical one whose set is still null.
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (!(obj instanceof TaxGroup)) return false;
		TaxGroup other = (TaxGroup) obj;
		if (active != other.active) return false;
		if (code == null) {
			if (other.code != null) return false;
		} else if (!code.equals(other.code)) return false;
		if (taxGroupRef == null) {
			if (other.taxGroupRef != null) return false;
		} else if (!taxGroupRef.equals(other.taxGroupRef)) return false;
		if (taxGroupUid == null) {
			if (other.taxGroupUid != null) return false;
		} else if (!taxGroupUid.equals(other.taxGroupUid)) return false;
		if (taxIds == null) {
			if (other.taxIds != null) return false;
		} else if (!taxIds.equals(other.taxIds)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; the fields match
		// those compared in equals.
		result = 31 * result + (active ? 1231 : 1237);
		result = 31 * result + ((code == null) ? 0 : code.hashCode());
		result = 31 * result + ((taxGroupRef == null) ? 0 : taxGroupRef.hashCode());
		result = 31 * result + ((taxGroupUid == null) ? 0 : taxGroupUid.hashCode());
		result = 31 * result + ((taxIds == null) ? 0 : taxIds.hashCode());
		return result;
	}
}
