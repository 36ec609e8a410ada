/*
 * Holds a postal code record of tRA_SetPostCode, keyed locally by anPostId and in the cloud by
 * acPostUid. The private readFields and writeFields convert between the fields and a
 * ParamContainer built from JSON, a Bundle or a Cursor. full adds anPostId and all adds
 * sync_status. save stores the row as READY and markSent stores it as SENT, and findBySyncStatus
 * queries that stored status.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class PostCodeEntity extends SyncableEntity implements CloudEntity {

    public String acPostUid;

    public Long acCountryId;
    public String acPost;
    public String acName;

    public Date adTimeIns;
    public Long anUserIns;
    public Date adTimeChg;
    public Long anUserChg;

    public PostCodeEntity() {
    }

    /**
     * Loads the row whose anPostId equals id; findByUid matches acPostUid instead.
     */
    public static PostCodeEntity findById(long id) {
        return findById("tRA_SetPostCode", "anPostId", PostCodeEntity.class, id);
    }

    @Override
    public void save() {
        // Any local save resets the status to READY, so a row already sent is returned again by
        // findBySyncStatus(READY).
        updateSyncStatus(SyncStatus.READY);
    }

    @Override
    public PostCodeEntity findByUid(String uid) {
        return queryFirst("tRA_SetPostCode", "anPostId", PostCodeEntity.class,
                "SELECT * FROM tRA_SetPostCode WHERE acPostUid = ?", uid);
    }

    /**
     * A non-null status drops any syncStatus key and stores the status under sync_status,
     * formatted as findBySyncStatus queries it. With null, the values are saved unchanged.
     */
    public void updateSyncStatus(SyncStatus status) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.formatDocumentState(status));
        }
        saveRow("tRA_SetPostCode", "anPostId", values);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // Without full and all, neither anPostId nor sync_status goes into the JSON. A
            // JSONException is rewrapped with the save error resource.
            return writeFields(new ParamContainer(new JSONObject()), false, false).json();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            // Leaves the local id and sync status untouched; an AppException is rewrapped with its
            // message.
            readFields(new ParamContainer(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetPostCode", "anPostId");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        if (!super.equals(obj)) {
            return false;
        }

        PostCodeEntity other = (PostCodeEntity) obj;
        if (acPostUid != null ? !acPostUid.equals(other.acPostUid) : other.acPostUid != null) {
            return false;
        }
        if (acCountryId != null ? !acCountryId.equals(other.acCountryId)
                : other.acCountryId != null) {
            return false;
        }
        if (acPost != null ? !acPost.equals(other.acPost) : other.acPost != null) {
            return false;
        }
        if (acName != null ? !acName.equals(other.acName) : other.acName != null) {
            return false;
        }
        if (adTimeIns != null ? !adTimeIns.equals(other.adTimeIns) : other.adTimeIns != null) {
            return false;
        }
        if (anUserIns != null ? !anUserIns.equals(other.anUserIns) : other.anUserIns != null) {
            return false;
        }
        if (adTimeChg != null ? !adTimeChg.equals(other.adTimeChg) : other.adTimeChg != null) {
            return false;
        }
        if (anUserChg != null ? !anUserChg.equals(other.anUserChg) : other.anUserChg != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field into the base hash with factor 31, counting null as 0. Example: with a
        // base hash of 0 and only acPost set to "A" (hash 65), result goes 65, 2015, 62465,
        // 1936415, 60028865, and finally 1860894815.
        int result = super.hashCode();
        result = 31 * result + (acPostUid != null ? acPostUid.hashCode() : 0);
        result = 31 * result + (acCountryId != null ? acCountryId.hashCode() : 0);
        result = 31 * result + (acPost != null ? acPost.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
        result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
        result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
        result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
        return result;
    }

    @Override
    public void purge() {
        deleteRow("tRA_SetPostCode", "anPostId");
    }

    @Override
    public void readBundle(Bundle args, boolean full) {
        try {
            readFields(new ParamContainer(args), full, true);
        } catch (AppException e) {
            Log.debugWithThrowable("PostCodeEntity", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor curs) {
        // full and all are set, so anPostId and the status load too. An error is logged, not
        // thrown.
        ParamContainer values = new ParamContainer(curs);
        try {
            readFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("PostCodeEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void writeTo(ParamContainer params, boolean full, boolean all) {
        try {
            writeFields(params, full, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("PostCodeEntity", e.getMessage(), e);
        }
    }

    private void readFields(ParamContainer fields, boolean full, boolean all) throws AppException {
        // The uid, country id, post code and name pass flag false; the insert and change time and
        // user fields pass true. sync_status is parsed with getDocumentState rather than from a
        // string code.
        if (full) {
            entityId = fields.getLong(entityId, "anPostId", false);
        }
        acPostUid = fields.getString(acPostUid, "acPostUid", false);
        acCountryId = fields.getLong(acCountryId, "acCountryId", false);
        acPost = fields.getString(acPost, "acPost", false);
        acName = fields.getString(acName, "acName", false);
        adTimeIns = fields.getDate(adTimeIns, "adTimeIns", true);
        anUserIns = fields.getLong(anUserIns, "anUserIns", true);
        adTimeChg = fields.getDate(adTimeChg, "adTimeChg", true);
        anUserChg = fields.getLong(anUserChg, "anUserChg", true);

        if (all) {
            syncStatus = fields.getDocumentState(null, "sync_status", false);
        }
    }

    private ParamContainer writeFields(ParamContainer fields, boolean full, boolean all)
            throws JSONException {
        if (full) {
            fields.putValue("anPostId", entityId);
        }
        fields.putValue("acPostUid", acPostUid);
        fields.putValue("acCountryId", acCountryId);
        fields.putValue("acPost", acPost);
        fields.putValue("acName", acName);
        fields.putValue("adTimeIns", adTimeIns);
        fields.putValue("anUserIns", anUserIns);
        fields.putValue("adTimeChg", adTimeChg);
        fields.putValue("anUserChg", anUserChg);

        if (all) {
            fields.putValue("sync_status", syncStatus);
        }

        return fields;
    }

    public static ArrayList<PostCodeEntity> findBySyncStatus(SyncStatus status) {
        // Uses the same formatter as updateSyncStatus, so the stored and queried status text
        // match.
        return queryList("tRA_SetPostCode", "anPostId", PostCodeEntity.class,
                "SELECT * FROM tRA_SetPostCode WHERE sync_status = ?",
                FormatUtil.formatDocumentState(status));
    }
}
