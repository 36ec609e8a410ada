/*
 * Performs the same cloud sync as SyncDataService, but as a WorkManager job enqueued by
 * SyncDataService.startSync: upload, download or both, then countries, the certificate and pending
 * documents, with progress and a final SyncResult posted over EventBus. doWork first checks
 * available memory. It then claims the static syncing flag under a class lock, so overlapping jobs
 * are retried later instead of running together, reads the direction and restore flag from the
 * input data, and always clears the flag at the end. SyncProgressPresenter reads the flag and the
 * last message through the static getters.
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
import app.util.WorkerGuard;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Worker that synchronizes data with the cloud in the background.
 */
public class SyncDataWorker extends Worker {
    /**
     * Keys for the input data; the direction is stored as the name of the enum constant.
     */
    public static final String EXTRA_PARAM_DIRECTION = "EXTRA_PARAM_DIRECTION";
    public static final String EXTRA_PARAM_RESTORE = "EXTRA_PARAM_RESTORE";

    /**
     * Progress text carried over EventBus to SyncProgressPresenter and also cached in lastMessage.
     */
    public static class SyncMessage {
        public String message;

        public SyncMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Static, so the flag is shared by every worker instance in the process. doWork checks it to skip a
     * run while another is in progress; SyncProgressPresenter reads it and the last message.
     */
    private static volatile boolean syncing = false;
    /**
     * Lets a screen opened during a sync show the current step; the value stays after the sync
     * ends.
     */
    private static volatile SyncMessage lastMessage = null;

    public static SyncMessage getLastMessage() {
        return lastMessage;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * The message is cached before it is posted, so getLastMessage and the event agree.
     */
    private void postMessage(String message) {
        lastMessage = new SyncMessage(message);
        EventBus.getDefault().post(lastMessage);
    }

    public SyncDataWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Follows the same message and type rules as SyncDataService.performSync. For example, UPLOAD
     * with sendToCloud returning true gives upload_data_ok and type 0, and with false it gives
     * upload_receipts_error and type 1.
     */
    private void performSync(TransferDirection transferDirection, boolean experimentalSync) {
        syncing = true;
        boolean downloadOnly = (transferDirection == TransferDirection.DOWNLOAD);
        boolean uploadOK = false;
        int notificationType = 0;
        String message = null;
        Context c = PantheonRAApplication.getContext();
        try {
            CloudService.ProgressListener progressListener = new CloudService.ProgressListener() {
                @Override
                public void onProgress(String message) {
                    // Empty progress texts are dropped so the presenter never shows a blank step.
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

            // DOWNLOAD counts as success through downloadOnly; a failed upload under UPLOAD or
            // BOTH sets type 1, but the follow-up steps below still run.
            if (!downloadOnly && !uploadOK) {
                if (transferDirection == TransferDirection.BOTH || transferDirection == TransferDirection.UPLOAD) {
                    message = c.getString(R.string.upload_receipts_error);
                    notificationType = 1;
                }
            } else { // ok
                message = c.getString(R.string.upload_data_ok);
            }

            syncDocTypes();
            syncCountries();
            syncCertificate();
            // This catch is separate so that a failed document upload, even an Error, reports type
            // 2 without skipping the last-sync timestamp.
            try {
                syncDocuments();
            } catch (Throwable e) {
                CrashReporter.reportException(e);
                message = c.getString(R.string.error_sync) + e.getMessage();
                notificationType = 2;
            }
            String syncDateText = Format.localDate(new Date());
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
        // syncing is reset here and again in the finally block of doWork.
        EventBus.getDefault().post(new SyncResult(message, notificationType));
        syncing = false;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Too little memory returns retry, so WorkManager reschedules the job instead of dropping
        // it; the thresholds are passed unchanged to WorkerGuard.
        if (!WorkerGuard.hasEnoughMemory(getApplicationContext(), 48L * 1024 * 1024, 0.07f, "SyncDataWorker")) {
            return ListenableWorker.Result.retry();
        }
        // The check and the set happen under one lock, so two workers starting together cannot
        // both pass; the one that loses returns retry and runs again later.
        synchronized (SyncDataWorker.class) {
            if (syncing) {
                Log.warn("SyncDataWorker", "Work skipped because another sync is still running");
                return ListenableWorker.Result.retry();
            }
            syncing = true;
        }
        String directionString = getInputData().getString(SyncDataWorker.EXTRA_PARAM_DIRECTION);
        boolean experimentalSync = getInputData().getBoolean(SyncDataWorker.EXTRA_PARAM_RESTORE, false);
        try {
            // A missing direction would fail on every rerun, so the job fails permanently instead
            // of retrying; the finally block still clears syncing.
            if (directionString == null) {
                Log.error("SyncDataWorker", "Direction parameter missing");
                return ListenableWorker.Result.failure();
            }
            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into retry; since performSync catches its own Exceptions, this is the main
            // case that catch handles.
            TransferDirection direction = TransferDirection.valueOf(directionString);
            performSync(direction, experimentalSync);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.retry();
        } finally {
            // This runs on every return path, including the missing-direction failure and the
            // retry from the catch.
            syncing = false;
        }
    }

    void syncCountries() {
        Log.debug("extraSyncCountries", "checking for country sync");
        // Queries the cloud only when no country is stored locally; an AppException is swallowed,
        // and the check runs again on the next sync.
        if (Country.listAll().size() < 1) {
            try {
                Log.debug("extraSyncCountries", "starting extra sync");
                CloudService.synchronizeTable(false, "country", Country.class, "tRA_SetCountry", "acCountryUid");
            } catch (AppException e) {

            }
        }
    }

    void syncDocTypes() {
        Log.debug("DocTypeSync", "checking for doctype sync");
    }

    /**
     * Uploads the certificate only if it exists locally and the server has none; errors are logged
     * without the exception and never change the sync result.
     */
    public void syncCertificate()
    {
        Fiskal fiscalManager = new Fiskal();
        try
        {
            if(        fiscalManager.hasCertificate() && !CloudService.checkServerCertificate())
            {
                //sync certificate if the server does not have one
                CloudService.sendServerCertificate(        AppSettings.getkeyStorePath(),         AppSettings.getFiskalPassword(),         FileUtil.loadBase64FromPrivateDir(        AppSettings.getkeyStorePath()));
            }
        }
        catch(AppException e)
        {
            Log.error("SyncErr","Error when trying to syncCertificate");
        }
    }

    void syncDocuments() {
        Log.debug("SyncDataService", "Syncing documents");
        DocumentUploader.uploadPendingDocuments();
    }

}
