/*
 * Hands CSV files to other apps through intents: openCsv starts a viewer, and emailCsv starts a
 * send chooser with the file attached. When a content URI is needed, both first copy the file into
 * the csv directory under the app's files dir. FileProvider then serves it under the authority
 * made of the package name plus ".provider". Failures are logged, mostly with a short toast, and
 * never thrown.
 */
package csv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.IOException;

import app.util.FileUtil;
import app.util.ViewUtils;

public class CsvUtil {
	/**
	 * Returns false for every mime type.
	 */
	public static boolean canHandle(String mime) {
		return false;
	}
	/**
	 * NEW_TASK is needed because the activity is started from the application context; the read
	 * grant lets the viewer open a content URI. Any exception from startActivity, such as no
	 * matching app, becomes a toast and a warning.
	 */
	public static void openCsv(File file) {
		Intent sheetIntent = new Intent(Intent.ACTION_VIEW);
		sheetIntent.setDataAndType(viewUriFor(file), "application/csv");
		sheetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			PantheonRAApplication.getContext().startActivity(sheetIntent);
		} catch (Exception e) {
			ViewUtils.showShortToastById(R.string.label_error_no_app_to_handle_csv);
			Log.warn("CsvUtil","No app to handle CSV");
		}
	}

	private static Uri viewUriFor(File file) {
		// Below Android N a plain file URI is passed; from N on a content URI is built for the
		// copy, which keeps the source name, and a failed copy falls back to the file URI.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return Uri.fromFile(file);
		}
		Context ctx = PantheonRAApplication.getContext();
		try {
			// The provider serves only files/csv, so the file is copied there first.
			FileUtil.copyIntoSubdir(ctx, file.getName(), "csv", file);
			return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", new File(new File(ctx.getFilesDir(), "csv"), file.getName()));
		} catch (IOException e) {
			return Uri.fromFile(file);
		}
	}

	/**
	 * Creates a file provider intent to email the CSV file
	 * @param file
	 * @param emailTo
	 * @param subject
	 * @param body
	 */
	public static void emailCsv(File file, String folder, String[] emailTo, String subject, String body) {
		// folder is the name the copy takes under files/csv, and that copy is the attachment. A
		// failed copy logs, toasts and returns without sending.
		Context ctx = PantheonRAApplication.getContext();
		Uri contentUri;
		try {
			FileUtil.copyIntoSubdir(ctx,folder,"csv",file);
		} catch (IOException e) {
			Log.debugWithThrowable("CsvUtil","Error creating file provider for email",e);
			ViewUtils.showShortToastById(R.string.label_error_no_app_to_handle_csv);
			return;
		}
		File root = new File(ctx.getFilesDir(),"csv");
		File toAttach = new File(root,folder);
		contentUri = FileProvider.getUriForFile(ctx, PantheonRAApplication.getContext().getPackageName()+".provider", toAttach);

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("application/csv");
		// A null recipient list, subject or body leaves that extra out.
		if (emailTo != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
		}
		if (subject != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}

		emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

		try {
			Intent sendIntent = Intent.createChooser(emailIntent,PantheonRAApplication.getContext().getString(R.string.label_send_email_chooser));
            // NEW_TASK is needed because the chooser is started from the application context; a
            // failure is only logged.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
			PantheonRAApplication.getContext().startActivity(sendIntent);
		} catch (Exception e) {
			Log.warn("CsvUtil","No app to email CSV");
		}
	}
}
