/*
 * Maps an announcement between the tRA_Announcement table, JSON, Android Bundles and
 * ContentValues. Every conversion path wraps its source or target in a ContainerUtil and calls
 * readFields or writeFields, so those two hold the only column-name mapping. The deep flag adds
 * the row id and the withSync flag adds the sync status. Static finders return rows whose date
 * window contains the current moment. Saving goes through saveWithSyncStatus, which builds
 * ContentValues with the inherited toContainer and upserts by anAnnouncementId, so save and sync
 * differ only in the status written.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement extends SyncableEntity implements Entity2 {

    public String uid;

    public String type;

    public String text;

    public Date startDate;

    public Date endDate;

    public Boolean read = false;


    /**
     * Each getter receives the field's current value as its first argument. The row id is read
     * only when deep is set, and the sync status only when withSync is set, so JSON input leaves
     * both as they were.
     */
    private void readFields(ContainerUtil target, boolean deep, boolean withSync) throws AppException {

        Long announcementId;
        if (deep) {
            announcementId = target.getLong(rowId, "anAnnouncementId", false);
            this.rowId = announcementId;
        }
        uid = target.getString(uid, "acAnnouncementUid", false);
        type = target.getString(type, "acType", false);
        text = target.getString(text, "acText", true);
        startDate = target.getDate(startDate, "adStartDate", true);
        endDate = target.getDate(endDate, "adEndDate", true);
        read = target.getBoolean(read, "isRead");

        if(withSync){
            syncStatus = SyncStatus.fromString(target.getString(null, "sync_status", false));
        }
    }

    /**
     * Uses the same keys as readFields, so a write followed by a read restores the fields. Returns
     * target so toJson can chain getJsonObject on it.
     */
    private ContainerUtil writeFields(ContainerUtil target, boolean deep, boolean withSync) throws JSONException {
        if (deep) {
            target.put("anAnnouncementId", rowId);
        }
        target.put("acAnnouncementUid", uid);
        target.put("acType", type);
        target.put("acText", text);
        target.put("adStartDate", startDate);
        target.put("adEndDate", endDate);
        target.put("isRead", read);

        if(withSync){
            target.put("sync_status", syncStatus);
        }

        return target;
    }



    /**
     * Both placeholders are bound to the same formatted timestamp, and the comparisons are strict.
     * A row therefore appears only if it starts before now and ends after now; one starting at
     * exactly this instant is left out. Newest start comes first.
     */
    public static ArrayList<Announcement> findActive() {

        String sql = "SELECT *"
                + " FROM tRA_Announcement"
                + " WHERE adStartDate < ?"
                + " AND adEndDate > ?"
                + " ORDER BY adStartDate DESC"
                ;

        String nowTsDate = Format.sqlDate(new Date());
        String[] args = {nowTsDate, nowTsDate};

        return Entity.queryList("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    /**
     * Adds two filters to findActive's date window: type LIKE '%ALERT%', which matches any type
     * containing that text, and isRead equal to the formatted false value, so alerts already
     * marked read are dropped.
     */
    public static ArrayList<Announcement> findAlerts() {

        String sql = "SELECT *"
                + " FROM tRA_Announcement"
                + " WHERE adStartDate < ?"
                + " AND adEndDate > ? "
                + " AND acType like ?"
                + " AND isRead = ?"
                + " ORDER BY adStartDate DESC"
                ;

        String nowTsDate = Format.sqlDate(new Date());
        String[] args = {nowTsDate, nowTsDate, "%ALERT%", Format.sqlBoolean(false)};

        return Entity.queryList("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    /**
     * Does not use this object's fields; the receiver only gives access to the lookup by uid.
     */
    @Override
    public Announcement get(String uid) {

        String sql = "SELECT * FROM tRA_Announcement WHERE acAnnouncementUid = ?";
        String[] args = {uid};
        return Entity.queryFirst("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    /**
     * When a status is given, its sqlEnum form replaces whatever sync_status the container already
     * holds. With null, the container is stored as built.
     */
    public void saveWithSyncStatus(SyncStatus syncStatus) {

        ContentValues container = new ContentValues();
        toContainer(container, false);

        if (syncStatus != null) {
            container.remove("syncStatus");
            container.put("sync_status", Format.sqlEnum(syncStatus));
        }

        upsertRow("tRA_Announcement", "anAnnouncementId", container);
    }

    /**
     * Neither the row id nor the sync status is written, so the JSON carries only content fields.
     */
    @Override
    public JSONObject toJson() throws AppException {
        JSONObject json = new JSONObject();
        ContainerUtil src = new ContainerUtil(json);

        try {
            return writeFields(src, false, false).getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_announcement_to_json, e);
        }
    }

    /**
     * The row id and sync status stay as they were. Errors are rethrown with the original message
     * attached.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        ContainerUtil src = new ContainerUtil(json);
        try {
            readFields(src, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_json_to_announcement, e, e.getMessage());
        }
    }

    @Override
    public void save() {
        saveWithSyncStatus(SyncStatus.READY);
    }

    @Override
    public void sync() {
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_Announcement", "anAnnouncementId");
    }

    /**
     * getClass() is used, so only objects of exactly this class can be equal. The sync status enum
     * is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Announcement that = (Announcement) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
            return false;
        if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
        if (read != null ? !read.equals(that.read) : that.read != null) return false;
        return syncStatus == that.syncStatus;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (read != null ? read.hashCode() : 0);
        result = 31 * result + (syncStatus != null ? syncStatus.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_Announcement", "anAnnouncementId");
    }

    /**
     * Returns null when text is unset.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * A read error is only logged, so the object may be left partly filled.
     */
    @Override
    public void loadFromBundle(Bundle savedState, boolean deep) {
        ContainerUtil source = new ContainerUtil(savedState);
        try {
            readFields(source, deep, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }
    }

    /**
     * A cursor row always carries the row id and sync status, so both flags are set.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil source = new ContainerUtil(cursor);
        try {
            readFields(source, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }
    }

    /**
     * forRestore is ignored here; the sync status is always written.
     */
    @Override
    protected void putToContainer(ContainerUtil target, boolean deep, boolean forRestore) {
        try {
            writeFields(target, deep, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }
    }
}
