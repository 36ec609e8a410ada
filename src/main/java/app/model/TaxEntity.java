/*
 * Maps a tRA_SetTax row to an entity with a sync status, plus an RS tax type code kept in
 * tRA_SetRSTaxType under the same tax_id. Static finders look taxes up by id, ref, sync status,
 * tax group or search text, and get() looks one up by uid. JSON import runs through fromJson,
 * which holds the RS code in the pending fields, and then sync(), which saves the row as SENT
 * before writing or deleting that code. toJson reads the stored code back from the database.
 * save() writes the row as READY, and koTaxType and rsTaxType parse the stored code on each call.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.KOTaxType;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.api.JsonHelper;
import eu.ralsaren.pantheonra.enums.TaxType;
import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import db.DbSession;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxEntity extends SyncableEntity implements Entity2 {
    public String taxUid;
    public String code;
    public String taxRef;
    public Money factor;
    public TaxType taxType;
    // RS tax type read from JSON, stored when the entity is synced
    private String pendingRsTaxType = null;
    // Set once fromJson has read the rs_tax_type, so sync() knows to store it
    private boolean hasPendingRsTaxType = false;

    public static TaxEntity findById(long id) {
        return findById("tRA_SetTax", "tax_id", TaxEntity.class, id);
    }

    public static TaxEntity findByRef(String ref) {
        String[] args = new String[] { ref };
        return queryFirst("tRA_SetTax", "tax_id", TaxEntity.class, "SELECT * FROM tRA_SetTax where tax_ref = ?", args);
    }

    public static ArrayList<TaxEntity> findAll() {
        return Entity.queryList("tRA_SetTax", "tax_id", TaxEntity.class, "SELECT * FROM tRA_SetTax ORDER BY code", null);
    }

    /**
     * Runs TaxGroup.findAll and then one findByTaxGroup query per group, keyed by the group's
     * rowId as an int. For example, a group with id 3 and two linked taxes gives a result.get(3)
     * that holds those two taxes.
     */
    public static SparseArray<ArrayList<TaxEntity>> groupTaxesById() {
        SparseArray<ArrayList<TaxEntity>> result = new SparseArray<>();
        ArrayList<TaxGroup> groups = TaxGroup.findAll();
        for (TaxGroup group: groups) {
            final int groupId = group.rowId.intValue();
            ArrayList<TaxEntity> taxes = findByTaxGroup(groupId);
            result.put(groupId, taxes);
        }
        return result;
    }

    public static ArrayList<TaxEntity> findBySyncStatus(SyncStatus stat) {
        // The status is bound in its Format.sqlEnum form, the same form saveSync writes into
        // sync_status.
        String[] args = new String[] { Format.sqlEnum(stat) };
        return queryList("tRA_SetTax", "tax_id", TaxEntity.class, "SELECT * FROM tRA_SetTax WHERE sync_status = ?", args);
    }

    public static ArrayList<TaxEntity> findByTaxGroup(long taxGroupId) {
        // The numeric group id is written into the SQL text instead of being bound, and no ORDER
        // BY is given.
        String sql = "SELECT b.* FROM tRA_BillTaxGroupTax a LEFT JOIN tRA_SetTax b ON a.tax_id = b.tax_id WHERE a.tax_group_id = " + taxGroupId;
        return queryList("tRA_SetTax", "tax_id", TaxEntity.class, sql, null);
    }

    public static String columnFor(Character countryCode) {
        return DbQuery.nextCode("tRA_SetTax", countryCode, 'T');
    }

    public static TaxEntity findDefaultVat() {
        // Returns the first row whose tax_ref equals the fixed reference or whose factor equals
        // the string form of Money(150000). With no ORDER BY, SQLite decides which of several
        // matches comes first.
        String sql = "SELECT * FROM tRA_SetTax WHERE tax_ref = ? OR factor = ?";
        String[] args = new String[] { "PDV 15%", (new Money(150000)).toString() };
        return queryFirst("tRA_SetTax", "tax_id", TaxEntity.class, sql, args);
    }

    public static ArrayList<TaxEntity> search(String query) {
        // When the query splits into two patterns p1 and p2, the bound array becomes p1, p2, p1,
        // p2. An empty clause drops the WHERE and lists every tax by code.
        String[] likePatterns = DbQuery.splitToLikePatterns(query);
        String clause = DbQuery.buildLikeClause(query, "tax_ref", "code");
        String sql = (!TextUtils.isEmpty(clause)) ?
                "SELECT * FROM tRA_SetTax WHERE " + clause :
                "SELECT * FROM tRA_SetTax";
        // the patterns are bound once for each searched column
        if (likePatterns != null)
            likePatterns = Format.concatAll(likePatterns, new String[][] { likePatterns });
        return queryList("tRA_SetTax", "tax_id", TaxEntity.class, sql + " ORDER BY code"  , likePatterns);
    }

    /**
     * Unlike the other getters, the sync status gets null as its first argument instead of its
     * current value. It is read only when readSync is true, which Bundle and Cursor loads request
     * and JSON import does not.
     */
    private void readFields(ContainerUtil ac, boolean readId, boolean readSync) throws AppException {
        if (readId)
            rowId = ac.getLong(rowId, "tax_id", false);
        taxUid = ac.getString(taxUid, "tax_uid", false);
        code = ac.getString(code, "code", false);
        taxRef = ac.getString(taxRef, "tax_ref", false);
        factor = ac.getBDecimal(factor, "factor", false);
        taxType = ac.getTaxType(taxType, "tax_type", false);
        if (readSync)
            syncStatus = ac.getSyncStatus(null, "sync_status", false);
    }

    /**
     * toJson passes false for both flags, so its output carries neither the id nor the sync
     * status.
     */
    private ContainerUtil writeFields(ContainerUtil ac, boolean writeId, boolean writeSync) throws JSONException {
        if (writeId)
            ac.put("tax_id", rowId);
        ac.put("tax_uid", taxUid);
        ac.put("code", code);
        ac.put("tax_ref", taxRef);
        ac.put("factor", factor);
        ac.put("tax_type", taxType);
        if (writeSync)
            ac.put("sync_status", syncStatus);
        return ac;
    }

    /**
     * Reads this tax's RS code from the side table, takes only the first row, and returns null
     * when there is none. rowId must be set because its toString() is called. The cursor is closed
     * in finally even if reading fails.
     */
    private String loadRsTaxType() {
        String type = null;
        SQLiteDatabase db = DbSession.getSession().openDatabase();
        Cursor cursor = db.rawQuery("SELECT rs_tax_type FROM tRA_SetRSTaxType where tax_id = ?", new String[]{ rowId.toString() });
        try {
            if (cursor.moveToFirst())
                type = cursor.getString(0);
        } finally {
            cursor.close();
        }
        return type;
    }

    /**
     * A non-null code is written with SQLiteDatabase.replace, which inserts a row or replaces one
     * that clashes on a unique key. A null code deletes every row for this tax_id instead.
     */
    private void saveRsTaxType(String type) {
        if (type != null) {
            ContentValues cv = new ContentValues();
            cv.put("tax_id", rowId);
            cv.put("rs_tax_type", type);
            DbSession.getSession().openDatabase().replace("tRA_SetRSTaxType", null, cv);
        } else {
            SQLiteDatabase db = DbSession.getSession().openDatabase();
            db.delete("tRA_SetRSTaxType", "tax_id=?", new String[]{ rowId.toString() });
        }
    }

    @Override
    public TaxEntity get(String uid) {
        String[] args = new String[] { uid };
        return queryFirst("tRA_SetTax", "tax_id", TaxEntity.class, "SELECT * FROM tRA_SetTax WHERE tax_uid = ?", args);
    }

    /**
     * Both this method and rsTaxType parse the same stored code, each with its own enum. A missing
     * code, or one the enum rejects, gives null, and the parse failure is logged at debug level.
     * Each call queries the database.
     */
    public KOTaxType koTaxType() {
        String type = loadRsTaxType();
        if (type != null) {
            try {
                return KOTaxType.fromCode(type);
            } catch (Exception e) {
                Log.debugWithThrowable("SyncableEntity", "Error parsing KO tax type: " + type, e);
                return null;
            }
        }
        return null;
    }

    public RSTaxType rsTaxType() {
        String type = loadRsTaxType();
        if (type != null) {
            try {
                return RSTaxType.fromCode(type);
            } catch (Exception e) {
                Log.debugWithThrowable("SyncableEntity", "Error parsing RS tax type: " + type, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the code of any INamed value in the single RS column, and null removes the stored
     * code.
     */
    public void saveTaxType(INamed taxType) {
        if (taxType != null) {
            saveRsTaxType(taxType.getCode());
        } else {
            saveRsTaxType(null);
        }
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            JSONObject json = writeFields(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
            String rsTaxTypeRef = loadRsTaxType();
            if (rsTaxTypeRef != null)
                json.put("rs_tax_type", rsTaxTypeRef);
            return json;
        } catch (JSONException ex) {
            throw new AppException(R.string.error_json_parse, ex);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.data_load_error, ex, ex.getMessage());
        }
        if (json.has("rs_tax_type") && (!json.isNull("rs_tax_type")))
            pendingRsTaxType = JsonHelper.optString(null, "rs_tax_type", json, true);
        else
            pendingRsTaxType = null;
        hasPendingRsTaxType = true;
    }

    @Override
    public void sync() {
        // The row is saved as SENT before the pending code is written. The pending state is then
        // cleared, so a second sync() does not write the code again.
        saveSync(SyncStatus.SENT);
        // A null pending type deletes the stored RS type, so syncing JSON that has no rs_tax_type
        // clears it. A sync() without a new fromJson(), as after an upload, leaves it alone.
        if (hasPendingRsTaxType)
            saveRsTaxType(pendingRsTaxType);
        pendingRsTaxType = null;
        hasPendingRsTaxType = false;
    }

    @Override
    protected void putToContainer(ContainerUtil ac, boolean includeId, boolean makeJson) {
        try {
            // Always includes the sync status, and a JSONException is only logged.
            writeFields(ac, includeId, true);
        } catch (JSONException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void save() {
        saveSync(SyncStatus.READY);
    }

    public void saveSync(SyncStatus syncStatus) {
        // When a status is given, ContentValues.put replaces any sync_status already in c with
        // that status in its SQL enum form. With null, c is saved as toContainer filled it.
        final ContentValues c = new ContentValues();
        toContainer(c, false);
        if (syncStatus != null) {
            c.remove("syncStatus");
            c.put("sync_status", Format.sqlEnum(syncStatus));
        }
        upsertRow("tRA_SetTax", "tax_id", c);
    }

    @Override
    public void loadFromBundle(Bundle b, boolean includeId) {
        try {
            // Bundle loads also read the sync status. Failures are only logged, and the fields
            // read before the error keep their new values.
            readFields(new ContainerUtil(b), includeId, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        final ContainerUtil ac = new ContainerUtil(c);
        try {
            // Cursor loads always read both the id and the sync status.
            readFields(ac, true, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetTax", "tax_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetTax", "tax_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // super.equals runs before instanceof, so a subclass instance can still compare equal.
        // taxType is compared by reference, and this method does not compare the sync status.
        if (!super.equals(o)) return false;
        if (!(o instanceof TaxEntity)) return false;
        TaxEntity other = (TaxEntity) o;
        if (factor == null) {
            if (other.factor != null) return false;
        } else if (!factor.equals(other.factor)) return false;
        if (code == null) {
            if (other.code != null) return false;
        } else if (!code.equals(other.code)) return false;
        if (taxRef == null) {
            if (other.taxRef != null) return false;
        } else if (!taxRef.equals(other.taxRef)) return false;
        if (taxType != other.taxType) return false;
        if (taxUid == null) {
            if (other.taxUid != null) return false;
        } else if (!taxUid.equals(other.taxUid)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares on top of the base hash, with each null
        // counting as 0.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((factor == null)?0:factor.hashCode());
        result = prime * result + ((code == null)? 0 :code.hashCode());
        result = prime * result + ((taxRef == null)? 0 :taxRef.hashCode());
        result = prime * result + ((taxType == null)? 0 :taxType.hashCode());
        result = prime * result + ((taxUid == null)? 0 :taxUid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null, empty or all-whitespace ref such as "  " falls back to the tax_factor string
        // resource. Any other ref is returned unchanged, including its surrounding spaces.
        if (taxRef == null || taxRef.trim().isEmpty()) {
            return PantheonRAApplication.getContext().getString(R.string.tax_factor);
        } else {
            return taxRef;
        }
    }
}
