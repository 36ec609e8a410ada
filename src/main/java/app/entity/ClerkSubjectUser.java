/*
 * Maps a row of tRA_SetSubjUser, which ties a clerk UID to a partner id and a user id, to and from
 * a database cursor, an Android Bundle, ContentValues and cloud JSON. Every conversion goes
 * through the private readFields and writeFields pair, so a key renamed there changes for all
 * formats at once. Status changes are stored by saveWithStatus, which markReady and markSent call
 * with READY and SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa perzistentnog modela tablice tRA_SetSubjUser
 *
 * {
 *    "clerk_uid":"a52403fa-9995-4cc6-bd84-41c98bc370b4",
 *    "partner_id":16563,
 *    "user_id":123456
 * }
 */
public class ClerkSubjectUser extends SyncableEntity implements CloudEntity {

    // Identifikator blagajnika
    public String clerkUid;

    // Identifikator partnera
    public Long partnerId;

    // Identifikator korisnika
    public Long userId;


    /**
     * Used for database writes: clerk_id goes in when addId is set, and sync_status is written as
     * well. A JSONException is only logged, so keys put before the failing one stay in cv and the
     * rest are missing.
     */
    @Override
    protected void writeTo(ParamContainer cv, boolean addId, boolean addSyncStatus) {
        try {
            writeFields(cv, addId, true);
        } catch (JSONException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Fills every field, clerk_id and sync_status included, from the current cursor row. If
     * readFields throws, fields read before the failure already hold the row's values, later ones
     * keep their old values, and the error is only logged.
     */
    @Override
    public void readFromCursor(Cursor cursor) {
        ParamContainer cv = new ParamContainer(cursor);
        try {
            readFields(cv, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Same as readFromCursor, except that clerk_id is read only when addId is true; otherwise
     * entityId is left as it was.
     */
    @Override
    public void readFromBundle(Bundle args, boolean addId) {
        try {
            readFields(new ParamContainer(args), addId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * @return Blagajnik pridružen zadanom partneru
     */
    public static ClerkSubjectUser findByPartnerId(Long partnerId) {
        // A null partner returns null without querying the database.
        if (partnerId == null) {
            return null;
        }
        String sql = "SELECT * FROM tRA_SetSubjUser WHERE partner_id = ?";
        return Entity.queryFirst("tRA_SetSubjUser", "clerk_id", ClerkSubjectUser.class, sql, new String[] {String.valueOf(partnerId)});
    }

    /**
     * @return Dohvat korisnika pridruženog blagajniku
     */
    public User getUser() {
        return User.findById(userId);
    }

    /**
     * @return Dohvat blagajnika prema UID-u
     */
    @Override
    public ClerkSubjectUser findByUid(String uuid) {
        String sql = "SELECT * FROM tRA_SetSubjUser WHERE clerk_uid=?";
        return Entity.queryFirst("tRA_SetSubjUser", "clerk_id", ClerkSubjectUser.class, sql, new String[] {uuid});
    }

    /**
     * @return Dohvat svih blagajnika prema zadanom statusu
     */
    public static ArrayList<ClerkSubjectUser> findBySyncStatus(SyncStatus state) {
        String sql = "SELECT * FROM tRA_SetSubjUser WHERE sync_status = ?";
        return Entity.queryList("tRA_SetSubjUser", "clerk_id", ClerkSubjectUser.class, sql, new String[] {FormatUtil.codeOf(state)});
    }

    /**
     * Spašavanje entiteta. Za promjenu statusa.
     */
    public void saveWithStatus(SyncStatus newState) {
        // Builds all columns except the id. When a state is given, its code replaces the status in
        // cv so the new status is saved in the same write; with null the values are saved as
        // putToValues produced them.
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        // Promjena statusa
        if (newState != null) {
            // Drops a camel-case syncStatus key if one is present; the put below replaces any
            // sync_status entry already in cv.
            cv.remove("syncStatus");
            cv.put("sync_status", FormatUtil.codeOf(newState));
        }
        saveRow("tRA_SetSubjUser", "clerk_id", cv);
    }

    /**
     * Promjena statusa u spreman za slanje.
     */
    @Override
    public void markReady() {
        saveWithStatus(SyncStatus.READY);
    }

    /**
     * Promjena statusa u uspješno poslan na server.
     */
    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }


    @Override
    public void deleteRecord() {
        deleteRow("tRA_SetSubjUser", "clerk_id");
    }

    @Override
    public void delete() {
        deleteEntity("tRA_SetSubjUser", "clerk_id");
    }

    @Override
    public JSONObject toJson() throws AppException {
        // Cloud JSON carries neither clerk_id nor sync_status; a JSONException becomes an
        // AppException with the cloud save message.
        try {
            JSONObject json = new JSONObject();
            ParamContainer cv = new ParamContainer(json);
            writeFields(cv, false, false);
            return cv.getJson();
        } catch (JSONException ex) {
            throw  new AppException(R.string.error_cloud_entity_save, ex);
        }
    }


    @Override
    public void fromJson(JSONObject json) throws AppException {
        // Only the UID, partner id and user id come from the JSON; entityId and syncStatus keep
        // their local values. A read failure is wrapped again with its message passed as the
        // format argument.
        try {
            ParamContainer cv = new ParamContainer(json);
            readFields(cv, false, false);
        } catch (AppException ae) {
            throw  new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[] {ae.getMessage()});
        }
    }

    /**
     * Postavljanje polja entiteta prema ContentValues kontejneru
     */
    private void readFields(ParamContainer cv, boolean withId, boolean withSyncStatus) throws AppException {
        entityId = withId ? cv.getLong(entityId, "clerk_id", false) : entityId;
        clerkUid = cv.getString(clerkUid, "clerk_uid", false);
        partnerId = cv.getLong(partnerId, "partner_id", false);
        userId = cv.getLong(userId, "user_id", false);
        syncStatus = withSyncStatus ? SyncStatus.fromCode(cv.getString(null, "sync_status", true)) : syncStatus;
    }

    /**
     * Postavljanje kontejnera prema polju entiteta
     */
    private ParamContainer writeFields(ParamContainer cv, boolean addId, boolean addSyncStatus) throws JSONException {
        if (addId) {
            cv.putValue("clerk_id", entityId);
        }
        cv.putValue("clerk_uid", clerkUid);
        cv.putValue("partner_id", partnerId);
        cv.putValue("user_id", userId);
        if (addSyncStatus) {
            cv.putValue("sync_status", syncStatus);
        }
        return cv;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class match, so a subclass instance is never equal; base fields are checked by
        // super.equals before the three own fields.
        if (obj == null || ClerkSubjectUser.class != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        ClerkSubjectUser that = (ClerkSubjectUser) obj;

        if (clerkUid != null ? !clerkUid.equals(that.clerkUid) : that.clerkUid != null) return false;
        if (partnerId != null ? !partnerId.equals(that.partnerId) : that.partnerId != null) return false;
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        // Folds in the same three fields that equals compares, null counting as 0, so equal
        // objects get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (clerkUid != null ? clerkUid.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        return result;
    }

}
