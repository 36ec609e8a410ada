package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.enums.SyncStatus;
import error.AppException;
import app.util.StringUtils;
import app.util.ValueAccessor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Announcement stored in tRA_Announcement. Cursor, Bundle and JSON all share the same keys, so a
 * column rename must also change the JSON key.
 */
public class Announcement extends SyncEntityBase implements JsonSyncable {

    public String uid;

    public String type;

    public String text;

    public Date startDate;

    public Date endDate;

    /**
     * Starts unread. It can still become null if a source supplies null.
     */
    public Boolean read = false;


    /**
     * deep also reads the row id, and withSync also reads the sync status. JSON import uses
     * neither, so an import cannot change them.
     */
    private void readFields(ValueAccessor target, boolean deep, boolean withSync) throws AppException {

        Long announcementId;
        if (deep) {
            announcementId = target.readLong(rowId, "anAnnouncementId", false);
            this.rowId = announcementId;
        }
        uid = target.readString(uid, "acAnnouncementUid", false);
        type = target.readString(type, "acType", false);
        text = target.readString(text, "acText", true);
        startDate = target.readDate(startDate, "adStartDate", true);
        endDate = target.readDate(endDate, "adEndDate", true);
        read = target.readBoolean(read, "isRead");

        if(withSync){
            syncStatus = SyncStatus.fromString(target.readString(null, "sync_status", false));
        }
    }

    /**
     * Returns the target so toJson can turn it straight into a JSON object.
     */
    private ValueAccessor writeFields(ValueAccessor target, boolean deep, boolean withSync) throws JSONException {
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
            // saveWithSyncStatus overwrites this value with the string form when it is given a
            // non-null status.
            target.put("sync_status", syncStatus);
        }

        return target;
    }



    public static ArrayList<Announcement> findActive() {

        // Both bounds are strict, so an announcement starting or ending exactly now is left out.
        // The comparison is on the text from dateToString, so stored dates must use the same
        // format.
        String sql = "SELECT *"
                + " FROM tRA_Announcement"
                + " WHERE adStartDate < ?"
                + " AND adEndDate > ?"
                + " ORDER BY adStartDate DESC"
                ;

        String nowTsDate = StringUtils.dateToString(new Date());
        String[] args = {nowTsDate, nowTsDate};

        return Entity.queryList("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    public static ArrayList<Announcement> findAlerts() {

        String sql = "SELECT *"
                + " FROM tRA_Announcement"
                + " WHERE adStartDate < ?"
                + " AND adEndDate > ? "
                + " AND acType like ?"
                + " AND isRead = ?"
                + " ORDER BY adStartDate DESC"
                ;

        String nowTsDate = StringUtils.dateToString(new Date());
        // Unread items whose type contains ALERT. SQLite LIKE ignores ASCII case.
        String[] args = {nowTsDate, nowTsDate, "%ALERT%", StringUtils.boolToString(false)};

        return Entity.queryList("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    @Override
    public Announcement get(String uid) {

        String sql = "SELECT * FROM tRA_Announcement WHERE acAnnouncementUid = ?";
        String[] args = {uid};
        return Entity.queryFirst("tRA_Announcement", "anAnnouncementId", Announcement.class, sql, args);
    }

    public void saveWithSyncStatus(SyncStatus syncStatus) {

        ContentValues container = new ContentValues();
        toContainer(container, false);

        if (syncStatus != null) {
            container.remove("syncStatus");
            container.put("sync_status", StringUtils.syncStatusToString(syncStatus));
        }

        upsertRow("tRA_Announcement", "anAnnouncementId", container);
    }

    @Override
    public JSONObject toJson() throws AppException {
        JSONObject json = new JSONObject();
        ValueAccessor src = new ValueAccessor(json);

        try {
            return writeFields(src, false, false).toJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_announcement_to_json, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        ValueAccessor src = new ValueAccessor(json);
        try {
            readFields(src, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_json_to_announcement, e, e.getMessage());
        }
    }

    @Override
    public void markReady() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact class matches, so a subclass instance is never equal.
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
    public void remove() {
        deleteRow("tRA_Announcement", "anAnnouncementId");
    }

    @Override
    public String toString() {
        // Returns null when the announcement has no text.
        return text;
    }

    @Override
    public void restoreState(Bundle savedState, boolean deep) {
        ValueAccessor source = new ValueAccessor(savedState);
        try {
            readFields(source, deep, true);
        } catch (AppException e) {
            // Errors are only logged. Fields read before the failure keep their new values.
            Log.d("Announcement", e.getMessage(), e);
        }
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        ValueAccessor source = new ValueAccessor(cursor);
        try {
            readFields(source, true, true);
        } catch (AppException e) {
            Log.d("Announcement", e.getMessage(), e);
        }
    }

    @Override
    protected void writeTo(ValueAccessor target, boolean deep, boolean forRestore) {
        try {
            writeFields(target, deep, true);
        } catch (JSONException e) {
            Log.d("Announcement", e.getMessage(), e);
        }
    }
}
