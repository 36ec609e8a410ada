/*
 * Wipes the app's private data directory, found as the parent of the cache directory, by deleting
 * each top-level entry except "lib" through a depth-first recursive delete.
 */
package app.util;

import android.content.Context;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;

public class CacheCleaner {

    private Context context;


    public CacheCleaner(Context context) {
        this.context = context;
    }

    /**
     * Deletes children before their directory, because a directory can only be removed once it is
     * empty; it stops and returns false at the first deletion that fails.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;

        return fileOrDirectory != null && fileOrDirectory.delete();
    }


    // Deletes everything in the app's data directory except the "lib" folder.
    public void clearAppData() {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteRecursive(new File(appDir, s));
                    Log.info("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }
}
