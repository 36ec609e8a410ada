/*
 * Maps rows of tRA_SetSubj, a table that holds partners alongside rows flagged acWarehouse, and
 * converts them between the database, Android bundles and JSON. The private loadData/saveData pair
 * is the single field mapping. JSON loads and writes skip the local id and sync_status, while the
 * cursor, bundle and container paths include sync_status and, when asked, the id. Most list
 * queries leave out warehouse rows, while getMainWarehouse and getMainWarehouseId select only
 * them. save() writes the row as READY and saveJson() as SENT; markSent and delete defer to
 * inherited helpers keyed on partner_id.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Partner extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_SetSubj";

    /**
     * ID is the key column for every inherited helper call; UID is the column get(String) matches
     * on.
     */
    public static final String ID="partner_id";
    public static final String UID="partner_uid";

    public String  oib;                  // Matični broj subjekta
    public String  fiscal_number;        // Poreski Broj
    public String  code;                 // Šifra subjekta
    public String  name;                 // Naziv subjekta
    public String  first_name;           // Ime fizičkog lica
    public String  last_name;            // Prezime fizičkog lica
    public String  street;               // Naziv ulice
    public String  street_num;           // Broj ulice
    public String  zip_code;             // zip code ie postal
    public String  town;                 // Naziv grada
    public String  region;               // Iz padajuce liste regija
    public boolean is_vat;               // Yes/No Obveznik PDV-a
    /**
     * Nullable BDecimal, carried like the text fields and compared with BDecimal.equals in equals.
     */
    public BDecimal margin;
    public String  email;                // Email

    /**
     * queryActivePartner and querySearchPartner(q, true) return only rows where this is true.
     */
    public boolean is_active;

    /**
     * Of these role flags, only acWarehouse drives queries: rows with it true are left out of
     * partner lists and are the candidates for the main warehouse.
     */
    public boolean acBuyer ;
    public boolean acSupplier ;
    public boolean acWarehouse ;
    public boolean acDept ;
    public Long    anCountryId ;

    /**
     * Loaded, saved and compared like the other flags; nothing in this class acts on its value.
     */
    public boolean right_to_forget;
    /**
     * String key matched by get(String); unlike id, it is carried in JSON.
     */
    public String  partner_uid;

    public static Partner get(long id) {
        return _get(TABLE, ID, Partner.class, id);
    }

    @Override
    public Partner get(String uid) {

        // Looks a partner up by partner_uid and returns only the first matching row.
        String sql = "SELECT * FROM " + TABLE + " WHERE + " + UID + " = ?";
        String[] arg = {uid};
        return (Partner) _queryFirst(TABLE, ID, Partner.class, sql, arg);

    }

    public static Partner getPartnerByOib(String oib) {

        // Matches the stored oib either exactly or with its first two characters dropped; SQLite
        // SUBSTR is 1-based, so SUBSTR(oib,3) starts at the third character. Example: input
        // "12345" matches a stored "XX12345" as well as "12345", and only the first matching row
        // is returned.
        String sql = "SELECT * FROM " + TABLE + " WHERE " +
                "oib = ? or SUBSTR(oib,3) = ? ";
        String[] args = {oib, oib};
        return (Partner) _queryFirst(TABLE, ID, Partner.class, sql, args);
    }

    /********************************************************************************************************************
     * LOAD / SAVE
     *******************************************************************************************************************/

    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        // id is read only when requested; the cursor path always asks for it.
        if (id) {
            this.id = cu.getLong(this.id, ID, false);
        }

        this.partner_uid  = cu.getString(this.partner_uid,  "partner_uid",  false);
        this.oib          = cu.getString(this.oib,          "oib",          true);
        this.fiscal_number= cu.getString(this.fiscal_number,"fiscal_number",true);
        this.code         = cu.getString(this.code,         "code",         false);
        this.name         = cu.getString(this.name,         "name",         false);
        this.first_name   = cu.getString(this.first_name,   "first_name",   true);
        this.last_name    = cu.getString(this.last_name,    "last_name",    true);
        this.street       = cu.getString(this.street,       "street",       true);
        this.street_num   = cu.getString(this.street_num,   "street_num",   true);
        this.zip_code     = cu.getString(this.zip_code,     "zip_code",     true);
        this.town         = cu.getString(this.town,         "town",         true);
        this.region       = cu.getString(this.region,       "region",       true);
        this.is_vat       = cu.getBoolean(this.is_vat,               "is_vat");
        this.margin       = cu.getBDecimal(this.margin,     "margin",       true);
        this.email        = cu.getString(this.email,        "email",        true);
        this.is_active    = cu.getBoolean(this.is_active,            "is_active");

        this.acBuyer      = cu.getBoolean(this.acBuyer,              "acBuyer");
        this.acSupplier   = cu.getBoolean(this.acSupplier,           "acSupplier");
        this.acWarehouse  = cu.getBoolean(this.acWarehouse,          "acWarehouse");
        this.acDept       = cu.getBoolean(this.acDept,               "acDept");
        this.anCountryId  = cu.getLong(   this.anCountryId,          "anCountryId",  true);

        // Normalizes oib after loading: a value that Format.isEmpty reports empty becomes null,
        // and any other value is trimmed. A later save then stores the cleaned value, and toString
        // and checkGDPRPermission see it.
        if (Format.isEmpty(this.oib)) {
            this.oib = null;
        } else {
            this.oib = this.oib.trim();
        }

        this.right_to_forget = cu.getBoolean(this.right_to_forget, "right_to_forget");

        // sync_status is read only from local sources; JSON loads leave the field as it was.
        if (sync) {
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", true));
        }
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException{
        if (id) {
            cu.put(ID, this.id);
        }
        // The key names written here must match those read in loadData, because the same
        // ContainerUtil mapping serves JSON, bundles and content values in both directions.
        cu.put("oib", this.oib);
        cu.put("partner_uid", this.partner_uid);
        cu.put("fiscal_number", this.fiscal_number);
        cu.put("code", this.code);
        cu.put("name", this.name);
        cu.put("first_name", this.first_name);
        cu.put("last_name", this.last_name);
        cu.put("street", this.street);
        cu.put("street_num", this.street_num);
        cu.put("zip_code", this.zip_code);
        cu.put("town", this.town);
        cu.put("region", this.region);
        cu.put("is_vat", this.is_vat);
        cu.put("margin", this.margin);
        cu.put("email", this.email);
        cu.put("is_active", this.is_active);

        cu.put("acBuyer"    , this.acBuyer);
        cu.put("acSupplier" , this.acSupplier);
        cu.put("acWarehouse", this.acWarehouse);
        cu.put("acDept"     , this.acDept);
        cu.put("anCountryId", this.anCountryId);

        cu.put("right_to_forget", this.right_to_forget);

        // sync_status is written only for the database and container paths; JSON output omits it,
        // together with the id.
        if (sync) {
            cu.put("sync_status", this.sync_status);
        }

        return cu;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            // A load error is logged under the SyncableEntity name and swallowed, so the entity
            // can end up partly filled.
            Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            // includeRelations is ignored, and sync_status always goes into the container.
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            loadData(new ContainerUtil(values), includeId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {

        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            // Rethrows the failure as a cloud-load error, with the original message as its
            // argument.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /********************************************************************************************************************
     * DB SAVE / DELETE
     *******************************************************************************************************************/

    @Override
    public void save() {
        // Local saves are stamped READY, while saveJson stamps SENT.
        this.save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        // A null syncStatus keeps whatever putContentValues wrote. Otherwise any "syncStatus" key
        // is removed and sync_status is set from Format.sqlEnum.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        this.save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /********************************************************************************************************************
     * QUERY
     *******************************************************************************************************************/

    public static ArrayList<Partner> queryPartner() {
        // Lists every non-warehouse partner ordered by code. The flag is bound as
        // Format.sqlBoolean(true), so the comparison uses the stored boolean form.
        String sql = "SELECT * FROM " + TABLE + " WHERE acWarehouse <> ? ORDER BY code";
        return _queryAll(TABLE, ID, Partner.class, sql, new String[]{Format.sqlBoolean(true)});
    }

    public static ArrayList<Partner> queryActivePartner() {
        // Same as queryPartner, but also requires is_active to be true.
        String sql = "SELECT * FROM " + TABLE + " WHERE is_active = ? AND acWarehouse <> ? ORDER BY code";
        return _queryAll(TABLE, ID, Partner.class, sql, new String[]{Format.sqlBoolean(true), Format.sqlBoolean(true)});
    }

    public static ArrayList<Partner> queryPartnerBySyncStatus(SyncStatus syncStatus) {
        // Returns non-warehouse partners in the given sync status; the status is converted with
        // Format.sqlEnum.
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ? AND acWarehouse <> ?";
        String[] arg = {Format.sqlEnum(syncStatus), Format.sqlBoolean(true)};
        return _queryAll(TABLE, ID, Partner.class, sql, arg);
    }

    public static ArrayList<Partner> querySearchPartner(String q) {
        // Searches active and inactive partners alike.
        return querySearchPartner(q, false);
    }

    public static ArrayList<Partner> querySearchPartner(String q, boolean onlyActive) {
        String sql = "SELECT * FROM " + TABLE;
        String[] arg;
        // The warehouse and active filters are written into the SQL as quoted Format.sqlBoolean
        // literals, so the bound arguments are only the search placeholders from wherePart.
        sql += " WHERE acWarehouse <> '" + Format.sqlBoolean(true) + "'";

        // getSearchPart builds the match condition over these five columns, and the arguments
        // below are repeated five times to fill its placeholders. Adding or removing a column here
        // needs the same change to the concatAll call.
        String wherePart = DbQuery.getSearchPart(q,
                "name", "first_name", "last_name", "oib", "code");

        if (onlyActive) {
            sql += " AND is_active" + "=" + "'" + Format.sqlBoolean(true) + "'";
        }

        // An empty wherePart adds no search condition, so an empty query lists every non-warehouse
        // partner (only active ones when requested).
        if (!TextUtils.isEmpty(wherePart)) {
            sql += " AND " + wherePart;
        }

        // When getArguments returns null, no copies are made and null reaches _queryAll as the
        // argument array.
        arg = DbQuery.getArguments(q);

        // one copy of the arguments per searched column
        if (arg != null) {
            arg = Format.concatAll(arg, arg, arg, arg, arg);
        }

        return _queryAll(TABLE, ID, Partner.class, sql, arg);
    }

    public static String getNextCode(Character person) {
        // Delegates code generation to DbQuery for this table, with the given person character and
        // the fixed character 'S'.
        return DbQuery.getNextCode(TABLE, person, 'S');
    }

    /********************************************************************************************************************
     * override
     *******************************************************************************************************************/

    @Override
    public String toString() {
        // Picks a display label in this order: a non-blank name as stored, else first and last
        // name joined by a space, else the oib, else the literal "Partner". Example: name "  ",
        // first_name "Ana" and last_name null give "Ana " with a trailing space, because a null
        // part becomes an empty string while the separator stays. The oib check uses isEmpty
        // without trimming.
        if (this.name != null && !this.name.trim().isEmpty()) {
            return this.name;
        } else if ((this.first_name != null && !this.first_name.trim().isEmpty()) ||
                (this.last_name != null && !this.last_name.trim().isEmpty())) {
            return ((this.first_name == null ?"":this.first_name)
                    + " " +
                    (this.last_name == null ?"":this.last_name));
        } else if (this.oib != null && !this.oib.isEmpty()) {
            return this.oib;
        } else {
            return "Partner";
        }
    }

    /********************************************************************************************************************
     * Query, ..
     *******************************************************************************************************************/

    public static Long getMainWarehouseId() {
        // Picks the warehouse row with the lowest partner_id and returns its id, or null when no
        // row has acWarehouse set.
        String sql = "SELECT * FROM tRA_SetSubj WHERE acWarehouse=? ORDER BY partner_id LIMIT 1";
        Partner warehouse = (Partner) _queryFirst(Partner.TABLE, Partner.ID, Partner.class, sql, new String[]{Format.sqlBoolean(true)});
        return warehouse == null ? null : warehouse.id;
    }

    public static Partner getMainWarehouse() {
        // Uses the same selection as getMainWarehouseId but returns the whole row as a Partner.
        String sql = "SELECT * FROM tRA_SetSubj WHERE acWarehouse=? ORDER BY partner_id LIMIT 1";
        return (Partner) _queryFirst(Partner.TABLE, Partner.ID, Partner.class, sql, new String[]{Format.sqlBoolean(true)});
    }

    /********************************************************************************************************************
     * GDPR
     *******************************************************************************************************************/

    public boolean checkGDPRPermission() {
        // Returns true exactly when Format.isEmpty reports the oib empty, so any partner with an
        // oib gets false.
        return Format.isEmpty(this.oib);
    }

    /********************************************************************************************************************
     * equals / hash
     *******************************************************************************************************************/

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super.equals checks the inherited state first. Then come all seven boolean flags, then
        // each string, margin and anCountryId, where a nullable field matches only when both are
        // null or equals holds.
        if (!super.equals(o)) {
            return false;
        }

        Partner partner = (Partner) o;

        if (is_vat != partner.is_vat) {
            return false;
        }
        if (is_active != partner.is_active) {
            return false;
        }
        if (acBuyer != partner.acBuyer) {
            return false;
        }
        if (acSupplier != partner.acSupplier) {
            return false;
        }
        if (acWarehouse != partner.acWarehouse) {
            return false;
        }
        if (acDept != partner.acDept) {
            return false;
        }
        if (right_to_forget != partner.right_to_forget) {
            return false;
        }
        if (partner_uid != null ? !partner_uid.equals(partner.partner_uid) : partner.partner_uid != null) {
            return false;
        }
        if (oib != null ? !oib.equals(partner.oib) : partner.oib != null) {
            return false;
        }
        if (fiscal_number != null ? !fiscal_number.equals(partner.fiscal_number) : partner.fiscal_number != null) {
            return false;
        }
        if (code != null ? !code.equals(partner.code) : partner.code != null) {
            return false;
        }
        if (name != null ? !name.equals(partner.name) : partner.name != null) {
            return false;
        }
        if (first_name != null ? !first_name.equals(partner.first_name) : partner.first_name != null) {
            return false;
        }
        if (last_name != null ? !last_name.equals(partner.last_name) : partner.last_name != null) {
            return false;
        }
        if (street != null ? !street.equals(partner.street) : partner.street != null) {
            return false;
        }
        if (street_num != null ? !street_num.equals(partner.street_num) : partner.street_num != null) {
            return false;
        }
        if (zip_code != null ? !zip_code.equals(partner.zip_code) : partner.zip_code != null) {
            return false;
        }
        if (town != null ? !town.equals(partner.town) : partner.town != null) {
            return false;
        }
        if (region != null ? !region.equals(partner.region) : partner.region != null) {
            return false;
        }
        if (margin != null ? !margin.equals(partner.margin) : partner.margin != null) {
            return false;
        }
        if (email != null ? !email.equals(partner.email) : partner.email != null) {
            return false;
        }
        return anCountryId != null ? anCountryId.equals(partner.anCountryId) : partner.anCountryId == null;
    }

    @Override
    public int hashCode() {
        // Folds in the same 22 fields that equals compares, on top of super.hashCode, so equal
        // partners hash equal; each boolean adds 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (partner_uid != null ? partner_uid.hashCode() : 0);
        result = 31 * result + (oib != null ? oib.hashCode() : 0);
        result = 31 * result + (fiscal_number != null ? fiscal_number.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (first_name != null ? first_name.hashCode() : 0);
        result = 31 * result + (last_name != null ? last_name.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (street_num != null ? street_num.hashCode() : 0);
        result = 31 * result + (zip_code != null ? zip_code.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (is_vat ? 1 : 0);
        result = 31 * result + (margin != null ? margin.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (acBuyer ? 1 : 0);
        result = 31 * result + (acSupplier ? 1 : 0);
        result = 31 * result + (acWarehouse ? 1 : 0);
        result = 31 * result + (acDept ? 1 : 0);
        result = 31 * result + (right_to_forget ? 1 : 0);
        result = 31 * result + (anCountryId != null ? anCountryId.hashCode() : 0);
        return result;
    }

}
