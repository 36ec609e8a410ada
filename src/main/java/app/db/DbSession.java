/*
 * Keeps one process-wide session that hands connection handling and transactions to db.DbSession
 * and adds an entity cache keyed by table and id, guarded by a private lock. Static helpers begin,
 * mark and end transactions through getSession(), and runInThread wraps a Runnable in one
 * transaction on a new thread. The file utilities export the database to external storage and make
 * an automatic backup copy that keeps a larger existing backup. They also restore a backup by
 * clearing settings and config, closing the session, and then overwriting the database file.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import app.entity.Entity;
import app.settings.ConfigController;
import app.util.FileUtil;
import app.util.WeakValueMap;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Manages the long-running database session for the application and keeps a
 * cache of entities by table and id.
 */
public class DbSession
{
	/**
	 * Guards entityCache; the cache methods synchronize on this object rather than on the session
	 * itself.
	 */
	private final Object lock = new Object();

	private String databaseName;

	private SQLiteDatabase database;

	private static DbSession instance;
	private static String TAG = "DbSession";

	/**
	 * Both flags only gate logging: traceThreads adds the thread and instance identity around
	 * transaction calls, and debugEnabled logs each cache operation.
	 */
	public static boolean traceThreads = false;
	public static boolean debugEnabled = false;

	private void logDebug(String msg)
	{
		if (debugEnabled)
		{
			Log.debug(TAG, msg);
		}
	}

	private void logThread(String log)
	{
		if (traceThreads)
		{
			Log.debug(TAG, Thread.currentThread() + ":" + System.identityHashCode(this) + ": " + log);
		}
	}

