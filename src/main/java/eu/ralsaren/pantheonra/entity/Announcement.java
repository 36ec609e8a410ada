/*
 * Maps rows of the tRA_Announcement table to objects and back, both as JSON for the cloud and as
 * cursor, bundle and ContentValues data for local storage. Every loader goes through loadData and
 * every writer through saveData, which use the same keys on a ContainerUtil, so all container
 * kinds share one field mapping. Two flags decide whether the local id and sync_status take part.
 * Static queries select rows by sync status or by the date window in which an announcement is
 * shown, with a variant limited to unread alerts. save marks a row READY, while saveJson stores it
 * as SENT.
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

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are looked up either by the numeric column named by ID (get(long), save, delete, markSent)
 * or by the string column named by UID (get(String)).
 */
public class Announcement extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_Announcement";
    public static final String LOG = "Announcement";
    public static final String UID = "acAnnouncementUid";
    public static final String ID = "anAnnouncementId";

    public String acAnnouncementUid;
    public String acType;
    public String acText;
    public Date adStartDate;
    public Date adEndDate;

    /**
     * Starts as false, so an object that has not yet loaded isRead counts as unread, which matches
     * the isRead = false filter in queryVisibleAlert.
     */
    public Boolean isRead = false;

    public static Announcement get(long id) {
        return (Announcement) _get(TABLE, ID, Announcement.class, id);
    }

    @Override
    public Announcement get(String uid) {
        // No ORDER BY is given, so if several rows share a uid, which one comes back depends on
        // SQLite's row order.
        return (Announcement) _queryFirst(TABLE, ID, Announcement.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", new String[]{uid});
    }

    public static ArrayList<Announcement> queryBySyncStatus(SyncStatus syncStatus) {
        return _queryAll(TABLE, ID, Announcement.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{Format.sqlEnum(syncStatus)});
    }

    public static ArrayList<Announcement> queryVisible() {
        String currentDate = Format.sqlDate(new Date());
        // Both bounds are strict, so a row whose start or end string equals the formatted current
        // time is hidden. Dates are compared as the strings Format.sqlDate produces, so stored
        // values must use the same format to sort correctly. Rows with a NULL date never match,
        // because a comparison with NULL is not true in SQL.
        return _queryAll(TABLE, ID, Announcement.class, "SELECT * FROM " + TABLE + " WHERE adStartDate < ? AND adEndDate > ? ORDER BY adStartDate DESC", new String[]{currentDate, currentDate});
    }

    public static ArrayList<Announcement> queryVisibleAlert() {
        String currentDate = Format.sqlDate(new Date());
        // The pattern '%ALERT%' matches any type containing ALERT anywhere, and SQLite's LIKE
        // ignores ASCII case, so 'alert' matches too. The isRead test keeps only rows still stored
        // as unread.
        return _queryAll(TABLE, ID, Announcement.class, "SELECT * FROM " + TABLE + " WHERE adStartDate < ? AND adEndDate > ?  AND acType like ? AND isRead = ? ORDER BY adStartDate DESC", new String[]{currentDate, currentDate, "%ALERT%", Format.sqlBoolean(false)});
    }

    /**
     * With includeId false, as in loadFromJson, the local id is left untouched, so cloud data
     * never changes which row an object maps to. sync_status is read only when isPersistent is
     * true, so JSON input cannot set it.
     */
    private void loadData(ContainerUtil cu, boolean includeId, boolean isPersistent) throws PantheonError {
        if (includeId) {
            this.id = cu.getLong(this.id, "anAnnouncementId", false);
        }

        this.acAnnouncementUid = cu.getString(this.acAnnouncementUid, "acAnnouncementUid", false);
        this.acType = cu.getString(this.acType, "acType", false);
        this.acText = cu.getString(this.acText, "acText", true);
        this.adStartDate = cu.getDate(this.adStartDate, "adStartDate", true);
        this.adEndDate = cu.getDate(this.adEndDate, "adEndDate", true);
        this.isRead = cu.getBoolean(this.isRead, "isRead");

        if (isPersistent) {
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the same keys loadData reads, so a field added to one method must be added to the
     * other. The container is returned so that putToJson can chain getJsonObject.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean includeID, boolean isPersistent) throws JSONException {
        if (includeID) {
            cu.put("anAnnouncementId", this.id);
        }
        cu.put("acAnnouncementUid", this.acAnnouncementUid);
        cu.put("acType", this.acType);
        cu.put("acText", this.acText);
        cu.put("adStartDate", this.adStartDate);
        cu.put("adEndDate", this.adEndDate);
        cu.put("isRead", this.isRead);

        if (isPersistent) {
            cu.put("sync_status", this.sync_status);
        }

        return cu;
    }

    @Override
    public void loadFromJson(JSONObject obj) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(obj);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            // Rewraps the error with the cloud-load message, keeping the inner error as the cause
            // and its text as the message argument.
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
    protected void putToContainer(ContainerUtil cu, boolean includeId, boolean includeRelations) {
        try {
            // isPersistent is always true here, so local storage gets sync_status. A JSONException
            // is only logged, which leaves the container partly filled with no error reaching the
            // caller.
            saveData(cu, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void saveJson() {
        // Stored as SENT, so queryBySyncStatus(READY) does not return it.
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        // READY makes the row show up in queryBySyncStatus(READY).
        save(SyncStatus.READY);
    }

    /**
     * A non-null status overwrites the sync_status value built by putContentValues. A null status
     * keeps the values exactly as built.
     */
    public void save(SyncStatus changeSyncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (changeSyncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(changeSyncStatus));
        }
        _save(TABLE, "anAnnouncementId", values);
    }

    @Override
    public void delete() {
        _delete(TABLE, "anAnnouncementId");
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, "anAnnouncementId");
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            loadData(cu, true, true);
        } catch (PantheonError error) {
            // Errors are only logged, and loadData assigns fields in order, so a row that fails
            // keeps the fields read before the failing one.
            Log.errorWithThrowable(LOG, error.getMessage(), error);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            loadData(new ContainerUtil(bundle), includeId, true);
        } catch (PantheonError error) {
            Log.errorWithThrowable(LOG, error.getMessage(), error);
        }
    }

    @Override
    public String toString() {
        // Returns null when acText is null.
        return acText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass check runs first, so whatever SyncableEntity compares also decides
        // equality.
        if (!super.equals(o)) return false;

        Announcement that = (Announcement) o;

        if (acAnnouncementUid != null ? !acAnnouncementUid.equals(that.acAnnouncementUid) : that.acAnnouncementUid != null)
            return false;
        if (acType != null ? !acType.equals(that.acType) : that.acType != null) return false;
        if (acText != null ? !acText.equals(that.acText) : that.acText != null) return false;
        if (adStartDate != null ? !adStartDate.equals(that.adStartDate) : that.adStartDate != null)
            return false;
        if (adEndDate != null ? !adEndDate.equals(that.adEndDate) : that.adEndDate != null)
            return false;
        if (isRead != null ? !isRead.equals(that.isRead) : that.isRead != null) return false;
        return sync_status == that.sync_status;

    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares, each step multiplying by 31, so equal objects
        // get equal hashes. A field added to equals must be added here as well.
        int result = super.hashCode();
        result = 31 * result + (acAnnouncementUid != null ? acAnnouncementUid.hashCode() : 0);
        result = 31 * result + (acType != null ? acType.hashCode() : 0);
        result = 31 * result + (acText != null ? acText.hashCode() : 0);
        result = 31 * result + (adStartDate != null ? adStartDate.hashCode() : 0);
        result = 31 * result + (adEndDate != null ? adEndDate.hashCode() : 0);
        result = 31 * result + (isRead != null ? isRead.hashCode() : 0);
        result = 31 * result + (sync_status != null ? sync_status.hashCode() : 0);
        return result;
    }

}
