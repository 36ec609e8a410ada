/*
 * Base class giving entities persistence over the database held by DbSession. Subclasses override
 * save, delete, loadFromCursor and the other hooks, each of which throws here, and build them from
 * the package-level _save, _delete and relation helpers. Loaders first look up the session cache
 * by table and id and build a new instance from the cursor only when none is cached, then cache
 * it, so repeated lookups return the cached object. The AndCommit methods wrap one operation in a
 * DbSession transaction; the bare methods open none themselves.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.util.ContainerUtil;

public class Entity {
	public static final String LOG = "Entity";

	public Long id;

	/**
	 * Every hook below throws until a subclass overrides it, so a missing override fails at run
	 * time, not at compile time.
	 */
	public DbSchema<?> getSchema() {
		throw new RuntimeException("Entity must override getSchema() method");
	}

	public void save() {
		throw new RuntimeException("Entity must override save() method");
	}

	public void delete() {
		throw new RuntimeException("Entity must override delete() method");
	}

	public void loadFromCursor(Cursor cursor) {
		throw new RuntimeException("Entity must override loadFromCursor() method");
	}

	protected void putToContainer(ContainerUtil data, boolean putId, boolean putRelations) {
		throw new RuntimeException("Entity must override putToContainer() method");
	}

	public void loadFromBundle(Bundle bundle, boolean putId) {
		throw new RuntimeException("Entity must override loadFromBundle() method");
	}

	public void saveRelation(Long relationId) {
		throw new RuntimeException("Entity must override saveRelation() method");
	}

	public void deleteRelation(Long relationId) {
		throw new RuntimeException("Entity must override deleteRelation() method");
	}

	/**
	 * Content values are written without relations (putRelations false), while putToBundle passes
	 * true.
	 */
	public void putContentValues(ContentValues dest, boolean putId) {
		ContainerUtil wrapper = new ContainerUtil(dest);
		putToContainer(wrapper, putId, false);
	}

	public void putToBundle(Bundle data, boolean putId) {
		ContainerUtil wrapper = new ContainerUtil(data);
		putToContainer(wrapper, putId, true);
	}

	/**
	 * For a new entity, save() inserts the row and _save stores the generated id; an existing id
	 * is returned without touching the database. A failed save is rethrown with its cause kept.
	 */
	public Long getOrMakeId() {
		if (id == null) {
			try {
				save();
			} catch (RuntimeException ex) {
				throw new RuntimeException("Cannot generate ID because save has failed. Probably not all data is prepared for save: " + ex, ex);
			}
		}
		return id;
	}

	public void saveAndCommit() {
		// success() is reached only if the operation returns without throwing, and end() runs in
		// every case, so the session is closed even on failure.
		DbSession.begin();
		try {
			save();
			DbSession.success();
		} finally {
			DbSession.end();
		}
	}

	public void deleteAndCommit() {
		DbSession.begin();
		try {
			delete();
			DbSession.success();
		} finally {
			DbSession.end();
		}
	}

	public void saveRelationAndCommit(Long relationId) {
		DbSession.begin();
		try {
			saveRelation(relationId);
			DbSession.success();
		} finally {
			DbSession.end();
		}
	}

	public void deleteRelationAndCommit(Long relationId) {
		DbSession.begin();
		try {
			deleteRelation(relationId);
			DbSession.success();
		} finally {
			DbSession.end();
		}
	}

	void _delete(String tableName, String idColumn) {
		// A null id deletes nothing and throws nothing; the stack is logged and the entity's
		// values are reported instead.
		if (id == null) {
			String details = "Object details: ";
			try {
				// Building the details calls the subclass's putToContainer, which may throw; any
				// Throwable is ignored so the report is still sent.
				ContentValues cv = new ContentValues();
				this.putContentValues(cv, true);
				details += cv;
			} catch (Throwable t) {
				// do nothing.
			}
			Log.logStackTrace(LOG);
			CrashReporter.reportMessage("Deleting Entity with null id: " + tableName, details);
		} else {
			DbSession s = DbSession.getSession();
			// The entity leaves the session cache before its row is deleted.
			s.removeEntity(tableName, id);
			Log.debug(LOG, "delete " + tableName + ": " + id);

			int nDeleted = s.soloDb().delete(tableName, idColumn + "=" + id, null);
			// Exactly one row must be removed; zero or several deleted rows raise an exception.
			if (nDeleted != 1) {
				throw new RuntimeException("Cannot delete " + getClass().getName());
			}
		}
	}

	void _deleteRelation(String tableName, String relatedTableName, String idColumn, String relatedIdColumn, Long relationId) {
		// Both sides of the pair must have ids; a null on either side throws before any database
		// access.
		if (this.id == null || relationId == null) {
			throw new RuntimeException("Cannot delete null relation " + getClass().getName());
		}
		DbSession s = DbSession.getSession();
		Log.debug(LOG, "delete relation " + tableName + ": " + this.id + "," + relationId);

		// The pair must match exactly one row, so deleting an absent pair throws.
		int n = s.soloDb().delete(tableName, idColumn + "=" + this.id + " AND " + relatedIdColumn + "=" + relationId, null);
		if (n != 1) {
			throw new RuntimeException("Cannot delete relation " + getClass().getName());
		}
	}

	int _deleteAllRelations(String tableName, String idColumn) {
		if (this.id == null) {
			throw new RuntimeException("Cannot delete null relation " + getClass().getName());
		}
		DbSession s = DbSession.getSession();
		Log.debug(LOG, "delete all relations " + tableName + ": " + this.id);

		// Returns the number of rows removed; unlike _delete, zero is not an error here.
		int nDeleted = s.soloDb().delete(tableName, idColumn + "=?", new String[] { String.valueOf(this.id) });
		return nDeleted;
	}

	void _save(String tableName, String idColumn, ContentValues cv) {
		DbSession s = DbSession.getSession();

		// A null id selects an insert, otherwise an update by the id column; in both branches the
		// entity is then cached under its id.
		if (this.id == null) {
			Log.debug(LOG, "insert " + tableName + ": " + cv);
			long id = s.soloDb().insertOrThrow(tableName, null, cv);
			if (id == -1) {
				throw new RuntimeException("Cannot create " + getClass().getName());
			}
			// The generated row id becomes this.id, so a later save of the same object updates
			// this row instead of inserting again.
			this.id = id;
			s.putEntity(tableName, id, this);
		} else {
			Log.debug(LOG, "update " + tableName + ": " + this.id + ", " + cv);
			int n = s.soloDb().update(tableName, cv, idColumn + "=" + id, null);
			// The update must hit exactly one row; if the row has been removed, this throws.
			if (n != 1) {
				throw new RuntimeException("Cannot update " + getClass().getName());
			}
			s.putEntity(tableName, id, this);
		}
	}

	void _saveRelation(String tableName, String relatedTableName, String idColumn, String relatedIdColumn, Long relationId) {
		if (this.id == null || relationId == null) {
			throw new RuntimeException("Cannot insert null relation " + getClass().getName());
		}
		DbSession s = DbSession.getSession();
		Log.debug(LOG, "insert relation " + tableName + " relation: " + this.id + "," + relationId);

		ContentValues cv = new ContentValues();
		// The new row holds only the two ids, this entity's under idColumn and the related one
		// under relatedIdColumn.
		cv.put(idColumn, this.id);
		cv.put(relatedIdColumn, relationId);

		long relation = s.soloDb().insertOrThrow(tableName, null, cv);
		if (relation == -1) {
			throw new RuntimeException("Cannot create relation " + getClass().getName());
		}
	}

	/**
	 * Returns the cached instance when there is one; otherwise reads the row and caches it,
	 * returning null when no row has that id.
	 */
	protected static <E extends Entity> E _get(String tableName, String idColumn, Class<E> entityClass, long id) {
		DbSession s = DbSession.getSession();
		E entry = s.getEntity(tableName, id);
		if (entry != null) {
			return entry;
		}
		String query = "SELECT * FROM " + tableName + " WHERE " + idColumn + "=" + id;
		Cursor c = s.soloDb().rawQuery(query, null);
		if (c.moveToFirst()) {
			entry = _newEntity(entityClass);
			entry.loadFromCursor(c);
			s.putEntity(tableName, entry.id, entry);
		}
		c.close();
		return entry;
	}

	protected static <E extends Entity> E _getByUid(String tableName, String idColumn, String uidColumn, Class<E> entityClass,
	                                                String uid) {
		String query = "SELECT * FROM " + tableName + " WHERE " + uidColumn + " = ?";
		String[] params = { uid };
		E entry = _queryFirst(tableName, idColumn, entityClass, query, params);
		return entry;
	}

	/**
	 * Needs a no-argument constructor that reflection can call; any failure is logged and rethrown
	 * as a RuntimeException.
	 */
	protected static <E extends Entity> E _newEntity(Class<E> entityClass) {
		try {
			return entityClass.newInstance();
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Error creating new entity", e);
			throw new RuntimeException("Base._get cannot instantiate entity " + entityClass);
		}
	}

	protected static <E extends Entity> E _queryFirst(String tableName, String idColumn, Class<E> entityClass, String query,
	                                                  String[] params) {
		DbSession s = DbSession.getSession();
		Cursor c = s.soloDb().rawQuery(query, params);
		E entry = null;
		try {
			// Only the first row is used. Its id column selects a cached instance, and when one is
			// cached, the cursor's values are not applied to it.
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex(idColumn));
				entry = s.getEntity(tableName, id);
				if (entry == null) {
					entry = _newEntity(entityClass);
					entry.loadFromCursor(c);
					s.putEntity(tableName, entry.id, entry);
				}
			}
		} finally {
			c.close();
		}
		return entry;
	}

	protected static <T> T _queryOne(String query) {
		String result = new String();
		DbSession s = DbSession.getSession();
		Cursor c = s.soloDb().rawQuery(query, null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();

				// Ask the Cursor for the index of the column named "url" in the result
				int urlColumn = c.getColumnIndex("url");
				result = c.getString(urlColumn);
			} else {
				result = "error";
			}
		} finally {
			c.close();
		}
		return (T) result;
	}

	protected static <E extends Entity> EntityList<E> _queryAll(String tableName, String idColumn, Class<E> entityClass, String query,
	                                                            String[] params) {
		EntityList<E> entries = new EntityList<>();
		DbSession s = DbSession.getSession();
		Cursor c = s.soloDb().rawQuery(query, params);
		try {
			// Each row is matched by its id column to a cached instance or loaded and cached; rows
			// keep cursor order, and an empty result gives an empty list.
			for (boolean b = c.moveToFirst(); b; b = c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex(idColumn));
				E entry = s.getEntity(tableName, id);
				if (entry == null) {
					entry = _newEntity(entityClass);
					entry.loadFromCursor(c);
					s.putEntity(tableName, entry.id, entry);
				}
				entries.addEntity(entry);
			}
		} finally {
			c.close();
		}
		return entries;
	}

	@Override
	public int hashCode() {
		// Depends only on id: null gives 31, and id 5 gives 31*1+5=36.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// instanceof lets instances of different Entity subclasses with the same id compare equal
		// here, and two entities with null ids are equal.
		if (!(obj instanceof Entity)) return false;
		Entity other = (Entity) obj;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		return true;
	}

}
