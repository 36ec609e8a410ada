/*
 * Maps a company unit to rows of tRA_CompanyUnit and to JSON. A unit is a premises record with
 * address, cadastral and building data, two flags and a premise type. loadData and saveData hold
 * the single key list used by every format. The cadastral, building and premise-type values use
 * ac-prefixed keys that differ from the Java field names. Cursor and Bundle loads include
 * sync_status, while JSON reads and writes omit both the local id and sync_status. copyFrom and
 * the copy constructor duplicate a unit field by field, and getAddressLine and toString format a
 * unit for display.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyUnit extends SyncableEntity implements IJsonifiable {
    /**
     * There is no UID constant here; get(String) names the company_unit_uid column inline.
     */
    public static final String ID = "company_unit_id";
    public static final String TABLE = "tRA_CompanyUnit";
    public String company_unit_uid;
    public String company_unit_ref;
    public String description;
    public String street;
    public String street_num;
    public String zip_code;
    public String town;
    public String region;
    public String other_types_of_unit_desc;
    public String working_hours;
    /**
     * Read with getDate and compared in equals with Date.equals, which is exact to the
     * millisecond.
     */
    public Date activation_uts;
    /**
     * Primitive flags start as false and are read with getBoolean, which takes no third argument
     * unlike the other getters.
     */
    public boolean is_active;
    public boolean has_pending_requests;
    public String cadastral_number;
    public String building_number;
    public String building_section_number;
    public PremiseType premise_type;

    public CompanyUnit(){}

    public static CompanyUnit get(long id){
        return _get(TABLE, ID, CompanyUnit.class, id);
    }

    /**
     * With includeId false, the copy keeps its own id, not the source's.
     */
    public CompanyUnit(CompanyUnit old, boolean includeId){
        super();
        copyFrom(old, includeId);
    }

    /**
     * A shallow copy: the strings are immutable, but activation_uts is the same Date object in
     * both units, so mutating it through one changes the other. The source must be non-null.
     */
    public void copyFrom(CompanyUnit old, boolean includeId){
        if (includeId)
            this.id = old.id;
        this.company_unit_uid = old.company_unit_uid;
        this.company_unit_ref = old.company_unit_ref;
        this.description = old.description;
        this.street = old.street;
        this.street_num = old.street_num;
        this.zip_code = old.zip_code;
        this.town = old.town;
        this.region = old.region;
        this.other_types_of_unit_desc = old.other_types_of_unit_desc;
        this.working_hours = old.working_hours;
        this.activation_uts = old.activation_uts;
        this.is_active = old.is_active;
        this.has_pending_requests = old.has_pending_requests;
        this.cadastral_number = old.cadastral_number;
        this.building_number = old.building_number;
        this.building_section_number = old.building_section_number;
        this.premise_type = old.premise_type;
        // sync_status is copied too, so a copy starts in the source's sync state until it is saved
        // with a status.
        this.sync_status = old.sync_status;
    }

    @Override
    public CompanyUnit get(String uid){
        // The uid is bound as a parameter; the method uses no instance field, so any instance can
        // act as the finder.
        String sql = "SELECT * FROM "+TABLE+" WHERE "+"company_unit_uid = ?";
        String[] arg = {uid};
        return (CompanyUnit) CompanyUnit._queryFirst(TABLE, ID, CompanyUnit.class, sql, arg);
    }

    // #region Serialization methods 

    /** Fills the current instance with data from a container.
     *
     * @param cu The container from where to load data
     * @param sync True if sync information has to be loaded.
     * @throws PantheonError
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError{
        if (id)
            this.id = cu.getLong(this.id, ID, false);
        this.company_unit_uid = cu.getString(this.company_unit_uid, "company_unit_uid", false);
        this.company_unit_ref = cu.getString(this.company_unit_ref, "company_unit_ref", false);
        this.description = cu.getString(this.description, "description", true);
        this.street = cu.getString(this.street, "street", true);
        this.street_num = cu.getString(this.street_num, "street_num", true);
        this.zip_code = cu.getString(this.zip_code, "zip_code", true);
        this.town = cu.getString(this.town, "town", true);
        this.region = cu.getString(this.region, "region", true);
        this.other_types_of_unit_desc = cu.getString(this.other_types_of_unit_desc, "other_types_of_unit_desc", true);
        this.working_hours = cu.getString(this.working_hours, "working_hours", true);
        this.activation_uts = cu.getDate(this.activation_uts, "activation_uts", true);
        this.is_active = cu.getBoolean(this.is_active, "is_active");
        this.has_pending_requests = cu.getBoolean(this.has_pending_requests, "has_pending_requests");
        // These four keys differ from the field names; they must match the column and JSON names
        // exactly, and saveData writes the same strings.
        this.cadastral_number = cu.getString(this.cadastral_number, "acCadastralNumber", true);
        this.building_number = cu.getString(this.building_number, "acBuildingNumber", true);
        this.building_section_number = cu.getString(this.building_section_number, "acBuildingSectionNumber", true);
        // Decoded through the container's getPremiseType rather than a string getter.
        this.premise_type = cu.getPremiseType(this.premise_type, "acPremiseType", true);
        if (sync)
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", true));
    }

    /** Places the current object data into a ContainerUtil;
     * this method is the inverse of loadData and should be complementary to it.
     *
     * @param cu The container where to save data
     * @return The initial container filled with object data.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id)
            cu.put(ID, this.id);
        cu.put("company_unit_uid", this.company_unit_uid);
        cu.put("company_unit_ref", this.company_unit_ref);
        cu.put("description", this.description);
        cu.put("street", this.street);
        cu.put("street_num", this.street_num);
        cu.put("zip_code", this.zip_code);
        cu.put("town", this.town);
        cu.put("region", this.region);
        cu.put("other_types_of_unit_desc", this.other_types_of_unit_desc);
        cu.put("working_hours", this.working_hours);
        cu.put("activation_uts", this.activation_uts);
        cu.put("is_active", this.is_active);
        cu.put("has_pending_requests", this.has_pending_requests);
        cu.put("acCadastralNumber", this.cadastral_number);
        cu.put("acBuildingNumber", this.building_number);
        cu.put("acBuildingSectionNumber", this.building_section_number);
        cu.put("acPremiseType", this.premise_type);
        if (sync)
            cu.put("sync_status", this.sync_status);
        return cu;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            // Errors are logged and swallowed, so a bad row yields a partly loaded unit: fields
            // before the failing key hold new values.
            loadData(cu, true, true);
        }catch(PantheonError e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations){
        try {
            // sync_status is always included in the local container.
            saveData(values, includeId, true);
        }catch(JSONException e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            ContainerUtil cu = new ContainerUtil(values);
            loadData(cu, includeId, true);
        }catch(PantheonError e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError{
        try{
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        }catch(PantheonError e){
            // Rewraps as a cloud-load error that keeps the original cause and message.
            throw new PantheonError(R.string.error_cloud_entity_load_arg,
                    e,
                    e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            cu = saveData(cu, false, false);
            return cu.getJsonObject();
        }catch(JSONException e){
            // A failing JSON put becomes a cloud-save PantheonError.
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    // #endregion

    @Override
    public void markSent(){
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save(){
        save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus){
        ContentValues vs = new ContentValues();
        putContentValues(vs, false);
        // An explicit status replaces what putContentValues wrote for sync_status; with null the
        // filled values go to _save unchanged.
        if (syncStatus != null) {
            vs.remove("syncStatus");
            vs.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, vs);
    }

    @Override
    public void saveJson(){
        // JSON-sourced data is stored as SENT, while save() uses READY for local edits.
        save(SyncStatus.SENT);
    }

    @Override
    public void delete(){
        _delete(TABLE, ID);
    }

    public String toString(){
        // Returns the ref as is, which is null when the unit has none.
        return this.company_unit_ref;
    }

    public String getAddressLine(){
        // Builds "town, street num", skipping empty parts: town "Springfield", street "Main St",
        // num "5" gives "Springfield, Main St 5". Town "Springfield" with num "5" and no street
        // gives "Springfield 5", and num alone gives "5".
        String address = "";
        if (!Format.isEmpty(this.town))
            address = this.town;
        if (!Format.isEmpty(this.street))
            address += (Format.isEmpty(address) ? "" : ", ")+this.street;
        if (!Format.isEmpty(this.street_num))
            address += (!Format.isEmpty(address) ? " ": "")+this.street_num;
        return address;
    }

    /** Returns the list of all company units
     *
     * @return The list of all company units
     */
    public static ArrayList<CompanyUnit> query(){
        String sql = "SELECT * FROM "+TABLE;
        // Null arguments, because the statement has no placeholders.
        return _queryAll(TABLE, ID, CompanyUnit.class, sql, null);
    }

    public static ArrayList<CompanyUnit> queryBySyncStatus(SyncStatus syncStatus){
        String sql = "SELECT * FROM "+TABLE+" WHERE sync_status = ?";
        // Encoded with Format.sqlEnum, the same helper save(SyncStatus) uses to write the column.
        String[] arg = {Format.sqlEnum(syncStatus)};
        return CompanyUnit._queryAll(TABLE, ID, CompanyUnit.class, sql, arg);
    }

    // #region equals & hashcode

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a CompanyUnit.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CompanyUnit that = (CompanyUnit) o;

        // The primitive flags are compared first; the nullable fields below treat two nulls as
        // equal.
        if (is_active != that.is_active) return false;
        if (has_pending_requests != that.has_pending_requests) return false;
        if (company_unit_uid != null ? !company_unit_uid.equals(that.company_unit_uid) : that.company_unit_uid != null)
            return false;
        if (company_unit_ref != null ? !company_unit_ref.equals(that.company_unit_ref) : that.company_unit_ref != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null) return false;
        if (street_num != null ? !street_num.equals(that.street_num) : that.street_num != null)
            return false;
        if (zip_code != null ? !zip_code.equals(that.zip_code) : that.zip_code != null) return false;
        if (town != null ? !town.equals(that.town) : that.town != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        if (other_types_of_unit_desc != null ? !other_types_of_unit_desc.equals(that.other_types_of_unit_desc) : that.other_types_of_unit_desc != null)
            return false;
        if (working_hours != null ? !working_hours.equals(that.working_hours) : that.working_hours != null)
            return false;
        if (activation_uts != null ? !activation_uts.equals(that.activation_uts) : that.activation_uts != null)
            return false;
        if (cadastral_number != null ? !cadastral_number.equals(that.cadastral_number) : that.cadastral_number != null)
            return false;
        if (building_number != null ? !building_number.equals(that.building_number) : that.building_number != null)
            return false;
        if (building_section_number != null ? !building_section_number.equals(that.building_section_number) : that.building_section_number != null)
            return false;
        // Compared with ==, i.e. by reference; two null types are equal.
        return premise_type == that.premise_type;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, on top of the inherited hash, with nulls as
        // 0 and booleans as 1 or 0, so equal units hash alike.
        int result = super.hashCode();
        result = 31 * result + (company_unit_uid != null ? company_unit_uid.hashCode() : 0);
        result = 31 * result + (company_unit_ref != null ? company_unit_ref.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (street_num != null ? street_num.hashCode() : 0);
        result = 31 * result + (zip_code != null ? zip_code.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (other_types_of_unit_desc != null ? other_types_of_unit_desc.hashCode() : 0);
        result = 31 * result + (working_hours != null ? working_hours.hashCode() : 0);
        result = 31 * result + (activation_uts != null ? activation_uts.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (has_pending_requests ? 1 : 0);
        result = 31 * result + (cadastral_number != null ? cadastral_number.hashCode() : 0);
        result = 31 * result + (building_number != null ? building_number.hashCode() : 0);
        result = 31 * result + (building_section_number != null ? building_section_number.hashCode() : 0);
        result = 31 * result + (premise_type != null ? premise_type.hashCode() : 0);
        return result;
    }

    // #endregion
}
