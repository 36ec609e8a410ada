package eu.ralsaren.pantheonra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.config.ConfigController;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.WeakValueMap;
import db.NameIdPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Session reflects content and "transaction" state of the database. Only one instance of DbSession exists for every
 * context of an application.
 *
 * IMPORTANT:
 * 1. For every "transaction" you must start your transactions with DbSession.begin();At end of transactions you must
 * add DbSession.success();DbSession.end();
 *
 * 2. Using multiple simultaneous transactions for same database is not possible. This is enforced by an error thrown
 * at startup by DbSession.
 *
 */
public class DbSession {
    public static final boolean PRAGMA_FOREIGN_KEYS = true;
    // must stay false, multithreaded mode is not supported
    public static final boolean MULTITHREADED = false;
    private static DbSession mSession;
    private static String LOG = "DbSession";
    public static boolean LOG_TX = false;
    public static boolean LOG_CACHE = false;
    private static ThreadLocal<DbSession> mSessionTL = new ThreadLocal<DbSession>() {
        @Override
        protected DbSession initialValue() {
            // Passes true, which the constructor rejects while MULTITHREADED is false, so this
            // per-thread session is usable only when MULTITHREADED is true.
            return new DbSession(true);
        }
    };
    /**
     * Holds only 0 or 1. The count is per thread while the session is shared, so nesting is
     * detected only within one thread.
     */
    private static ThreadLocal<Integer> mCountTL = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    private final Object mLock = new Object();
    private SQLiteDatabase mDb;
    private String mDatabaseFilename;
    private Context mCtx;
    private DbHelper mDbHelper;
    // Map used to return the same record. Solves problem with returning multiple objects reflection same database record due to joins etc.
    private WeakValueMap<NameIdPair, Entity> mIdentityMap;

    /**
     * Constructor
     */
    private DbSession(boolean multithreaded) {
        Log.info(LOG, "DbSession");
        if (multithreaded != MULTITHREADED) {
            throw new RuntimeException("Cannot operate in multithreaded != MULTITHREADED mode: multithreaded=" + multithreaded + ", MULTITHREADED=" + MULTITHREADED);
        }
        mDatabaseFilename = Site.getDatabaseFilename();
        // The file is opened (and backed up before opening) only by db.DbSession, which this
        // session shares, so both lines see one connection and one transaction.
        Log.info(LOG, "Creating session with database " + mDatabaseFilename + "; stack trace:");
        Log.logStackTrace(LOG);
        Thread.currentThread().getStackTrace();

        mCtx = PantheonRAApplication.getContext().getApplicationContext();

        mIdentityMap = new WeakValueMap<NameIdPair, Entity>();
    }

    /**
     * Closes the session with its database and database helper
     */
    public static void close() {
        if (mSession != null) {
            Log.info(LOG, "Closing session for " + mSession.mDatabaseFilename);
            // The next getSession() starts with an empty identity map.
            mSession = null;
        }
        db.DbSession.closeSession();
    }

    /** Do not use this method directly ! Use DbSession.begin() and DbSession.success() and DbSession.end() as only
     * methods for transaction management.*/
    public static synchronized DbSession getSession() {
        // Static synchronized, so concurrent first calls create only one shared session.
        if (mSession == null) {
            if (MULTITHREADED) {
                mSession = mSessionTL.get();
            } else {
                mSession = new DbSession(MULTITHREADED);
            }
        }
        return mSession;
    }

    /**
     * Gets the Database
     *
     * @return SQLiteDatabase
     * @throws IllegalStateException if database cannot be opened read/write even after recovery attempts
     */
    public synchronized SQLiteDatabase soloDb() {
        // db.DbSession opens the file (with its backup restore on failure) and keeps the one
        // connection.
        mDb = db.DbSession.getDatabase();
        return mDb;
    }

    /**
     * Start a Database transaction
     * remember to group all the database transaction in a block
     */
    public void soloBegin() {
        logTx("begin");
        db.DbSession.beginTransaction2();
        logTx("begun");
    }

    /**
     * End a successful  database transaction
     */
    public void soloSuccess() {
        logTx("success");
        db.DbSession.markTransactionSuccessful();
        logTx("successful");
    }

    /**
     * Ends a database transaction after it is considered successful
     * or not by logic above
     */
    public void soloEnd() {
        logTx("end");
        db.DbSession.endTransaction2();
        logTx("ended");
    }

