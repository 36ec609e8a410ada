/*
 * Maps a tax definition, a row of tRA_SetTax keyed by tax_id, with lookups by id, reference, uid,
 * sync status, search text and tax group. readFields and writeFields serve the cursor, bundle and
 * JSON paths, and saveWithStatus stores the row with a sync status. A separate table,
 * tRA_SetRSTaxType, links a tax to an RS tax type code. toJson adds that code, while fromJson
 * holds an incoming code in the pending fields until markSent, which stores the tax row and then
 * writes or deletes the link. getRsTaxType and getKoTaxType parse the same stored code as two
 * different types.
 */
package app.entity;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonLoader;
import db.DbQuery;
import app.db.DbSession;
import app.enums.DocumentCode;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.GroupCode;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class Tax extends SyncableEntity implements CloudSyncable {
	public String taxRef;
	public String taxCode;
    public TaxType taxType;
    public Money factor;
    /**
     * Sync identifier that findByUid matches against the tax_uid column.
     */
    public String taxUid;

    /** Stores the rs_tax_type during JSON deserialization, to be persisted in {@link #markSent()}. */
    private String pendingRsTaxType = null;

    /** Set once fromJson has read the rs_tax_type, so {@link #markSent()} knows to persist it. */
    private boolean hasPendingRsTaxType = false;

    public Tax() {
    }

    public static Tax findById(long id) {
        return queryById("tRA_SetTax", "tax_id", Tax.class, id);
    }

    public static Tax findByRef(String ref) {
        String sql = "SELECT * FROM tRA_SetTax where tax_ref = ?";
        return queryFirst("tRA_SetTax", "tax_id", Tax.class, sql, new String[] { ref });
    }
    
    /**
     * Delegates to DbQuery.nextCode with the table name, the given type character and 'T'; the
     * format of the returned code is decided there.
     */
    public static String tableKey(Character taxType) {
        return DbQuery.nextCode("tRA_SetTax", taxType, 'T');
    }

    /**
     * sync_status is decoded with getDocumentState and read only when readFlags is true, which
     * fromJson never passes.
     */
    private void readFields(ParamContainer ps, boolean readId, boolean readFlags) throws AppException {
        if (readId) {
            entityId = ps.getLong(entityId, "tax_id", false);
        }

        taxUid = ps.getString(taxUid, "tax_uid", false);
        taxCode = ps.getString(taxCode, "code", false);
        taxRef = ps.getString(taxRef, "tax_ref", false);

        factor = ps.getDecimal(factor, "factor", false);
        taxType = ps.getTaxType(taxType, "tax_type", false);

        if (readFlags) {
            syncStatus = ps.getDocumentState(null, "sync_status", false);
        }
    }

    private ParamContainer writeFields(ParamContainer ps, boolean saveId, boolean saveFlags) throws JSONException {
        if (saveId) {
            ps.putValue("tax_id", entityId);
        }

        ps.putValue("tax_uid", taxUid);
        ps.putValue("code", taxCode);
        ps.putValue("tax_ref", taxRef);

        ps.putValue("factor", factor);
        ps.putValue("tax_type", taxType);

        if (saveFlags) {
            ps.putValue("sync_status", syncStatus);
        }
        return ps;
    }

    /**
     * Passes true for saveFlags whatever the caller gives, so every local row write carries
     * sync_status.
     */
    @Override
    protected void writeTo(ParamContainer ps, boolean saveId, boolean saveFlags) {
        try {
            writeFields(ps, saveId, true);
        } catch (JSONException jex) {
            Log.errorWithThrowable("SyncableEntity", jex.getMessage(), jex);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ParamContainer ps = new ParamContainer(c);
        try {
            readFields(ps, true, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle b, boolean loadId) {
		try {
            readFields(new ParamContainer(b), loadId, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
	}

    /**
     * A local save always marks the tax READY, unlike InvoiceTax, whose status depends on its
     * invoice.
     */
    @Override
    public void save() {
        saveWithStatus(SyncStatus.READY);
    }

    /**
     * The tax row is stored before the link is touched. Then a pending code is written, or the
     * link is deleted when fromJson found no code. Both pending fields are reset afterwards, so a
     * later markSent without a new fromJson leaves the link alone.
     */
    @Override
	public void markSent() {
        saveWithStatus(SyncStatus.SENT);
        if (hasPendingRsTaxType) {
            saveRsTaxType(pendingRsTaxType);
        }
        pendingRsTaxType = null;
        hasPendingRsTaxType = false;
    }

    /**
     * Saves the given RS tax type to {@code tRA_SetRSTaxType} in the local sqlite DB.
     * Pass {@code null} to delete the association.
     */
    private void saveRsTaxType(String paramKey) {
        // SQLiteDatabase.replace inserts the row or replaces the row it conflicts with, keyed here
        // by tax_id and the code.
        if (paramKey != null) {
            ContentValues values = new ContentValues();
            values.put("tax_id", entityId);
            values.put("rs_tax_type", paramKey);
            DbSession.getSession().openDatabase()
                .replace("tRA_SetRSTaxType", null, values);
        } else {
            // With no code, every link row for this tax id is removed; entityId must be set, since
            // its text is the delete argument.
            DbSession.getSession().openDatabase()
                .delete("tRA_SetRSTaxType", "tax_id=?", new String[]{entityId.toString()});
        }
    }

    public void saveWithStatus(SyncStatus status) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.documentStateToCode(status));
        }
        saveRow("tRA_SetTax", "tax_id", values);
    }

	public static ArrayList<Tax> findBySyncStatus(SyncStatus syncStatus) {
		String query = "SELECT * FROM tRA_SetTax WHERE sync_status = ?";
		return queryList("tRA_SetTax", "tax_id", Tax.class, query, new String[] { FormatUtil.documentStateToCode(syncStatus) });
	}

    public static ArrayList<Tax> findAll() {
        String query = "SELECT * FROM tRA_SetTax ORDER BY code";
        return queryList("tRA_SetTax", "tax_id", Tax.class, query, null);
    }

    /**
     * splitToLikePatterns and buildLikeClause both work on the same phrase, so the clause's
     * placeholders line up with the pattern array built below it.
     */
    public static ArrayList<Tax> search(String phrase) {
        String[] likePatterns = DbQuery.splitToLikePatterns(phrase);
        String whereClause = DbQuery.buildLikeClause(phrase, "tax_ref", "code");
        String query = "SELECT * FROM tRA_SetTax";
        // An empty clause leaves the query unfiltered, so every tax is returned, ordered by code.
        if (!TextUtils.isEmpty(whereClause)) {
            query += " WHERE " + whereClause;
        }
        // the patterns are used once for each searched column
        String[] searchArguments = likePatterns != null
            ? FormatUtil.concatArrays(likePatterns, new String[][] { likePatterns })
            : null
        ;
        query += " ORDER BY " + ("code");
        return queryList("tRA_SetTax", "tax_id", Tax.class, query, searchArguments);
    }

    /**
     * List all tax entities grouped by tax group ID.
     */
    public static SparseArray<ArrayList<Tax>> groupByTaxGroup() {
        // Runs one findByTaxGroup query per tax group, keyed by the group id narrowed to int; each
        // group gets an entry holding whatever that query returned.
        SparseArray<ArrayList<Tax>> result = new SparseArray<ArrayList<Tax>>();

        ArrayList<TaxGroup> taxGroups = TaxGroup.listAll();
        for (TaxGroup tg : taxGroups) {
            ArrayList<Tax> tags = findByTaxGroup(tg.entityId.intValue());
            result.put(tg.entityId.intValue(), tags);
        }
        return result;
    }

    /**
     * Starts from the link table tRA_BillTaxGroupTax and joins the linked tax rows; the numeric
     * group id is appended to the SQL text directly.
     */
    public static ArrayList<Tax> findByTaxGroup(long taxGroupId) {
		String query =
			"SELECT b.* FROM tRA_BillTaxGroupTax a" +
			" LEFT JOIN tRA_SetTax b ON a.tax_id = b.tax_id" +
			" WHERE a.tax_group_id = " + taxGroupId;
		return queryList("tRA_SetTax", "tax_id", Tax.class, query, null);
	}

	@Override
	public String toString() {
        // A missing or blank reference, such as one of only spaces, shows the localized new-tax
        // label instead.
        if (taxRef == null || taxRef.trim().isEmpty()) {
            return PantheonRAApplication.getContext().getString(R.string.label_new_tax);
        }
		return taxRef;
	}

    /**
     * Returns the first stored code for this tax, or null when there is none; entityId must be set
     * because its text is the query argument, and the cursor is closed in finally even if reading
     * fails.
     */
    private String readRsTaxType() {
        Cursor cursor = DbSession.getSession().openDatabase()
                .rawQuery("SELECT rs_tax_type FROM tRA_SetRSTaxType where tax_id = ?", new String[] { entityId.toString() });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Any parse exception is logged at debug level and gives null, so a stored code that
     * DocumentCode cannot parse also yields null.
     */
    public DocumentCode getRsTaxType() {
        String paramKey = readRsTaxType();
        try {
            return paramKey != null ? DocumentCode.fromCode(paramKey) : null;
        } catch(Exception jex) {
            Log.debugWithThrowable("SyncableEntity", "Error parsing RS tax type: " + paramKey, jex);
            return null;
        }
    }

    /**
     * Reads the same stored code as getRsTaxType but parses it as GroupCode, with the same
     * null-on-failure rule.
     */
    public GroupCode getKoTaxType() {
        String paramKey = readRsTaxType();
        try {
            return paramKey != null ? GroupCode.fromCode(paramKey) : null;
        } catch(Exception jex) {
            Log.debugWithThrowable("SyncableEntity", "Error parsing KO tax type: " + paramKey, jex);
            return null;
        }
    }

    /**
     * Writes the link at once, not at markSent; a null value deletes it.
     */
    public void setRsTaxType(INamed value) {
        if (value != null) {
            saveRsTaxType(value.getCode());
        } else {
            saveRsTaxType(null);
        }
    }


    @Override
    public void remove() {
        deleteRecord("tRA_SetTax", "tax_id");
    }

    @Override
    public Tax findByUid(String syncUid) {
        String query = "SELECT * FROM tRA_SetTax WHERE tax_uid = ?";
        return queryFirst("tRA_SetTax", "tax_id", Tax.class, query, new String[] { syncUid });
    }

    /**
     * rs_tax_type is added only when a link row exists, and fromJson reads it back into the
     * pending fields.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer ps = new ParamContainer(new JSONObject());
            writeFields(ps, false, false);
            JSONObject json = ps.getJson();
            String rsTaxType = readRsTaxType();
            if (rsTaxType != null) {
                json.put("rs_tax_type", rsTaxType);
            }
            return json;
        } catch (JSONException jex) {
            throw new AppException(R.string.error_cloud_entity_save, jex);
        }
    }

    /**
     * Only data fields are read, with no id or status, and errors are rewrapped with the load
     * error string.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ParamContainer(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[] { ex.getMessage() });
        }

        // Kept until markSent() has saved the tax row itself
        if (json.has("rs_tax_type") && !json.isNull("rs_tax_type")) {
            pendingRsTaxType = JsonLoader.readString(null, "rs_tax_type", json, true);
        } else {
            pendingRsTaxType = null;
        }
        // Set even when the key is missing or null, so the next markSent deletes any existing link
        // for an incoming tax without rs_tax_type.
        hasPendingRsTaxType = true;
    }

    @Override
	public void delete() {
        deleteRow("tRA_SetTax", "tax_id");
	}

    /**
     * Checks super.equals, then factor, taxCode, taxRef, taxType and taxUid; taxType is compared
     * by identity, and syncStatus and the pending fields are left out.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (!(obj instanceof Tax)) return false;
        Tax other = (Tax) obj;
        if (factor == null) {
            if (other.factor != null) return false;
        } else if (!factor.equals(other.factor)) return false;
        if (taxCode == null) {
            if (other.taxCode != null) return false;
        } else if (!taxCode.equals(other.taxCode)) return false;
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
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((factor == null) ? 0 : factor.hashCode());
        result = prime * result + ((taxCode == null) ? 0 : taxCode.hashCode());
        result = prime * result + ((taxRef == null) ? 0 : taxRef.hashCode());
        result = prime * result + ((taxType == null) ? 0 : taxType.hashCode());
        result = prime * result + ((taxUid == null) ? 0 : taxUid.hashCode());
        return result;
    }
}
