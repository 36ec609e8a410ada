package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.backup.BackupManager;
import error.AppException;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A fragment that runs the backup tasks on worker threads.
 * These threads are of type AsyncTask but delegate reporting to the callback that should be
 * notified when the execution finishes or the progress changes.
 * The fragment is retained, so it stays alive after configuration changes and progress states
 * produced while no callback is set are delivered once a callback is set again.
 */
public class BackupWorkerFragment extends Fragment {
	/**
	 * May be null while no owner is attached, so every use checks it first.
	 */
	private BackupFragment callback;
/**
 * A single slot: a newer state replaces an undelivered older one. For example, a dismiss that
 * arrives while no callback is set overwrites a pending show.
 */
private ProgressState pendingProgress = null;

	/**
	 * Clears the slot only when it holds a show state. A pending dismiss is left for
	 * deliverPendingDismiss.
	 */
	private void deliverPendingShow(){
		if(callback != null){
			ProgressState pending = pendingProgress;
			if(pending != null && pending.running){
				callback.showProgressDialog(pending.titleRes, pending.tag);
				pendingProgress = null;
			}
		}
	}

	/**
	 * Only the tag is used here, so the title of a dismiss state has no effect.
	 */
	private void deliverPendingDismiss(){
		if(callback != null){
			ProgressState pending = pendingProgress;
			if(pending != null && !pending.running){
				callback.dismissDialog(pending.tag);
				pendingProgress = null;
			}
		}
	}

	/**
	 * titleRes is a string resource id. The tag must match between the show and dismiss states of
	 * one task, or the dialog stays open.
	 */
	private static class ProgressState {
		int titleRes;
		String tag;
		boolean running;

		ProgressState(int titleRes, String tag, boolean running){
            this.titleRes = titleRes;
            this.tag = tag;
            this.running = running;
        }
	}

	/**
	 * Starts the task that restores a backup from a local file.
	 * @param passphrase the passphrase of the backup (if any)
	 * @param path       the file path of the backup (stored locally)
	 */
	public void startUsbRestore(String passphrase, String path){
		(new UsbRestoreTask()).execute(passphrase, path);
	}

	/**
	 * Sets the callback executed when significant changes in the progress of the backup worker thread
	 * are produced
	 * @param callback an object implementing the {@link BackupFragment} class
	 */
	public void setCallback(BackupFragment callback) {
		// Both deliveries run, but a state is either running or not, so at most one fires.
		this.callback = callback;
		// Deliver any pending progress states that arrived while callback was null
		deliverPendingShow();
		deliverPendingDismiss();
	}

	/**
	 * Retains this fragment across configuration changes
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and the tasks holding it, alive across configuration changes. The
		// new owner must call setCallback again.
		setRetainInstance(true);
	}

	/**
	 * Run the share by e-mail backup process
*/
	public void startShareBackup(String passphrase) {
		(new EmailShareTask()).execute(passphrase);
	}

	/**
	 * Run the backup storing it in the device's memory
	 */
	public void startStickSave(String passphrase){
		(new StickSaveTask()).execute(passphrase);
	}

	/**
	 * Starts the task of sending the backup files to the cloud
	 */
	public void startCloudUpload(){
		// Each start creates a new task, because an AsyncTask instance can execute only once.
		new BackupUploadTask().execute();
	}

	/**
	 * Get the cloud backup and restore it
	 * @param passphrase the passphrase of the backup, or null
	 */
	public void startCloudRestore(String passphrase){
		(new CloudRestoreTask()).execute(passphrase);
	}

	/**
	 * Start a task that fetches the status of the user's backup (if it exists)
	 */
	public void startCloudStatusFetch(){
		new CloudStatusTask().execute();
	}


	/**
	 * This class is used to report the result of a backup operation
	 */
	public static class SaveResult {
        /**
         * On success only uri is set, on failure only error.
         */
        Uri uri;
        String error;
	}

	/**
	 * This class packages all the work to create and share the backup of the data using an external app
	 * The process for this is creating secondary thread to prevent locking the UI thread
	 */
	private class EmailShareTask extends AsyncTask<String, Void, String>{

