/*
 * Imports products from semicolon-separated text lines passed in the "lines" argument, while a
 * non-cancelable horizontal progress dialog shows how far the work has got. onCreateDialog builds
 * the dialog and starts AsyncImportProduct. Its doInBackground parses each line and hands it to
 * setToProduct, all inside one DbSession. setToProduct creates or updates a product found by name
 * and tallies failed and updated lines; onPreExecute resets those counters and onPostExecute reads
 * them to toast a summary. The fragment is retained across configuration changes, so isWorking
 * keeps a recreated dialog from starting a second import.
 */
package eu.ralsaren.pantheonra.view.product;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ReadCSV;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductCSVLoadFragment extends DialogFragment {

    public static final String LOG = "ProductCSVLoadFragment";

    /**
     * Fixed-size list from Arrays.asList, read by the background task and used for the progress
     * maximum and the summary total.
     */
    List<String> lines;
    ProgressDialog progress;

    private String importResult = "";
    /**
     * Counters written by setToProduct on the background thread and read in onPostExecute, which
     * subtracts failed plus updated from the total to get the imported count.
     */
    int failed = 0;
    int updated = 0;
    int tmp = 0;
    /**
     * True from start until onPostExecute; it guards onCreateDialog against restarting the import.
     */
    boolean isWorking = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.debug(LOG, "onCreateDialog");
        // the lines are passed as a string array argument and wrapped into a list
        String[] linesArray = getArguments().getStringArray("lines");
        // A missing argument gives an empty list, so the progress maximum is 0 and the summary
        // reports zero lines.
        lines =  Arrays.asList(linesArray != null ? linesArray : new String[]{});

        progress = new ProgressDialog(getActivity(), getTheme());
        progress.setMessage(getString(R.string.label_please_wait) + "...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setMax(lines.size());
        progress.setProgress(0);
        progress.show();

        // Because the instance is retained, onCreateDialog runs again after a configuration
        // change. The new dialog replaces progress, which the running task then updates, while
        // isWorking stops a second import.
        if (!isWorking) {
            start();
        }

        return progress;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only logs; the running task is not stopped here.
        if (isWorking) {
            Log.debug(LOG, "onDismiss");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Retaining the instance keeps the counters, lines and the running task's outer reference
        // alive while the activity is recreated.
        setRetainInstance(true);
    }

    public void start() {
        isWorking = true;
        AsyncImportProduct async = new AsyncImportProduct();
        // Runs on the thread pool executor, so the import does not queue behind other AsyncTasks
        // on the default serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    /**
     * Maps one parsed line to a Product. Columns 0 to 6 are name, item type code, tax group code,
     * price with tax, category code, measure code and UPC. The first four must not be a single
     * space, and a single space in column 6 stores a null UPC. Any exception inside the try, such
     * as an unknown code, an unparsable price or a missing column, counts the line as failed.
     */
    private void setToProduct(ArrayList<String> values, int line) {
        if (values.get(0).equalsIgnoreCase(" ") || values.get(1).equalsIgnoreCase(" ") || values.get(2).equalsIgnoreCase(" ") || values.get(3).equalsIgnoreCase(" ")  ){
            Log.error(LOG, getString(R.string.toast_csv_import_fail) + (line+1) + "As one of the necessary values is empty");
            failed++;
        } else {
            try {
                // The lookup by name decides between insert and update; a found product keeps its
                // id, uid and code.
                Product p = Product.getProductByName(values.get(0));
                if (p == null) {
                    p = new Product();

                    //auto generated fields
                    p.id = Format.configLong("");
                    p.product_uid = Format.getNewUid();
                    p.code = Product.getNextCode('P');

                } else {
                    updated++;
                    tmp = line;
                }

                p.name = values.get(0);
                final String item_type_code = values.get(1);
                p.setItemType_id  = ItemType.getIdFromCode(item_type_code);
                final String tax_group_code = values.get(2);
                p.tax_group_id = TaxGroup.getIdFromCode(tax_group_code);

                //Tax calculations to get price back from price with tax
            /*Given: VAT factor, Price with tax.
                           price_with_tax = Price_without_tax x (1 + VatFactor)
               Price_without_tax = Price_with_tax / (1 + VatFactor)
               */
                BDecimal tax_factor = (Tax.queryByTaxGroupId(p.tax_group_id)).get(0).factor;

                // Only the gross price is read from the file; the net price below is derived from
                // it using the first tax of the group, and an empty tax list throws and fails the
                // line.
                p.price_with_tax = new BDecimal(values.get(3));
                final String product_category_code = values.get(4);
                p.product_category_id = ProductCategory.getIdFromCode(product_category_code);

                final String measure_code = values.get(5);
                p.measure_id = Measure.getIdFromCode(measure_code);

                p.upc_code = values.get(6).equalsIgnoreCase(" ") ? null : values.get(6);

                // here we do the calculation for the price face value
                p.price = new BDecimal(p.price_with_tax.divP(BDecimal.ONE.add(tax_factor)).round2()); //safety round
                // Example for the price above: price with tax 12.10 and factor 0.21 give a divisor
                // of 1.21 and a price of 10.00 after round2.
                p.price_fee = BDecimal.ZERO; //default value when importing from CSV.
                p.price_commission = null;
                p.min_stock = null;

                // Flags follow the item type code from column 1: only code 200 tracks warehouse
                // stock, and 203 or 204 mark the product as composite.
                p.is_track_warehouse = item_type_code.equals("200");
                p.is_whole = Format.sqlBoolean("N");
                p.is_composite = item_type_code.equals("203") || item_type_code.equals("204");
                p.is_for_sale = Format.sqlBoolean("Y");

                p.picture_id = null;
                p.is_active = Format.sqlBoolean("Y");
                p.default_quantity = BDecimal.ONE;

                p.is_scale = Format.sqlBoolean("N");
                p.anPrice = null;

                // Saves inside the DbSession opened by doInBackground.
                p.save();
            } catch (Exception ex) {
                //if anything fails (wrong parsing, code not found, etc.), log it and count the line as failed
                String err = ex.getMessage();
                Log.errorWithThrowable(LOG, getString(R.string.toast_csv_import_fail) + (line+1) + " " + err , ex);
                failed++;
                // a failed line must not also be counted as updated
                if (tmp == line) {
                    updated--;
                }
            }
        }
    }

    private class AsyncImportProduct extends AsyncTask<String, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isWorking = true;
            // Resets the tallies so each run of the task counts from zero.
            failed = 0;
            updated = 0;
            tmp = -1;
        }

        @Override
        protected Void doInBackground(String... params) {
            int n = lines.size();

            // All lines go through one DbSession: success is marked only after the loop finishes,
            // and end runs even if an exception escapes.
            DbSession.begin(true);
            try {
                for (int i = 0; i < n; i++) {
                    if (i != 0) {
                        publishProgress(i);
                    }
                    final String line = lines.get(i);
                    // Fields are split on semicolons.
                    ArrayList<String> r = ReadCSV.parseCsvLine(line, ";");
                    setToProduct(r, i);
                }
                DbSession.success(true);
            } finally {
                DbSession.end(true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Updates whichever dialog progress currently refers to, so a dialog recreated after
            // rotation keeps advancing.
            progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isWorking = false;
            progress.dismiss();
            int totalLines = lines.size();
            // The imported count is derived: 10 lines with 3 updated and 2 failed show 5 imported.
            importResult = getString(R.string.toast_total_items) + totalLines
                    + "\n" + getString(R.string.toast_imported_items)+ (totalLines - failed - updated)
                    + "\n" + getString(R.string.toast_updated_items) + updated
                    + "\n" + getString(R.string.toast_fail_items) + failed
            ;
            ViewUtil.toastLong(importResult);
            // Closes the fragment once the summary toast is shown.
            dismiss();
        }
    }
}
