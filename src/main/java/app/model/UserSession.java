/*
 * Keeps user sessions in tRA_SecSession, where rowId holds the user_id column rather than a
 * separate key. getCurrent returns a session only when exactly one row exists, and clearAll
 * empties the table inside a transaction. save writes through an overridden upsertRow that uses
 * SQLite replace and refuses to run without a user id. Dates are stored as strings made and parsed
 * by Format.sqlDate, and getExpiry derives the session limit from the start time plus a duration
 * from AppSettings.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ValueSource;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import db.CursorValues;
import db.DbSession;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;

/**
 * UserSession holds the session start and end of a user. It is treated as a single-row table
 * (containing either the current session, or no session)
 */

public class UserSession extends Entity {

    //----------------------------------------------------------------------------------------------
    //  Fields
    //----------------------------------------------------------------------------------------------
    public Date sessionStart;
    /**
     * Shown in toString and compared in equals; getExpiry works from sessionStart, not from this
     * field.
     */
    public Date sessionEnd;

    //----------------------------------------------------------------------------------------------
    //  Public static methods
    //----------------------------------------------------------------------------------------------
    public static void clearAll() {
        // deleteAll throws a RuntimeException when the deleted row count does not match, and then
        // the transaction is not marked successful; endTransaction2 runs either way.
        DbSession.beginTransaction2();

        try {
            deleteAll();
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }


    /**
     * Gives a session only when the table holds exactly one row; zero rows, several rows or a null
     * list all give null.
     */
    public static UserSession getCurrent() {
        ArrayList<UserSession> sesss = UserSession.getAll();
        if (sesss != null && sesss.size() == 1) {
            return sesss.get(0);
        }

        return null;
    }

    public static ArrayList<UserSession> getAll() {
        // Rows are keyed by user_id, so the rowId of each result is the user id.
        return Entity.queryList("tRA_SecSession", "user_id", UserSession.class, "SELECT * FROM tRA_SecSession", null);
    }

    //----------------------------------------------------------------------------------------------
    //  Private static methods
    //----------------------------------------------------------------------------------------------
    private static void deleteAll() {
        // Calls removeEntity on the DbSession for each listed session, then deletes every row with
        // a null where clause, and throws if the returned count differs from the number of
        // sessions listed beforehand.
        DbSession ctx = DbSession.getSession();
        ArrayList<UserSession> entities = UserSession.getAll();
        Iterator<UserSession> iterator = entities.iterator();

        while (iterator.hasNext()) {
            UserSession e = iterator.next();
            ctx.removeEntity("tRA_SecSession", e.rowId);
            Log.debug("Entity", "delete tRA_SecSession: " + e.rowId);
        }

        int deletedRows = ctx.openDatabase().delete("tRA_SecSession", null, null);
        if (deletedRows != entities.size()) {
            throw new RuntimeException("Cannot empty table tRA_SecSession");
        }
    }

    //----------------------------------------------------------------------------------------------
    //  Public methods
    //----------------------------------------------------------------------------------------------

    public Date getExpiry() {
        // The setting is treated as minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms added to the
        // start time. Without a sessionStart there is no expiry and null is returned.
        int sessionSize = AppSettings.getMaxSessionDuration();

        return this.sessionStart == null ? null : new Date(this.sessionStart.getTime() + sessionSize * 60 * 1000);
    }

    /**
     * super.equals runs before the type check; then sessionEnd and sessionStart are compared, with
     * null matching only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!super.equals(o)) {
            return false;
        } else if (!(o instanceof UserSession)) {
            return false;
        } else {
            UserSession other = (UserSession) o;
            if (this.sessionEnd == null) {
                if (other.sessionEnd != null) {
                    return false;
                }
            } else if (!this.sessionEnd.equals(other.sessionEnd)) {
                return false;
            }

            if (this.sessionStart == null) {
                if (other.sessionStart != null) {
                    return false;
                }
            } else if (!this.sessionStart.equals(other.sessionStart)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Folds sessionEnd and then sessionStart into super.hashCode() with 31, covering the same
     * fields that equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.sessionEnd == null ? 0 : this.sessionEnd.hashCode());
        result = 31 * result + (this.sessionStart == null ? 0 : this.sessionStart.hashCode());
        return result;
    }

    /**
     * Replaces the inherited upsert: a session without a user id is rejected with a
     * RuntimeException, and otherwise the row is written with SQLiteDatabase.replace, which
     * returns -1 on error. On success the returned row id is registered with putEntity for this
     * table.
     */
    @Override
    void upsertRow(String table, String idattr, ContentValues cv) {
        DbSession ctx = DbSession.getSession();
        if (this.rowId == null) {
            throw new RuntimeException("Cannot update " + this.getClass().getName());
        } else {
            Log.debug("Entity", "insert " + table + ": " + cv);
            SQLiteDatabase db = ctx.openDatabase();
            long row = db.replace(table, null, cv);
            if (row == -1L) {
                throw new RuntimeException("Cannot create " + this.getClass().getName());
            } else {
                ctx.putEntity(table, row, this);
            }
        }
    }

    @Override
    public void delete() {
        // Deletes this user's session row, matched on user_id.
        this.deleteRow("tRA_SecSession", "user_id");
    }

    @Override
    public String toString() {
        // Shows only the user id and the end time, for example user_id=5, session_end_uts=null
        // when no end is set.
        return "user_id=" + this.rowId + ", session_end_uts=" + this.sessionEnd;
    }

    @Override
    public void loadFromBundle(Bundle src, boolean includeId) {
        // Reads through ValueSource instead of ContainerUtil and has no error handling; the
        // timestamps arrive as strings and are parsed by Format.sqlDate.
        ValueSource vs = new ValueSource(src);
        if (includeId) {
            this.rowId = vs.getLong("user_id");
        }

        this.sessionStart = Format.sqlDate(vs.getString("session_start_uts"));
        this.sessionEnd = Format.sqlDate(vs.getString("session_end_uts"));
    }

    @Override
    public void loadFromCursor(Cursor src) {
        // Reads the columns straight from the cursor, taking the dates through
        // CursorValues.readDate.
        this.rowId = src.getLong(src.getColumnIndex("user_id"));
        this.sessionStart = CursorValues.readDate(src, "session_start_uts");
        this.sessionEnd = CursorValues.readDate(src, "session_end_uts");
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean all, boolean sent) {
        try {
            // user_id is written only when all is true; the two dates are always written in
            // Format.sqlDate string form.
            if (all) {
                values.put("user_id", this.rowId);
            }

            values.put("session_start_uts", Format.sqlDate(this.sessionStart));
            values.put("session_end_uts", Format.sqlDate(this.sessionEnd));
        } catch (JSONException e) {
            Log.errorWithThrowable("Entity", e.getMessage(), e);
        }

    }

    @Override
    public void save() {
        // Passes true to toContainer, where the other entities in this package pass false, then
        // writes through the overridden upsertRow, which needs rowId to be set.
        ContentValues cv = new ContentValues();
        this.toContainer(cv, true);
        this.upsertRow("tRA_SecSession", "user_id", cv);
    }
}
