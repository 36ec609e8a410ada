package app.model;

import db.DbSession;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Base for records that are exchanged with the cloud. syncStatus mirrors the row's sync_status
 * column: WORK while edited, READY when it is to be sent, SENT once the cloud has it.
 */
public class SyncableEntity extends Entity {

    public SyncStatus syncStatus;

    /**
     * Removes the row because the cloud deleted it. Unlike deleteRow, an unsaved entity or a row
     * that is already gone is no error: the wanted state is reached either way.
     */
    protected void deleteRecord(String table, String rowIdName) {
        if (rowId == null) {
            return;
        }
        DbSession session = DbSession.getSession();
        session.removeEntity(table, rowId);
        Log.debug("SyncableEntity", "delete synced " + table + ": " + rowId);
        session.openDatabase().delete(table, rowIdName + "=?", new String[]{String.valueOf(rowId)});
    }
}
