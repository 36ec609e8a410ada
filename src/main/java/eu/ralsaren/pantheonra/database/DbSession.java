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
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.WeakValueHashMap;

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
    private WeakValueHashMap<DbKey, Entity> mIdentityMap;

    /**
     * Constructor
     */
    private DbSession(boolean multithreaded) {
        Log.i(LOG, "DbSession");
        if (multithreaded != MULTITHREADED) {
            throw new RuntimeException("Cannot operate in multithreaded != MULTITHREADED mode: multithreaded=" + multithreaded + ", MULTITHREADED=" + MULTITHREADED);
        }
        mDatabaseFilename = Site.getDatabaseFilename();
        // The backup runs before DbHelper is created, so the copy is taken before this session
        // opens the file.
        automaticBackupBeforeOpen(mDatabaseFilename);
        Log.i(LOG, "Creating session with database " + mDatabaseFilename + "; stack trace:");
        Log.logCurrentStackTrace(LOG);
        Thread.currentThread().getStackTrace();

        mCtx = PantheonRAApplication.getContext().getApplicationContext();
        mDbHelper = new DbHelper(mDatabaseFilename, mCtx);

        mIdentityMap = new WeakValueHashMap<DbKey, Entity>();
    }

    /**
     * Closes the session with its database and database helper
     */
    public static void close() {
        if (mSession != null) {
            Log.i(LOG, "Closing session for " + mSession.mDatabaseFilename);
            if (mSession.mDb != null) {
                try {
                    mSession.mDb.close();
                } catch (Exception e) {
                    Log.e(LOG, "Cannot close database " + mSession.mDatabaseFilename, e);
                }
            }
            if (mSession.mDbHelper != null) {
                try {
                    mSession.mDbHelper.close();
                } catch (Exception e) {
                    Log.e(LOG, "Cannot close database helper " + mSession.mDatabaseFilename, e);
                }
            }
            // The next getSession() builds a new session, which repeats the automatic backup check
            // and starts with an empty identity map.
            mSession = null;
        }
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
        if (mDb == null) {
            try {
                mDb = mDbHelper.getWritableDatabase();
            } catch (SQLiteException openEx) {
                Log.e(LOG, "Failed to open database in read/write mode. Trying recovery steps.", openEx);
                // close a possibly bad handle if exists
                if (mDb != null && mDb.isOpen()) {
                    try {
                        mDb.close();
                    } catch (Exception ignore) {
                    }
                    mDb = null;
                }
                // Recovery step 1: attempt to restore from auto-backup if available
                try {
                    // restoreAutoBackup closes the static session, clears mSession and copies the
                    // backup over the file. This instance then reopens its own helper, while the
                    // next getSession() creates a new session. A missing backup throws IOException
                    // and leads to the fallback below.
                    restoreAutoBackup();
                    // re-open helper after restoring file
                    mDbHelper.close();
                    mDbHelper = new DbHelper(mDatabaseFilename, mCtx);
                    mDb = mDbHelper.getWritableDatabase();
                } catch (SQLiteException | IOException restoreEx) {
                    // do not delete the database
                    Log.e(LOG, "Auto-backup restore failed or not available. Skipping DB delete, keeping file for diagnostics.", restoreEx);
                    // Reopen the existing file with a new helper to keep the app functional
                    try {
                        mDbHelper.close();
                    } catch (Exception ignore) {
                    }
                    mDbHelper = new DbHelper(mDatabaseFilename, mCtx);
                    // An SQLiteException from this second attempt propagates out of soloDb() to
                    // the caller.
                    mDb = mDbHelper.getWritableDatabase();
                }
            }
            if (mDb != null) {
                try {
                    // SQLite keeps foreign key enforcement per connection and off by default, so
                    // it is switched on every time a connection is opened here.
                    mDb.execSQL("PRAGMA foreign_keys = ON;");
                } catch (Exception pragmaEx) {
                    Log.w(LOG, "Failed to enable foreign keys pragma", pragmaEx);
                }
            }
            if (mDb == null || !mDb.isOpen()) {
                throw new IllegalStateException("Database could not be opened after recovery attempts.");
            }
        }
        return mDb;
    }

    /**
     * Start a Database transaction
     * remember to group all the database transaction in a block
     */
    public void soloBegin() {
        int transactionCount = mCountTL.get();
        if (transactionCount > 0) {
            throw new RuntimeException("Transaction nesting is not allowed. Simplify your code!");
        } else {
            // The count is set before beginTransaction(). soloSuccess() and soloEnd() accept only
            // a count of exactly 1.
            transactionCount++;
            mCountTL.set(transactionCount);
            logTx("begin");
            soloDb().beginTransaction();
            logTx("begun");
        }
    }

    /**
     * End a successful  database transaction
     */
    public void soloSuccess() {
        if (mCountTL.get() == 1) {
            logTx("success");
            // Without this call, endTransaction() rolls the transaction back instead of
            // committing.
            soloDb().setTransactionSuccessful();
            logTx("successful");
        } else {
            throw new RuntimeException("Transaction success without transaction.");
        }
    }

    /**
     * Ends a database transaction after it is considered successful
     * or not by logic above
     */
    public void soloEnd() {
        int transactionCount = mCountTL.get();
        if (transactionCount == 1) {
            transactionCount--;
            mCountTL.set(transactionCount);
            logTx("end");
            soloDb().endTransaction();
            logTx("ended");
        } else {
            throw new RuntimeException("Transaction end without transaction.");
        }
    }

    public <E extends Entity> E getEntity(String table, long id) {
        synchronized (mLock) {
            logCache("Getting entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            // The cast is unchecked, so a cached entity of another type fails with
            // ClassCastException where the caller assigns it. A null result means no entry for
            // this table and id.
            return (E) mIdentityMap.get(new DbKey(table, id));
        }
    }

    public <E extends Entity> void putEntity(String table, long id, E entity) {
        synchronized (mLock) {
            logCache("Putting entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            mIdentityMap.put(new DbKey(table, id), entity);
        }
    }

    public void removeEntity(String table, long id) {
        synchronized (mLock) {
            logCache("Removing entity table:" + table + ", id:" + id + " remaining:" + mIdentityMap.size());
            mIdentityMap.remove(new DbKey(table, id));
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
        if (LOG_CACHE) Log.d(LOG, text);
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
                FileOutputStream fos = new FileOutputStream(backupDB);
                FileChannel dst = fos.getChannel();
                // The whole file is copied from offset 0. Errors come back as the returned text
                // rather than as an exception.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();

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
        Log.d(LOG, "runInThread");
        Thread t = new Thread() {
            @Override
            public void run() {
                Log.d(LOG, "runInThread run");
                DbSession dbs = DbSession.getSession();
                dbs.soloBegin();
                try {
                    // The new thread starts with a transaction count of 0. An exception from the
                    // runnable is logged and not rethrown, and because soloSuccess() is skipped,
                    // soloEnd() rolls the transaction back.
                    runnable.run();
                    dbs.soloSuccess();
                } catch (Exception e) {
                    Log.e(LOG, "Error while running a threaded transaction", e);
                } finally {
                    dbs.soloEnd();
                }
                Log.d(LOG, "runInThread end");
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
        if (LOG_TX) Log.d(LOG, Thread.currentThread() + ":" + System.identityHashCode(this) + ": " + text);
    }

    /**
     * Create a copy of current database file before it is opened if necessary.
     */
    private void automaticBackupBeforeOpen(String databaseFilename) {
        try {
            File dbFile = PantheonRAApplication.getContext().getDatabasePath(databaseFilename);
            if (!dbFile.exists()) {
                Log.d(LOG, "Database file " + dbFile + " doesn't exist!");
                return;
            }

            File bakDir = PantheonRAApplication.getContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
            File dbBak = new File(bakDir, databaseFilename);

            boolean mustCopy;
            if (!bakDir.exists()) {
                bakDir.mkdir();
                mustCopy = true;
                Log.d(LOG, "Database backup directory doesn't exists. Must make backup!");
            } else {
                long currentSize = FileUtil.getFileSize(dbFile);
                if (dbBak.exists()) {
                    long oldSize = FileUtil.getFileSize(dbBak);
                    // The backup is refreshed when it is smaller, or the same size but older. A
                    // larger backup is never overwritten, so a database that shrank keeps its
                    // earlier copy.
                    if (oldSize < currentSize) {
                        Log.d(LOG, "Database backup file is smaller than current database file. Must make backup!");
                        mustCopy = true;
                    } else if (oldSize == currentSize) {
                        if (dbBak.lastModified() < dbFile.lastModified()) {
                            Log.d(LOG, "Database backup file is same size but older than current database file. Must make backup!");
                            mustCopy = true;
                        } else {
                            Log.d(LOG, "Database backup file is same size and same modification date as current database file. Don't make backup!");
                            mustCopy = false;
                        }
                    } else {
                        Log.d(LOG, "Database backup file is larger than current database file. Protect old backup and don't make new backup!");
                        mustCopy = false;
                    }
                } else {
                    Log.d(LOG, "Database backup file doesn't exist. Must make backup!");
                    mustCopy = true;
                }
            }
            if (mustCopy) {
                Log.i(LOG, "Making automatic database backup before we open the database "
                        + dbFile.getAbsolutePath() + " -> " + dbBak.getAbsolutePath());
                FileUtil.copyFile(dbFile, dbBak);
            } else {
                Log.d(LOG, "Skipping automatic database backup");
            }
        } catch (Exception e) {
            // Failures are only logged and signalled, and the database still opens without a fresh
            // backup.
            Log.e(LOG, "Error making automatic database backup!");
            Monitor.signal(LOG);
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
        Log.i(LOG, "Closing settings, config, tax calculator and database " + dbFile);
        Settings.clear();
        ConfigController.clear();
        // The session is closed before the copy, so no connection of this session holds the file
        // while it is overwritten.
        DbSession.close();
        Log.i(LOG, "Restoring " + dbBak + " -> " + dbFile);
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
