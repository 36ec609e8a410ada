/*
 * Hands a generated PDF to other apps, either to view it or to send it as an email attachment. The
 * file is passed to FileUtil.copyIntoSubdir with a "pdf" subdirectory, exposed through a
 * FileProvider content URI, and sent through a chooser Intent. openPdf reports failures to its
 * caller as AppException, while sharePdfByEmail only shows a toast or logs.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import error.AppException;

import java.io.File;
import java.io.IOException;

public class PdfUtil {

    public static boolean isPdfSupported(String mode) {
        return false;
    }

    public static void openPdf(File tempFile, String fileName) throws AppException {
        Context context = PantheonRAApplication.getContext();

        try {
            // On copy failure a toast is shown and the error is passed to the caller; the
            // viewer is not launched.
            FileUtil.copyIntoSubdir(context, fileName, "pdf", tempFile);
        } catch (IOException ex) {
            Log.debugWithThrowable("PdfUtil", "Error creating file provider for email", ex);
            ViewUtils.showShortToastById(R.string.label_error_no_app_to_handle_pdf);
            throw new AppException(R.string.label_error_no_app_to_handle_pdf, ex);
        }

        // This path has to match where copyIntoSubdir placed the file. It must also lie inside a
        // path configured for the provider, or getUriForFile rejects it.
        File outDir = new File(context.getFilesDir(), "pdf");
        File outFile = new File(outDir, fileName);
        // The authority is the package name plus ".provider" and has to equal the authority of the
        // FileProvider declared in the manifest.
        Uri newFileToShare = FileProvider.getUriForFile(
                context, PantheonRAApplication.getContext().getPackageName() + ".provider", outFile);

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(newFileToShare, "application/pdf");
        // Grants the chosen viewer read access to the content URI; without it the viewer cannot
        // open the file.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(target, "Open file");
        // The context is the application context, not an activity, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any exception from startActivity, such as ActivityNotFoundException when nothing can
        // handle the chooser, becomes an AppException with the cause attached.
        try
        {
            PantheonRAApplication.getContext().startActivity(intent);
        }
        catch (Exception ex)
        {
            Log.warn("PdfUtil", "No app to handle PDF");
            throw new AppException(R.string.label_error_no_app_to_handle_pdf, ex);
        }
    }

    /**
     * Null recipients, subject or message are left out of the Intent. A copy failure shows a toast
     * and returns, and a failed launch is only logged, so callers get no error back.
     */
    public static void sharePdfByEmail(File tempFile, String fileName, String[] to, String subject, String message) {
        Context context = PantheonRAApplication.getContext();

        try {
            FileUtil.copyIntoSubdir(context, fileName, "pdf", tempFile);
        } catch (IOException ex) {
            Log.debugWithThrowable("PdfUtil", "Error creating file provider for email", ex);
            ViewUtils.showShortToastById(R.string.label_error_no_app_to_handle_pdf);
            return;
        }

        File outDir = new File(context.getFilesDir(), "pdf");
        File outFile = new File(outDir, fileName);
        Uri newFileToShare = FileProvider.getUriForFile(
                context, PantheonRAApplication.getContext().getPackageName() + ".provider", outFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");

        if (to != null) {
            // EXTRA_EMAIL takes a String array of addresses.
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.putExtra(Intent.EXTRA_STREAM, newFileToShare);
        try {
            intent = Intent.createChooser(intent, PantheonRAApplication.getContext().getString(R.string.label_send_email_chooser));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PantheonRAApplication.getContext().startActivity(intent);
        } catch (Exception ex) {
            Log.warn("PdfUtil", "No app to email PDF");
        }
    }
}
