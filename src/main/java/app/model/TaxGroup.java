/*
 * Maps a tax group between tRA_BillTaxGroup, JSON, Bundles and ContentValues, and keeps its
 * many-to-many links to taxes in tRA_BillTaxGroupTax. The linked tax ids live in a lazily held
 * set. getTaxIds loads it from the database on first use, fromJson and loadFromBundle replace it,
 * and setTaxIds overwrites it. saveWithSyncStatus upserts the row and then calls syncTaxLinks,
 * which inserts and deletes link rows until the table matches the set. A set that was never loaded
 * or assigned leaves the links alone. JSON names taxes by their uids, while Bundles carry raw row
 * ids.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ValueSource;
import db.CursorValues;
import db.DbQuery;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxGroup extends SyncableEntity implements Entity2 {

    public String uid;

    public String code;

    public String taxGroupRef;

    public boolean isActive;

    /**
     * Null means "not loaded"; an empty set means "no taxes". syncTaxLinks, equals and hashCode
     * all treat these two states differently.
     */
    private HashSet<Long> taxIds;

    public static TaxGroup findById(long id) {

        return Entity.findById("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, id);
    }

    /**
     * Passes the same character argument as getUid.
     */
    public static Long findIdByUid(String uid) {

        return DbQuery.findLongByCode("tRA_BillTaxGroup", "tax_group_id", uid, 'G');
    }

    public static String getUid(Character revision) {

        return DbQuery.nextCode("tRA_BillTaxGroup", revision, 'G');
    }

    /**
     * Runs the same query as findByRef, with a fixed reference value.
     */
    public static TaxGroup findDefault() {

        String sql = "SELECT * FROM tRA_BillTaxGroup WHERE tax_group_ref = ?";
        String[] args = {"PDV 15%"};
        return Entity.queryFirst("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, args);
    }

    public static TaxGroup findByRef(String ref) {

        String sql = "SELECT * FROM tRA_BillTaxGroup WHERE tax_group_ref = ?";
        String[] args = {ref};
        return Entity.queryFirst("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, args);
    }

    public static EntityList<TaxGroup> findAll() {

        String sql = "SELECT * FROM tRA_BillTaxGroup ORDER BY code";
        return Entity.queryList("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, null);
    }

    /**
     * The formatted true value is quoted into the SQL text instead of bound, so only rows storing
     * exactly that string match.
     */
    public static EntityList<TaxGroup> findActive() {

        String sql = "SELECT *"
                + " FROM tRA_BillTaxGroup"
                + " WHERE is_active=" + "'" + Format.sqlBoolean(true) + "'"
                + " ORDER BY code";
        return Entity.queryList("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, null);
    }

    /**
     * The status is formatted with sqlEnum, the same way saveWithSyncStatus writes it.
     */
    public static EntityList<TaxGroup> findBySyncStatus(SyncStatus status) {

        String sql = "SELECT * FROM tRA_BillTaxGroup WHERE sync_status = ?";
        String[] args = {Format.sqlEnum(status)};
        return Entity.queryList("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, args);
    }

    /**
     * An empty where clause returns every row. If splitToLikePatterns yields two patterns p1 and
     * p2, args becomes p1, p2, p1, p2; a null token array binds no arguments.
     */
    public static ArrayList<TaxGroup> findWhere(String term) {

        String[] tokens = DbQuery.splitToLikePatterns(term);
        String where = DbQuery.buildLikeClause(term, "tax_group_ref", "code");

        String sql = !TextUtils.isEmpty(where)
                ? "SELECT * FROM tRA_BillTaxGroup WHERE " + where
                : "SELECT * FROM tRA_BillTaxGroup";
        sql += " ORDER BY code";

        // the patterns are bound once per searched column
        String[] args = tokens != null ? Format.concatAll(tokens, tokens) : null;
        return Entity.queryList("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, args);
    }

    /**
     * Adds one link row for taxId. syncTaxLinks calls it for each id in the set that has no stored
     * link.
     */
    @Override
    public void saveRelation2(Long taxId) {

        insertRelationBetween("tRA_BillTaxGroupTax", "tRA_SetTax", "tax_group_id", "tax_id", taxId);
    }

    @Override
    public TaxGroup get(String uid) {

        String sql = "SELECT * FROM tRA_BillTaxGroup WHERE tax_group_uid = ?";
        String[] args = {uid};
        return Entity.queryFirst("tRA_BillTaxGroup", "tax_group_id", TaxGroup.class, sql, args);
    }

    /**
     * Returns the field itself, not a copy, so a caller's edits are what the next save reconciles.
     * For a group without a row id, the cached set starts empty.
     */
    public HashSet<Long> getTaxIds() {

        if (taxIds == null) {
            taxIds = new HashSet<>();
            if (rowId != null) {
                ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(rowId);
                for (TaxEntity a : taxes) {
                    taxIds.add(a.rowId);
                }
            }
        }
        return taxIds;
    }

    /**
     * The row is upserted before the links are reconciled, because syncTaxLinks reads the current
     * links by rowId.
     */
    public void saveWithSyncStatus(SyncStatus syncStatus) {

        ContentValues container = new ContentValues();
        toContainer(container, false);
        if (syncStatus != null) {
            container.remove("syncStatus");
            container.put("sync_status", Format.sqlEnum(syncStatus));
        }

        upsertRow("tRA_BillTaxGroup", "tax_group_id", container);

        syncTaxLinks();
    }

    // Brings the stored tax links in line with the in-memory set, if it was loaded or set.
    public void syncTaxLinks() {

        if (taxIds == null) {
            return;
        }

        // The stored links are read fresh from the database rather than from the cache. Example:
        // set {1, 2} against stored {2, 3} inserts link 1, deletes link 3 and leaves 2 untouched.
        HashSet<Long> existing = new HashSet<>();
        if (rowId != null) {
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(rowId);
            for (TaxEntity a : taxes) {
                existing.add(a.rowId);
            }
        }

        for (Long id : taxIds) {
            if (!existing.contains(id)) {
                saveRelation2(id);
            }
        }

        for (Long id : existing) {
            if (!taxIds.contains(id)) {
                deleteRelation2(id);
            }
        }
    }

    /**
     * Keeps the given reference. Passing null stops the next save from touching the links.
     */
    public void setTaxIds(HashSet<Long> itemIds) {

        this.taxIds = itemIds;
    }

    /**
     * Tax uids come from the links stored under rowId, not from the in-memory set, so unsaved
     * edits to the set do not show here. Null strings are written as JSONObject.NULL, so the keys
     * are always present.
     */
    @Override
    public JSONObject toJson() throws AppException {

        JSONObject json = new JSONObject();
        try {
            json.put("tax_group_uid", uid != null ? uid : JSONObject.NULL);
            json.put("code", code != null ? code : JSONObject.NULL);
            json.put("tax_group_ref", taxGroupRef != null ? taxGroupRef : JSONObject.NULL);
            json.put("is_active", isActive);

            JSONArray taxeUids = new JSONArray();
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(rowId);
            for (TaxEntity a : taxes) {
                taxeUids.put(a.taxUid);
            }

            json.put("taxes", taxeUids);

        } catch (JSONException e) {
            throw new AppException(R.string.error_json_fatal, e);
        }
        return json;
    }

    /**
     * The scalar getters receive the current values first. taxIds is reset to null before the
     * array is read, so a missing or null "taxes" key leaves the stored links alone on the next
     * save. An empty array yields an empty set, and saving it removes every link.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {

        try {
            uid = JsonHelper.optString(uid, "tax_group_uid", json, false);
            code = JsonHelper.optString(code, "code", json, false);
            taxGroupRef = JsonHelper.optString(taxGroupRef, "tax_group_ref", json, false);
            isActive = JsonHelper.optBoolean(isActive, "is_active", json);

        } catch (AppException e) {
            throw new AppException(R.string.error_json_to_entity, e, "tRA_BillTaxGroup", e.getMessage());
        }

        taxIds = null;

        try {
            if (json.has("taxes") && !json.isNull("taxes")) {
                taxIds = new HashSet<>();

                JSONArray taxeUids = json.getJSONArray("taxes");
                // Serves only as the receiver for the instance lookup get.
                TaxEntity refEnt = new TaxEntity();

                for (int i = 0; i < taxeUids.length(); i += 1) {

                    // A null entry or an unknown uid aborts with an AppException. By then taxIds
                    // already holds the ids resolved before it.
                    if (taxeUids.isNull(i)) {
                        throw new AppException(R.string.error_json_to_entity, "tRA_BillTaxGroup", "Null porez u listi poreza");
                    } else {

                        String taxUid = taxeUids.getString(i);

                        TaxEntity it = refEnt.get(taxUid);
                        if (it == null) {
                            throw new AppException(R.string.error_json_to_link, "tRA_BillTaxGroup", "tax_uid", taxUid);
                        } else {
                            taxIds.add(it.rowId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_json_to_entity, e, "tRA_BillTaxGroup", e.getMessage());
        }
    }

    @Override
    public void save() {

        saveWithSyncStatus(SyncStatus.READY);
    }

    @Override
    public void sync() {

        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {

        deleteRecord("tRA_BillTaxGroup", "tax_group_id");
    }

    /**
     * Uses instanceof, unlike Announcement. Because taxIds is compared, a group whose set is still
     * null differs from the same group after getTaxIds has loaded it.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof TaxGroup)) {
            return false;
        }
        TaxGroup other = (TaxGroup) obj;
        if (isActive != other.isActive) {
            return false;
        }
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        if (taxGroupRef == null) {
            if (other.taxGroupRef != null) {
                return false;
            }
        } else if (!taxGroupRef.equals(other.taxGroupRef)) {
            return false;
        }
        if (uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!uid.equals(other.uid)) {
            return false;
        }

        if (taxIds == null) {
            if (other.taxIds != null) {
                return false;
            }
        } else if (!taxIds.equals(other.taxIds)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the hash codes Boolean uses for true and false.
        result = prime * result + (isActive ? 1231 : 1237);
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((taxGroupRef == null) ? 0 : taxGroupRef.hashCode());
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        result = prime * result + ((taxIds == null) ? 0 : taxIds.hashCode());
        return result;
    }

    @Override
    public void delete() {

        deleteRow("tRA_BillTaxGroup", "tax_group_id");
    }

    @Override
    public void deleteRelation2(Long taxId) {
        deleteRelationBetween("tRA_BillTaxGroupTax", "tRA_SetTax", "tax_group_id", "tax_id", taxId);
    }

    /**
     * A null or whitespace-only reference falls back to the text_empty string resource.
     */
    @Override
    public String toString() {

        if (taxGroupRef != null && !taxGroupRef.trim().isEmpty()) {
            return taxGroupRef;
        }
        Context context = PantheonRAApplication.getContext();
        return context.getString(R.string.text_empty);
    }

    /**
     * is_active travels as the sqlBoolean string and is parsed back. taxIds is always replaced,
     * and becomes empty when the Bundle has no "taxes" key; putToContainer omits that key for an
     * empty set, so emptiness round-trips.
     */
    @Override
    public void loadFromBundle(Bundle savedState, boolean deep) {

        ValueSource source = new ValueSource(savedState);

        if (deep) {
            rowId = source.getLong("tax_group_id");
        }
        uid = source.getString("tax_group_uid");
        code = source.getString("code");
        taxGroupRef = source.getString("tax_group_ref");
        isActive = Format.sqlBoolean(source.getString("is_active"));
        syncStatus = SyncStatus.fromString(source.getString("sync_status"));

        taxIds = new HashSet<>();
        if (savedState.containsKey("taxes")) {
            long[] ids = savedState.getLongArray("taxes");
            if (ids != null) {
                for (long id : ids) {
                    taxIds.add(id);
                }
            }
        }
    }

    /**
     * taxIds is not touched here; it stays null until getTaxIds loads it.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {

        rowId = cursor.getLong(cursor.getColumnIndex("tax_group_id"));
        uid = CursorValues.readString(cursor, "tax_group_uid");
        code = CursorValues.readString(cursor, "code");
        taxGroupRef = CursorValues.readString(cursor, "tax_group_ref");
        isActive = CursorValues.readBoolean(cursor, "is_active");
        syncStatus = SyncStatus.fromString(CursorValues.readString(cursor, "sync_status"));
    }

    /**
     * getTaxIds may query the database here. The tax id array is added only when forRestore is set
     * and the set is non-empty.
     */
    @Override
    protected void putToContainer(ContainerUtil target, boolean deep, boolean forRestore) {

        try {

            if (deep) {
                target.put("tax_group_id", rowId);
            }

            target.put("tax_group_uid", uid);
            target.put("code", code);
            target.put("tax_group_ref", taxGroupRef);
            target.put("is_active", Format.sqlBoolean(isActive));
            target.put("sync_status", Format.sqlEnum(syncStatus));

            if (forRestore && getTaxIds().size() > 0) {
                long[] ids = new long[getTaxIds().size()];
                int i = 0;
                for (Long id : getTaxIds()) {
                    ids[i++] = id;
                }
                target.putLongArray("taxes", ids);
            }
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }
}
