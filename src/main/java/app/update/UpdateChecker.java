/*
 * Runs as a background thread that every 30 minutes asks the server for the latest version and,
 * when it is newer, makes sure a matching update file is on disk. Each pass calls
 * checkForNewVersion to fill latestVersion, versionName and expectedDigest; hasValidDownload and
 * downloadUpdate then compare an MD5 of the file against expectedDigest. setCurrentVersion and
 * requestStop notify on the thread object to cut the wait short.
 */
package app.update;

import d8.b0_2;
import d8.w_2;
import d8.z_2;

import api.ApiClient;

import app.settings.AppSettings;

import app.util.FileUtil;

import error.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends Thread
{
    /**
     * Static, so every UpdateChecker instance shares and overwrites the same name, starting from
     * an empty string.
     */
    private static String versionName = "";

    private boolean running = true;
    private int currentVersion = 0;
    private int latestVersion = 0;
    /**
     * Lower-cased hex MD5 from the server; it stays null until a check succeeds, and
     * equalsIgnoreCase against null is false, so no file counts as valid before then.
     */
    private String expectedDigest = null;

    /**
     * Returns true only if the update file exists, is readable and hashes to expectedDigest. A
     * file with the wrong hash is deleted so the next step downloads it afresh, and any exception
     * is logged and treated as having no valid file.
     */
    private boolean hasValidDownload()
    {
        try
        {
            Log.debug("UpdateThread", "Checking if we have already downloaded the file");
            File updateFile = UpdateUtils.getUpdateFile();
            if (UpdateUtils.canReadUpdateFile() && updateFile.isFile())
            {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream inputStream = new FileInputStream(updateFile);
                try
                {
                    int bytesRead;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) > 0)
                    {
                        digest.update(buffer, 0, bytesRead);
                    }
                }
                finally
                {
                    inputStream.close();
                }
                String hex = toHex(digest.digest());
                if (hex.equalsIgnoreCase(expectedDigest))
                {
                    Log.info("UpdateThread", "We have the file with correct digest");
                    return true;
                }
                else
                {
                    Log.warn("UpdateThread", "We have the file, but with bad message digest. Expected: "
                        + expectedDigest + ", got: " + hex + ". Aborting. Delete downloaded file.");
                    updateFile.delete();
                }
            }
            else
            {
                Log.debug("UpdateThread", "We don't have the file");
            }
        }
        catch (Exception e)
        {
            Log.warn("UpdateThread", "Updater cannot check if we already have downloaded the version: " + e);
        }
        return false;
    }

    /**
     * Fetches the file for latestVersion from the URL AppSettings builds, writing and hashing it
     * at once, and returns true only on status 200 with a matching MD5. It relies on
     * checkForNewVersion having set latestVersion and expectedDigest; any exception is logged and
     * gives false.
     */
    private boolean downloadUpdate()
    {
        try
        {
            UpdateUtils.createUpdateDir();

            // Checks the update directory rather than the file; mkdirs above has tried to create
            // it, so false here means the directory is missing or not writable.
            if (!UpdateUtils.canWriteUpdateFile())
            {
                Log.debug("UpdateThread", "Cannot write to SD, aborting download");
                return false;
            }

            String requestUrl = AppSettings.getApkDownloadUrl(latestVersion);

            w_2.b_2 builder = new w_2.b_2();
            z_2 request = new z_2.a_2()
                .j(requestUrl)
                .b();

            Log.debug("UpdateThread", "GET " + requestUrl);
            b0_2 response = builder.b().q(request).f();
            int statusCode = response.g();
            Log.debug("UpdateThread", String.valueOf(statusCode) + " - " + response.I());

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                File updateFile = UpdateUtils.getUpdateFile();
                FileOutputStream outputStream = new FileOutputStream(updateFile);
                try
                {
                    InputStream inputStream = response.b().b();
                    try
                    {
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        // The digest stream updates digest with every byte copyStream reads, so
                        // the file is written and hashed in a single pass without reading it back.
                        DigestInputStream digestStream = new DigestInputStream(inputStream, digest);
                        long bytesWritten = FileUtil.copyStream(digestStream, outputStream);
                        Log.debug("UpdateThread", "Downloaded " + bytesWritten + " bytes");
                        String hex = toHex(digest.digest());
                        if (hex.equalsIgnoreCase(expectedDigest))
                        {
                            Log.info("UpdateThread", "We have downloaded new file with correct digest");
                            return true;
                        }
                        else
                        {
                            Log.warn("UpdateThread", "Downloaded file has bad message digest; expected: "
                                + expectedDigest + ", got: " + hex + ". Aborting. Delete downloaded file.");
                            outputStream.close();
                        }
                    }
                    finally
                    {
                        inputStream.close();
                    }
                }
                finally
                {
                    outputStream.close();
                }
            }
            else
            {
                Log.debug("UpdateThread", "Bad response, aborting download");
                response.b().b().close();
            }
        }
        catch (Exception e)
        {
            Log.warn("UpdateThread", "Updater cannot download a new file: " + e);
        }
        return false;
    }

    /**
     * Returns true only when version_code is strictly greater than currentVersion: latest 42
     * against current 41 gives true, while 42 against 42 gives false. Fields are read in order, so
     * a missing digest leaves latestVersion and versionName updated, keeps the old expectedDigest,
     * and returns false.
     */
    private boolean checkForNewVersion()
    {
        Log.debug("UpdateThread", "Checking for new update");
        if (currentVersion == 0)
        {
            Log.debug("UpdateThread", "Current version is unknown, skipping check until a current version is supplied");
            return false;
        }
        try
        {
            String tag = "version";
            ApiClient apiClient = new ApiClient(tag, false);

            JSONObject json = apiClient.fetchJson();
            latestVersion = json.getInt("version_code");
            versionName = json.getString("version_name");
            expectedDigest = json.getString("digest").toLowerCase();
            Log.debug("UpdateThread", "Latest version is " + latestVersion + ", digest " + expectedDigest);
            return (latestVersion > currentVersion);
        }
        catch (JSONException|AppException e)
        {
            Log.warn("UpdateThread", "hasNewVersion:" + e);
            return false;
        }
    }

    /**
     * Formats the bytes as lower-case hex with two digits per byte; BigInteger with signum 1 reads
     * them as unsigned but would drop leading zeros, so for a 16-byte MD5 the pattern becomes
     * %032x and a digest starting 0x0A prints as 0a.
     */
    private static String toHex(byte[] bytes)
    {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * The notify wakes the thread from its 30-minute wait, so a check runs at once with the new
     * code instead of at the next timeout.
     */
    public void setCurrentVersion(int versionCode)
    {
        Log.debug("UpdateThread", "Set current version " + versionCode);
        currentVersion = versionCode;
        synchronized (this)
        {
            notify();
        }
    }

    /**
     * Setting the flag and notifying under one lock means the loop either sees running as false
     * before it waits or is woken from the wait; a check already in progress still completes
     * first.
     */
    public void requestStop()
    {
        synchronized (this)
        {
            running = false;
            notify();
        }
    }

    @Override
    public void run()
    {
        Log.info("UpdateThread", "Update thread is running");
        try
        {
            while (running)
            {
                if (checkForNewVersion())
                {
                    Log.debug("UpdateThread", "Found new version " + latestVersion + ", current version " + currentVersion);
                    if (!hasValidDownload())
                    {
                        new StringBuilder().append("Nova verzija ").append(versionName).append(" se skida iz oblaka...");
                        if (downloadUpdate())
                        {
                            new StringBuilder().append("Nova verzija ").append(versionName).append(" je spremna za instalaciju.");
                        }
                        else
                        {
                            new StringBuilder().append("Postoji nova verzija ").append(versionName)
                                .append(" u oblaku ali ima problema sa skidanjem iste.");
                        }
                    }
                    else
                    {
                        new StringBuilder().append("Nova verzija ").append(versionName).append(" je spremna za instalaciju.");
                    }
                }
                // running is tested again inside the lock, so a stop request made during the check
                // cannot be missed by starting a fresh 30-minute wait.
                synchronized (this)
                {
                    try
                    {
                        Log.debug("UpdateThread", "Wait for 30 minutes before next check");
                        // Wait for 30 minutes
                        if (running)
                        {
                            // 1000 * 60 * 30 is 1,800,000 ms; the wait also ends early on notify,
                            // and an interrupt is only logged, so the loop goes on unless running
                            // is false.
                            wait(1000 * 60 * 30);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.debug("UpdateThread", "Interrupted while waiting");
                    }
                }
            }
        }
        finally
        {
            Log.info("UpdateThread", "Update thread has stopped");
        }
    }
}
