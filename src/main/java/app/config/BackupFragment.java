/*
 * Runs each backup job off the main thread, one AsyncTask per public entry point: creating,
 * sharing, uploading to the cloud, checking cloud status, and restoring from the cloud or from a
 * local file. Each job reports its outcome to a BackupConfigFragment listener. Every task records
 * a ProgressState in onPreExecute (show) and again in onPostExecute (dismiss), and showProgress or
 * hideProgress passes that state to the listener's dialog methods and then clears it. While no
 * listener is attached the state stays pending, and setListener replays it later. The fragment is
 * retained across configuration changes, so its tasks outlive the activity that started them.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudApi;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FileUtil;

import backup.BackupManager;
import error.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupFragment extends Fragment
{
    private BackupConfigFragment listener;
    /**
     * Holds at most one pending dialog change. Each task callback sets it, and it goes back to
     * null once showProgress or hideProgress has delivered it to a listener. A later callback
     * overwrites one that was never delivered.
     */
    private ProgressState progress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);


    }

    /**
     * The port key becomes the task's strings[0]; a null key is passed on to backupDatabase as
     * null.
     */
    public void shareBackup(String portKey)
    {
        new ShareBackupTask().execute(portKey);
    }

    public void createBackup(String portKey)
    {
        new CreateBackupTask().execute(portKey);
    }

    public void uploadToCloud()
    {
        new UploadCloudTask().execute();
    }

    public void checkCloudStatus()
    {
        new CloudStatusTask().execute();
    }

    public void downloadAndRestore(String portKey)
    {
        new RestoreCloudTask().execute(portKey);
    }

    /**
     * The arguments are positional: portKey becomes strings[0] and filePath becomes strings[1] in
     * RestoreUsbTask.
     */
    public void restoreFromUsb(String portKey, String filePath)
    {
        new RestoreUsbTask().execute(portKey, filePath);
    }

    /**
     * Set or reset the listener for this fragment.
     */
    public void setListener(BackupConfigFragment listener)
    {
        this.listener = listener;
        //reattach the dialog
        showProgress();
        // At most one of the two calls acts, because showProgress delivers only a state whose
        // showing flag is true, hideProgress only one whose flag is false, and each clears
        // progress. A task that finished while detached therefore gets its dialog dismissed here
        // rather than shown. Passing null leaves any pending state in place.
        hideProgress();
    }

    private class UploadCloudTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                // Success returns null. onPostExecute passes the string on unchanged, so
                // onCloudBackupSent receives null for success and the exception text for a
                // failure.
                CloudApi.uploadBackup();
                return null;
            }
            catch (AppException e)
            {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // The state is built with showing false so that hideProgress dismisses the dialog
            // opened in onPreExecute; the tag must match the one used there.
            progress = new ProgressState(R.string.label_backup_creation_cloud_progress, "tag_backup_upload_progress", false);
            hideProgress();
            if (listener != null)
            {
                listener.onCloudBackupSent(s);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressState(R.string.label_backup_creation_cloud_progress, "tag_backup_upload_progress", true);
            showProgress();
        }
    }

    private class CloudStatusTask extends AsyncTask<Void, Void, BackupStatus>
    {

        @Override
        protected BackupStatus doInBackground(Void... voids)
        {
            try
            {
                BackupStatus status = CloudApi.getBackupStatus();
                return status;
            }
            catch (AppException e)
            {
                e.printStackTrace();
            }
            // After an AppException has been printed, control falls through to here, so
            // showCloudBackupStatus receives null for a failed check.
            return null;
        }

        @Override
        protected void onPostExecute(BackupStatus status)
        {
            super.onPostExecute(status);
            progress = new ProgressState(R.string.label_backup_check_progress, "tag_cloud_status_progress", false);
            hideProgress();
            if (listener != null)
            {
                listener.showCloudBackupStatus(status);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressState(R.string.label_backup_check_progress, "tag_cloud_status_progress", true);
            showProgress();
        }
    }

    private class RestoreCloudTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                // The download goes to a temp file in the cache dir, which is deleted after the
                // restore, whether it succeeds or not.
                File tempDir = PantheonRAApplication.getContext().getCacheDir();
                Log.debug("BackupWorkerFragment", "Download backup to " + tempDir);
                File tempFile = File.createTempFile("restore", ".zip", tempDir);
                FileOutputStream fos = new FileOutputStream(tempFile);
                // The flag is set only after downloadBackup returns. If the download throws, the
                // finally block deletes the partial file and the exception still reaches the outer
                // catch.
                boolean downloaded = false;
                try
                {
                    CloudApi.downloadBackup(fos);
                    downloaded = true;
                }
                finally
                {
                    fos.close();
                    if (!downloaded)
                    {
                        tempFile.delete();
                    }
                }

                // publishProgress runs onProgressUpdate on the main thread, which replaces the
                // dialog message with the label_backup_progress text.
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_progress));
                try
                {
                    // A missing or null port key selects the other restoreBackup call, with a null
                    // key and true as the third argument; a given key is passed with false.
                    if (strings != null && strings[0] != null)
                    {
                        BackupManager.restoreBackup(tempFile, strings[0], false);
                    }
                    else
                    {
                        BackupManager.restoreBackup(tempFile, null, true);
                    }
                }
                finally
                {
                    // Deletion runs whether restoreBackup returns or throws, so the downloaded
                    // copy never outlives the task.
                    tempFile.delete();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // IOException and AppException both end as their toString text, which becomes the
                // result for onBackupResult; null means the restore completed.
                return e.toString();
            }
            catch (AppException e)
            {
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            progress = new ProgressState(R.string.label_backup_download_progress, "tag_restore_backup_progress", false);
            hideProgress();
            if (listener != null)
            {
                listener.onBackupResult(s);
            }
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            // update the dialog message
            if (listener != null)
            {
                // values[0] is the single string given to publishProgress, and the tag targets the
                // dialog opened in onPreExecute.
                listener.updateDialogMessage(values[0], "tag_restore_backup_progress");
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressState(R.string.label_backup_download_progress, "tag_restore_backup_progress", true);
            showProgress();
        }
    }

    private class RestoreUsbTask extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                // strings is not checked here: the caller must pass two values, the port key
                // (which may be null) and the file path.
                File backupFile = new File(strings[1]);

                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_progress));
                if (strings[0] != null)
                {
                    BackupManager.restoreBackup(backupFile, strings[0], false);
                }
                else
                {
                    // Both branches pass false as the third argument; only the key differs.
                    BackupManager.restoreBackup(backupFile, null, false);
                }
            }
            catch (IOException e)
            {
                Log.debugWithThrowable("BackupWorkerFragment", "error restoring usb backup", e);
                // Prefers the exception message and falls back to toString when the message is
                // null, so a failure always yields non-null text for the listener.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            catch (AppException e)
            {
                Log.debugWithThrowable("BackupWorkerFragment", "error restoring usb backup", e);
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            progress = new ProgressState(R.string.label_backup_download_progress, "tag_restore_backup_progress", false);
            hideProgress();
            if (listener != null)
            {
                listener.onBackupResult(s);
            }
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            //update the dialog message
            if (listener != null)
            {
                listener.updateDialogMessage(values[0], "tag_restore_backup_progress");
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressState(R.string.label_backup_download_progress, "tag_restore_backup_progress", true);
            showProgress();
        }
    }

    private class CreateBackupTask extends AsyncTask<String, Void, BackupResult>
    {

        @Override
        protected BackupResult doInBackground(String... strings)
        {
            // One object carries either the file uri or the error text. uri is assigned last, so
            // on any exception it stays null and only error is set.
            BackupResult result = new BackupResult();

            try
            {
                BackupManager backupManager = new BackupManager();
                if (strings != null && strings[0] != null)
                {
                    backupManager.backupDatabase(strings[0]);
                }
                else
                {
                    backupManager.backupDatabase(null);
                }

                result.uri = Uri.fromFile(backupManager.getBackupFile());
            }
            catch (Exception e)
            {
                Log.debugWithThrowable("BackupWorkerFragment", "error saving backup file when saving to memory", e);
                result.error = PantheonRAApplication.getContext().getString(R.string.toast_backup_create_fail);
            }

            return result;
        }

        @Override
        protected void onPostExecute(BackupResult s)
        {
            super.onPostExecute(s);
            progress = new ProgressState(R.string.label_backup_creation_progress, "tag_backup_stick_progress", false);
            hideProgress();
            if (listener != null)
            {
                // The listener receives the BackupResult on failure too and tells the cases apart
                // by which field is set.
                listener.onBackupDirectoryChosen(s);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressState(R.string.label_backup_creation_progress, "tag_backup_stick_progress", true);
            showProgress();
        }
    }

    private class ShareBackupTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... strings)
        {
            //create intent to send file with
            Context context = PantheonRAApplication.getContext();
            try
            {
                BackupManager backupManager = new BackupManager();
                if (strings != null && strings[0] != null)
                {
                    backupManager.backupDatabase(strings[0]);
                }
                else
                {
                    backupManager.backupDatabase(null);
                }

                // The shared file is a copy placed in getFilesDir()/backup under a freshly
                // generated name, and the next lines rebuild that path from the directory and the
                // name.
                String fileName = BackupManager.generateBackupFileName();
                String dirName = "backup";
                FileUtil.copyIntoSubdir(context, fileName, dirName, backupManager.getBackupFile());

                //get file again
                File dir = new File(context.getFilesDir(), dirName);
                File file = new File(dir, fileName);

                //create intent chooser to show user what app to choose to send backup with
                Uri uri = FileProvider.getUriForFile(requireActivity(),
                        PantheonRAApplication.getContext().getPackageName() + ".provider",
                        file);
                // The provider authority is the package name plus .provider. getUriForFile throws
                // IllegalArgumentException for a file outside the provider's configured paths, and
                // requireActivity throws IllegalStateException when the fragment is detached; both
                // end in the catch below and return the failure text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_backup_chooser_title));

                // The chooser starts with request code 101 from within doInBackground, before
                // onPostExecute dismisses the progress dialog.
                startActivityForResult(Intent.createChooser(intent,
                        context.getString(R.string.label_backup_send_by_email)), 101);
            }
            catch (Exception e)
            {
                Log.debugWithThrowable("BackupWorkerFragment", "Error sharing backup", e);
                return context.getString(R.string.toast_backup_create_fail);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            progress = new ProgressState(R.string.label_backup_download_progress, "tag_backup_email_progress", false);
            hideProgress();
            if (listener != null)
            {
                listener.onEmailBackupResult(s);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The title differs from the one in onPostExecute. That is harmless because dismissal
            // uses only the tag, so both states must carry tag_backup_email_progress.
            progress = new ProgressState(R.string.label_creating_backup_progress, "tag_backup_email_progress", true);
            showProgress();
        }
    }

    /**
     * Describes the dialog a task wants: the title resource, the fragment tag, and whether to show
     * it (true) or dismiss it (false).
     */
    private static class ProgressState
    {
        int titleRes;
        String tag;
        boolean showing;

        ProgressState(int rTitle, String tag, boolean showing)
        {
            this.titleRes = rTitle;
            this.tag = tag;
            this.showing = showing;
        }
    }

    /**
     * Acts only on a pending show; a pending dismiss or a missing listener leaves progress
     * untouched for a later call.
     */
    private void showProgress()
    {
        if (listener != null)
        {
            if (progress != null && progress.showing)
            {
                listener.showMessageDialog(progress.titleRes, progress.tag);
                progress = null;
            }
        }
    }

    /**
     * Dismisses by tag alone, so titleRes plays no part in this path.
     */
    private void hideProgress()
    {
        //dismiss the dialog
        if (listener != null)
        {
            if (progress != null && !progress.showing)
            {
                listener.dismissDialogByTag(progress.tag);
                progress = null;
            }
        }
    }

    /**
     * Result of CreateBackupTask: on success uri is set and error is null; on failure error holds
     * the message and uri stays null.
     */
    public static class BackupResult
    {
        Uri uri;
        String error;
    }
}
