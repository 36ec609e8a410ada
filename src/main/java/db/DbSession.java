/*
 * Keeps one shared session over the application's SQLite database: getSession creates it on first
 * use, and construction first copies the database file to an automatic backup directory unless the
 * existing backup looks at least as current. openDatabase opens the database lazily through
 * DbHelper and, if that fails, restores the backup and reopens. Transactions go through
 * startTransaction, markSuccessful and finishTransaction in that order on one thread, with a
 * per-thread depth that forbids nesting. The session also caches Entity objects keyed by table
 * name and id under its lock.
 */
package db;

import app.model.Entity;

import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.WeakValueMap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.config.ConfigController;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbSession {
    /**
     * When true, logDebug writes each entity cache get, put and remove together with the cache
     * size.
     */
    public static boolean debugEnabled;
    private static DbSession instance;
    /**
     * When true, logTrace writes transaction steps prefixed with the thread and this session's
     * identity hash.
     */
    public static boolean traceEnabled;
    
    private static ThreadLocal<DbSession> sessionHolder = new ThreadLocal<DbSession>() {protected DbSession initialValue() {
      return new DbSession(true); 
    }};
    
    private Context context; 
    private SQLiteDatabase database;
    private String databaseName;
    /**
     * Keyed by NameIdPair of table name and row id; touched only inside synchronized(lock).
     */
    private WeakValueMap<NameIdPair, Entity> entityCache;
    private DbHelper helper;
    /**
     * Per-thread count of open transactions; because nesting is rejected it is only ever 0 or 1,
     * and a thread other than the one that began a transaction sees 0.
     */
    private static ThreadLocal<Integer> transactionDepth = new ThreadLocal<Integer>() {
    	protected Integer initialValue() {
    	    return 0;  
    	}
    };

    private static String TAG = "DbSession";
    private final Object lock = new Object();

    /**
     * Only multithreaded=false is accepted. The backup runs before the DbHelper exists, so the
     * copy is taken before this session opens the file; the database itself is opened later by
     * openDatabase.
     */
    private DbSession(boolean multithreaded) 
    {
	Log.info(TAG, "DbSession");
	if(multithreaded)
	{
	    throw new RuntimeException("Cannot operate in multithreaded != MULTITHREADED mode: " +
		    "multithreaded="+multithreaded+", MULTITHREADED=" + false);
	}
	databaseName = Site.getDatabaseFilename();
	backupDatabase(databaseName);
	Log.info(TAG, "Creating session with database "
			+ databaseName+"; stack trace:");
	Log.logStackTrace(TAG);
	Thread.currentThread().getStackTrace();
        context = PantheonRAApplication.getContext().getApplicationContext();
	helper = new DbHelper(databaseName, context);
	entityCache = new WeakValueMap<NameIdPair, Entity>();
    }

    private void backupDatabase(String dbFileName)
    {
	try
	{
	    boolean makeBackup = true;
	    Context  myContext = PantheonRAApplication.getContext(); 
	    File inFile = myContext.getDatabasePath(dbFileName);
	    if(!inFile.exists())
	    {
		Log.debug(TAG, "Database file "+inFile+" doesn't exist!");
		return;
	    }
	    File backupDir = myContext.getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
	    File backupFile = new File(backupDir, dbFileName);
	    // A newly created backup directory leaves nothing to compare, so the copy is made.
	    if(!backupDir.exists())
	    {
		backupDir.mkdir();
		Log.debug(TAG, "Database backup directory doesn't exists. Must make backup!");
	    }
	    else
	    {
		// A backup larger than the database is kept and not overwritten; an equal-sized one is
		// replaced only when older than the database; a smaller or missing one is replaced. E.g. a
		// 40960-byte database and a 49152-byte backup leave the backup untouched.
		long inFileLength = FileUtil.getFileSize(inFile);
		if(backupFile.exists())
		{
		    long backupFileLength = FileUtil.getFileSize(backupFile);
		    if(backupFileLength >= inFileLength) //Zaloha ma velkost_ok
		    {
			if(backupFileLength != inFileLength)
			{
			    Log.debug(TAG, "Database backup file is larger than current database file. Protect old backup and don't make new backup!");
			    makeBackup = false;
			}
			else //Zaloha ma velkost_eq
			{
			    if(backupFile.lastModified() >= inFile.lastModified()) //Zaloha je novsia alebo je rovnako stara
			    {
				Log.debug(TAG, "Database backup file is same size and same modification date as current database file. Don't make backup!");
				makeBackup = false;
			    }
			    else
			    {
				Log.debug(TAG, "Database backup file is same size but older than current database file. Must make backup!");
			    }
			}
		    }
		    else //Zaloha ma velkost_ne
		    {
			Log.debug(TAG, "Database backup file is smaller than current database file. Must make backup!");
		    }
		}
		else
		{
		    Log.debug(TAG, "Database backup file doesn't exist. Must make backup!");
		}
	    }
	    
	    if(makeBackup)
	    {
		Log.info(TAG, "Making automatic database backup before we open the database " +
			inFile.getAbsolutePath() + " -> " + backupFile.getAbsolutePath());
		FileUtil.copyFile(inFile, backupFile);
	    }
	    else
	    {
		Log.debug(TAG, "Skipping automatic database backup");
	    }
	}
	catch(Exception e)
	{
	    // Failures are only logged and reported, so the session is still created, just without a
	    // fresh backup.
	    Log.error(TAG, "Error making automatic database backup!");
	    CrashReporter.reportMessage("DbSession");
	}
    }

    public static void beginTransaction2()
    {
    	getSession().startTransaction();
    }
    
    /**
     * Does nothing when condition is false; use the same condition for markTransactionSuccessfulIf
     * and endTransactionIf, since finishing at depth 0 throws.
     */
    public static void beginTransactionIf(boolean condition)
    {
    	if(condition)
    		getSession().startTransaction();
    }

    /**
     * Closes the database and then its helper, logging rather than throwing on errors, and clears
     * the singleton so the next getSession builds a new session, which repeats the backup check.
     */
    public static void closeSession()
    {
        if(instance != null)
        {
            Log.info("DbSession", "Closing session for " + instance.databaseName);
            if(instance.database != null) {
                try {
                    instance.database.close();
                } catch (Exception e) {
                    Log.errorWithThrowable("DbSession", "Cannot close database " + instance.databaseName, e);
                }
            }

            if(instance.helper != null) {
                try {
                    instance.helper.close();
                } catch (Exception e) {
                    Log.errorWithThrowable("DbSession", "Cannot close database helper " + instance.databaseName, e);
                }
            }
            instance = null;
        }
    }


    /**
     * Copies the database into a folder named after the app under the external files directory.
     * Returns the copy's path on success, or a message text when the folder is not writable, the
     * file is missing or an exception occurs.
     */
    public static String exportDatabase()
    {
        try
        {
            String name = Site.getDatabaseFilename();
            Context myContext = PantheonRAApplication.getContext();
            File sd = new File(myContext.getExternalFilesDir(null), PantheonRAApplication.getAppName());
            sd.mkdirs();

            if(sd.canWrite())
            {
                String currentDBPath = myContext.getDatabasePath(Site.getDatabaseFilename()).getAbsolutePath();
                String backupDBPath = name;
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if(currentDB.exists())
                {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel())
                    {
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


    public static void endTransaction2()
    {
        getSession().finishTransaction();
    }

    public static void endTransactionIf(boolean condition)
    {
        if(condition)
            getSession().finishTransaction();
    }

    public static SQLiteDatabase getDatabase()
    {
    	return getSession().openDatabase();
    }

    /**
     * Synchronized on the class, so concurrent first calls create one session; openDatabase's
     * recovery takes the same class lock.
     */
    public static synchronized DbSession getSession()
    {
        if(instance == null)
        {
            instance = new DbSession(false); 
        }
        return instance;
    }

    private void logDebug(String message)
    {
	if(debugEnabled)
	    Log.debug(TAG, message);
    }

    private void logTrace(String message)
    {
    	if(traceEnabled)
    		Log.debug(TAG, Thread.currentThread()+":"+System.identityHashCode(this)+": "+message);
    }

    public static void restoreLatestBackup() throws IOException
    {
	String dbFileName = Site.getDatabaseFilename();
	Context myContext = PantheonRAApplication.getContext();
	File backupDir = myContext.getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
	File backupFile = new File(backupDir, dbFileName);
	restoreBackup(backupFile);
    }

    public static void restoreBackup(File backupFile) throws IOException
    {
	String dbFileName = Site.getDatabaseFilename();
	Context myContext = PantheonRAApplication.getContext();
	File inFile = myContext.getDatabasePath(dbFileName);
	// Settings, configuration and the session are closed before the copy so nothing keeps using
	// the old file; the next getSession then opens the restored file. A missing backup throws
	// before anything is cleared.
	if(backupFile.exists())
	{
	    Log.info(TAG, "Closing settings, config, tax calculator and database " + inFile);
	    Settings.clear();
	    ConfigController.clear();
	    closeSession();
	    Log.info(TAG, "Restoring "+backupFile+" -> "+inFile);
	    FileUtil.copyFile(backupFile, inFile);
	}
	else
	{
	    throw new IOException("Backup file doesn't exist: " + backupFile.getAbsolutePath());
	}
    }

    public static void runInThread(final Runnable runnable)
    {
    	Log.debug(TAG, "runInThread");
        // Runs on a new thread, whose transactionDepth starts at 0. markSuccessful is reached only
        // if run returns normally, so after an exception finishTransaction ends the transaction
        // unmarked and SQLite rolls it back.
        new Thread() {
            public void run() {
                Log.debug(TAG, "runInThread run");
                DbSession session = DbSession.getSession();
                session.startTransaction();
                try
                {
                    runnable.run();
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

    public static void markTransactionSuccessful()
    {
    	getSession().markSuccessful();
    }

    public static void markTransactionSuccessfulIf(boolean condition)
    {
    	if(condition)
    		getSession().markSuccessful();
    }

    /**
     * Removes every cached entity; getEntity then returns null until entities are put again.
     */
    public synchronized void clearCache() {
	synchronized(lock)
	{
	    entityCache.clear();
	}
    }

    public <E extends Entity> E getEntity(String tableName, long id) {
	synchronized(lock)
	{
	    logDebug("Getting entity table:"+tableName+", id:"+id + " remaining:" + entityCache.size());
	    // The cast is unchecked: the caller's E must match the type stored under that table and
	    // id, or a ClassCastException appears where the result is used. A missing entry gives
	    // null.
	    return (E) entityCache.get(new NameIdPair(tableName, id));
	}
    }
    public void closeAndBackup()
    {
	// Closes the shared session first, so the copy below is taken with the database file closed.
	closeSession();
	backupDatabase(databaseName);
    }
    
    public <E extends Entity> void putEntity(String tableName, long id, E entity) {
	synchronized(lock)
	{
	    logDebug("Putting entity table:"+tableName+", id:"+id + " remaining:" + entityCache.size());
	    entityCache.put(new NameIdPair(tableName, id), entity);
	}
    }

    public void removeEntity(String tableName, long id) {
	synchronized(lock)
	{
	    logDebug("Removing entity table:"+tableName+", id:"+id + " remaining:" + entityCache.size());
	    entityCache.remove(new NameIdPair(tableName, id));
	}
    }
    
    /**
     * Throws if this thread already has a transaction open. The depth rises only after
     * beginTransaction returns, so a failure to begin leaves it at 0.
     */
    public void startTransaction() {
    	int n = transactionDepth.get();
    	if(n > 0)
    	{
    		throw new RuntimeException("Transaction nesting is not allowed. Simplify your code!");
        }
    	else
    	{
    		logTrace("begin");
    		openDatabase().beginTransaction();
    		transactionDepth.set( ++n );
    		logTrace("begun");
    	}
    }

    /**
     * Opens the writable database once and reuses it. If opening throws SQLiteException, the
     * latest backup is copied over the file and a new DbHelper opens it; if restore or reopen
     * fails, one more helper makes a last attempt whose exception is not caught here.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(this.database == null)
        {
            try {
                this.database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.errorWithThrowable(TAG,
                        "Failed to open database in read/write mode. Trying recovery steps.", e);

                if(this.database != null && this.database.isOpen()) {
                    try { this.database.close(); } catch (Exception ignore) {}
                    this.database = null;
                }

                try {
                    synchronized (DbSession.class) {
                        // restoreBackup calls closeSession, which closes this session's helper and
                        // clears instance; resetting instance to this inside the class lock keeps
                        // getSession returning this session, and the closed helper is replaced
                        // before reopening.
                        restoreLatestBackup();
                        instance = this;
                    }
                    helper.close();
                    helper = new DbHelper(databaseName, context);
                    this.database = helper.getWritableDatabase();
                } catch (SQLiteException | IOException e2) {
                    Log.errorWithThrowable(TAG,
                            "Auto-backup restore failed or not available. Skipping DB delete, keeping file for diagnostics.", e2);
                    try { helper.close(); } catch (Exception ignore) {}
                    // One final try to open via helper
                    helper = new DbHelper(databaseName, context);
                    this.database = helper.getWritableDatabase();
                }
            }

            if(this.database != null) {
                try {
                    // Foreign key enforcement is a per-connection SQLite setting, so it is
                    // switched on each time a connection is opened here; failure only logs a
                    // warning.
                    this.database.execSQL("PRAGMA foreign_keys = ON;");
                } catch (Exception pragmaEx) {
                    Log.warnWithThrowable(TAG, "Failed to enable foreign keys pragma", pragmaEx);
                }
            }

            // Callers get an open database or an IllegalStateException, never null.
            if(this.database == null || !this.database.isOpen()) {
                throw new IllegalStateException("Database could not be opened after recovery attempts.");
            }
        }
        return this.database;
    }
    
    /**
     * Valid only at depth 1. The depth is lowered before endTransaction, so even if ending fails
     * this thread can begin again; without a prior markSuccessful the changes are rolled back.
     */
    public void finishTransaction() {
    	int n = transactionDepth.get();
    	if(n == 1)
    	{
    		transactionDepth.set( --n );
    		logTrace("end");
    		openDatabase().endTransaction();
    		logTrace("ended");
        }
    	else
    	{
    		throw new RuntimeException("Transaction end without transaction.");
    	}
    }

    /**
     * Valid only inside this thread's open transaction; the depth is unchanged, so
     * finishTransaction must still follow to commit.
     */
    public void markSuccessful() {
    	int n = transactionDepth.get();
    	if(n == 1)
    	{
    		logTrace("success");
    		openDatabase().setTransactionSuccessful();
    		logTrace("successful");
        }
    	else
    	{
    		throw new RuntimeException("Transaction success without transaction.");
    	}
    }
}
