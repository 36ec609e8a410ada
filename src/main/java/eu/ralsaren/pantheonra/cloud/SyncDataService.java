/*
 * Runs a cloud sync on the IntentService worker thread: it uploads receipts, downloads data or
 * does both, then syncs countries, the certificate and pending documents. Progress and a final
 * SyncResult are published over EventBus. onStartCommand and onHandleIntent share a counter so
 * that a burst of queued sync intents produces a single sync. The public start methods do not use
 * this intent queue; when cloud mode is on, they enqueue SyncDataWorker through WorkManager. The
 * syncing flag and last message here are separate from the ones in SyncDataWorker.
 */
package eu.ralsaren.pantheonra.cloud;

import app.api.DocumentUploader;
import app.api.TransferDirection;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import app.model.Country;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class SyncDataService extends IntentService
{
    /**
     * These are the action and extras read by onHandleIntent: PARAM1 carries a serialized
     * TransferDirection and PARAM2 carries the experimentalSync flag.
     */
    private static final String ACTION_SYNC = "eu.ralsaren.pantheonra.cloud.action.SYNC";
    private static final String EXTRA_PARAM1 = "eu.ralsaren.pantheonra.cloud.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "eu.ralsaren.pantheonra.cloud.extra.PARAM2";

    /**
     * Progress text posted to EventBus and cached as lastMessage; it is a different class from
     * SyncDataWorker.SyncMessage, so subscribers to that type do not receive it.
     */
    public static class SyncMessage
    {
        public String message;

        public SyncMessage(String message)
        {
            this.message = message;
        }
    }

    /**
     * syncing is true for the length of performSync, and pendingIntents counts intents accepted by
     * onStartCommand but not yet handled.
     */
    private static volatile boolean syncing = false;
    private static volatile int pendingIntents = 0;
    private static volatile SyncMessage lastMessage = null;


    public static SyncMessage getLastMessage() {
        return lastMessage;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * The message is stored before it is posted, so a subscriber that reads getLastMessage while
     * handling the event sees the same text.
     */
    private void postMessage(String message) {
        lastMessage = new SyncMessage(message);
        EventBus.getDefault().post(lastMessage);
    }

    public SyncDataService() {
        super("SyncDataService");
    }

    /**
     * Passes the direction as its enum name so that SyncDataWorker can rebuild it with valueOf,
     * and passes experimentalSync under EXTRA_PARAM_RESTORE.
     */
    private static void enqueueSyncWork(Context context, TransferDirection transferDirection, boolean experimentalSync) {
        Data data = new Data.Builder()
                .putString(SyncDataWorker.EXTRA_PARAM_DIRECTION, transferDirection.toString())
                .putBoolean(SyncDataWorker.EXTRA_PARAM_RESTORE, experimentalSync)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncDataWorker.class)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Schedules a sync in the given direction if syncing is enabled.
     */
    public static void startSync(Context context, TransferDirection transferDirection) {
        startSyncWithRestore(context, transferDirection, false);
    }

    /**
     * Does nothing unless Settings.isInCloud() is true; no check for a sync already in progress is
     * made here.
     */
    public static void startSyncWithRestore(Context context, TransferDirection transferDirection, boolean experimentalSync) {
        if (Settings.isInCloud()) {
            enqueueSyncWork(context, transferDirection, experimentalSync);
        }
    }

    /**
     * Works out the message and notification type for the final SyncResult: 0 for success, 1 for a
     * failed upload and 2 for a thrown error. For example, BOTH with sendToCloud returning false
     * gives upload_receipts_error and type 1, while DOWNLOAD gives upload_data_ok and type 0
     * unless something throws.
     */
    private void performSync(TransferDirection transferDirection, boolean experimentalSync) {
        syncing = true;
        boolean downloadOnly = (transferDirection == TransferDirection.DOWNLOAD);
        boolean uploadOK = false;
        int notificationType = 0;
        String message = null;
        Context c = PantheonRAApplication.getContext();
        try    {
            // Empty progress texts are dropped so listeners never receive a blank update.
            CloudService.ProgressListener progressListener = new CloudService.ProgressListener() {
                @Override
                public void onProgress(String message) {
                    if (!Format.isEmpty(message)) {
                        postMessage(message);
                    }
                }
            };

            switch (transferDirection) {
                case UPLOAD:
                    postMessage(c.getString(R.string.upload_data));
                    uploadOK = CloudService.sendToCloud(progressListener);
                    break;
                case DOWNLOAD:
                    postMessage(c.getString(R.string.download_data));
                    CloudService.synchronize(false, experimentalSync);
                    uploadOK = true;
                    break;
                case BOTH:
                    // upload first when local data exists
                    if (Settings.isMasterDevice()) {
                        postMessage(c.getString(R.string.upload_data));
                        uploadOK = CloudService.sendToCloud(progressListener);
                        postMessage(c.getString(R.string.download_data));
                        CloudService.synchronize(false, experimentalSync);
                    } else {
                        // reverse sequence for clean devices
                        postMessage(c.getString(R.string.download_data));
                        CloudService.synchronize(false, experimentalSync);
                        postMessage(c.getString(R.string.upload_data));
                        uploadOK = CloudService.sendToCloud(progressListener);
                    }
                    break;
                default:
                    break;
            }

            // For a direction outside the three cases above, neither branch sets a message, so the
            // result carries null with type 0.
            if (!downloadOnly && !uploadOK) {
                if (transferDirection == TransferDirection.BOTH || transferDirection == TransferDirection.UPLOAD) {
                    message = c.getString(R.string.upload_receipts_error);
                    notificationType = 1;
                }
            } else { // ok
                message = c.getString(R.string.upload_data_ok);
            }

            // These follow-up steps still run after a failed upload, but an exception thrown
            // during the transfer skips them and the last-sync timestamp.
            syncDocTypes();
            syncCountries();
            syncCertificate();
            // A failing document upload is caught separately, including Errors, so it replaces the
            // message with type 2 while the last-sync text is still saved.
            try {
                syncDocuments();
            } catch (Throwable e) {
                CrashReporter.reportException(e);
                message = c.getString(R.string.error_sync) + e.getMessage();
                notificationType = 2;
            }
            String syncDateText = Format.localDate(new Date());
            // The timestamp is saved whenever the earlier steps finish without throwing, even when
            // the upload reported failure.
            AppSettings.setLastSyncText(syncDateText, true);
        } catch (AppException e) {
            CrashReporter.reportException(e);
            message = c.getString(R.string.error_sync) + e.getMessage();
            notificationType = 2;
        } catch (Exception e) {
            CrashReporter.reportException(e);
            message = c.getString(R.string.error_sync_unknown) + e.getMessage();
            notificationType = 2;
        }
        // The result is posted after both success and caught failures, and syncing is cleared only
        // after the post.
        EventBus.getDefault().post(new SyncResult(message, notificationType));
        syncing = false;
    }


    /**
     * Fetches countries from the cloud only when the local table is empty; an AppException is
     * ignored, so the next sync tries again.
     */
    void syncCountries() {
        Log.debug("extraSyncCountries", "checking for country sync");
        if (Country.listAll().size() < 1) {
            try {
                Log.debug("extraSyncCountries", "starting extra sync");
                CloudService.synchronizeTable(false, "country", Country.class, "tRA_SetCountry", "acCountryUid");
            } catch (AppException e) {

            }
        }
    }

    /**
     * Only logs a message; no document type data is synced here.
     */
    void syncDocTypes() {
        Log.debug("DocTypeSync", "checking for doctype sync");
    }

    /**
     * Uploads the local fiscal certificate only when one exists and the server reports none,
     * reading the keystore file as Base64 from the private directory. A failure is logged without
     * the exception and does not change the sync result.
     */
    public void syncCertificate()
    {
        Fiskal fiscalManager = new Fiskal();
        try
        {
            if(fiscalManager.hasCertificate() && !CloudService.checkServerCertificate())
            {
                //sync certificate if the server does not have one
                CloudService.sendServerCertificate(AppSettings.getkeyStorePath(), AppSettings.getFiskalPassword(), FileUtil.loadBase64FromPrivateDir(AppSettings.getkeyStorePath()));
            }
        }
        catch(AppException e)
        {
            Log.error("SyncErr","Error when trying to syncCertificate");
        }
    }

    /**
     * Any exception from DocumentUploader propagates to the dedicated catch in performSync.
     */
    void syncDocuments() {
        Log.debug("SyncDataService", "Syncing documents");
        DocumentUploader.uploadPendingDocuments();
    }


    /**
     * Handle action Sync in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The decrement shares a class lock with onStartCommand, which runs on the main thread
        // while this runs on the worker thread. For example, three intents queued in quick
        // succession raise the count to 3; handling them brings it to 2 and then 1, both skipped,
        // and finally to 0, which runs the one sync.
        final boolean lastQueued;
        synchronized (SyncDataService.class) {
            lastQueued = --pendingIntents <= 0;
        }
        // A null intent still uses up one count but starts nothing.
        if (intent != null && lastQueued) {
            // only start a sync job at last queued
            pendingIntents = 0; // just in case
            final String action = intent.getAction();
            if (ACTION_SYNC.equals(action)) {
                // If the extra is missing, transferDirection is null and the switch in performSync
                // throws. That run then ends as an unknown sync error.
                final TransferDirection transferDirection = (TransferDirection) intent.getSerializableExtra(EXTRA_PARAM1);
                final boolean experimentalSync = intent.getBooleanExtra(EXTRA_PARAM2, false);
                // Runs synchronously on the IntentService thread, so later intents wait until this
                // sync ends.
                performSync(transferDirection, experimentalSync);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (SyncDataService.class) {
            // The intent is counted before the superclass queues it, so onHandleIntent always sees
            // it included in the count.
            pendingIntents++;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
