/*
 * Maps rows of table tRA_SetPostCode to a post code entity: the code, its name, a country id, a
 * uid, and insert and change timestamps with user ids. readFields and writeFields carry these
 * columns between cursors, bundles, JSON and the container that updateSyncStatus upserts, keyed on
 * anPostId. save marks a row READY and sync marks it SENT, and findBySyncStatus queries on that
 * column. The JSON form omits the row id and sync status but keeps the four insert and change
 * columns.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

public class PostCodeEntity extends SyncableEntity implements Entity2 {
    /**
     * The insert and change columns take part in equals and hashCode, so two rows that differ only
     * in adTimeChg are unequal.
     */
    public Date timeChg;
    public Date timeIns;
    public Long countryId;
    public Long userChg;
    public Long userIns;
    public String name;
    public String post;
    public String postUid;

    /**
     * Delegates to the shared Entity lookup by primary key anPostId.
     */
    public static PostCodeEntity findById(long id) {
        return Entity.findById("tRA_SetPostCode", "anPostId", PostCodeEntity.class, id);
    }

    /**
     * Each getter receives the field's current value as its fallback. readId controls whether
     * rowId is replaced, which lets fromJson keep the stored id.
     */
    private void readFields(ContainerUtil values, boolean readId, boolean allowSyncFields) throws AppException {
        if (readId) {
            rowId = values.getLong(rowId, "anPostId", false);
        }
        postUid = values.getString(postUid, "acPostUid", false);
        countryId = values.getLong(countryId, "acCountryId", false);
        post = values.getString(post, "acPost", false);
        name = values.getString(name, "acName", false);

        // These four getters pass true as their third argument, unlike the uid, country, post and
        // name reads above.
        timeIns = values.getDate(timeIns, "adTimeIns", true);
        userIns = values.getLong(userIns, "anUserIns", true);
        timeChg = values.getDate(timeChg, "adTimeChg", true);
        userChg = values.getLong(userChg, "anUserChg", true);
        if (allowSyncFields) {
            // Reads sync_status through the container's own SyncStatus getter, with null as the
            // fallback.
            syncStatus = values.getSyncStatus(null, "sync_status", false);
        }
    }

    /**
     * The enum goes through Format.sqlEnum, the same form updateSyncStatus stores.
     */
    public static ArrayList<PostCodeEntity> findBySyncStatus(SyncStatus syncStatus) {
        String[] args = new String[]{
                Format.sqlEnum(syncStatus)
        };
        return Entity.queryList("tRA_SetPostCode",
                "anPostId",
                PostCodeEntity.class,
                "SELECT * FROM tRA_SetPostCode WHERE sync_status = ?",
                args);
    }

    /**
     * Writes the keys that readFields reads, in the same order; sync_status is added only when
     * prepareForSync is true.
     */
    private ContainerUtil writeFields(ContainerUtil vd, boolean includeId, boolean prepareForSync) throws JSONException {
        if (includeId) {
            vd.put("anPostId", rowId);
        }
        vd.put("acPostUid", postUid);
        vd.put("acCountryId", countryId);
        vd.put("acPost", post);
        vd.put("acName", name);
        vd.put("adTimeIns", timeIns);
        vd.put("anUserIns", userIns);
        vd.put("adTimeChg", timeChg);
        vd.put("anUserChg", userChg);
        if (prepareForSync) {
            vd.put("sync_status", syncStatus);
        }
        return vd;
    }

    /**
     * Looks a post code up by acPostUid and returns the first match.
     */
    @Override
    public PostCodeEntity get(String uuid) {
        String[] args = new String[]{
                uuid
        };
        return Entity.queryFirst("tRA_SetPostCode",
                "anPostId",
                PostCodeEntity.class,
                "SELECT * FROM tRA_SetPostCode WHERE acPostUid = ?",
                args);
    }


    /**
     * toContainer fills the ContentValues with the row's columns. A non-null status then
     * overwrites sync_status in SQL form, while null leaves the value toContainer wrote. The row
     * is upserted on anPostId.
     */
    public void updateSyncStatus(SyncStatus newSyncStatus) {
        ContentValues contentValues = new ContentValues();
        toContainer(contentValues, false);
        if (newSyncStatus != null) {
            contentValues.remove("syncStatus");
            contentValues.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_SetPostCode", "anPostId", contentValues);
    }

    /**
     * Serialises without id and sync status; a JSONException is rethrown as an AppException.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil vd = new ContainerUtil(new JSONObject());
            writeFields(vd, false, false);
            return vd.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_serialize_object_to_json, e);
        }
    }

    /**
     * Leaves rowId and syncStatus untouched and wraps a read failure in a deserialisation
     * AppException carrying the inner message.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_deserialize_json_to_db_object, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * The upsert rewrites every column of the row, not only sync_status.
     */
    @Override
    public void sync() {
        // SENT after a send and READY from save are the values findBySyncStatus selects on.
        updateSyncStatus(SyncStatus.SENT);
    }

    /**
     * Uses the inherited deleteRecord; delete() uses deleteRow on the same table and key.
     */
    @Override
    public void delete2() {
        deleteRecord("tRA_SetPostCode", "anPostId");
    }

    /**
     * Compares the superclass state and then all eight fields, treating null as equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PostCodeEntity that = (PostCodeEntity) o;

        if (postUid != null ? !postUid.equals(that.postUid) : that.postUid != null) return false;
        if (countryId != null ? !countryId.equals(that.countryId) : that.countryId != null) return false;
        if (post != null ? !post.equals(that.post) : that.post != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (timeIns != null ? !timeIns.equals(that.timeIns) : that.timeIns != null) return false;
        if (userIns != null ? !userIns.equals(that.userIns) : that.userIns != null) return false;
        if (timeChg != null ? !timeChg.equals(that.timeChg) : that.timeChg != null) return false;
        return userChg != null ? userChg.equals(that.userChg) : that.userChg == null;
    }

    /**
     * Mixes the same eight fields as equals with multiplier 31, so objects that are equal hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (postUid != null ? postUid.hashCode() : 0);
        result = 31 * result + (countryId != null ? countryId.hashCode() : 0);
        result = 31 * result + (post != null ? post.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (timeIns != null ? timeIns.hashCode() : 0);
        result = 31 * result + (userIns != null ? userIns.hashCode() : 0);
        result = 31 * result + (timeChg != null ? timeChg.hashCode() : 0);
        result = 31 * result + (userChg != null ? userChg.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetPostCode", "anPostId");
    }

    /**
     * An AppException is logged under this class's tag and swallowed, leaving fields after the
     * failing one unchanged.
     */
    @Override
    public void loadFromBundle(Bundle args, boolean setModelId) {
        try {
            readFields(new ContainerUtil(args), setModelId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("PostCodeEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Always replaces rowId and syncStatus from the cursor row.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil vd = new ContainerUtil(cursor);
        try {
            readFields(vd, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("PostCodeEntity", ex.getMessage(), ex);
        }
    }

    /**
     * A JSONException is logged, not rethrown, so the container may be incomplete.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeSyncFields) {
        try {
            writeFields(values, includeId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("PostCodeEntity", e.getMessage(), e);
        }
    }

    /**
     * Marks the row READY and persists all columns.
     */
    @Override
    public void save() {
        updateSyncStatus(SyncStatus.READY);
    }
}
