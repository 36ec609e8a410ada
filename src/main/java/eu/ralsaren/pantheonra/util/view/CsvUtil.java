/*
 * Copies a CSV file into the app's private "csv" folder and hands it to other apps through a
 * FileProvider content URI, either to view it (ACTION_VIEW) or to share it through a chooser
 * (ACTION_SEND). Both methods copy first, then rebuild the copy's path as getFilesDir()/csv/<name>
 * to build the URI, so the name given to writeDataToFileProvider must be the one used in that
 * path. A failed copy shows a toast and returns before any intent is built. Every start goes
 * through the application context.
 */
package eu.ralsaren.pantheonra.util.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;

import java.io.File;
import java.io.IOException;

public class CsvUtil {
    private static final String LOG = "CsvUtil";

    public static boolean openCsvIfExists(String id) {
        return false;
    }

    public static void openCsv(File csvFile) {
        Context c = PantheonRAApplication.getContext();
        try {
            // The provider serves only the "csv" folder, so the file is copied there first.
            FileUtil.writeDataToFileProvider(c, csvFile.getName(), "csv", csvFile);
        } catch (IOException e) {
            Log.debugWithThrowable(LOG, "Error creating file provider for csv", e);
            ViewHelper.showShortToast(R.string.label_error_no_app_to_handle_csv);
            return;
        }
        // For "report.csv" this is <filesDir>/csv/report.csv, the place the copy above is expected
        // to land.
        File newFile = new File(new File(c.getFilesDir(), "csv"), csvFile.getName());

        Intent i = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider" and must match the FileProvider the
        // app declares, or getUriForFile cannot map the file.
        i.setDataAndType(FileProvider.getUriForFile(c, c.getPackageName() + ".provider", newFile), "application/csv");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not an Activity. setFlags replaces all flags, so it must come before addFlags
        // or the read grant would be lost.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The broad catch also covers the case where no installed app can view CSV.
            PantheonRAApplication.getContext().startActivity(i);
        } catch (Exception e) {
            ViewHelper.showShortToast(R.string.label_error_no_app_to_handle_csv);
            Log.warn(LOG, "No app to handle CSV");
        }
    }

    /**
     * Shares specified CSV using available apps
     *
     * @param email       if not null used to initiate the email compose message
     * @param subject     subject for email part
     * @param emailText   body text for email part
     */
    public static void sendAsEmail(File csv, String fileName, String email[], String subject, String emailText) {
        Context c = PantheonRAApplication.getContext();
        String pathForBackup = "csv";
        try {
            // The copy takes the caller's fileName rather than csv.getName(), so the shared
            // attachment can carry a different name than the source file.
            FileUtil.writeDataToFileProvider(c, fileName, pathForBackup, csv);
        } catch (IOException e) {
            Log.debugWithThrowable(LOG, "Error creating file provider for email", e);
            ViewHelper.showShortToast(R.string.label_error_no_app_to_handle_csv);
            return;
        }
        File backupPath = new File(c.getFilesDir(), pathForBackup);
        File newFile = new File(backupPath, fileName);

        Uri contentUri = FileProvider.getUriForFile(c, PantheonRAApplication.getContext().getPackageName() + ".provider", newFile);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/csv"); // "message/rfc822" for email only apps

        // Each extra is added only when its argument is non-null, so callers may pass null for any
        // part of the email.
        if (email != null) {
            i.putExtra(Intent.EXTRA_EMAIL, email);
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (emailText != null) {
            i.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        // The attachment travels as a content URI, not a file path.
        i.putExtra(Intent.EXTRA_STREAM, contentUri);
        try{
            Intent emailChooser = Intent.createChooser(i, PantheonRAApplication.getContext().getString(R.string.label_send_email_chooser));
            // The chooser, not the inner intent, is what gets started, so the new-task flag goes
            // on the chooser.
            emailChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PantheonRAApplication.getContext().startActivity(emailChooser);
        } catch (Exception e) {
            Log.warn(LOG, "No app to email CSV");
        }
    }
}
