/*
 * Persists login sessions in tRA_SecSession, keyed by user_id, with start and end times stored as
 * SQL date strings. It fills itself directly from cursor columns and a BundleUtil, and overrides
 * _save to use replace, so a row that conflicts on its key is overwritten rather than updated.
 * get() expects the table to hold a single session, and getEndTsRelative derives an expiry from
 * the start time and a configured maximum duration. deleteAll clears the cached entities and the
 * rows inside one DbSession transaction.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class Session extends Entity
{
	public final static String ID = "user_id";
	public final static String TABLE = "tRA_SecSession";

	// fields
    public Date session_start_uts;
	public Date session_end_uts;
	
	public static Session get(long id)
	{
		return _get(TABLE, ID, Session.class, id);
	}
	
	/**
	 * Returns null unless the table holds exactly one row, so with zero rows or with two the
	 * caller gets null rather than a pick.
	 */
	public static Session get()
	{
		ArrayList<Session> sessions = query();
		if (sessions == null || sessions.size() != 1)
			return null;
		return sessions.get(0);
	}

	public void loadFromCursor(Cursor c)
	{
		id = c.getLong(c.getColumnIndex(ID));
		session_start_uts = DbUtil.getDate(c, "session_start_uts");
		session_end_uts = DbUtil.getDate(c, "session_end_uts");
	}

	/**
	 * The multiplication treats the setting as minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms
	 * added to the start. The stored end time plays no part here, and a null start gives null.
	 */
	public Date getEndTsRelative()
	{
		Integer maxSessionDuration = AppSettings.getMaxSessionDuration();
		if (session_start_uts == null)
			return null;
		return new Date(session_start_uts.getTime() + maxSessionDuration * 60 * 1000);
	}

	/**
	 * Both dates go through Format.sqlDate, so they are stored as the strings that loadFromBundle
	 * parses back with the same helper.
	 */
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations)
	{
		try
		{
			if (includeId) values.put("user_id", id);
			values.put("session_start_uts", Format.sqlDate(session_start_uts));
			values.put("session_end_uts", Format.sqlDate(session_end_uts));
		}
		catch (JSONException e)
		{
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
	}

	public void loadFromBundle(Bundle values, boolean includeId)
	{
		BundleUtil b = new BundleUtil(values);
		if (includeId)
			this.id = b.getLong("user_id");
		this.session_start_uts = Format.sqlDate(b.getString("session_start_uts"));
		this.session_end_uts = Format.sqlDate(b.getString("session_end_uts"));
	}

	public void save()
	{
		ContentValues values = new ContentValues();
		putContentValues(values, true);
		_save( TABLE, ID, values );
	}

	/**
	 * Inserts, or replaces the row that has the same key. The id, which is user_id, must already
	 * be set, and save() passes true so it is in the values.
	 */
	void _save(String tableName, String idCol, ContentValues values)
	{
		DbSession dbSession = DbSession.getSession();

		if (id == null)
			throw new RuntimeException("Cannot update " + this.getClass().getName());

		Log.debug("Entity", "insert " + tableName + ": " + values);
		// replace returns the new row id, or -1 on failure. That row id, not user_id, is the key
		// the entity is cached under in the DbSession.
		long result = dbSession.soloDb().replace(tableName, null, values);
		if (result == -1)
			throw new RuntimeException("Cannot create " + this.getClass().getName());

		dbSession.putEntity(tableName, result, this);
	}
	
	public void delete()
	{
		_delete( TABLE, ID );
	}

	/**
	 * success() is reached only when _deleteAll returns normally, so when it throws, end() runs
	 * without it.
	 */
	public static void deleteAll()
	{
		DbSession.begin();
		try
		{
			_deleteAll();
			DbSession.success();
		}
		finally
		{
			DbSession.end();
		}
	}
	
	private static void _deleteAll()
	{
		DbSession dbSession = DbSession.getSession();
		
		//Query all objects to ensure we delete the same count
		ArrayList<Session> allSessions = query();
		// Each cached entity is dropped from the DbSession under the id read from the table before
		// the rows themselves are deleted.
		for (Session s : allSessions)
		{
			dbSession.removeEntity(TABLE, s.id);
			Log.debug("Entity", "delete " + TABLE + ": " + s.id);
		}
		
		//Delete table contents
		int numRows = dbSession.soloDb().delete(TABLE, null, null);
		// A delete with a null where clause removes every row and returns their count. Any count
		// other than the one just queried, such as 3 queried but 4 deleted, ends in an exception.
		if (numRows != allSessions.size())
			throw new RuntimeException("Cannot empty table " + TABLE);
	}

	private final static String QUERY_ALL = "SELECT * FROM " + TABLE + "";
	public static ArrayList<Session> query()
	{
		return _queryAll(TABLE, ID, Session.class, QUERY_ALL, null);
	}

	@Override
	public String toString()
	{
		// Shows only the id and the end time; the start time is left out.
		return ID + "=" + id
		+ ", session_end_uts=" + session_end_uts;
	}
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((session_end_uts == null) ? 0 : session_end_uts.hashCode());
		result = prime * result + ((session_start_uts == null) ? 0 : session_start_uts.hashCode());
		return result;
	}
	/**
	 * Compares start and end times after super.equals, a null matching only null. These are the
	 * same two fields hashCode folds in.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Session))
			return false;
		Session other = (Session) obj;
		if (session_end_uts == null)
		{
			if (other.session_end_uts != null)
				return false;
		}
		else if (!session_end_uts.equals(other.session_end_uts))
			return false;
		if (session_start_uts == null)
		{
			if (other.session_start_uts != null)
				return false;
		}
		else if (!session_start_uts.equals(other.session_start_uts))
			return false;
		return true;
	}
}
