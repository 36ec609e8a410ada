package app.migration;

import android.content.SharedPreferences;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Runs one-time data migrations at process start, in order, and stores the number of the last one
 * done in the preferences ("MIGRATION_LEVEL"). A migration runs once; one that throws stops the run
 * and is tried again at the next start. The database schema is upgraded by db.DbHelper, not here.
 */
public class Migrator {

    private static final String TAG = "Migrator";
    private static final String PREF_LEVEL = "MIGRATION_LEVEL";

    /** The migrations, oldest first. Step i brings the data to level i + 1. None are pending yet. */
    private static final Runnable[] STEPS = new Runnable[] {
    };

    private static int getLevel() {
        return PantheonRAApplication.getPreferences().getInt(PREF_LEVEL, 0);
    }

    public static boolean isPending() {
        return getLevel() < STEPS.length;
    }

    public static void run() {
        SharedPreferences preferences = PantheonRAApplication.getPreferences();
        for (int level = getLevel(); level < STEPS.length; level++) {
            Log.info(TAG, "Running migration " + (level + 1));
            try {
                STEPS[level].run();
            } catch (RuntimeException e) {
                Log.errorWithThrowable(TAG, "Migration " + (level + 1) + " failed", e);
                return;
            }
            preferences.edit().putInt(PREF_LEVEL, level + 1).commit();
        }
    }
}
