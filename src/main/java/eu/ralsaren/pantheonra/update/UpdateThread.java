/*
 * Background loop that polls a version endpoint, compares the advertised version code with the
 * current one, and downloads the new APK when it is newer, checking the bytes against an MD5
 * digest supplied by the same endpoint. Each pass sets a readable status string and a ready flag,
 * both static so Updater can read them without holding the thread. Between passes the thread waits
 * up to 30 minutes on its own monitor; signalStop and setCurrentVersion notify it to wake early.
 * Checks are skipped while the current version is still zero. A previously downloaded file whose
 * digest matches is reused rather than fetched again.
 */
package eu.ralsaren.pantheonra.update;

import error.AppException;
import app.api.ApiClient;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateThread extends Thread
{
    /**
     * Converted to milliseconds for wait: 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long MINUTES_BETWEEN_CHECKS = 30;
    private static final String LOG = "UpdateThread";

    /**
     * Cleared only by signalStop; the loop tests it once per pass and again just before waiting.
     */
    private boolean mIsRunning = true;

    /**
     * Zero means unknown, and hasNewVersion then returns false without contacting the server.
     */
    private int mCurrentVersionCode = 0;
    /**
     * Filled by hasNewVersion from the version response and used to build the download URL.
     */
    private int mPendingVersionCode = 0;
    /**
     * Static so getNewVersionName can return it through Updater without an instance.
     */
    private static String mPendingVersionName = "";

    /**
     * Stored lowercased; both comparisons against it ignore case anyway.
     */
    private String mPendingDigest = null;

    /**
     * Reset at the start of run and set on every pass, so it reflects only the latest check.
     */
    private static boolean mIsNewVersionReady = false;

    /**
     * The stopped message is both the initial value and the value written in run's finally, so it
     * reads as stopped before the thread starts and after it ends.
     */
    private static String mStatus = "Updater je ugašen.";

    /**
     * Setting the flag and calling notify under the same monitor wakes a thread sleeping in wait
     * at once. The loop then exits after finishing its current pass rather than mid-download.
     */
    public void signalStop()
    {
        synchronized(this)
        {
            mIsRunning = false;
            notify();
        }
    }

    @Override
    public void run()
    {
        Log.info(LOG, "Update thread is running");
        mIsNewVersionReady = false;
        try
        {
            while (mIsRunning)
            {
                mStatus = "Provjeravam da li postoji nova verzija...";
                if (hasNewVersion())
                {
                    Log.debug(LOG, "Found new version " + mPendingVersionCode +
                            ", current version " + mCurrentVersionCode);

                    // A matching file on disk skips the network download and counts as ready
                    // straight away.
                    if (!alreadyHaveDownload())
                    {
                        mStatus = "Nova verzija " + mPendingVersionName + " se skida iz oblaka...";

                        if (downloadNewVersion())
                        {
                            mIsNewVersionReady = true;
                            mStatus = "Nova verzija " + mPendingVersionName + " je spremna za instalaciju.";
                        }
                        else
                        {
                            // Failure leaves the ready flag false; the next pass tries again after
                            // the wait.
                            mIsNewVersionReady = false;
                            mStatus = "Postoji nova verzija " + mPendingVersionName +
                                      " u oblaku ali ima problema sa skidanjem iste.";
                        }
                    }
                    else
                    {
                        mIsNewVersionReady = true;
                        mStatus = "Nova verzija " + mPendingVersionName + " je spremna za instalaciju.";
                    }
                }
                else
                {
                    mStatus = "Imate instaliranu zadnju verziju.";
                    mIsNewVersionReady = false;
                }

                // Check again after MINUTES_BETWEEN_CHECKS
                synchronized (this)
                {
                    try
                    {
                        Log.debug(LOG, "Wait for " + MINUTES_BETWEEN_CHECKS + " minutes before next check");
                        // Testing the flag while holding the monitor keeps a stop from being lost:
                        // if signalStop ran after the while test, its notify came before this
                        // wait, and without this check the thread would sleep a full 30 minutes
                        // before exiting.
                        if (mIsRunning)
                        {
                            // Returns on timeout, notify or a spurious wake-up; in every case the
                            // loop just runs another check.
                            wait(MINUTES_BETWEEN_CHECKS * 60 * 1000);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt is swallowed and its flag cleared, so the loop continues
                        // unless signalStop was also called.
                        Log.debug(LOG, "Interrupted while waiting");
                    }
                }
            }
        }
        finally
        {
            Log.info(LOG, "Update thread has stopped");
            // Runs even if an unchecked exception escapes the loop, so the status never stays on a
            // checking message.
            mStatus = "Updater je ugašen.";
        }
    }

    /**
     * Fetches the latest version record and stores its code, name and digest in the fields before
     * comparing. A missing key or a failed API call is logged and treated as no new version.
     */
    private boolean hasNewVersion()
    {
        Log.debug(LOG, "Checking for new update");
        if (mCurrentVersionCode == 0)
        {
            Log.debug(LOG, "Current version is unknown, skipping check until a current version is supplied");
            return false;
        }

        try
        {
            ApiClient api = new ApiClient("version", false);
            JSONObject result = api.getJsonPublic();
            mPendingVersionCode = result.getInt("version_code");
            mPendingVersionName = result.getString("version_name");
            mPendingDigest = result.getString("digest").toLowerCase();

            Log.debug(LOG, "Latest version is " + mPendingVersionCode +
                              ", digest " + mPendingDigest);
            // Strictly greater: with current 41, a server code of 42 gives true and 41 gives
            // false, so a server downgrade is never offered.
            return mPendingVersionCode > mCurrentVersionCode;
        }
        catch (JSONException | AppException e)
        {
            Log.warn(LOG, "hasNewVersion:" + e);
            mStatus = "Ne mogu se spojiti u oblak";
            return false;
        }
    }

    /**
     * Downloads the APK for the pending version into the fixed file from Updater.getApkFile and
     * returns true only when the response is 200 and the MD5 of the streamed bytes matches the
     * expected digest.
     */
    private boolean downloadNewVersion()
    {
        try
        {
            // The directory must exist before canWrite can report it as writable.
            Updater.mkdirs();
            if (!Updater.canWrite())
            {
                Log.debug(LOG, "Cannot write to SD, aborting download");
                return false;
            }

            String downloadUrl = AppSettings.getApkDownloadUrl(mPendingVersionCode);
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            Log.debug(LOG, "GET " + downloadUrl);

            OkHttpClient client = clientBuilder.build();
            // Synchronous call; it blocks this thread until the response headers arrive.
            Response response = client.newCall(request).execute();
            int responseCode = response.code();

            Log.debug(LOG, responseCode + " - " + response.message());

            // Any code other than 200 closes the response and fails without touching the file.
            if (responseCode == 200) {
                File downloadedFile = Updater.getApkFile();
                FileOutputStream os = new FileOutputStream(downloadedFile);
                try
                {
                    InputStream is  = response.body().byteStream();
                    try
                    {
                        // The DigestInputStream feeds every byte read into md, so the hash is
                        // built in the same pass that writes the file.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        is  = new DigestInputStream(is, md);

                        int length = FileUtil.copy(is, os);
                        Log.debug(LOG, "Downloaded " + length + " bytes");
                        String messageDigest = hexlify(md.digest());
                        // On a mismatch the written file is left in place and the method falls
                        // through to return false; a later alreadyHaveDownload that finds the
                        // wrong digest deletes it.
                        if (messageDigest.equalsIgnoreCase(mPendingDigest)) {
                            Log.info(LOG, "We have downloaded new file with correct digest");
                            return true;
                        }
                        else
                        {
                            Log.warn(LOG, "Downloaded file has bad message digest; " +
                                    "expected: " + mPendingDigest +
                                    ", got: " + messageDigest +
                                    ". Aborting. Delete downloaded file.");
                        }
                    }
                    finally
                    {
                        is.close();
                    }
                }
                finally
                {
                    os.close();
                }
            }
            else
            {
                Log.debug(LOG, "Bad response, aborting download");
                response.close();
                return false;
            }
        }
        catch (Exception e)
        {
            // Covers I/O errors, a missing MD5 algorithm and a null response body alike; each ends
            // in false.
            Log.warn(LOG, "Updater cannot download a new file: " + e);
        }
        return false;
    }

    /**
     * The notify wakes a thread already in its 30-minute wait, so a check using the new code runs
     * immediately.
     */
    public void setCurrentVersion(int versionNumber)
    {
        Log.debug(LOG, "Set current version " + versionNumber);
        mCurrentVersionCode = versionNumber;
        synchronized (this)
        {
            notify();
        }
    }

    /**
     * Hashes the existing APK file in 8 KB chunks and compares it with the pending digest. A wrong
     * file is deleted so the caller downloads afresh; any error returns false.
     */
    private boolean alreadyHaveDownload()
    {
        try
        {
            Log.debug(LOG, "Checking if we have already downloaded the file");
            File downloadedFile = Updater.getApkFile();
            if (Updater.canRead() && downloadedFile.isFile())
            {
                // We have something. Check the file digest (checksum)
                MessageDigest md = MessageDigest.getInstance("MD5");
                FileInputStream fis = new FileInputStream(downloadedFile);
                try
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of file, which ends the loop.
                    while ((n = fis.read(buffer)) > 0)
                    {
                        md.update(buffer, 0, n);
                    }
                }
                finally
                {
                    fis.close();
                }

                String messageDigest = hexlify(md.digest());
                if (messageDigest.equalsIgnoreCase(mPendingDigest))
                {
                    Log.info(LOG, "We have the file with correct digest");
                    return true;
                }
                else
                {
                    Log.warn(LOG, "We have the file, but with bad message digest. " +
                            "Expected: " + mPendingDigest +
                            ", got: " + messageDigest +
                            ". Aborting. Delete downloaded file.");

                    downloadedFile.delete();
                }
            }
            else
            {
                Log.debug(LOG, "We don't have the file");
            }
        } catch (Exception e) {
            Log.warn(LOG, "Updater cannot check if we already have downloaded the version: " + e);
        }

        return false;
    }

    static String getStatus()
    {
        return mStatus;
    }

    /**
     * Signum 1 makes BigInteger treat the bytes as unsigned, and the width of two hex digits per
     * byte keeps leading zeros: a 16-byte MD5 formats with %032x, so a digest starting with byte
     * 0x0a stays "0a…" instead of losing its zero.
     */
    private static String hexlify(byte[] bytes)
    {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    static boolean isNewVersionReady()
    {
        return mIsNewVersionReady;
    }

    public static String getNewVersionName()
    {
        return mPendingVersionName;
    }
}
