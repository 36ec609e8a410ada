package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import app.db.DbSession;
import app.util.ParamContainer;

/** Base Entity class. Does not contain mandatory fields, like a remote ID. For those, <b>Syncable base class</b> must be used.
 * Contains primitive save/update/query/delete logic, in addition to INSERT/UPDATE/DELETE methods (for related entities).
 */
public class Entity {

	public Long entityId;

	// QUERY
	protected static <E extends Entity> E findById(String table, String idField, Class<E> entityType, long id) {
		DbSession session = DbSession.getSession();
		Entity entity = session.getEntity(table, id);
		if (entity == null) {
			String query = "SELECT * FROM " + table + " WHERE " + idField + "=" + id;
			Cursor c = session.openDatabase().rawQuery(query, null);
			if (c.moveToFirst()) {
				entity = createEntity(entityType);
				entity.loadFromCursor(c);
				session.putEntity(table, entity.entityId, entity);
			}
			c.close();
		}
		return (E)entity;
	}

	protected static <E extends Entity> E findByField(String table, String idField, String storedField, Class<E> entityType, String fieldValue) {
		String query = "SELECT * FROM " + table + " WHERE "
				+ storedField + " = ?";
		return queryFirst(table, idField, entityType, query, new String[]{fieldValue});
	}

	protected static <E extends Entity> E createEntity(Class<E> entityType) {
		E entity = null;
		try {
			entity = entityType.newInstance();
		} catch (Exception e) {
			Log.debugWithThrowable("Entity", "Error creating new entity", e);
			throw new RuntimeException("Base._get cannot instantiate entity " + entityType);
		}
		return entity;
	}

