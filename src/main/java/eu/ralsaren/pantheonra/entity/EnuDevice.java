/*
 * Maps one row of tRA_RefPosDeviceEnu to an object and back, moving the same set of fields between
 * a database cursor, a JSON object, an Android Bundle and a ContainerUtil. Every reader goes
 * through loadData and every writer through saveData, whose two flags decide whether the numeric
 * id and sync_status travel. Cursor reads carry both, JSON reads and writes carry neither, and
 * bundle reads and container writes carry sync_status, with the id only when idRef is set. Saving
 * goes through putContentValues and the inherited _save, stamping a SyncStatus so the row can
 * later be found by queryBySyncStatus and flagged by markSent.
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

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnuDevice extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_RefPosDeviceEnu";
    public static final String ID = "enu_device_id";
    public static final String UID = "enu_device_uid";
    public static final String SOFTWARE_CODE = "fx572oi508";
    public static final String SOFTWARE_MAKER = "wd703oe147";
    public String enu_code;
    public String enu_device_uid;
    public String pib;
    public String business_premise_code;
    public String enu_number;
    public String software_code;
    public String software_maintainer;
    public Date valid_from;
    public Date valid_to;
    public String type;
    public boolean is_active;
    public boolean has_pending_requests;
    public Long device_id;

    /**
     * Looks the row up by its numeric enu_device_id key through the inherited _get.
     */
    public static EnuDevice get(long id) {
        return _get(EnuDevice.TABLE, EnuDevice.ID, EnuDevice.class, id);
    }

    @Override
    public EnuDevice get(String uid) {
        // Finds the device by its enu_device_uid column; the uid is bound as a query parameter,
        // and only the first matching row is returned.
        return _queryFirst(EnuDevice.TABLE, EnuDevice.ID, EnuDevice.class, "SELECT * FROM " + EnuDevice.TABLE + " WHERE " + EnuDevice.UID + " = ?", new String[]{uid});
    }

    public static EntityList<EnuDevice> queryBySyncStatus(SyncStatus syncStatus) {
        // The enum is turned into its stored text with Format.sqlEnum, the same conversion save
        // uses, so a row saved with READY is found by queryBySyncStatus(SyncStatus.READY).
        return _queryAll(EnuDevice.TABLE, EnuDevice.ID, EnuDevice.class, "SELECT * FROM " + EnuDevice.TABLE + " WHERE sync_status = ?", new String[]{Format.sqlEnum(syncStatus)});
    }

    /**
     * Fills the fields from any container in a fixed order, passing each getter the field's
     * current value along with its key. Because fields are assigned one by one, a PantheonError
     * thrown partway leaves the earlier fields already replaced and the later ones untouched. The
     * id flag adds the primary key, and the sync flag adds sync_status, which SyncStatus.fromCode
     * turns back into the enum.
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        if (id) {
            this.id = cu.getLong(this.id, ID, false);
        }
        this.enu_device_uid = cu.getString(this.enu_device_uid, UID, false);
        this.pib = cu.getString(this.pib, "pib", true);
        this.business_premise_code = cu.getString(this.business_premise_code, "business_premise_code", true);
        this.enu_number = cu.getString(this.enu_number, "enu_number", true);
        this.software_code = cu.getString(this.software_code, "software_code", true);
        this.software_maintainer = cu.getString(this.software_maintainer, "software_maintainer", true);
        this.valid_from = cu.getDate(this.valid_from, "valid_from", true);
        this.valid_to = cu.getDate(this.valid_to, "valid_to", true);
        this.type = cu.getString(this.type, "type", true);
        this.enu_code = cu.getString(this.enu_code, "enu_code", true);
        this.is_active = cu.getBoolean(this.is_active, "is_active");
        this.has_pending_requests = cu.getBoolean(this.has_pending_requests, "has_pending_requests");
        this.device_id = cu.getLong(this.device_id, "device_id", true);
        if (sync) {
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", true));
        }
    }

    /**
     * Mirror of loadData: it writes the same keys under the same names, so what saveData puts can
     * be read back by loadData with matching flags; keep the two lists in step when adding a
     * column. It returns the container it was given so calls can be chained, as putToJson does.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id) {
            cu.put(ID, this.id);
        }
        cu.put(UID, this.enu_device_uid);
        cu.put("pib", this.pib);
        cu.put("business_premise_code", this.business_premise_code);
        cu.put("enu_number", this.enu_number);
        cu.put("software_code", this.software_code);
        cu.put("software_maintainer", this.software_maintainer);
        cu.put("valid_from", this.valid_from);
        cu.put("valid_to", this.valid_to);
        cu.put("type", this.type);
        cu.put("enu_code", this.enu_code);
        cu.put("is_active", this.is_active);
        cu.put("has_pending_requests", this.has_pending_requests);
        cu.put("device_id", this.device_id);
        if (sync) {
            cu.put("sync_status", this.sync_status);
        }
        return cu;
    }


    @Override
    public void loadFromJson(JSONObject object) throws PantheonError {
        try{
            ContainerUtil cu = new ContainerUtil(object);
            // JSON carries neither the local id nor sync_status, so those fields keep their
            // current values.
            loadData(cu, false, false);
        }
        catch (PantheonError e){
            // The original error is kept as the cause, and its message is passed as the argument
            // of the cloud-load string.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e,  e.getMessage());
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            // Errors are only logged here, so the caller gets an object that may be partly loaded
            // rather than an exception.
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // Builds a fresh JSONObject without id or sync_status, the same shape loadFromJson
            // accepts.
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean idRef, boolean related) {
        try {
            // Writes sync_status always, and the id only when idRef is set.
            saveData(cu, idRef, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean idRef) {
        try {
            // Unlike the JSON path, a bundle restores sync_status, and restores the id only when
            // idRef is set.
            loadData(new ContainerUtil(bundle), idRef, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void saveJson() {
        // The row is stored as SENT rather than READY, so a later query for READY rows does not
        // return it.
        this.save(SyncStatus.SENT);
    }

    @Override
    public void markSent() {
        baseMarkSent("tRA_RefPosDeviceEnu", ID);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        // Columns come from the inherited putContentValues; a null syncStatus keeps whatever
        // status it wrote.
        putContentValues(values, false);
        if(syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(EnuDevice.TABLE, EnuDevice.ID, values);
    }

    @Override
    public void delete() {
        _delete(EnuDevice.TABLE, EnuDevice.ID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class state is compared first via super.equals, then every field declared here,
        // with two nulls counting as equal.
        if (!super.equals(o)) return false;

        EnuDevice enuDevice = (EnuDevice) o;

        if (enu_device_uid != null ? !enu_device_uid.equals(enuDevice.enu_device_uid) : enuDevice.enu_device_uid != null)
            return false;
        if (pib != null ? !pib.equals(enuDevice.pib) : enuDevice.pib != null) return false;
        if (business_premise_code != null ? !business_premise_code.equals(enuDevice.business_premise_code) : enuDevice.business_premise_code != null)
            return false;
        if (enu_number != null ? !enu_number.equals(enuDevice.enu_number) : enuDevice.enu_number != null)
            return false;
        if (software_code != null ? !software_code.equals(enuDevice.software_code) : enuDevice.software_code != null)
            return false;
        if (software_maintainer != null ? !software_maintainer.equals(enuDevice.software_maintainer) : enuDevice.software_maintainer != null)
            return false;
        if (valid_from != null ? !valid_from.equals(enuDevice.valid_from) : enuDevice.valid_from != null)
            return false;
        if (valid_to != null ? !valid_to.equals(enuDevice.valid_to) : enuDevice.valid_to != null) return false;
        if (type != null ? !type.equals(enuDevice.type) : enuDevice.type != null) return false;
        if (is_active != enuDevice.is_active) return false;
        if (has_pending_requests != enuDevice.has_pending_requests) return false;
        if (device_id != null ? !device_id.equals(enuDevice.device_id) : enuDevice.device_id != null)
            return false;
        return enu_code != null ? enu_code.equals(enuDevice.enu_code) : enuDevice.enu_code == null;

    }

    @Override
    public int hashCode() {
        // Starts from the base hash and folds in each field compared in equals with the
        // multiply-by-31 step, so equal objects hash alike; null fields add 0 and booleans add 1
        // or 0. For example, with every field null or false, the result is the base hash times 31
        // to the 13th power, wrapping on int overflow.
        int result = super.hashCode();
        result = 31 * result + (enu_device_uid != null ? enu_device_uid.hashCode() : 0);
        result = 31 * result + (pib != null ? pib.hashCode() : 0);
        result = 31 * result + (business_premise_code != null ? business_premise_code.hashCode() : 0);
        result = 31 * result + (enu_number != null ? enu_number.hashCode() : 0);
        result = 31 * result + (software_code != null ? software_code.hashCode() : 0);
        result = 31 * result + (software_maintainer != null ? software_maintainer.hashCode() : 0);
        result = 31 * result + (valid_from != null ? valid_from.hashCode() : 0);
        result = 31 * result + (valid_to != null ? valid_to.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (has_pending_requests ? 1 : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (enu_code != null ? enu_code.hashCode() : 0);
        return result;
    }
}
