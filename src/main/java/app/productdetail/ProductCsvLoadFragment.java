/*
 * Imports products from the CSV lines passed in the "lines" argument while a horizontal progress
 * dialog shows how many rows are done. A background task splits each line on ";" and imports it as
 * one product inside a single database transaction. A row whose name matches an existing product
 * updates that product; otherwise a new product is created. A row with a blank required column, or
 * one that throws, counts as failed. The fragment is retained and not cancelable, so its counters
 * and the importing flag survive recreation, and onCreateDialog starts a task only when none is
 * running. At the end a toast reports the counts and the dialog dismisses itself.
 */
package app.productdetail;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;

import app.entity.ItemType;
import app.entity.Measure;
import app.entity.Product;
import app.entity.ProductCategory;
import app.entity.Tax;
import app.entity.TaxGroup;

import app.money.Money;

import app.util.CsvUtil;
import app.util.FormatUtil;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Import products alert dialog. */
public class ProductCsvLoadFragment extends DialogFragment {
	ProgressDialog progressDialog;
	List<String> lines;
	private String resultMessage = "";

	/**
	 * Reset in onPreExecute and read in onPostExecute, where the imported count is derived from
	 * them.
	 */
	int failedCount = 0;
	int updatedCount = 0;
	// -1 so that a failing first row is not taken for an updated one
	int lastUpdatedIndex = -1;
	boolean importing = false;

	private void importRow(ArrayList<String> columns, int lineNo) {
		// A column holding a single space counts as empty; the name, type code, tax group and
		// gross price columns are required.
		if (columns.get(0).equalsIgnoreCase(" ") || columns.get(1).equalsIgnoreCase(" ")
				|| columns.get(2).equalsIgnoreCase(" ") || columns.get(3).equalsIgnoreCase(" ")) {
			Log.error("ProductCSVLoadFragment", getString(R.string.toast_csv_import_fail) + (lineNo + 1)
					+ "As one of the necessary values is empty");
			failedCount++;
			return;
		}

		try {
			// Rows are matched by product name; a match is updated in place, counted as updated
			// and its row remembered, so a later failure in the same row can take the count back.
			Product product = Product.findByName(columns.get(0));
			if (product == null) {
				product = new Product();
				product.entityId = FormatUtil.parseLong("");
				product.productUid = FormatUtil.newUid();
				product.code = Product.makeCode('P');
			} else {
				updatedCount++;
				lastUpdatedIndex = lineNo;
			}
			product.name = columns.get(0);
			String typeCode = columns.get(1);
			product.setItemTypeId = ItemType.idFromPath(typeCode);
			String taxUid = columns.get(2);
			product.taxGroupId = TaxGroup.getIdByUid(taxUid);
			// The first tax of the row's tax group supplies the factor for the net price; any
			// exception from these lookups lands in the catch below and the row fails.
			Tax t = (Tax) Tax.findByTaxGroup(product.taxGroupId).get(0);
			Money taxFactor = t.factor;
			Money priceWithTax = new Money(columns.get(3));
			product.priceWithTax = priceWithTax;
			product.categoryId = ProductCategory.findIdByCode(columns.get(4));
			product.measureId = Measure.findIdByRef(columns.get(5));

			product.upcCode = (columns.get(6).equalsIgnoreCase(" ") ? null : columns.get(6));

			// Net price is gross divided by one plus the tax factor, rounded to cents; for example
			// 12.20 with a factor of 0.22 gives 10.00.
			product.price = new Money(product.priceWithTax.divideScaledDefault(Money.ONE.add(taxFactor)).roundToCents());
			product.priceFee = Money.ZERO;
			product.priceCommission = null;
			product.minStock = null;
			// Type code "200" turns on warehouse tracking, and "203" or "204" marks the product as
			// composite.
			product.trackWarehouse = typeCode.equals("200");
			product.whole = FormatUtil.parseYesNo("N");
			product.composite = typeCode.equals("203") || typeCode.equals("204");
			product.forSale = FormatUtil.parseYesNo("Y");
			product.pictureId = null;
			product.active = FormatUtil.parseYesNo("Y");
			product.defaultQuantity = Money.ONE;
			product.scale = FormatUtil.parseYesNo("N");
			product.anPrice = null;
			product.markReady();

		} catch (Exception e) {
			String msg = e.getMessage();
			Log.errorWithThrowable("ProductCSVLoadFragment",
					getString(R.string.toast_csv_import_fail) + (lineNo + 1) + " " + msg, e);
			failedCount++;
			// Undoes the update count for a matched row that then failed; for example, a row that
			// matches an existing product lifts updatedCount to 1, and if its tax lookup then
			// throws, the count drops back to 0 while failedCount becomes 1.
			if (lastUpdatedIndex == lineNo)
				updatedCount--;
		}
	}

	private class CsvImportTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... args) {
			final int n = lines.size();
			boolean txWrapping = true;

			// Success is marked only after every row has been handled, and the transaction is
			// ended in finally even when an exception escapes the loop.
			DbSession.beginTransactionIf(txWrapping);
			try {
				for (int row = 0; row < n; row++) {
					// Row 0 publishes nothing because the dialog already starts at 0.
					if (row != 0)
						publishProgress(row);
					ArrayList<String> columns = CsvUtil.parseCsvLine(lines.get(row), ";");
					importRow(columns, row);
				}

				DbSession.markTransactionSuccessfulIf(txWrapping);

			} finally {
				DbSession.endTransactionIf(txWrapping);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void r) {
			super.onPostExecute(r);
			importing = false;
			progressDialog.dismiss();
			final int n = lines.size();
			// Imported equals total minus failed minus updated; for example, 10 lines with 2
			// failed and 3 updated give 5 imported.
			resultMessage = getString(R.string.toast_total_items) + n + "\n"
					+ getString(R.string.toast_imported_items) + (n - failedCount - updatedCount) + "\n"
					+ getString(R.string.toast_updated_items) + updatedCount + "\n"
					+ getString(R.string.toast_fail_items) + failedCount;
			ViewUtils.showLongCharSequenceToast(resultMessage);
			dismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Counters start from zero for every run; importing is also set in startImport, so the
			// flag is up before the task begins.
			importing = true;
			failedCount = 0;
			updatedCount = 0;
		}
	}

	public void startImport() {
		importing = true;
		new CsvImportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		// Retaining the instance keeps lines, counters and the flag across recreation;
		// onCreateDialog then runs again, but the importing flag stops a second task from
		// starting.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.debug("ProductCSVLoadFragment", "onCreateDialog");

		String[] linesString = getArguments().getStringArray("lines");
		// A missing argument array becomes an empty list, so the task runs over zero rows.
		lines = Arrays.asList(linesString != null ? linesString : new String[0]);

		progressDialog = new ProgressDialog(getActivity(), getTheme());
		progressDialog.setMessage(getString(R.string.label_please_wait) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMax(lines.size());
		progressDialog.setProgress(0);
		progressDialog.show();

		if (!importing)
			startImport();
		return progressDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// While an import runs, dismissal is only logged.
		if (importing) {
			Log.debug("ProductCSVLoadFragment", "onDismiss");
		}
	}
}