	public static String exportDatabase()
	{
		try
		{
			// The export goes to a subfolder named after the app in the external files directory,
			// using the database's own file name. The method returns the written path, a short
			// message or the exception text, and never throws.
			File sd = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), PantheonRAApplication.getAppName());
			sd.mkdirs();
			if (sd.canWrite())
			{
				String currentDBPath = PantheonRAApplication.getContext().getDatabasePath(Site.getDatabaseFilename()).getAbsolutePath();
				String backupDBPath = Site.getDatabaseFilename();
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists())
				{
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
							FileChannel dst = new FileOutputStream(backupDB).getChannel())
					{
						// transferFrom copies src.size() bytes starting at position 0, and
						// try-with-resources closes both channels even when the copy fails.
						dst.transferFrom(src, 0, src.size());
					}
					return backupDB.toString();
				}
				else
				{
					return "DB not found";
				}
			}
			else
			{
				return "Can't write to SD";
			}
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	/**
	 * Returns at once, without waiting. On the new thread markSuccessful is reached only if run()
	 * returns normally, errors are logged rather than rethrown, and finishTransaction always runs,
	 * so a failing callable's work is never marked successful.
	 */
	public static void runInThread(final Runnable callable)
	{
		Log.debug(TAG, "runInThread");
		new Thread() {
			@Override
			public void run()
			{
				Log.debug(TAG, "runInThread run");
				DbSession session = DbSession.getSession();
				session.startTransaction();
				try
				{
					callable.run();
					session.markSuccessful();
				}
				catch (Exception e)
				{
					Log.errorWithThrowable(TAG, "Error while running a threaded transaction", e);
				}
				finally
				{
					session.finishTransaction();
				}
				Log.debug(TAG, "runInThread end");
			}
		}.start();
	}

	static
	{
		new ThreadLocal<DbSession>()
		{
			@Override
			protected DbSession initialValue()
			{
				return new DbSession(true);
			}
		};
	}

	private Context context;

	private DbHelper helper;

	/**
	 * Cache of loaded entities keyed by NamedKey(table, id); every access goes through lock.
	 */
	private WeakValueMap<NamedKey, Entity> entityCache;

	private static ThreadLocal<Integer> transactionDepth = new ThreadLocal<Integer>()
	{
		@Override
		protected Integer initialValue()
		{
			return 0;
		}
	};

	/**
	 * Decides by size first, then by modification time. Example: a 4096-byte backup beside a
	 * 2048-byte database is kept and nothing is copied, while a 2048-byte backup beside a
	 * 4096-byte database is overwritten. With equal sizes, the copy is made only if the backup's
	 * lastModified is older.
	 */
	private void backupDatabase(String databaseName2)
	{
		try
		{
			File dbFile = PantheonRAApplication.getContext().getDatabasePath(databaseName2);
			if (!dbFile.exists())
			{
				Log.debug(TAG, "Database file " + dbFile + " doesn't exist!");
				return; //nothing to backup
			}

			boolean makeBackup = true;
			File backupDir = PantheonRAApplication.getContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
			File backupFile = new File(backupDir, databaseName2);

			if (!backupDir.exists())
			{
				backupDir.mkdir();
				Log.debug(TAG, "Database backup directory doesn't exists. Must make backup!");
			}
			else
			{
				long dbLength = FileUtil.fileLength(dbFile);

				if (!backupFile.exists())
				{
					Log.debug(TAG, "Database backup file doesn't exist. Must make backup!");
				}
				else
				{
					long backupLength = FileUtil.fileLength(backupFile);

					if (backupLength < dbLength)
					{
						Log.debug(TAG, "Database backup file is smaller than current database file. Must make backup!");
					}
					else if (backupLength > dbLength)
					{
						Log.debug(TAG, "Database backup file is larger than current database file. Protect old backup and don't make new backup!");
						makeBackup = false;
					}
					else
					{
						if (backupFile.lastModified() < dbFile.lastModified())
						{
							Log.debug(TAG, "Database backup file is same size but older than current database file. Must make backup!");
						}
						else
						{
							Log.debug(TAG, "Database backup file is same size and same modification date as current database file. Don't make backup!");
							makeBackup = false;
						}
					}
				}
			}

			if (makeBackup)
			{
				Log.info(TAG, "Making automatic database backup before we open the database " + dbFile.getAbsolutePath() + " -> " + backupFile.getAbsolutePath());
				FileUtil.copyFile(dbFile, backupFile);
			}
			else
			{
				Log.debug(TAG, "Skipping automatic database backup");
			}
		}
		catch (Exception e)
		{
			// A failure is logged and reported but never thrown, so the caller carries on without
			// a fresh backup.
			Log.error(TAG, "Error making automatic database backup!");
			CrashReporter.reportMessage("DbSession");
		}

	}

	/**
	 * Release all handles.
	 */
	public static void closeSession()
	{
		// Only drops the reference, so the next getSession() builds a new instance with an empty
		// entity cache; db.DbSession is closed as well.
		if (instance != null)
		{
			Log.info(TAG, "Closing session for " + instance.databaseName);
			instance = null;
		}
		db.DbSession.closeSession();
	}

	public static void restoreDatabase(File backupFile) throws IOException
	{
		//make sure we close the database
		final String dbFilename = Site.getDatabaseFilename();
		File dbFile = PantheonRAApplication.getContext().getDatabasePath(dbFilename);
		// The existence check runs before anything is closed, so a missing backup leaves the
		// session, settings and config untouched.
		if (!backupFile.exists())
			throw new IOException("Backup file doesn't exist: " + backupFile.getAbsolutePath());

		Log.info(TAG, "Closing settings, config, tax calculator and database " + dbFile);
		Settings.clear();
		ConfigController.clear();
		// Settings and config are cleared and the session closed before the copy, so the file is
		// overwritten only after this class has let go of its session.
		closeSession();

		Log.info(TAG, "Restoring " + backupFile + " -> " + dbFile);
		FileUtil.copyFile(backupFile, dbFile);
	}

	public synchronized void clearEntities()
	{
		synchronized (lock)
		{
			this.entityCache.clear();
		}
	}

	public <E extends Entity> E getEntity(String table, long id)
	{
		synchronized (lock)
		{
			logDebug("Getting entity table:" + table + ", id:" + id + " remaining:" + this.entityCache.size());
			NamedKey key = new NamedKey(table, id);
			// Unchecked cast: the caller picks E, and a mismatch shows up as a ClassCastException
			// at the caller's assignment.
			return (E) this.entityCache.get(key);
		}
	}

	public void reopen()
	{
		closeSession();
		// Backs up the file name captured when this instance was built. This runs after
		// closeSession has cleared the static instance, so getSession() will create a new session
		// from here on.
		backupDatabase(databaseName);
	}

	public <E extends Entity> void putEntity(String table, long id, E entity)
	{
		synchronized (lock)
		{
			logDebug("Putting entity table:" + table + ", id:" + id + " remaining:" + this.entityCache.size());
			NamedKey key = new NamedKey(table, id);
			this.entityCache.put(key, entity);
		}
	}

	public void removeEntity(String table, long id)
	{
		synchronized (lock)
		{
			logDebug("Removing entity table:" + table + ", id:" + id + " remaining:" + this.entityCache.size());
			NamedKey key = new NamedKey(table, id);
			this.entityCache.remove(key);
		}
	}

	public static synchronized DbSession getSession()
	{
		// Lazily creates the single instance in the only mode the constructor accepts. The method
		// is synchronized on the class, so two threads cannot each create one.
		if (instance == null)
			instance = new DbSession(false);
		return instance;
	}

	public void startTransaction()
	{
		// The connection and the non-nesting transaction depth are the ones of db.DbSession, so
		// every line works on one open file and one transaction.
		logThread("begin");
		db.DbSession.beginTransaction2();
		logThread("begun");
	}

	/**
	 * The *If helpers begin, mark or end a transaction only when the condition holds; passing the
	 * same condition to each keeps begin and end paired.
	 */
	public static void beginTransactionIf(boolean condition)
	{
		if (condition)
		{
			DbSession.getSession().startTransaction();
		}
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		// db.DbSession opens the file (backup first, restore on failure, foreign keys on).
		database = db.DbSession.getDatabase();
		return database;
	}

	public void finishTransaction()
	{
		logThread("end");
		db.DbSession.endTransaction2();
		logThread("ended");
	}

	public static void endTransactionIf(boolean condition)
	{
		if (condition)
			DbSession.getSession().finishTransaction();
	}

	public void markSuccessful()
	{
		logThread("success");
		db.DbSession.markTransactionSuccessful();
		logThread("successful");
	}

	public static void setSuccessful()
	{
		DbSession.getSession().markSuccessful();
	}

	public static void setSuccessfulIf(boolean condition)
	{
		if (condition)
			DbSession.getSession().markSuccessful();
	}

	public static void beginTransaction()
	{
		DbSession.getSession().startTransaction();
	}

	public static void endTransaction()
	{
		DbSession.getSession().finishTransaction();
	}

	public static SQLiteDatabase getDatabase()
	{
		return DbSession.getSession().openDatabase();
	}

	private DbSession(boolean multithreaded)
	{
		Log.info(TAG, "DbSession");
		if (multithreaded)
		{
			// true always throws, so every instance is created through getSession() with false.
			throw new RuntimeException("Cannot operate in multithreaded != MULTITHREADED mode: multithreaded=" + multithreaded + ", MULTITHREADED=false");
		}

		this.databaseName = Site.getDatabaseFilename();
		// The file is backed up and opened by db.DbSession, whose connection this session uses.

		Log.info(TAG, "Creating session with database " + databaseName + "; stack trace:");
		Log.logStackTrace(TAG);
		Thread.currentThread().getStackTrace();

		// Holds the application context rather than the caller's, so the long-lived session keeps
		// no reference to an activity.
		this.context = PantheonRAApplication.getContext().getApplicationContext();
		entityCache = new WeakValueMap();
	}
}