	protected static <E extends Entity> EntityList<E> queryList(String table,
																			 String idField, Class<E> entityType, String query, String[] params) {
		EntityList<E> result = new EntityList<E>();
		DbSession session = DbSession.getSession();
		Cursor cursor = session.openDatabase().rawQuery(query, params);
		try {
			for (boolean entityExists = cursor.moveToFirst(); entityExists; entityExists = cursor
                    .moveToNext()) {
				Entity entity = session.getEntity(table, cursor.getLong(cursor
						.getColumnIndex(idField)));
				if (entity == null) {
					entity = createEntity(entityType);
					entity.loadFromCursor(cursor);
					session.putEntity(table, entity.entityId, entity);
				}
				result.addEntity(entity);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	protected static <E extends Entity> E queryFirst(String table, String idField,
			Class<E> entityType, String query, String[] params) {
		E entity = null;
		DbSession session = DbSession.getSession();
		Cursor c = session.openDatabase().rawQuery(query, params);
		try {
			if (c.moveToFirst()) {
				entity = (E) session.getEntity(table, c.getLong(c
						.getColumnIndex(idField)));
				if (entity == null)

				{
					entity = createEntity(entityType);
					entity.loadFromCursor(c);
					session.putEntity(table, entity.entityId, entity);
				}
			}
		} finally {
			c.close();
		}
		return entity;
	}

	protected static <T> T queryUrl(String query) {
		T result = (T) new String();
		DbSession session = DbSession.getSession();
		Cursor c = session.openDatabase().rawQuery(query, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = (T) c
						.getString(c.getColumnIndex("url"));
			} else {
				result = (T) "error";
			}
		} finally {
			c.close();
		}
		return result;
	}

    /** Each table should implement a save() method to persistantly store itself in the database.*/
    public void save() {
		throw new RuntimeException("Entity must override save() method");
	}

    /** Saves an entity in a transaction*/
    public void saveInTransaction() {
		DbSession.beginTransaction();
		try {
            save();
			DbSession.setSuccessful();
		} finally {
			DbSession.endTransaction();
		}
	}

    /** Each table should implement a saveRelation() method to save inside link-relations.*/
    public void saveRelation(Long linkedId) {
		throw new RuntimeException("Entity must override saveRelation() method");
	}

    /** Each table should implement a saveRelation() method to save inside link-relations in a transaction.*/
    public void saveRelationInTransaction(Long linkedId) {
		DbSession.beginTransaction();
		try {
            saveRelation(linkedId);
			DbSession.setSuccessful();
		} finally {
			DbSession.endTransaction();
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (!(other instanceof Entity))
			return false;
		Entity comparator = (Entity) other;
		if (entityId == null) {
			if (comparator.entityId != null)
				return false;
		} else if (!entityId.equals(comparator.entityId))
			return false;
		return true;
	}

    // SAVE/INSERT/DELETE

	/** Saves entity row in sqlite database. Throws a <strong>RunTimeException</strong> ("Cannot update/create") if no row exists/created.*/
	void saveRow(String table, String idField, ContentValues values) {
		DbSession session = DbSession.getSession();
        if(entityId == null) {
			Log.debug("Entity", "insert " + table+": "+values);
			long insertedId = session.openDatabase().insertOrThrow(table, null, values);
			if (insertedId == -1) {
				throw new RuntimeException("Cannot create " + this.getClass().getName());
			}
			entityId = insertedId;
			session.putEntity(table, insertedId, this);
		} else {
			Log.debug("Entity", "update "+table+": " + entityId+", "+values);
			int updatedCount = session.openDatabase().update(table, values, idField
                                + "=" + entityId, null);
			if (updatedCount != 1) {
				throw new RuntimeException("Cannot update " + this.getClass().getName());
			}
			session.putEntity(table, entityId, this);
		}
	}

	/** Row deleting. A null id is only reported; throws a <strong>RunTimeException</strong> ("Cannot delete") if delete count != 1*/
	void deleteRow(String table, String idField) {
		DbSession session = null;

		if (this.entityId == null) {

			String nullableObjInfoToLog = "Object details: ";
			try {
                ContentValues cv = new ContentValues();
                this.putToValues(cv,true);
                nullableObjInfoToLog = "Object details: " + cv.toString();
			} catch (Throwable e) {
				// No objects loaded yet?
			}
			Log.logStackTrace("Entity");
			CrashReporter.reportMessage("Deleting Entity with null id: " + table, nullableObjInfoToLog);
			return;

		} else {
			session = DbSession.getSession();
            session.removeEntity(table, entityId);
		}

		Log.debug("Entity", "delete "+table+": " + entityId);
		int deleteCount = session.openDatabase().delete(
                table,
                idField + "=" + entityId,
                null);
		if (deleteCount != 1) {
            throw new RuntimeException("Cannot delete " + this.getClass().getName());
		}
	}
	/**
	 * Deletes all rows of a linking table that reference this entity.
	 * Throws a <strong>RunTimeException</strong> if the id is null.
	 *
	 * @return number of deleted rows
	 */
	int deleteAllRelations(String table, String idField) {
		DbSession session = null;
		int result = 0;

		if (this.entityId == null) {
			throw new RuntimeException("Cannot delete null relation " + this.getClass().getName());
		} else {
			session = DbSession.getSession();
		}

		Log.debug("Entity", "delete all relations "+table+": " + entityId);
        result = session.openDatabase().delete(
                table,
                idField + "=?",
                new String[]{String.valueOf(entityId)});

		return result;
	}
	/** Row deleting mechanism for linking tables.
     * Throws a <strong>RunTimeException</strong> ("Cannot delete relation") if id is null or delete count != 1*/
	void deleteRelationRow(String table, String idField, String leftFieldName, String rightFieldName, Long rightId) {
		DbSession session = null;

		if (this.entityId == null || rightId == null) {
			throw new RuntimeException("Cannot delete null relation " + this.getClass().getName());
		} else {
			session = DbSession.getSession();
		}

		Log.debug("Entity", "delete relation "+table+": " + entityId + "," + rightId);
        int deleteCount = session.openDatabase().delete(
                table,
                leftFieldName + "=" + entityId + " AND " + rightFieldName + "=" + rightId,
                null);
        if (deleteCount != 1) {
            throw new RuntimeException("Cannot delete relation " + this.getClass().getName());
        }
	}

	/** Row inserting mechanism for linking tables.
     * Throws a <strong>RunTimeException</strong> if an id is null or the row cannot be created*/
	void insertRelationRow(String table, String idField, String leftFieldName, String rightFieldName, Long rightId) {
		if (this.entityId == null || rightId == null) {
			throw new RuntimeException("Cannot insert null relation " + this.getClass().getName());
		}
		DbSession session = DbSession.getSession();

		Log.debug("Entity", "insert relation " + table + " relation: " + entityId + "," + rightId);
		ContentValues values = new ContentValues();
		values.put(leftFieldName, entityId);
		values.put(rightFieldName, rightId);
		if (session.openDatabase().insertOrThrow(table, null, values) == -1L) {
			throw new RuntimeException("Cannot create relation " + this.getClass().getName());
		}
	}

    public void delete() {
        throw new RuntimeException("Entity must override delete() method");
    }
    /** Delete entity in database transaction context.*/
	public void deleteInTransaction() {
		DbSession.beginTransaction();
		try {
            delete();
			DbSession.setSuccessful();
		} finally {
			DbSession.endTransaction();
		}
	}
    /** Each table should implement a deleteRelation() method to delete link-relations. */
    public void deleteRelation(Long linkedId) {
        throw new RuntimeException("Entity must override deleteRelation() method");
    }

    /** Each table should implement a delete relation() method to delete inside link-relations in DB transaction context.*/
    public void deleteRelationInTransaction(Long linkedId) {
        DbSession.beginTransaction();
        try {
            deleteRelation(linkedId);
            DbSession.setSuccessful();
        } finally {
            DbSession.endTransaction();
        }
    }

	// Pre-Insert utils

    /**
     * Returns the entity ID, saving the entity first if it has none.
     */
    public Long getOrCreateId() {
        if (entityId == null) {
            try {
                save();
            } catch (RuntimeException e) {
                throw new RuntimeException("Cannot generate ID because save has failed. Probably not all data is prepared for save: " + e, e);
            }
        }
        return entityId;
    }

	// Load/Save/Update fields

    /** Each table should implement a loadFromBundle() method, to load its fields from a bundle.
     * */
    public void loadFromBundle(Bundle fields, boolean withId) {
		throw new RuntimeException("Entity must override loadFromBundle() method");
	}

    /** Loads the fields from a cursor row.*/
    public void loadFromCursor(Cursor cursor) {
		throw new RuntimeException("Entity must override loadFromCursor() method");
	}

    /** Writes the fields into a ContentValues database object.*/
    public void putToValues(ContentValues values, boolean withId) {
        putToContainer(new ParamContainer(values), withId, false);
	}

    /** Writes the fields into a bundle.*/
    public void putToBundle(Bundle fields, boolean withId) {
        putToContainer(new ParamContainer(fields), withId, true);
	}

	protected void putToContainer(ParamContainer writer, boolean withId,
			boolean save) {
		throw new RuntimeException("Entity must override putToContainer() method");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((entityId == null) ? 0 : entityId.hashCode());
		return result;
	}

}
