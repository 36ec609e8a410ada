/*
 * Runs cloud upload, cloud status checks, cloud and file restores, and backup creation for sharing
 * or saving on AsyncTask threads, then hands each result to the ConfigBackupFragment set as
 * listener. The fragment keeps its instance across configuration changes, so a task started before
 * a rotation still reports back once a new listener is attached. Every task sets mProgressHolder
 * to a show request in onPreExecute and a dismiss request in onPostExecute. If no listener is
 * attached at that moment, the request stays pending until setListener replays it. Each result is
 * a nullable error string, a nullable BackupStatus or a BackupStickResult.
 */
package eu.ralsaren.pantheonra.view.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.backup.Backup;
import eu.ralsaren.pantheonra.cloud.CloudController;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupWorkerFragment extends Fragment {

    private static final String LOG = "BackupWorkerFragment";

    /**
     * Tags name the progress dialogs on the listener side. Both restore tasks share one tag, so
     * only one restore dialog is tracked at a time.
     */
    private static final String TAG_BACKUP_UPLOAD_PROGRESS = "tag_backup_upload_progress";
    private static final String TAG_CLOUD_STATUS_PROGRESS = "tag_cloud_status_progress";
    private static final String TAG_RESTORE_BACKUP_PROGRESS = "tag_restore_backup_progress";
    private static final String TAG_BACKUP_EMAIL_PROGRESS = "tag_backup_email_progress";
    private static final String TAG_BACKUP_STICK_PROGRESS = "tag_backup_stick_progress";


    /**
     * Null while detached; every callback checks it before use, and results that arrive while it
     * is null are dropped rather than queued.
     */
    private ConfigBackupFragment mListener;
    /**
     * Holds at most one pending progress request, so a newer request overwrites an older one. It
     * is cleared as soon as the request reaches a listener.
     */
    private ProgressHolder mProgressHolder;

    public BackupWorkerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance lets the AsyncTask inner classes, which reach this fragment's
        // fields, report to whatever listener is set after the host is recreated.
        setRetainInstance(true);
    }

    /**
     * The holder carries either a show or a dismiss request, and each helper acts only on its own
     * kind, so calling both replays whichever one is pending. Example: a task starts and ends
     * while detached, so the pending show is overwritten by a dismiss; here showProgress does
     * nothing and dismissProgress closes the dialog by tag.
     */
    public void setListener(ConfigBackupFragment listener) {
        mListener = listener;
        showProgress();
        dismissProgress();
    }

    /**
     * Consumes the holder only when it is a show request and a listener exists; otherwise it
     * leaves the holder for a later replay.
     */
    private void showProgress() {
        if (null != mListener && null != mProgressHolder && mProgressHolder.show) {
            mListener.showProgress(mProgressHolder.resourceId, mProgressHolder.tag);
            mProgressHolder = null;
        }
    }

    private void dismissProgress() {
        if (null != mListener && null != mProgressHolder && !mProgressHolder.show) {
            mListener.dismissProgress(mProgressHolder.tag);
            mProgressHolder = null;
        }
    }

    /**
     * The show flag picks between showProgress and dismissProgress. The resource id matters only
     * for show, since a dismiss uses only the tag.
     */
    private static class ProgressHolder {
        int resourceId;
        String tag;
        boolean show;

        ProgressHolder(int resourceId, String tag, boolean show) {
            this.resourceId = resourceId;
            this.tag = tag;
            this.show = show;
        }
    }

    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    public void execBackupUpload() {
        BackupUpload task = new BackupUpload();
        task.execute();
    }

    private class BackupUpload extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            //upload  backup to cloud
            try {
                // Success yields null and failure yields the PantheonError text, which the
                // listener gets through backupUploaded.
                CloudController.sendDatabaseBackup();
                return null;
            } catch (PantheonError pe) {
                pe.printStackTrace();
                return pe.toString();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_backup_creation_cloud_progress, TAG_BACKUP_UPLOAD_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dismiss is queued before the result is delivered, so a listener sees its dialog
            // closed before handling the outcome.
            mProgressHolder = new ProgressHolder(R.string.label_backup_creation_cloud_progress, TAG_BACKUP_UPLOAD_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                mListener.backupUploaded(result);
            }
        }
    }

    public void execCloudStatus() {
        CloudStatus task = new CloudStatus();
        task.execute();
    }

    private class CloudStatus extends AsyncTask<Void, Void, BackupStatus> {
        @Override
        protected BackupStatus doInBackground(Void... params) {
            try {
                // A failure is logged and turned into null, so the listener cannot tell a failed
                // check from an empty status.
                return CloudController.getBackupStatus();
            } catch (PantheonError pe) {
                pe.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_backup_check_progress, TAG_CLOUD_STATUS_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onPostExecute(BackupStatus bs) {
            super.onPostExecute(bs);
            mProgressHolder = new ProgressHolder(R.string.label_backup_check_progress, TAG_CLOUD_STATUS_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                mListener.cloudStatusReceived(bs);
            }
        }
    }

    public void execRestoreBackup(String zipPassword) {
        RestoreBackup task = new RestoreBackup();
        // The single argument becomes params[0] in doInBackground and may be null.
        task.execute(zipPassword);
    }

    public void execRestoreUsbBackup(String zipPassword, String pathToBackup) {
        RestoreUsbBackup task = new RestoreUsbBackup();
        task.execute(zipPassword, pathToBackup);
    }

    private class RestoreBackup extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                //download backup from cloud to file
                File outputDir = PantheonRAApplication.getContext().getCacheDir();
                Log.debug(LOG, "Download backup to " + outputDir);

                // Creates a uniquely named zip in the app cache dir, so repeated restores do not
                // clash.
                File restoreFile = File.createTempFile("restore", ".zip", outputDir);
                FileOutputStream os = new FileOutputStream(restoreFile);
                boolean downloaded = false;
                // The downloaded flag lets the finally block close the stream in every case but
                // delete the file only when the download threw, leaving no partial zip behind.
                try {
                    CloudController.downloadBackup(os);
                    downloaded = true;
                } finally {
                    os.close();
                    if (!downloaded) {
                        restoreFile.delete();
                    }
                }

                // Sent under the same restore tag, so the listener changes the message of the
                // dialog already shown from download to restore.
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_progress));
                //restore from file
                try {
                    // A non-null password is passed with false; with no password the third
                    // argument is true.
                    if (null != params && null != params[0]) {
                        Backup.restore(restoreFile, params[0], false);
                    } else {
                        Backup.restore(restoreFile, null, true);
                    }
                } finally {
                    // The temp file is removed whether the restore succeeds or throws.
                    restoreFile.delete();
                }
                return null;
            } catch (IOException ie) {
                ie.printStackTrace();
                return ie.toString();
            } catch (PantheonError pe) {
                pe.printStackTrace();
                return pe.toString();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_backup_download_progress, TAG_RESTORE_BACKUP_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (null != mListener) {
                mListener.updateProgress(values[0], TAG_RESTORE_BACKUP_PROGRESS);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressHolder = new ProgressHolder(R.string.label_backup_download_progress, TAG_RESTORE_BACKUP_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                mListener.backupRestored(result);
            }
        }
    }

    /**
     * params[0] is the zip password and may be null. params[1] is the path of the backup file. The
     * result is null on success, otherwise the exception message, or the exception text when it has
     * no message.
     */
    private class RestoreUsbBackup extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                //restore from file
                File restoreFile = new File(params[1]);
                // The progress message goes out before the restore starts, because the file is
                // already local and there is no download step.
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_progress));
                if (null != params[0]) {
                    Backup.restore(restoreFile, params[0], false);
                } else {
                    // Both branches pass false as the third argument, which differs from the cloud
                    // restore's no-password call.
                    Backup.restore(restoreFile, null, false);
                }

                return null;
            } catch (IOException ie) {
                Log.debugWithThrowable(LOG, "error restoring usb backup", ie);
                return null != ie.getMessage() ? ie.getMessage() : ie.toString();
            } catch (PantheonError pe) {
                Log.debugWithThrowable(LOG, "error restoring usb backup", pe);
                return null != pe.getMessage() ? pe.getMessage() : pe.toString();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_backup_download_progress, TAG_RESTORE_BACKUP_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (null != mListener) {
                mListener.updateProgress(values[0], TAG_RESTORE_BACKUP_PROGRESS);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressHolder = new ProgressHolder(R.string.label_backup_download_progress, TAG_RESTORE_BACKUP_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                mListener.backupRestored(result);
            }
        }
    }

    public void execBackupEmail(final String zipPassword) {
        BackupEmail task = new BackupEmail();
        task.execute(zipPassword);
    }

    private class BackupEmail extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            Context c = PantheonRAApplication.getContext();
            try {
                Backup backup = new Backup();
                // A null or missing password still prepares a backup, by calling
                // prepareDatabaseBackup with null.
                if (null != params && null != params[0]) {
                    backup.prepareDatabaseBackup(params[0]);
                } else {
                    backup.prepareDatabaseBackup(null);
                }
                String fileName = Backup.generateZipFilename();
                // The same directory name and fileName are used to rebuild the File below, so the
                // content URI points at the zip just written under the app files dir.
                String pathForBackup = "backup";
                FileUtil.writeDataToFileProvider(c, fileName, pathForBackup, backup.getBackupZip());

                File backupPath = new File(c.getFilesDir(), pathForBackup);
                File newFile = new File(backupPath, fileName);
                // The authority is the package name plus ".provider" and has to match a
                // FileProvider declared by the app, or getUriForFile throws and the catch below
                // reports failure.
                Uri contentUri = FileProvider.getUriForFile(BackupWorkerFragment.this.getContext(), PantheonRAApplication.getContext().getPackageName() + ".provider", newFile);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.label_backup_chooser_title));
                // Success returns null once the chooser is started; no other outcome of the share
                // reaches the listener.
                startActivityForResult(Intent.createChooser(intent, c.getString(R.string.label_backup_send_by_email)), 101);
                return null;
            } catch (Exception e) {
                Log.debugWithThrowable(LOG, "Error sharing backup", e);
                return c.getString(R.string.toast_backup_create_fail);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_creating_backup_progress, TAG_BACKUP_EMAIL_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The resource id differs from onPreExecute but has no effect, since a dismiss uses
            // only the tag.
            mProgressHolder = new ProgressHolder(R.string.label_backup_download_progress, TAG_BACKUP_EMAIL_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                mListener.backupEmailSent(result);
            }
        }
    }

    public void execBackupStick(final String zipPassword) {
        BackupStick task = new BackupStick();
        task.execute(zipPassword);
    }

    private class BackupStick extends AsyncTask<String, Void, BackupStickResult> {


        @Override
        protected BackupStickResult doInBackground(String... params) {
            // Created before the try so a result object is always returned, holding either the
            // file URI or an error text.
            BackupStickResult result = new BackupStickResult();
            try {
                Backup backup = new Backup();
                if (null != params && null != params[0]) {
                    backup.prepareDatabaseBackup(params[0]);
                } else {
                    backup.prepareDatabaseBackup(null);
                }
                result.backupFile = Uri.fromFile(backup.getBackupZip());
            } catch (Exception e) {
                Log.debugWithThrowable(LOG, "error saving backup file when saving to memory", e);
                result.error = PantheonRAApplication.getContext().getString(R.string.toast_backup_create_fail);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHolder = new ProgressHolder(R.string.label_backup_creation_progress, TAG_BACKUP_STICK_PROGRESS, true);
            showProgress();
        }

        @Override
        protected void onPostExecute(BackupStickResult result) {
            super.onPostExecute(result);
            mProgressHolder = new ProgressHolder(R.string.label_backup_creation_progress, TAG_BACKUP_STICK_PROGRESS, false);
            dismissProgress();
            if (null != mListener) {
                // The listener gets the result object even on failure and must check its error
                // field.
                mListener.backupStickPrepared(result);
            }
        }
    }

    /**
     * Exactly one field is set by BackupStick: backupFile on success or error on failure. The
     * fields are package-private, so code in this package reads them directly.
     */
    public static class BackupStickResult {
        String error;
        Uri backupFile;
    }
}