		/**
		 * Executes the backup of the application's data
		 * @param strings the only param of the execute() call is the passphrase of the backup (if any), ignore the rest
		 */
		@Override
		protected String doInBackground(String... strings) {
			Context context = PantheonRAApplication.getContext();
			try {
				BackupManager bkManager = new BackupManager();
				// strings[0] is the passphrase; null means backupDatabase(null).
				if(strings != null && strings[0] != null)
					bkManager.backupDatabase(strings[0]);
				else
					bkManager.backupDatabase(null);
				String fileName = BackupManager.createBackupFileName();
				// The copy goes under files/backup, where backupFile then points, so FileProvider
				// can serve it. getUriForFile needs the file inside a path configured for that
				// authority.
				FileUtil.copyToFilesDir(context, fileName, "backup", bkManager.getBackupFile());
				// Create the file to be exported
				File backupFolder = new File(context.getFilesDir(), "backup");
				File backupFile = new File(backupFolder, fileName);
				// Get a path to share the file
				Uri path = FileProvider.getUriForFile(getContext(), PantheonRAApplication.getContext().getPackageName() + ".provider", backupFile);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_STREAM, path);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.backup_share_subject));
				// Request code 101 identifies this chooser in onActivityResult.
				startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.backup_share_chooser)), 101);
			} catch(Exception e){
				Log.debugWithThrowable("BackupWorkerFragment", "Error sharing backup", e);
				// Every failure, including runtime exceptions, becomes this one generic message.
				return context.getString(R.string.toast_backup_share_failed);
			}
			// Null means success; callers treat a non-null string as the error.
			return null;
		}

		/**
		 * When the backup is done we hide the progress dialog and send the resulting message to the task's owner {@link BackupFragment}
		 * @param s the message
		 */
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// onPreExecute and onPostExecute run on the UI thread, so pendingProgress is written
			// there.
			pendingProgress = new ProgressState(R.string.label_backup_restore_progress, "tag_backup_email_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.onStickBackupResult(s);
		}


		/**
		 * Starts the backup: shows the progress dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_backup_email_progress, "tag_backup_email_progress", true);
			deliverPendingShow();
		}

	}

	/**
	 * Task to create the backup and store it in the device's memory
	 */
	private class StickSaveTask extends AsyncTask<String, Void, SaveResult>{

		/**
		 * Runs the backup on this thread
		 * @param strings the only param of the call, is the passphrase of the backup
		 * @return a Uri containing the location of the backup or an error message if the backup failed
		 */
		@Override
		protected SaveResult doInBackground(String... strings) {
			// Never null, so onTargetResolved always gets an object.
			SaveResult ret = new SaveResult();
			try{
				BackupManager bkManager = new BackupManager();
				if(strings != null && strings[0] != null)
					bkManager.backupDatabase(strings[0]);
				else
					bkManager.backupDatabase(null);
				ret.uri = Uri.fromFile(bkManager.getBackupFile());
			} catch(Exception e){
				Log.debugWithThrowable("BackupWorkerFragment", "error saving backup file when saving to memory", e);
				ret.error = PantheonRAApplication.getContext().getString(R.string.toast_backup_share_failed);
			}
			return ret;
		}

		/**
		 * Once the backup is done this call informs the callback of the result
		 * @param result contains the Uri of the location where the file was stored, or the error
		 *               message in its error field if the backup failed
		 */
		@Override
		protected void onPostExecute(SaveResult result) {
			super.onPostExecute(result);
			pendingProgress = new ProgressState(R.string.label_backup_stick_progress, "tag_backup_stick_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.onTargetResolved(result);
		}

		/**
		 * Starts the backup process showing a progress message
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_backup_stick_progress, "tag_backup_stick_progress", true);
			deliverPendingShow();
		}

	}

	/**
	 * Restore a backup file stored locally
	 */
	private class UsbRestoreTask extends AsyncTask<String, String, String>{

		/**
		 * Expects two arguments: passphrase (may be null) at index 0 and file path at index 1.
		 */
		@Override
		protected String doInBackground(String... strings) {
			try {
				File backupFile = new File(strings[1]);
				// Switches the open dialog's text before the restore starts.
				publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_restoring));
				if(strings[0] != null) {
					BackupManager.restoreBackup(backupFile, strings[0], false);
				} else
					BackupManager.restoreBackup(backupFile, null, false);
				return null;
			} catch(IOException ex){
				Log.debugWithThrowable("BackupWorkerFragment", "error restoring usb backup", ex);
				// Only IOException and AppException become a message; other exceptions are not
				// caught here.
				return ex.getMessage() != null ? ex.getMessage() : ex.toString();
			} catch(AppException ae){
				Log.debugWithThrowable("BackupWorkerFragment", "error restoring usb backup", ae);
				return ae.getMessage() != null ? ae.getMessage() : ae.toString();
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pendingProgress = new ProgressState(R.string.label_backup_restore_progress, "tag_restore_backup_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.onCloudResult(s);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_backup_restore_progress, "tag_restore_backup_progress", true);
			deliverPendingShow();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Progress messages are not stored, so one published while no callback is set is lost.
			if(callback != null)
				callback.updateProgressMessage(values[0], "tag_restore_backup_progress");
		}

	}

	/**
	 * Downloads the backup from the cloud to a temporary file and restores it,
	 * using the passphrase when one is provided
	 */
	private class CloudRestoreTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... strings) {
			try {
				// Download the cloud backup
				File cacheDir = PantheonRAApplication.getContext().getCacheDir();
				Log.debug("BackupWorkerFragment", "Download backup to " + cacheDir);
				// Downloaded into the cache dir under a unique temp name, deleted after the
				// restore, whether it succeeds or not.
				File backupFile = File.createTempFile("restore", ".zip", cacheDir);
				FileOutputStream fos = new FileOutputStream(backupFile);
				boolean downloaded = false;
				try {
					CloudService.downloadBackup(fos);
					downloaded = true;
				} finally {
					// Closed before restoring so that all downloaded bytes are written to the file.
					fos.close();
					if (!downloaded) {
						backupFile.delete();
					}
				}
				// Notify that we will restore the downloaded backup
				publishProgress(PantheonRAApplication.getContext().getString(R.string.label_backup_restoring));
				// The third argument is true only when no passphrase is given.
				try {
					if(strings != null && strings[0] != null) {
						BackupManager.restoreBackup(backupFile, strings[0], false);
					} else
						BackupManager.restoreBackup(backupFile, null, true);
				} finally {
					backupFile.delete();
				}
				return null;
			} catch (IOException ex) {
				ex.printStackTrace();
				// toString includes the exception class, unlike the getMessage used by the local
				// restore.
				return ex.toString();
			} catch (AppException e) {
				e.printStackTrace();
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pendingProgress = new ProgressState(R.string.label_backup_restore_progress, "tag_restore_backup_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.onCloudResult(s);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_backup_restore_progress, "tag_restore_backup_progress", true);
			deliverPendingShow();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if(callback != null)
				callback.updateProgressMessage(values[0], "tag_restore_backup_progress");
		}
	}

	/**
	 * Fetches the status of a backup entry in the cloud
	 */
	private class CloudStatusTask extends AsyncTask<Void, Void, BackupStatus>{

		@Override
		protected BackupStatus doInBackground(Void... voids) {
			try {
				return CloudService.getBackupStatus();
			} catch (AppException ae) {
				ae.printStackTrace();
			}
			// On AppException the callback receives a null status.
			return null;
		}

		@Override
		protected void onPostExecute(BackupStatus status) {
			super.onPostExecute(status);
			pendingProgress = new ProgressState(R.string.label_cloud_backup_status_progress, "tag_cloud_status_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.showBackupStatus(status);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_cloud_backup_status_progress, "tag_cloud_status_progress", true);
			deliverPendingShow();
		}
	}

	/**
	 * Performs the upload of the backup using a worker thread
	 */
	private class BackupUploadTask extends AsyncTask<Void, Void, String>{

		/**
		 * Run the backup uploading process to the cloud
		 * @return an error message if any error occurs during the upload
		 */
		@Override
		protected String doInBackground(Void... voids) {
			try {
				CloudService.uploadDefaultBackup();
				// Null signals success to onBackupCompleted.
				return null;
			} catch(AppException ex){
				ex.printStackTrace();
				return ex.toString();
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pendingProgress = new ProgressState(R.string.label_backup_upload_progress, "tag_backup_upload_progress", false);
			deliverPendingDismiss();
			if(callback != null)
				callback.onBackupCompleted(s);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pendingProgress = new ProgressState(R.string.label_backup_upload_progress, "tag_backup_upload_progress", true);
			deliverPendingShow();
		}
	}
}
