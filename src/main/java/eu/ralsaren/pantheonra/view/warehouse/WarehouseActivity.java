/*
 * Shows the stock of the warehouse partner as a list with a money total, plus an optional
 * text-and-category filter and a printable report. onCreate loads a StockReport and turns it into
 * row maps. The rows list bound to the SimpleAdapter is later cleared and refilled in place by
 * search, which reloads the report for the filter and refreshes the total. The search menu item
 * opens the filter panel, and pressing it again resets and closes the panel. The print item
 * renders the report into the shared ReportBase buffer before opening the print preview.
 */
package eu.ralsaren.pantheonra.view.warehouse;

import app.ui2.BaseActivity;
import app.model.ItemCategoryEntity;
import app.model.Partner;
import app.money.BillingException;
import app.money.Money;
import app.report.ReportBase;
import app.report.ReportBuilder;
import app.report.StockReport;
import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WarehouseActivity extends BaseActivity {
    private SimpleAdapter adapter;
    private StockReport store;
    /**
     * Each row maps the keys column1 to column7 to display text. Once setupAdapter has run, the
     * adapter refers to this list, so the list must only be changed in place from then on.
     */
    ArrayList<HashMap<String, String>> rows;
    private ListView listView;

    public WarehouseActivity() {
        this.rows = new ArrayList();
    }

    private void setupAdapter() {
        String[] columns;
        int[] ids;
        int layoutId;
        // Large screens in portrait get the five-column portrait tile; every other case gets seven
        // columns. Each key in columns fills the view id at the same index, so both arrays must
        // keep the same length and order.
        if (isLargeScreen() && isPortrait()) {
            columns = new String[]{"column1", "column2", "column3", "column4", "column5"};
            ids = new int[]{R.id.column1, R.id.column2, R.id.column3, R.id.column4, R.id.column5};
            layoutId = R.layout.layout_warehouse_tile_portrait;
        } else {
            columns = new String[]{"column1", "column2", "column3", "column4", "column5", "column6", "column7"};
            ids = new int[]{R.id.column1, R.id.column2, R.id.column3, R.id.column4, R.id.column5, R.id.column6, R.id.column7};
            layoutId = R.layout.layout_warehouse_tile;
        }
        this.adapter = new SimpleAdapter(this, this.rows, layoutId, columns, ids);
        this.listView.setAdapter(this.adapter);
    }

    private void search(String filter, Long cat) {
        // Reloads the report for the warehouse partner with the text and category id. Both reset
        // paths pass null for both values.
        this.store.loadItems(Partner.getWarehousePartnerId(), filter, cat);
        this.rows.clear();
        this.rows.addAll(this.store.toRows());
        this.adapter.notifyDataSetChanged();
        // The total is recomputed from the reloaded report each time, so it follows the filtered
        // rows.
        applyStyle();
    }

    public static boolean launch(Context context, String helpUrl) {
        Intent intent = new Intent(context.getApplicationContext(), WarehouseActivity.class);
        intent.putExtra("helpURL", helpUrl);
        // The intent is built first, but nothing starts when no warehouse partner id is set; the
        // user gets a short toast and the caller gets false.
        if (Partner.getWarehousePartnerId() == null) {
            ViewHelper.showShortToast(R.string.mdn_not_defined);
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    private void toggleSearch() {
        View filterPanel = findViewById(R.id.search_panel);
        if (filterPanel != null) {
            // The first press only opens the panel. A press while it is open clears the text,
            // selects the first spinner entry, hides the panel and reloads with no filter.
            if (filterPanel.getVisibility() != View.VISIBLE) {
                filterPanel.setVisibility(View.VISIBLE);
                return;
            }
            EditText input = findViewById(R.id.editSearchText);
            Spinner catSpin = findViewById(R.id.spCatList);
            input.setText("");
            catSpin.setSelection(0);
            filterPanel.setVisibility(View.GONE);
            search(null, null);
        }
    }

    private void applyStyle() {
        TextView totalLabel = findViewById(R.id.label_total);
        Money total = this.store.total();
        if (!(this.store == null || total == null || totalLabel == null)) {
            // Shows the report total with two decimals, or zero when the total is null. Nothing is
            // written if the layout has no total label.
            ViewHelper.setNumberTextWithDigits(totalLabel, totalLabel.getId(), total, 2);
        } else if (totalLabel != null) {
            ViewHelper.setNumberTextWithDigits(totalLabel, totalLabel.getId(), Money.ZERO, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHelpTarget(ProcessesActivity.class);
        setContentView(R.layout.layout_warehouse);
        this.listView = findViewById(R.id.inventory_list);
        this.store = new StockReport();
        // The report must be loaded and rows assigned before setupAdapter, because the adapter
        // binds to whatever list rows holds at that moment.
        this.store.loadForWarehouse(Partner.getWarehousePartnerId());
        this.rows = this.store.toRows();
        setupAdapter();
        ArrayList<ItemCategoryEntity> vcats = ItemCategoryEntity.findVisible();
        // A blank category named with the all_categories string is put at index 0 and also passed
        // as the spinner's selection, so it is the starting choice.
        ItemCategoryEntity firstCat = new ItemCategoryEntity();
        firstCat.name = getString(R.string.all_categories);
        vcats.add(0, firstCat);
        Spinner catSpin = findViewById(R.id.spCatList);
        ViewHelper.fillSpinner(catSpin, (Context) this, vcats, firstCat);
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = WarehouseActivity.this.findViewById(R.id.editSearchText);
                Spinner catSpin = WarehouseActivity.this.findViewById(R.id.spCatList);
                // Passes the typed text and the rowId of the selected category. For the leading
                // all-categories entry, that is the rowId of a freshly constructed entity.
                WarehouseActivity.this.search(input.getText().toString(), ((ItemCategoryEntity) catSpin.getSelectedItem()).rowId);
            }
        });
        findViewById(R.id.btnResetFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = WarehouseActivity.this.findViewById(R.id.editSearchText);
                Spinner catSpin = WarehouseActivity.this.findViewById(R.id.spCatList);
                input.setText("");
                catSpin.setSelection(0);
                WarehouseActivity.this.search(null, null);
            }
        });
        // The filter panel starts hidden; the search menu item opens it.
        findViewById(R.id.search_panel).setVisibility(View.GONE);
        applyStyle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 8 (search) and 6 (print) are the ones handled in onOptionsItemSelected. They
        // are added before the superclass adds its own items.
        menu.add(0, 8, 1, R.string.search).setIcon(R.drawable.ic_search_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 6, 2, R.string.action_print).setIcon(R.drawable.ic_print_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 6:
                ReportBuilder builder = new ReportBuilder(getString(R.string.warehouse_report));
                try {
                    this.store.print(builder);
                    // The report text is passed on through the static ReportBase.buffer, which is
                    // emptied first so no earlier report text stays in front of it.
                    ReportBase.buffer.setLength(0);
                    ReportBase.buffer.append(builder.getText());
                    startActivity(new Intent(this, PrintPreviewActivity.class));
                } catch (BillingException e) {
                    // A BillingException while printing is logged and shown as a toast, and the
                    // item still counts as handled.
                    Log.debugWithThrowable("WarehouseActivity", "Error printing warehouse", e);
                    ViewHelper.showShortToast(R.string.invalid_report);
                }
                return true;
            case 8:
                toggleSearch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
