/*
 * Displays the report text collected in the shared ReportBase.buffer in a scrolling monospace view
 * and prints it through PrintController. Each print request runs on a new thread, started from the
 * print button or from the menu item, which first requires a licensed version. The displayed text
 * survives recreation through saved state, and the buffer is emptied only when the activity
 * finishes.
 */
package eu.ralsaren.pantheonra.view;

import app.printing.PrintController;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrinterException;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

import app.mode.LicenseManager;
import app.report.ReportBase;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.ui2.BaseActivity;

public class PrintPreviewActivity extends BaseActivity {
	
	/**
	 * Prints off the main thread the text captured when the task was built, skipping empty text. A
	 * printer error is logged and shown as a short message via runOnUiThread, since views may only
	 * be touched on the UI thread.
	 */
	private class PrintTask implements Runnable{
		
		final String text;

		public PrintTask(final String text) {
			this.text = text;
		}

		@Override
		public void run() {
			if (!Format.isEmpty(text)){
				PrintController pc = new PrintController();
				try {
					pc.printPreview(text, DrawerOpenOption.SKIP, null);
				} catch (PrinterException e) {
					Log.debugWithThrowable("PrintPreviewActivity", "Error printing from preview", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewHelper.showShortMessage(e.getLocalizedMessage());							
						}
					});
				}
			}
		}	
	}

	private void printPreview() {
		if (LicenseManager.isLicensedVersion()) {
			// The buffer is copied to a string now, so later changes to it don't affect this
			// print.
			Thread t = new Thread(new PrintTask(ReportBase.buffer.toString()));
			t.start();
		} else {
			ViewHelper.showShortToast(R.string.information_licence_not_validated);
		}
	}


	private TextView textView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_preview);

		textView = (TextView) findViewById(R.id.activity_print_preview_text);

		// First creation reads the buffer; after recreation the saved text is shown instead.
		if ((savedInstanceState == null) && (ReportBase.buffer != null)) {
			textView.setMovementMethod(new ScrollingMovementMethod());
			textView.setTypeface(Typeface.MONOSPACE);
			textView.setText(ReportBase.buffer.toString());
		} else if (savedInstanceState != null) {
			textView.setText(savedInstanceState.getString("text"));
		}


		Button printButton = (Button) findViewById(R.id.button_print);
		// The button is optional; layouts without it rely on the menu item.
		if (printButton != null) {
			printButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Thread t = new Thread(new PrintTask(ReportBase.buffer.toString()));
					t.start();

				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		int p = MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
		// Menu id 6, order 2, is the id handled in onOptionsItemSelected.
		MenuItem item = menu.add(0, 6, 2, R.string.button_print_report);
		item.setIcon(R.drawable.mprint);
		item.setShowAsAction(p);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 6:
				printPreview();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the shared buffer only when leaving for good; on rotation it is kept, because
		// PrintTask reads from it again after recreation.
		if (isFinishing()) {
			ReportBase.buffer.setLength(0);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("text", textView.getText().toString());
		super.onSaveInstanceState(outState);
	}
}
