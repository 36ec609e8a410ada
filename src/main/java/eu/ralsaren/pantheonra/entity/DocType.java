/*
 * Maps one row of tRA_SetDocType to an entity that is loaded from and saved to a cursor, a Bundle,
 * JSON and ContentValues, all through the paired loadData and saveData methods over a
 * ContainerUtil. The acType column is held as a raw code string and exposed outside the class only
 * through an enum-typed getter and setter. Static queries fetch rows by id, by document type, by
 * sync status, or all rows at once. The save variants stamp a sync status before writing.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DocType extends SyncableEntity implements IJsonifiable{

    public static final String LOG   = "DocTypeEntity";

    public static final String TABLE = "tRA_SetDocType";
    public static final String UID   = "acDocTypeUid";
    public static final String ID    = "anDocTypeId";

    public String   acDocTypeUid;
    public String   acDocType;
    public String   acDept;
    public Long     anDevice_id;
    /**
     * Holds the raw code that loadData and saveData copy; outside this class it is read and set
     * only through getAcType and setAcType.
     */
    private String  acType;
    public String   acName;


    /**
     * Converts the stored code on every call through DocTypeType.fromCode.
     */
    public DocTypeType getAcType() {
        return DocTypeType.fromCode(acType);
    }

    /**
     * Passing null throws NullPointerException, because getCode is called on the argument.
     */
    public void setAcType(DocTypeType acType) {
        this.acType = acType.getCode();
    }

    public static DocType get(long id) {
        return _get(TABLE, ID, DocType.class, id);
    }

    /**
     * Only the first matching row is returned, so if several rows share a type, the others are
     * ignored.
     */
    public static DocType getByType(DocTypeType type) {
        String query = "SELECT * FROM " + TABLE + " WHERE acType = ?";
        String [] args = new String[] { Format.sqlEnum(type) };
        return _queryFirst(TABLE, ID, DocType.class, query, args);
    }

    /**
     * Unfiltered: returns every row, and passes an empty argument array because the query has no
     * placeholders.
     */
    public static ArrayList<DocType> query() {
        String query = "SELECT * FROM " + TABLE;
        String [] args = new String[] {};
        return _queryAll(TABLE, ID, DocType.class, query, args);
    }

    /**
     * id and sync_status are read only when their flags are set, and acType is read as its raw
     * code. If a read throws, the fields assigned before it keep their new values.
     */
    private void loadData(ContainerUtil cu, boolean loadId, boolean loadSync) throws PantheonError {

        if (loadId) id = cu.getLong(id, ID, false);
        acDocTypeUid = cu.getString(acDocTypeUid, UID, false);
        acDocType = cu.getString(acDocType, "acDocType", false);
        acDept = cu.getString(acDept, "acDept", false);
        anDevice_id = cu.getLong(anDevice_id, "anDevice_id", true);
        acType = cu.getString(acType, "acType", false);
        acName = cu.getString(acName, "acName", false);

        if (loadSync) sync_status = SyncStatus.fromCode(cu.getString(null,"sync_status", false));
    }

    /**
     * Writes the same keys that loadData reads, including the raw acType code.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean saveId, boolean saveSync) throws JSONException {

        if (saveId) cu.put(ID, id);
        cu.put(UID, acDocTypeUid);
        cu.put("acDocType", acDocType);
        cu.put("acDept", acDept);
        cu.put("anDevice_id", anDevice_id);
        cu.put("acType", acType);
        cu.put("acName", acName);

        if (saveSync) cu.put("sync_status", sync_status);
        return cu;
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        // JSON loads skip id and sync_status, so the local values remain. Errors are rewrapped
        // with the cloud-load message and keep their cause.
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        // The output omits id and sync_status, matching loadFromJson.
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            saveData(cu, false, false);
            return cu.getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean puttingRecord, boolean withSynchronizationData) {
        try {
            // sync_status is always written and the id only when puttingRecord is true. A
            // JSONException is logged, not thrown.
            saveData(cu, puttingRecord, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    /**
     * Query DB get document type by uid (case-insensitive)
     *
     * @param uid uid of document type
     * @return document type if exists, else null
     */
    @Override
    public DocType get(String uid) {
        // COLLATE NOCASE makes the uid comparison ignore ASCII letter case, so "ab1" and "AB1"
        // find the same row.
        String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ? COLLATE NOCASE";
        String [] args = new String[] { uid };
        return _queryFirst(TABLE, ID, DocType.class, query, args);
    }


    /**
     * The filter value uses the same SQL enum form that save(SyncStatus) writes.
     */
    public static ArrayList<DocType> queryBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String [] args = new String[] { Format.sqlEnum(syncStatus) };
        return _queryAll(TABLE, ID, DocType.class, query, args);
    }

    /**
     * Stores the row as SENT, whereas save() stores it as READY; both pass through
     * save(SyncStatus).
     */
    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * For a non-null status, any syncStatus key is removed and sync_status is set to the status's
     * SQL form. A null status keeps the values exactly as putContentValues built them.
     */
    public void save(SyncStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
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
        // Cursor loads take both id and sync_status. Failures are logged, so the entity may be
        // left partly filled.
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean loadId) {
        try {
            ContainerUtil cu = new ContainerUtil(bundle);
            loadData(cu, loadId, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG,e.getMessage(),e);
        }
    }

    /**
     * Equality requires the same concrete class, equal base state and equal fields, including the
     * raw acType code; nulls on both sides count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DocType docType = (DocType) o;

        if (acDocTypeUid != null ? !acDocTypeUid.equals(docType.acDocTypeUid) : docType.acDocTypeUid != null)
            return false;
        if (acDocType != null ? !acDocType.equals(docType.acDocType) : docType.acDocType != null)
            return false;
        if (acDept != null ? !acDept.equals(docType.acDept) : docType.acDept != null) return false;
        if (anDevice_id != null ? !anDevice_id.equals(docType.anDevice_id) : docType.anDevice_id != null)
            return false;
        if (acType != null ? !acType.equals(docType.acType) : docType.acType != null) return false;
        return !(acName != null ? !acName.equals(docType.acName) : docType.acName != null);

    }

    /**
     * Combines the base hash with every field used in equals, using 0 for null and 31 as the
     * multiplier, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (acDocTypeUid != null ? acDocTypeUid.hashCode() : 0);
        result = 31 * result + (acDocType != null ? acDocType.hashCode() : 0);
        result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
        result = 31 * result + (anDevice_id != null ? anDevice_id.hashCode() : 0);
        result = 31 * result + (acType != null ? acType.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        return result;
    }
}
