/*
 * Maps one row of tRA_SetDocType to a Java object and back, and moves it between the database,
 * Android bundles and cursors, and JSON. writeFields and readFields hold the column-to-field
 * mapping that each path shares. putToContainer and toJson write through writeFields, while
 * loadFromBundle, loadFromCursor and fromJson read through readFields. The raw flag decides
 * whether the row id column anDocTypeId takes part, and the sync flag decides whether sync_status
 * does; the JSON paths leave out both. The static finders and get run SQL against the same table
 * and build instances through the Entity helpers.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DocType extends SyncableEntity implements Entity2 {

    public String docTypeUid;

    public String docType;

    public String dept;

    public Long deviceId;

    /**
     * This field has no accessor, so it is set and read only through the container mapping;
     * findByType matches rows on its column acType.
     */
    private String type;

    public String name;

    @Override
    protected void putToContainer(ContainerUtil cv, boolean targetRaw, boolean sync) {
        try {
            // Passes true for sync, so sync_status is written on this path. A JSONException is
            // only logged, so the container may hold only the fields put before the failure, and
            // the caller is not told.
            writeFields(cv, targetRaw, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("DocTypeEntity", e.getMessage(), e);
        }
    }

    private ContainerUtil writeFields(ContainerUtil cv, boolean targetRaw, boolean sync) throws JSONException
    {
        if (targetRaw) {
            // The local key goes out only for raw targets; toJson passes false, so JSON output
            // carries no anDocTypeId.
            cv.put("anDocTypeId", rowId);
        }

        cv.put("acDocTypeUid", docTypeUid);
        cv.put("acDocType", docType);
        cv.put("acDept", dept);
        cv.put("anDevice_id", deviceId);
        cv.put("acType", type);
        cv.put("acName", name);

        if (sync) {
            cv.put("sync_status", syncStatus);
        }

        return cv;
    }

    @Override
    public void loadFromBundle(Bundle values, boolean fromRaw) {
        try {
            readFields(new ContainerUtil(values), fromRaw, true);
        }
        catch(AppException e) {
            Log.debugWithThrowable("DocTypeEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // read all fields from the cursor
        ContainerUtil ca = new ContainerUtil(c);
        try {
            readFields(ca, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("DocTypeEntity", e.getMessage(), e);
        }
    }

    private void readFields(ContainerUtil cv, boolean sourceRaw, boolean sync) throws AppException
    {
        if (sourceRaw) {
            // Only raw sources carry the local key; fromJson passes false, so loading JSON keeps
            // this object's existing rowId.
            rowId = cv.getLong(rowId, "anDocTypeId", false);
        }

        // Each field is reassigned from what the container returns for its column, with the
        // field's current value handed in alongside the key.
        docTypeUid = cv.getString(docTypeUid, "acDocTypeUid", false);
        docType = cv.getString(docType, "acDocType", false);
        dept = cv.getString(dept, "acDept", false);
        deviceId = cv.getLong(deviceId, "anDevice_id", true);
        type = cv.getString(type, "acType", false);
        name = cv.getString(name, "acName", false);

        if (sync) {
            // SyncStatus.fromString turns the stored text back into the enum; getString is given
            // null here instead of the current status.
            syncStatus = SyncStatus.fromString(cv.getString(null, "sync_status", false));
        }
    }

    public static DocType findById(long id)
    {
        return Entity.findById("tRA_SetDocType", "anDocTypeId", DocType.class, id);
    }

    public static DocType findByType(DocTypeType type)
    {
        String query = "SELECT * FROM tRA_SetDocType WHERE acType = ?";
        String accounts[] = new String[1];
        // The enum goes in as a bound ? parameter after Format.sqlEnum, so no quoting is built
        // into the SQL text, and only the first matching row comes back.
        accounts[0] = Format.sqlEnum(type);
        return Entity.queryFirst("tRA_SetDocType", "anDocTypeId", DocType.class, query, accounts);
    }

    public void saveWithSyncStatus(SyncStatus status) {
        ContentValues cv = new ContentValues();
        toContainer(cv, false);

        // A null status leaves whatever toContainer wrote. A non-null one is stored in its
        // Format.sqlEnum form, the same form findBySyncStatus binds when it queries. The
        // syncStatus field on the object is not changed here.
        if (status != null) {
            cv.remove("syncStatus");

            cv.put("sync_status", Format.sqlEnum(status));
        }

        upsertRow("tRA_SetDocType", "anDocTypeId", cv);
    }

    @Override
    public void save() {
        // Every plain save marks the row READY, whatever status it had before.
        saveWithSyncStatus(SyncStatus.READY);
    }

    public static ArrayList<DocType> findBySyncStatus(SyncStatus status) {
        String query = "SELECT * FROM tRA_SetDocType WHERE sync_status = ?";
        String accounts[] = new String[1];
        accounts[0] = Format.sqlEnum(status);
        return Entity.queryList("tRA_SetDocType", "anDocTypeId", DocType.class, query, accounts);
    }

    @Override
    public DocType get(String id) {
        // COLLATE NOCASE makes the uid match ignore letter case, unlike the exact comparisons in
        // findByType and findBySyncStatus.
        String query = "SELECT * FROM tRA_SetDocType WHERE acDocTypeUid = ? COLLATE NOCASE";
        String accounts[] = new String[1];
        accounts[0] = id;
        return Entity.queryFirst("tRA_SetDocType", "anDocTypeId", DocType.class, query, accounts);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(new JSONObject());
            // Both flags are false, so the JSON gets neither the row id nor sync_status.
            writeFields(cva, false, false);
            return cva.getJsonObject();
        }
        catch(JSONException e) { throw new AppException(R.string.error_json_write, e); }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(json);
            // A read failure is rewrapped, with its message passed as the format argument of
            // error_json_load_arg.
            readFields(cva, false, false);
        }
        catch(AppException e) { throw new AppException(R.string.error_json_load_arg, e, new Object[]{e.getMessage()}); }
    }

    @Override
    public void sync() {
        // Marking the row SENT goes through the same upsert as save, so sync also writes every
        // current field.
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetDocType", "anDocTypeId");
    }

    /*******************************************************************************************************
    override equals and hascode
    *******************************************************************************************************/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The fields are compared only after the superclass agrees, and each null-safe check
        // treats two nulls as equal.
        if (!super.equals(o)) return false;

        DocType that = (DocType) o;

        if (docTypeUid != null ? !docTypeUid.equals(that.docTypeUid) : that.docTypeUid != null)
            return false;
        if (docType != null ? !docType.equals(that.docType) : that.docType != null) return false;
        if (dept != null ? !dept.equals(that.dept) : that.dept != null) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike. For example,
        // with super.hashCode() of 1 and all six fields null, the result is 31^6 = 887503681.
        int result = super.hashCode();
        result = 31 * result + (docTypeUid != null ? docTypeUid.hashCode() : 0);
        result = 31 * result + (docType != null ? docType.hashCode() : 0);
        result = 31 * result + (dept != null ? dept.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);

        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetDocType", "anDocTypeId");
    }

}
