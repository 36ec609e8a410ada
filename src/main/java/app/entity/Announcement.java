/*
 * Maps one announcement between a local database table, JSON, an Android Bundle and a query
 * cursor, and records its sync status on save. All reads go through fillFrom and all writes
 * through fillInto, so one key list drives every format. Callers choose whether the row id and
 * sync status travel: JSON carries neither, a cursor carries both, and a Bundle always carries the
 * status and carries the id only on request. Two static finders return the announcements whose
 * date window contains the current moment. markReady and markSent rewrite the whole row with a new
 * status.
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

public class Announcement extends SyncableEntity implements Entity2 {


    /**
     * Uid that findByUid matches against acAnnouncementUid; it is kept apart from the local row id
     * in entityId.
     */
    public String uid;
    public String acType;
    public String acText;
    public Date startDate;
    public Date endDate;
    /**
     * Starts as false, so a new announcement counts as unread and can match findActiveAlerts until
     * something sets it.
     */
    public Boolean isRead = false;

    /**
     * Each getter receives the field's current value along with the key. When includeId is false,
     * entityId is left as it is, so loading JSON cannot replace the local row id. When syncStatus
     * is false, the locally held status is kept.
     */
    private void fillFrom(ParamContainer paramContainer, boolean includeId, boolean syncStatus) throws AppException {
        if (includeId) {
            this.entityId = paramContainer.getLong(this.entityId, "anAnnouncementId", false);
        }
        this.uid = paramContainer.getString(this.uid, "acAnnouncementUid", false);
        this.acType = paramContainer.getString(this.acType, "acType", false);
        this.acText = paramContainer.getString(this.acText, "acText", true);
        this.startDate = paramContainer.getDate(this.startDate, "adStartDate", true);
        this.endDate = paramContainer.getDate(this.endDate, "adEndDate", true);
        this.isRead = paramContainer.getBoolean(this.isRead, "isRead");
        if (syncStatus) {
            // The status comes in as a string code and is turned into the enum by
            // SyncStatus.fromCode.
            this.syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
        }
    }

    /**
     * Both bounds are strict, so an announcement whose start equals the formatted current time is
     * not returned yet. The newest start comes first.
     */
    public static ArrayList<Announcement> findActive() {
        Class clazz = Announcement.class;
        String now = FormatUtil.formatSqlDate(new Date());
        return Entity.queryList("tRA_Announcement", "anAnnouncementId", clazz, "SELECT * FROM tRA_Announcement WHERE adStartDate < ? AND adEndDate > ? ORDER BY adStartDate DESC", new String[]{now, now});

    }

    public static ArrayList<Announcement> findActiveAlerts() {
        Class clazz = Announcement.class;
        String now = FormatUtil.formatSqlDate(new Date());
        // Beyond the active window, this also requires acType to contain ALERT anywhere in it and
        // the row to be unread. The false value is encoded with FormatUtil.boolToString so it
        // compares against the stored form.
        return Entity.queryList("tRA_Announcement", "anAnnouncementId", clazz,
                "SELECT * FROM tRA_Announcement WHERE adStartDate < ? AND adEndDate > ?  AND acType like ? AND isRead = ? ORDER BY adStartDate DESC", new String[]{now, now, "%ALERT%",FormatUtil.boolToString(false)});

    }

    /**
     * Writes the same keys that fillFrom reads. It returns the container so that toJson can call
     * getJson on the result directly.
     */
    private ParamContainer fillInto(ParamContainer paramContainer, boolean includeId, boolean syncStatus) throws JSONException {
        if (includeId) {
            paramContainer.putValue("anAnnouncementId", this.entityId);
        }
        paramContainer.putValue("acAnnouncementUid", this.uid);
        paramContainer.putValue("acType", this.acType);
        paramContainer.putValue("acText", this.acText);
        paramContainer.putValue("adStartDate", this.startDate);
        paramContainer.putValue("adEndDate", this.endDate);
        paramContainer.putValue("isRead", this.isRead);
        if (syncStatus) {
            paramContainer.putValue("sync_status", this.syncStatus);
        }
        return paramContainer;
    }


    @Override
    public void markReady() {
        saveWithStatus(SyncStatus.READY);
    }

    @Override
    public Announcement findByUid(String uid) {
        return Entity.queryFirst("tRA_Announcement", "anAnnouncementId", Announcement.class, "SELECT * FROM tRA_Announcement WHERE acAnnouncementUid = ?", new String[]{uid});
    }


    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || Announcement.class != object.getClass()) return false;
        if (!(super.equals(object))) return false;

        Announcement that = (Announcement) object;

        if (this.uid != null ? !this.uid.equals(that.uid) : that.uid != null)
            return false;
        if (this.acType != null ? !this.acType.equals(that.acType) : that.acType != null)
            return false;
        if (this.acText != null ? !this.acText.equals(that.acText) : that.acText != null)
            return false;
        if (this.startDate != null ? !this.startDate.equals(that.startDate) : that.startDate != null)
            return false;
        if (this.endDate != null ? !this.endDate.equals(that.endDate) : that.endDate != null)
            return false;
        if (this.isRead != null ? !this.isRead.equals(that.isRead) : that.isRead != null)
            return false;
        return this.syncStatus == that.syncStatus;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.uid != null ? this.uid.hashCode() : 0);
        result = 31 * result + (this.acType != null ? this.acType.hashCode() : 0);
        result = 31 * result + (this.acText != null ? this.acText.hashCode() : 0);
        result = 31 * result + (this.startDate != null ? this.startDate.hashCode() : 0);
        result = 31 * result + (this.endDate != null ? this.endDate.hashCode() : 0);
        result = 31 * result + (this.isRead != null ? this.isRead.hashCode() : 0);
        result = 31 * result + (this.syncStatus != null ? this.syncStatus.hashCode() : 0);
        return result;
    }

    /**
     * putToValues fills every column except the id. A non-null state then replaces any syncStatus
     * key with the converted value under sync_status before saveRow writes the row. A null state
     * saves the values exactly as putToValues produced them.
     */
    private void saveWithStatus(SyncStatus state) {
        ContentValues contentValues = new ContentValues();
        putToValues(contentValues, false);
        if (state != null) {
            contentValues.remove("syncStatus");
            contentValues.put("sync_status", FormatUtil.stateToDbValue(state));
        }
        saveRow("tRA_Announcement", "anAnnouncementId", contentValues);
    }

    @Override
    public JSONObject toJson()
            throws AppException {
        try {
            // The id and sync status are left out of the JSON. A JSONException is rethrown as an
            // AppException that carries the save error text.
            return fillInto(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException jsonException) {
            throw new AppException(R.string.error_cloud_entity_save, jsonException);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject)
            throws AppException {
        try {
            // Any read failure is rewrapped with the load error text, and the original message is
            // passed in as its format argument.
            fillFrom(new ParamContainer(jsonObject), false, false);
        } catch (AppException appException) {
            throw new AppException(R.string.error_cloud_entity_load_arg, appException, new Object[]{appException.getMessage()});
        }
    }


    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteById("tRA_Announcement", "anAnnouncementId");
    }

    @Override
    protected void putToContainer2(ParamContainer paramContainer, boolean useId, boolean idAdded) {
        try {
            fillInto(paramContainer, useId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }

    }

    @Override
    public void remove() {
        deleteRow("tRA_Announcement", "anAnnouncementId");
    }

    @Override
    public String toString() {
        // Shows the announcement text, which is null when none has been loaded.
        return this.acText;
    }

    @Override
    public void loadFromBundle2(Bundle bundle, boolean useId) {
        try {
            fillFrom(new ParamContainer(bundle), useId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor2(Cursor cursor) {
        ParamContainer pc = new ParamContainer(cursor);
        try {
            fillFrom(pc, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Announcement", e.getMessage(), e);
        }

    }
}
