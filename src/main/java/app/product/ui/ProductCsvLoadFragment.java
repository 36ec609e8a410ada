/*
 * Imports products from semicolon-separated CSV lines passed in the "lines" argument. The work
 * runs on a background thread inside one database transaction, while a non-cancelable horizontal
 * progress dialog shows the current line index. Each line updates the product with the same name
 * or creates a new one. Updated and failed counts are kept in fields and summarised in a message
 * when the task ends. The fragment is retained across configuration changes, and the importing
 * flag stops a recreated dialog from starting a second run.
 */
package app.product.ui;

import eu.ralsaren.pantheonra.R;
import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.money.Money;
import app.util.CsvUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import db.DbSession;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductCsvLoadFragment extends DialogFragment {

    final static String TAG = "ProductCSVLoadFragment";
    private String resultMessage = "";
    ProgressDialog progressDialog;
    List<String> lines;
    int failedCount = 0;
    int updatedCount = 0;
    /**
     * Holds the index of the last line that matched an existing product, so the error path in
     * importLine can take back that line's updatedCount increment.
     */
    int lastLineIndex = -1;
    boolean importing = false;

    private class CsvLoadTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... param) {

            // Exceptions caught inside importLine only count as a failed line. Anything thrown out
            // of the loop skips markTransactionSuccessfulIf, while endTransactionIf still runs in
            // the finally block.
            int lineCount = lines.size();
            DbSession.beginTransactionIf(true);
            try {

                for (int i = 0; i < lineCount; i++) {

                    if (i != 0) {
                        publishProgress(i);
                    }
                    ArrayList<String> csvCols = CsvUtil.parseCsvLine(lines.get(i), ";");
                    importLine(csvCols, i);
                }

                DbSession.markTransactionSuccessfulIf(true);
            } finally {
                DbSession.endTransactionIf(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            importing = false;

            progressDialog.dismiss();
            int linesNumber = lines.size();
            String totalLines = getString(R.string.csv_total_import_lines);
            String successfulLinesString = getString(R.string.csv_correctly_imported_lines);
            // Newly created products are the total minus failed minus updated lines. For example,
            // 10 lines with 2 failed and 3 updated gives 5.
            int successfulLinesInteger = linesNumber - failedCount - updatedCount;
            resultMessage = totalLines + linesNumber + "\n" + successfulLinesString + successfulLinesInteger
                    + "\n" + getString(R.string.csv_lines_updated) + updatedCount + "\n" + getString(R.string.csv_failed_lines) + failedCount;

            ViewHelper.showLongMessageCopy(resultMessage);
            dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The counters are reset before each run; lastLineIndex is not.
            importing = true;
            failedCount = 0;
            updatedCount = 0;
        }

    }

    // Columns: name; item type; tax group; price with tax; category; measure unit; UPC code
    private void importLine(ArrayList<String> line, int lineNum) {

        // A column that is exactly one space counts as empty. The first four columns are required,
        // so such a line is counted as failed without any lookup.
        if (line.get(0).equalsIgnoreCase(" ") ||
                line.get(1).equalsIgnoreCase(" ") ||
                line.get(2).equalsIgnoreCase(" ") ||
                line.get(3).equalsIgnoreCase(" ")) {
            Log.error(TAG, getString(R.string.csv_import_error_line) + (lineNum + 1) + "As one of the necessary values is empty");
            failedCount++;
            return;
        }

        try {

            // Products are matched by name. A match increments updatedCount and records this line,
            // so an exception later on the same line can undo the count.
            Product product = Product.findByName(line.get(0));

            if (product == null) {

                product = new Product();
                product.rowId = Format.parseLong("");
                product.productUid = Format.getNewUid();
                product.productCode = (Product.generateUid('P'));

            } else {
                updatedCount++;
                lastLineIndex = lineNum;
            }

            product.productName = (line.get(0));

            String itemType = line.get(1);
            product.setItemTypeId = (ItemType.getIdByUid(itemType));
            product.taxGroupId = (TaxGroup.findIdByUid(line.get(2)));
            List<TaxEntity> list = TaxEntity.findByTaxGroup(product.taxGroupId);

            // Only the first tax entry of the group is used. An empty list throws
            // IndexOutOfBoundsException, which the catch below counts as a failed line.
            Money taxPercentage = list.get(0).factor;

            // The net price below comes from this value. For example, 12.00 with a tax factor of
            // 0.20 gives 12.00 / 1.20 = 10.00 after rounding to cents.
            product.priceWithTax = (new Money(line.get(3)));

            product.productCategoryId = (ItemCategoryEntity.findIdByUid(line.get(4)));
            product.measureId = (MeasureUnit.findIdByUid(line.get(5)));
            // A UPC column of a single space is stored as null.
            product.upcCode = (line.get(6).equalsIgnoreCase(" ") ? null : line.get(6));

            // Net price = price with tax / (1 + tax factor)
            product.price = (new Money(product.priceWithTax.dividePrecision(Money.ONE.add(taxPercentage)).roundToCents()));
            product.priceFee = (Money.ZERO);
            product.priceCommission = (null);
            product.minStock = (null);
            // Item type uid "200" enables warehouse tracking, and "203" or "204" marks the product
            // composite.
            product.trackWarehouse = (itemType.equals("200"));
            product.wholesale = (Format.sqlBoolean("N"));
            product.composite = (itemType.equals("203") || itemType.equals("204"));
            product.forSale = (Format.sqlBoolean("Y"));
            product.pictureId = (null);
            product.active = (Format.sqlBoolean("Y"));
            product.defaultQuantity = (Money.ONE);
            product.scale = (Format.sqlBoolean("N"));
            product.anPrice = (null);

            product.save();


        } catch (Exception e) {
            String message = e.getMessage();
            Log.errorWithThrowable(TAG, getString(R.string.csv_import_error_line) + (lineNum + 1) + " " + message, e);
            failedCount++;
            // Takes back the update count for a matched product that then failed, so no line is
            // counted as both updated and failed.
            if (lastLineIndex == lineNum) {
                --updatedCount;
            }

        }

    }

    public void startImport() {
        // Set before the task is queued so that a dialog recreated in between cannot start a
        // second import.
        importing = true;
        new CsvLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // The retained instance keeps the lines, counters and running task across rotation. Being
        // non-cancelable keeps the back key from dismissing the dialog mid-import.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateDialog");
        // A missing array becomes an empty list, so the task runs over zero lines and reports all
        // counts as 0.
        String[] textArray = getArguments().getStringArray("lines");
        lines = Arrays.asList(textArray != null ? textArray : new String[] {});

        // Preparing the progress dialog
        progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(getString(R.string.dialog_import) + "...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMax(lines.size());
        progressDialog.setProgress(0);
        progressDialog.show();

        // When the dialog is recreated during an import, importing is still true, so the running
        // task continues and updates this new progressDialog through the shared field.
        if (!importing) {
            startImport();
        }

        return progressDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (importing) {
            Log.debug(TAG, "onDismiss");
        }
    }
}
