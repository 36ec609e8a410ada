/*
 * Maps one row of the tRA_SetCountry table to a syncable country record and back. The static
 * finders run SQL through the inherited query helpers, passing the table, its key column
 * anCountryId and this class. readFields and writeFields hold the only mapping between fields and
 * column or JSON keys, and the cursor, Bundle and JSON paths all share it; the JSON pair leaves
 * out the id and sync status. Persisting goes through updateSyncStatus, so save() and markReady()
 * both rewrite the whole row while stamping a sync state.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import error.AppException;
import app.util.FormatUtil;
import app.util.ParamContainer;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryEntity extends SyncableEntity<CountryEntity> implements SyncDocument {

    /**
     * Document uid, stored under acCountryUid; findByUid matches incoming sync documents against
     * it.
     */
    public String countryUid;
    public String country;
    public String countryCode;
    public String countryCode2;
    public Date timeIns;
    public Long userIns;
    public Date timeChg;
    public Long userChg;
    /**
     * Find by id.
     *
     * @param id the id
     * @return the country
     */
    public static CountryEntity findById(final long id) {
        return findById("tRA_SetCountry", "anCountryId", CountryEntity.class, id);
    }

    /**
     * Exact match on acCountryCode, bound as a parameter. Only the first row queryFirst returns is
     * kept, so if several rows share a code, the query order decides which one wins.
     */
    public static CountryEntity findByCountryCode(final String countryCode) {
        return queryFirst("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry WHERE acCountryCode = ?",
                new String[] {countryCode});
    }

    /**
     * Wraps the argument in % wildcards for a substring LIKE match, e.g. "land" matches any
     * country whose name contains "land". Only the first matching row is returned.
     */
    public static CountryEntity findByCountryLike(final String country) {
        return (CountryEntity) queryFirst("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry WHERE acCountry LIKE ?",
                new String[] {"%" + country + "%"});
    }

    /**
     * Fills the fields from a container wrapping a cursor, Bundle or JSON object. Each getter gets
     * the field's current value along with the key. The flag is false for the id, uid, name and
     * first code, and true for the second code and the insert/change audit columns. readId and
     * readSyncStatus let callers skip the local id and sync state.
     */
    private void readFields(ParamContainer paramContainer, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId) {
            this.entityId = paramContainer.getLong(this.entityId, "anCountryId", false);
        }
        this.countryUid = paramContainer.getString(this.countryUid, "acCountryUid", false);
        this.country = paramContainer.getString(this.country, "acCountry", false);
        this.countryCode = paramContainer.getString(this.countryCode, "acCountryCode", false);
        this.countryCode2 = paramContainer.getString(this.countryCode2, "acCountryCode2", true);
        this.timeIns = paramContainer.getDate(this.timeIns, "adTimeIns", true);
        this.userIns = paramContainer.getLong(this.userIns, "anUserIns", true);
        this.timeChg = paramContainer.getDate(this.timeChg, "adTimeChg", true);
        this.userChg = paramContainer.getLong(this.userChg, "anUserChg", true);
        if (readSyncStatus) {
            this.syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
        }
    }

    /**
     * Find all.
     *
     * @return the array list
     */
    public static ArrayList<CountryEntity> findAll() {
        return queryList("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry", null);
    }

    /**
     * Find all, sorted by country name.
     *
     * @return the array list
     */
    public static ArrayList<CountryEntity> findAllSortedByCountry() {
        return queryList("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry ORDER BY acCountry ASC", null);
    }

    /**
     * Find by sync status.
     *
     * @param state the state
     * @return the array list
     */
    public static ArrayList<CountryEntity> findBySyncStatus(SyncStatus state) {
        // The status is matched in the code form from FormatUtil.toSyncCode, the same form
        // updateSyncStatus writes into sync_status.
        return queryList("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry WHERE sync_status = ?", new String[] {FormatUtil.toSyncCode(state)});
    }

    /**
     * Mirror of readFields with the same keys in the same order. A new column must be added to
     * both methods, and to equals and hashCode if it should count. Returns the same container,
     * which toJson relies on to call getJson.
     */
    private ParamContainer writeFields(ParamContainer paramContainer, boolean writeId, boolean writeSyncStatus)
            throws JSONException {
        if (writeId) {
            paramContainer.putValue("anCountryId", this.entityId);
        }
        paramContainer.putValue("acCountryUid", this.countryUid);
        paramContainer.putValue("acCountry", this.country);
        paramContainer.putValue("acCountryCode", this.countryCode);
        paramContainer.putValue("acCountryCode2", this.countryCode2);
        paramContainer.putValue("adTimeIns", this.timeIns);
        paramContainer.putValue("anUserIns", this.userIns);
        paramContainer.putValue("adTimeChg", this.timeChg);
        paramContainer.putValue("anUserChg", this.userChg);
        if (writeSyncStatus) {
            paramContainer.putValue("sync_status", this.syncStatus);
        }
        return paramContainer;
    }

    @Override
    public void markReady() {
        // Rewrites every field of the row, not just the status; see updateSyncStatus.
        updateSyncStatus(SyncStatus.READY);
    }

    @Override
    public CountryEntity findByUid(String documentUid) {
        CountryEntity task = Entity.queryFirst("tRA_SetCountry", "anCountryId", CountryEntity.class,
                "SELECT * FROM tRA_SetCountry WHERE acCountryUid = ?", new String[] {documentUid});
        return task;
    }

    /**
     * Update sync status.
     *
     * @param syncStatus the sync status
     */
    public void updateSyncStatus(SyncStatus syncStatus) {
        // Serialises every field into ContentValues through the inherited putToValues. When a
        // status is given, it then replaces the sync_status entry with that status's code, and
        // saveRow writes the row keyed by anCountryId. Passing null keeps whatever sync value
        // putToValues produced.
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.toSyncCode(syncStatus));
        }
        saveRow("tRA_SetCountry", "anCountryId", values);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // Writes neither the id nor the sync status. A JSONException from the container is
            // rethrown as AppException carrying the cloud-save error message.
            ParamContainer paramContainer = new ParamContainer(new JSONObject());
            return writeFields(paramContainer, false, false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            // Counterpart of toJson: it reads without the id and sync status, so entityId and
            // syncStatus keep their current values. A failure is rewrapped with the cloud-load
            // message, with the original message passed as its argument.
            ParamContainer paramContainer = new ParamContainer(json);
            readFields(paramContainer, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void save() {
        // Saving stamps SENT, while markReady stamps READY; both go through the same full-row
        // write.
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        // Uses the inherited deleteRecord, whereas hardDelete below calls deleteRow.
        deleteRecord("tRA_SetCountry", "anCountryId");
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the exact same class, when super.equals holds and every column field
        // matches; two nulls count as equal.
        if (this == obj) return true;
        if (obj == null || CountryEntity.class != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        CountryEntity that = (CountryEntity) obj;

        if (countryUid != null ? !countryUid.equals(that.countryUid) : that.countryUid != null) {
            return false;
        }
        if (country != null ? !country.equals(that.country) : that.country != null) {
            return false;
        }
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null) {
            return false;
        }
        if (countryCode2 != null ? !countryCode2.equals(that.countryCode2) : that.countryCode2 != null) {
            return false;
        }
        if (timeIns != null ? !timeIns.equals(that.timeIns) : that.timeIns != null) {
            return false;
        }
        if (userIns != null ? !userIns.equals(that.userIns) : that.userIns != null) {
            return false;
        }
        if (timeChg != null ? !timeChg.equals(that.timeChg) : that.timeChg != null) {
            return false;
        }
        return !(userChg != null ? !userChg.equals(that.userChg) : that.userChg != null);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier fold over the fields equals compares, starting from the
        // superclass hash; a null field adds 0, so equal objects always hash alike.
        int result = super.hashCode();
        result = 31 * result + (countryUid != null ? countryUid.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (countryCode2 != null ? countryCode2.hashCode() : 0);
        result = 31 * result + (timeIns != null ? timeIns.hashCode() : 0);
        result = 31 * result + (userIns != null ? userIns.hashCode() : 0);
        result = 31 * result + (timeChg != null ? timeChg.hashCode() : 0);
        result = 31 * result + (userChg != null ? userChg.hashCode() : 0);
        return result;
    }

    @Override
    public void hardDelete() {
        deleteRow("tRA_SetCountry", "anCountryId");
    }

    @Override
    public String toString() {
        // Returns only the country name, which is null when unset.
        return country;
    }

    @Override
    public void fromBundle(Bundle bundle, boolean readId) {
        try {
            // Always reads the sync status; readId decides whether entityId comes from the Bundle.
            // An AppException is logged at debug level and swallowed: fields read before the
            // failing key keep their new values and later ones keep their old values.
            ParamContainer paramContainer = new ParamContainer(bundle);
            readFields(paramContainer, readId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // Reads the full row, id and sync status included. As in fromBundle, a read failure is
        // only logged, which can leave a partly filled entity.
        ParamContainer paramContainer = new ParamContainer(cursor);
        try {
            readFields(paramContainer, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void writeInto(ParamContainer paramContainer, boolean writeId, boolean writeSyncStatus) {
        try {
            // A JSONException from the container is logged rather than thrown, so callers see no
            // error.
            writeFields(paramContainer, writeId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }
}
