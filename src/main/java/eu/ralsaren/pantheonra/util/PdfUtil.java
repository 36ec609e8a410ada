package eu.ralsaren.pantheonra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.IOException;
import app.util.ViewHelper;

/**
 * The class for interacting with the default pdf viewer of the Android OS.
 */
public class PdfUtil
{

	private static final String LOG = "PdfUtil";

	public static final int TOAST_ERROR = 1;

	/**
	 * Not supported; always returns false.
	 * @param filename
	 * @return false
	 */
	public static boolean openPdfIfExists(String filename)
	{
		return false;
	}

	/**
	 * Asks the user which PDF viewer to use and shows the PDF provided under file in it. Throws if no app can handle
	 * the PDF.
	 */
	public static void openPdf(File file, String fileName) throws PantheonError
	{

		Context c = PantheonRAApplication.getContext();
		String pathForBackup = "pdf";
		// create a file in the app folder under a specified name
		try
		{
			FileUtil.writeDataToFileProvider(c, fileName, pathForBackup, file);
		} catch (IOException e)
		{
			Log.debugWithThrowable(LOG, "Error creating file provider for email", e);
			ViewHelper.showShortToast(R.string.label_error_no_app_to_handle_pdf);
			throw new PantheonError(R.string.label_error_no_app_to_handle_pdf, e);
		}

		// Making the file readable
		File backupPath = new File(c.getFilesDir(), pathForBackup);
		File newFile = new File(backupPath, fileName);
		// The authority, package name plus ".provider", must match a FileProvider declared for the
		// app whose paths cover the pdf folder, or getUriForFile throws.
		Uri contentUri = FileProvider.getUriForFile(c, PantheonRAApplication.getContext().getPackageName() + ".provider", newFile);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(contentUri, "application/pdf");
		// Lets the chosen viewer read the content URI without any file permission of its own.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(i, "Open file");
		// Needed because the activity is started from the application context, not from an
		// Activity.
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			PantheonRAApplication.getContext().startActivity(chooser);
		} catch (Exception e)
		{
			Log.warn(LOG, "No app to handle PDF");
			throw new PantheonError(R.string.label_error_no_app_to_handle_pdf,e);
		}
	}

	/**
	 * Send PDF as email attachment
	 */
	public static void sendAsEmail(File file, String fileName, String[] email, String subject, String text)
	{

		Context c = PantheonRAApplication.getContext();
		String pathForBackup = "pdf";
		// create a file in the app folder under a specified name
		try
		{
			FileUtil.writeDataToFileProvider(c, fileName, pathForBackup, file);
		} catch (IOException e)
		{
			Log.debugWithThrowable(LOG, "Error creating file provider for email", e);
			ViewHelper.showShortToast(R.string.label_error_no_app_to_handle_pdf);
			return;
		}

		// Making the file readable
		File backupPath = new File(c.getFilesDir(), pathForBackup);
		File newFile = new File(backupPath, fileName);
		Uri contentUri = FileProvider.getUriForFile(c, PantheonRAApplication.getContext().getPackageName() + ".provider", newFile);

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("application/pdf");
		if (email != null)
		{
			// EXTRA_EMAIL takes a String array of recipients.
			i.putExtra(Intent.EXTRA_EMAIL, email);
		}
		if (subject != null)
		{
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null)
		{
			i.putExtra(Intent.EXTRA_TEXT, text);
		}

		i.putExtra(Intent.EXTRA_STREAM, contentUri);

		try
		{
			Intent chooserIntent = Intent.createChooser(i, PantheonRAApplication.getContext().getString(R.string.label_send_email_chooser));
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PantheonRAApplication.getContext().startActivity(chooserIntent);
		} catch (Exception e)
		{
			Log.warn(LOG, "No app to email PDF");
		}
	}

}