    public <E extends Entity> E getEntity(String table, long id) {
        synchronized (mLock) {
            logCache("Getting entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            // The cast is unchecked, so a cached entity of another type fails with
            // ClassCastException where the caller assigns it. A null result means no entry for
            // this table and id.
            return (E) mIdentityMap.get(new NameIdPair(table, id));
        }
    }

    public <E extends Entity> void putEntity(String table, long id, E entity) {
        synchronized (mLock) {
            logCache("Putting entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            mIdentityMap.put(new NameIdPair(table, id), entity);
        }
    }

    public void removeEntity(String table, long id) {
        synchronized (mLock) {
            logCache("Removing entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            mIdentityMap.remove(new NameIdPair(table, id));
        }
    }

    /**
     * Will invalidate all cached values. Call this after you are done with
     * the current activity
     */
    public synchronized void clear() {
        synchronized (mLock) {
            mIdentityMap.clear();
        }
    }

    private void logCache(String text) {
        if (LOG_CACHE) Log.debug(LOG, text);
    }

    public static SQLiteDatabase getDb() {
        // The following ensures that only one instance of the DbSession
        // is available in any given context/thread combination.
        DbSession dbs = getSession();
        return dbs.soloDb();
    }

    /**
     * Start a transaction, remember to close it with DbSession.end(), also make sure to close cursors before end.
     *
     */
    public static void begin() {
        DbSession dbs = DbSession.getSession();
        dbs.soloBegin();
    }

    /**
     * The boolean variants let code that may already run inside a caller's transaction skip
     * opening its own. success and end must be called with the same flag.
     */
    public static void begin(boolean use) {
        if (use) {
            DbSession dbs = DbSession.getSession();
            dbs.soloBegin();
        }
    }

    public static void success() {
        DbSession dbs = DbSession.getSession();
        dbs.soloSuccess();
    }

    public static void success(boolean use) {
        if (use) {
            DbSession dbs = DbSession.getSession();
            dbs.soloSuccess();
        }
    }

    public static void end() {
        DbSession dbs = DbSession.getSession();
        dbs.soloEnd();
    }

    public static void end(boolean use) {
        if (use) {
            DbSession dbs = DbSession.getSession();
            dbs.soloEnd();
        }
    }

    public static String debugOnlyCopyDbToSdcard() {
        try {
            File sd = new File(PantheonRAApplication.getContext().getExternalFilesDir(null),
                    PantheonRAApplication.getAppName());
            sd.mkdirs();
            if (sd.canWrite()) {
                String currentDBPath = PantheonRAApplication.getContext().getDatabasePath(Site.getDatabaseFilename()).getAbsolutePath();
                String backupDBPath = Site.getDatabaseFilename();
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (!currentDB.exists()) {
                    return "DB not found";
                }

                FileInputStream fis = new FileInputStream(currentDB);
                FileChannel src = fis.getChannel();
                try {
                    FileOutputStream fos = new FileOutputStream(backupDB);
                    FileChannel dst = fos.getChannel();
                    // The whole file is copied from offset 0. Errors come back as the returned
                    // text rather than as an exception.
                    try {
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        dst.close();
                    }
                } finally {
                    src.close();
                }

                return backupDB.toString();
            } else {
                return "Can't write to SD";
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Runs a Runnable in a transaction on a new thread
     *
     * @param runnable the code to run
     */
    public static void runInThread(final Runnable runnable) {
        Log.debug(LOG, "runInThread");
        Thread t = new Thread() {
            @Override
            public void run() {
                Log.debug(LOG, "runInThread run");
                DbSession dbs = DbSession.getSession();
                dbs.soloBegin();
                try {
                    // The new thread starts with a transaction count of 0. An exception from the
                    // runnable is logged and not rethrown, and because soloSuccess() is skipped,
                    // soloEnd() rolls the transaction back.
                    runnable.run();
                    dbs.soloSuccess();
                } catch (Exception e) {
                    Log.errorWithThrowable(LOG, "Error while running a threaded transaction", e);
                } finally {
                    dbs.soloEnd();
                }
                Log.debug(LOG, "runInThread end");
            }
        };
        t.start();
    }

    public static String getstatus() {
        if (mSession == null) {
            return "closed";
        } else {
            return "open " + mSession.mDatabaseFilename;
        }
    }

    private void logTx(String text) {
        if (LOG_TX) Log.debug(LOG, Thread.currentThread() + ":" + System.identityHashCode(this) + ": " + text);
    }

    /**
     * Create a copy of current database file before it is opened if necessary.
     */
    private void automaticBackupBeforeOpen(String databaseFilename) {
        try {
            File dbFile = PantheonRAApplication.getContext().getDatabasePath(databaseFilename);
            if (!dbFile.exists()) {
                Log.debug(LOG, "Database file " + dbFile + " doesn't exist!");
                return;
            }

            File bakDir = PantheonRAApplication.getContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
            File dbBak = new File(bakDir, databaseFilename);

            boolean mustCopy;
            if (!bakDir.exists()) {
                bakDir.mkdir();
                mustCopy = true;
                Log.debug(LOG, "Database backup directory doesn't exists. Must make backup!");
            } else {
                long currentSize = FileUtil.getFileSize(dbFile);
                if (dbBak.exists()) {
                    long oldSize = FileUtil.getFileSize(dbBak);
                    // The backup is refreshed when it is smaller, or the same size but older. A
                    // larger backup is never overwritten, so a database that shrank keeps its
                    // earlier copy.
                    if (oldSize < currentSize) {
                        Log.debug(LOG, "Database backup file is smaller than current database file. Must make backup!");
                        mustCopy = true;
                    } else if (oldSize == currentSize) {
                        if (dbBak.lastModified() < dbFile.lastModified()) {
                            Log.debug(LOG, "Database backup file is same size but older than current database file. Must make backup!");
                            mustCopy = true;
                        } else {
                            Log.debug(LOG, "Database backup file is same size and same modification date as current database file. Don't make backup!");
                            mustCopy = false;
                        }
                    } else {
                        Log.debug(LOG, "Database backup file is larger than current database file. Protect old backup and don't make new backup!");
                        mustCopy = false;
                    }
                } else {
                    Log.debug(LOG, "Database backup file doesn't exist. Must make backup!");
                    mustCopy = true;
                }
            }
            if (mustCopy) {
                Log.info(LOG, "Making automatic database backup before we open the database "
                        + dbFile.getAbsolutePath() + " -> " + dbBak.getAbsolutePath());
                FileUtil.copyFile(dbFile, dbBak);
            } else {
                Log.debug(LOG, "Skipping automatic database backup");
            }
        } catch (Exception e) {
            // Failures are only logged and signalled, and the database still opens without a fresh
            // backup.
            Log.error(LOG, "Error making automatic database backup!");
            CrashReporter.reportMessage(LOG);
        }
    }

    public static void restoreAutoBackup() throws IOException {
        String databaseFilename = Site.getDatabaseFilename();
        File bakDir = PantheonRAApplication.getContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
        File dbBak = new File(bakDir, databaseFilename);

        restoreDatabase(dbBak);
    }

    /*
     * Function clears settings and config, closes the session and copies the given backup over the database file
     */
    public static void restoreDatabase(File dbBak) throws IOException {
        String databaseFilename = Site.getDatabaseFilename();
        File dbFile = PantheonRAApplication.getContext().getDatabasePath(databaseFilename);
        // This is checked before anything is cleared, so a missing backup leaves settings, config
        // and the session untouched.
        if (!dbBak.exists()) {
            throw new IOException("Backup file doesn't exist: " + dbBak.getAbsolutePath());
        }
        Log.info(LOG, "Closing settings, config, tax calculator and database " + dbFile);
        Settings.clear();
        ConfigController.clear();
        // The session is closed before the copy, so no connection of this session holds the file
        // while it is overwritten.
        DbSession.close();
        Log.info(LOG, "Restoring " + dbBak + " -> " + dbFile);
        FileUtil.copyFile(dbBak, dbFile);
    }

    /**
     * Perform automatic backup if necessary in a situation
     * where the DB stays open for a long time and must be backed up.
     */
    public void preformAutoBackup() {
        // close() is static and closes whichever session is current, so getDb() afterwards opens a
        // new session. The backup itself uses this instance's filename.
        close();
        automaticBackupBeforeOpen(mDatabaseFilename);
    }

}
