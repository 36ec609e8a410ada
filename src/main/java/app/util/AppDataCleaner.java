/*
 * Wipes the app's private data directory, found as the parent of the cache directory, deleting
 * every entry except one named "lib". clearOtherAppData lists that directory and hands each other
 * entry to deleteRecursively, which empties directories depth-first before deleting them.
 */
package app.util;

import android.content.Context;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;

public class AppDataCleaner {

    private Context context;

    public AppDataCleaner(Context context){
        this.context = context;
    }

    /**
     * Lets remove all files and directories from the /data/data/APP_PACKAGE/ directory
     * except for the '<lib>' directory.
     */
    public void clearOtherAppData() {
        File cacheDirectory = context.getCacheDir();
        // The parent of getCacheDir() is the app's data root, so the cache directory itself is
        // among the entries deleted.
        File appDirectory = new File( cacheDirectory.getParent() );
        if( appDirectory.exists() ) {
            String[] fileList = appDirectory.list();
            for(String fileName : fileList) {
                if(!fileName.equals("lib")){
                    File fileOrDirectory = new File(appDirectory, fileName);
                    deleteRecursively(fileOrDirectory);
                    Log.info("TAG", "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Stops and returns false at the first child that cannot be deleted, leaving that directory
     * and its remaining children in place.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursively(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
        }
        return fileOrDirectory != null && fileOrDirectory.delete();
    }
}
