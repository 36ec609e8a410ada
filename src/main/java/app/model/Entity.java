/*
 * Base class for records stored in SQLite through the current DbSession. Static finders run SQL,
 * build instances by reflection and fill them with loadFromCursor. Each loaded or saved instance
 * is registered with the session under its table name and row id, so later lookups of that id
 * return the same object. Instance helpers insert, update and delete rows and link rows, keeping
 * that registry in step. Subclasses supply save, delete, loadFromCursor, loadFromBundle and
 * putToContainer, whose base versions throw. The InTransaction wrappers run one of these between
 * beginTransaction2 and endTransaction2 and mark success only when it returns normally.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.util.ContainerUtil;

import db.DbSession;

import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

public class Entity {

    /**
     * Primary key of the row, null until the entity is inserted. upsertRow uses the null to choose
     * insert over update, and equals and hashCode use this value as identity.
     */
    public Long rowId;

    /**
     * The first argument is the table name, used both in FROM and as the session key. An instance
     * the session already holds for entityId is returned without touching the database. Otherwise
     * the first matching row is loaded and registered, and null comes back when no row matches.
     */
    protected static <E extends Entity> E findById(String sql, String idColumn, Class<E> entityClass, long entityId) {
        DbSession session = DbSession.getSession();
        @SuppressWarnings("unchecked")
        E entity = (E) session.getEntity(sql, entityId);

        if (entity != null) {
            return entity;
        }

        String query = "SELECT * FROM " + sql + " WHERE " + idColumn + "=" + entityId;

        Cursor cursor = session.openDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            entity = newInstance(entityClass);
            entity.loadFromCursor(cursor);
            // Registered under the id read from the row, so a later findById or queryList for that
            // id returns this same instance.
            session.putEntity(sql, entity.rowId, entity);
        }
        cursor.close();

        return entity;
    }

    /**
     * Only value is bound as a parameter; the column name becomes part of the SQL text. Returns
     * the first matching entity or null, through queryFirst.
     */
    protected static <E extends Entity> E findByColumn(String sql, String idColumn, String columnName, Class<E> entityClass, String value) {
        String query = "SELECT * FROM " + sql + " WHERE " + columnName + " = ?";
        return queryFirst(sql, idColumn, entityClass, query, new String[]{value});
    }

    /**
     * entityClass needs an accessible no-argument constructor. Any reflection failure is logged
     * and rethrown unchecked, so callers never receive null.
     */
    protected static <E extends Entity> E newInstance(Class<E> entityClass) {
        E entity = null;
        try {
            entity = entityClass.newInstance();
        } catch (Exception e) {
            Log.debugWithThrowable("Entity", "Error creating new entity", e);
            throw new RuntimeException("Base._get cannot instantiate entity " + entityClass);
        }
        return entity;
    }

    /**
     * Walks every row of the caller's query with params bound. For each row whose id the session
     * already holds, that instance is reused and the cursor values are not loaded into it, so
     * in-memory state wins. An empty result gives an empty list, never null.
     */
    protected static <E extends Entity> EntityList<E> queryList(String sql, String idColumn, Class<E> entityClass, String query, String... params) {
        EntityList<E> entities = new EntityList<E>();
        DbSession session = DbSession.getSession();

        Cursor cursor = session.openDatabase().rawQuery(query, params);
        try {
            // moveToFirst opens the walk and moveToNext returns false after the last row, which
            // ends the loop; zero rows skip the body entirely.
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                E entity;
                // The query must select idColumn; getColumnIndex gives -1 for a column that is not
                // in the result.
                long id = cursor.getLong(cursor.getColumnIndex(idColumn));
                entity = (E) session.getEntity(sql, id);
                if (entity == null) {
                    entity = newInstance(entityClass);
                    entity.loadFromCursor(cursor);
                    session.putEntity(sql, entity.rowId, entity);
                }
                entities.addEntity(entity);
            }
        } finally {
            // Closed in finally, so the cursor is released even when loadFromCursor or newInstance
            // throws.
            cursor.close();
        }
        return entities;
    }

    /**
     * Same look-up-or-load step as queryList, applied to the first row only; returns null when the
     * query yields no rows.
     */
    protected static <E extends Entity> E queryFirst(String sql, String idColumn, Class<E> entityClass, String query, String... params) {
        DbSession session = DbSession.getSession();

        E entity = null;
        Cursor cursor = session.openDatabase().rawQuery(query, params);
        try {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(idColumn));
                entity = (E) session.getEntity(sql, id);
                if (entity == null) {
                    entity = newInstance(entityClass);
                    entity.loadFromCursor(cursor);
                    session.putEntity(sql, entity.rowId, entity);
                }
            }
        } finally {
            cursor.close();
        }
        return entity;
    }

    /**
     * Reads the url column of the first row. When the query returns no rows the result is the
     * literal "error" rather than null, and the value is cast to the caller's type parameter.
     */
    protected static <string> string queryUrl(String query) {
        String valueColumn = "url";

        String result = new String();
        DbSession session = DbSession.getSession();

        Cursor cursor = session.openDatabase().rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(valueColumn));
            } else {
                result = "error";
            }
        } finally {
            cursor.close();
        }

        return (string) result;
    }

    /**
     * If save throws, markTransactionSuccessful is skipped, but the finally still ends the
     * transaction before the exception propagates.
     */
    public void saveInTransaction() {
        DbSession.beginTransaction2();
        try {
            save();
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Base version always throws; only subclasses that store relations can use
     * saveRelationInTransaction.
     */
    public void saveRelation2(Long id) {
        throw new RuntimeException("Entity must override saveRelation() method");
    }

    public void saveRelationInTransaction(Long id) {
        DbSession.beginTransaction2();
        try {
            saveRelation2(id);
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * A null rowId means the entity was never inserted: its field values and a stack trace are
     * reported and the method returns without touching the database. Otherwise the entity leaves
     * the session first, then the row is deleted by id, and anything other than exactly one
     * deleted row throws.
     */
    void deleteRow(String table, String rowIdName) {

        // rowId can be null here
        if (rowId == null) {
            String details = "Object details: ";
            // toContainer may itself throw on a half-built entity; the failure is dropped so the
            // report still goes out with just the prefix.
            try {
                ContentValues values = new ContentValues();
                toContainer(values, true);
                details += values;
            } catch (Throwable ignored) { }

            Log.logStackTrace("Entity");
            // report, but do not throw
            CrashReporter.reportMessage("Deleting Entity with null id: " + table, details);
            return;
        }

        DbSession session = DbSession.getSession();
        // Removed before the delete runs, so even when the delete throws the session no longer
        // returns this instance.
        session.removeEntity(table, rowId);
        Log.debug("Entity", "delete " + table + ": " + rowId);
        int rows = session.openDatabase().delete(table, rowIdName + "=" + rowId, null);
        if (rows != 1) {
            throw new RuntimeException("Cannot delete " + getClass().getName());
        }
    }

    /**
     * Identity is rowId alone. Two unsaved entities (both null) are equal, and instances of
     * different Entity subclasses with the same id are equal here.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Entity)) {
            return false;
        }

        Entity other = (Entity) obj;

        if (rowId == null) {
            if (other.rowId != null) {
                return false;
            }
        } else if (!rowId.equals(other.rowId)) {
            return false;
        }

        return true;
    }

    /**
     * Removes every row in table whose refName equals this rowId, with the id bound as a
     * parameter. Returns the count, which may be zero, and leaves the session registry untouched.
     */
    int deleteAllRelations(String table, String refName) {
        if (rowId == null) {
            throw new RuntimeException("Cannot delete null relation " + getClass().getName());
        }

        int rows;
        DbSession session = DbSession.getSession();
        Log.debug("Entity", "delete all relations " + table + ": " + rowId);
        rows = session.openDatabase().delete(table, refName + "=?", new String[]{String.valueOf(rowId)});
        return rows;
    }

    /**
     * Both ids must be set. The delete must remove exactly one row, otherwise it throws; for
     * example rowId 5 and id2 9 must match a single row with idName1=5 AND idName2=9.
     */
    void deleteRelationBetween(String table, String column, String idName1, String idName2, Long id2) {
        if ((rowId == null) || (id2 == null)) {
            throw new RuntimeException("Cannot delete null relation " + getClass().getName());
        }
        DbSession session = DbSession.getSession();
        Log.debug("Entity", "delete relation " + table + ": " + rowId + "," + id2);
        int rows = session.openDatabase().delete(table, idName1 + "=" + rowId + " AND " + idName2 + "=" + id2, null);
        if (rows != 1) {
            throw new RuntimeException("Cannot delete relation " + getClass().getName());
        }
    }

    /**
     * Consistent with equals because only rowId is hashed: 31 + rowId.hashCode(), or 31 for an
     * unsaved entity.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rowId == null) ? 0 : rowId.hashCode());
        return result;
    }

    /**
     * A null rowId means insert: the id returned by insertOrThrow becomes rowId and the entity is
     * registered. Otherwise the row with that id is updated, which must touch exactly one row or
     * it throws, and the session entry is refreshed with this instance. Callers in these files
     * build values with saveId false, so the id column is not among them.
     */
    void upsertRow(String table, String rowIdName, ContentValues values) {
        DbSession session = DbSession.getSession();
        if (rowId == null) {
            Log.debug("Entity", "insert " + table + ": " + values);
            // insertOrThrow throws SQLException on failure; the -1 check additionally covers a -1
            // return.
            long id = session.openDatabase().insertOrThrow(table, null, values);
            if (id == -1) {
                throw new RuntimeException("Cannot create " + getClass().getName());
            } else {
                rowId = id;
                session.putEntity(table, id, this);
            }
        } else {
            Log.debug("Entity", "update " + table + ": " + rowId + ", " + values);

	    int rows = session.openDatabase().update(table, values, rowIdName + "=" + rowId, null);
            if (rows != 1) {
                throw new RuntimeException("Cannot update " + getClass().getName());
            } else {
                session.putEntity(table, rowId, this);
            }
        }
    }

    /**
     * Adds one link row pairing idName1=rowId with idName2=id2. Both ids must exist, so the entity
     * has to be saved first, which getOrCreateId can do. No session registration happens for link
     * rows.
     */
    void insertRelationBetween(String table, String column, String idName1, String idName2, Long id2) {
        if ((rowId == null) || (id2 == null)) {
            throw new RuntimeException("Cannot insert null relation " + getClass().getName());
        }

        DbSession session = DbSession.getSession();
        Log.debug("Entity", "insert relation " + table + " relation: " + rowId + "," + id2);

        ContentValues values = new ContentValues();
        values.put(idName1, rowId);
        values.put(idName2, id2);
        long newId = session.openDatabase().insertOrThrow(table, null, values);
        if (newId == -1) {
            throw new RuntimeException("Cannot create relation " + getClass().getName());
        }
    }

    public void delete() {
        throw new RuntimeException("Entity must override delete() method");
    }

    /**
     * Same transaction pattern as saveInTransaction, wrapped around the subclass delete.
     */
    public void deleteInTransaction() {
        DbSession.beginTransaction2();
        try {
            delete();
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    public void deleteRelation2(Long id) {
        throw new RuntimeException("Entity must override deleteRelation() method");
    }

    public void deleteRelationInTransaction(Long id) {
        DbSession.beginTransaction2();
        try {
            deleteRelation2(id);
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Saves only when no id exists yet, relying on save to fill rowId as upsertRow does on insert.
     * A failed save is rethrown with a hint, keeping the original as its cause.
     */
    public Long getOrCreateId() {
        if (rowId == null) {
            try {
                save();
            } catch (RuntimeException e) {
                throw new RuntimeException("Cannot generate ID because save has failed. " +
                    "Probably not all data is prepared for save: " + e, e);
            }
        }
        return rowId;
    }

    public void loadFromBundle(Bundle bundle, boolean loadId) {
        throw new RuntimeException("Entity must override loadFromBundle() method");
    }

    public void loadFromCursor(Cursor cursor) {
        throw new RuntimeException("Entity must override loadFromCursor() method");
    }

    /**
     * Fills ContentValues through putToContainer with the third flag false; putToBundle takes the
     * same path with true.
     */
    public void toContainer(ContentValues values, boolean saveId) {
        ContainerUtil acc = new ContainerUtil(values);
        putToContainer(acc, saveId, false);
    }

    public void putToBundle(Bundle values, boolean saveId) {
        ContainerUtil acc = new ContainerUtil(values);
        putToContainer(acc, saveId, true);
    }

    protected void putToContainer(ContainerUtil acc, boolean fromLocalDB, boolean toPrivacyFilter) {
        throw new RuntimeException("Entity must override putToContainer() method");
    }

    /** Saves to db; subclasses must override.
     */
    public void save() {
        throw new RuntimeException("Entity must override save() method");
    }
}
