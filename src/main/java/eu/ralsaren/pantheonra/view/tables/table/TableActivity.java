/*
 * Shows one table's order, with the item list fragment in the content area and a sliding detail
 * panel that holds a product search, partial charge or table invoice fragment. Each show method
 * removes a detail fragment of another class, adds or re-shows its own tagged fragment, and
 * animates the panel in. removeFragmentEvent, which EventBus delivers while the activity is
 * started, animates the panel out. The options menu prints the table report on a background
 * thread, opens product search or unpaid invoices, and deletes an empty table after confirmation.
 * The shown detail fragment survives recreation as a numeric code, and partial quantities are
 * reset when the activity finishes.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import app.money.BillingException;
import app.money.Money;

import app.model.TableEntity;
import app.model.TableItemEntity;

import app.table.TableEntry;
import app.table.PartialChargeFragment;
import app.table.TableFragment;
import app.table.TableInvoiceFragment;

import eu.ralsaren.pantheonra.view.tables.productsearch.ProductSearchFragment;

import app.util.ViewHelper;

import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;

import app.export.ReportExporter;
import app.report.Printable;
import app.report.ReportBuilder;

import error.AppException;

import eu.ralsaren.pantheonra.view.tables.events.RequestRemoveFragmentEvent;

import app.ui2.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

public class TableActivity extends BaseActivity implements QuantityDialogListener {

    private static String logTag = "TableActivity";

    /**
     * Loaded in onCreate from the tableId extra; later methods read rowId from it, so it must
     * exist before menus or fragments are built.
     */
    private TableEntity table;
    private Button partialChargeButton;
    /**
     * Set on the UI thread before the print thread starts and cleared by that thread; volatile so
     * the UI thread sees the cleared value.
     */
    private volatile boolean printing = false;

    /**
     * Stops at the first item whose amount is above zero, shows a toast and returns false; a table
     * with no items, or only zero amounts, may be deleted.
     */
    private boolean canDeleteTable() {
        for (TableItemEntity tableItem : TableItemEntity.findByTableId(table.rowId)) {
            TableEntry orderLine = new TableEntry(tableItem);
            if (orderLine.getAmount().greaterThan(Money.ZERO)) {
                ViewHelper.showShortToast(R.string.this_table_contains_items_and_cannot_be_deleted);
                return false;
            }
        }
        return true;
    }

    private void deleteTableAndFinish() {
        table.deleteCascade();
        finish();
    }

    private void showDeletePrompt() {
        // The tag given to show() is what onConfirmed compares to recognise this prompt.
        CompatConfirmDialogFragment dialog = CompatConfirmDialogFragment.newInstance(getString(R.string.delete_confirm), null);
        dialog.show(getSupportFragmentManager(), "tag_delete_table_prompt");
    }

    /**
     * Produces the code that onSaveInstanceState stores and onCreate reads back; an empty panel or
     * any other fragment class also maps to 1, so a restore falls back to product search.
     */
    private int currentFragmentType() {
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_content);
        if (detailFragment instanceof ProductSearchFragment) {
            return 1;
        }
        if (detailFragment instanceof PartialChargeFragment) {
            return 2;
        }
        if (detailFragment instanceof TableInvoiceFragment) {
            return 3;
        }
        return 1;
    }

    private void showDetailPanel() {
        View detailContent = findViewById(R.id.detail_content);
        View masterContent = findViewById(R.id.content);
        // Skips the animation when either view is not found in the inflated layout.
        if (detailContent != null && masterContent != null) {
            // Animates x toward the master view's width and translationX to 0 over 500 ms; the
            // panel is made visible as the animation starts, undoing the GONE that
            // removeFragmentEvent sets.
            detailContent.animate().x(masterContent.getWidth()).translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    View v = findViewById(R.id.detail_content);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The row id travels as the tableId extra, which onCreate reads with a default of 0.
     */
    public static void launch(Context context, long tableId) {
        Intent intent = new Intent(context, TableActivity.class);
        intent.putExtra("tableId", tableId);
        context.startActivity(intent);
    }

    /**
     * Removes only when the class differs exactly from fragmentClass (a subclass counts as
     * different); removing a partial charge fragment also deselects its button so the button
     * matches the panel.
     */
    private void removeFragmentIfNotOfType(Class fragmentClass) {
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_content);
        if (detailFragment != null && !detailFragment.getClass().equals(fragmentClass)) {
            if (detailFragment instanceof PartialChargeFragment) {
                partialChargeButton.setSelected(false);
            }
            getSupportFragmentManager().beginTransaction()
                    .remove(detailFragment)
                    .commit();
        }
    }

    /**
     * Adds a new tagged instance the first time; when the manager already holds one under the tag,
     * replace() puts that same instance back into detail_content.
     */
    private void showProductSearch() {
        removeFragmentIfNotOfType(ProductSearchFragment.class);

        ProductSearchFragment productSearchFragment = (ProductSearchFragment) getSupportFragmentManager().findFragmentByTag("tag_product_search");
        if (productSearchFragment == null) {
            productSearchFragment = ProductSearchFragment.newInstance(1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_content, productSearchFragment, "tag_product_search")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_content, productSearchFragment, "tag_product_search")
                    .commit();
        }

        showDetailPanel();
    }

    private void showTableInvoice() {
        removeFragmentIfNotOfType(TableInvoiceFragment.class);

        TableInvoiceFragment tableInvoiceFragment = (TableInvoiceFragment) getSupportFragmentManager().findFragmentByTag("tag_table_invoice");
        if (tableInvoiceFragment == null) {
            tableInvoiceFragment = TableInvoiceFragment.newInstance(table.rowId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_content, tableInvoiceFragment, "tag_table_invoice")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_content, tableInvoiceFragment, "tag_table_invoice")
                    .commit();
        }

        showDetailPanel();
    }

    private void showItemList(long tableId) {
        // Adds the list only when no fragment holds its tag, so a list restored after recreation
        // is kept rather than duplicated.
        TableFragment currentFragment = (TableFragment) getSupportFragmentManager().findFragmentByTag("tag_item_list");

        if (currentFragment == null) {
            currentFragment = TableFragment.newInstance(tableId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, currentFragment, "tag_item_list")
                    .commit();
        }
    }

    /**
     * The button is marked selected before the swap; removeFragmentIfNotOfType and
     * removeFragmentEvent deselect it. clear goes to a new fragment's factory, or triggers
     * refresh() on an existing one.
     */
    private void showPartialCharge(boolean clear) {
        partialChargeButton.setSelected(true);

        removeFragmentIfNotOfType(PartialChargeFragment.class);

        PartialChargeFragment partialChargeFragment = (PartialChargeFragment) getSupportFragmentManager().findFragmentByTag("tag_partial_charge");
        if (partialChargeFragment == null) {
            partialChargeFragment = PartialChargeFragment.newInstance(table.rowId, clear);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_content, partialChargeFragment, "tag_partial_charge")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_content, partialChargeFragment, "tag_partial_charge")
                    .commit();

            if (clear) {
                partialChargeFragment.refresh();
            }
        }

        showDetailPanel();
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Only the delete prompt is acted on; confirmations from other dialogs using this listener
        // are ignored.
        if ("tag_delete_table_prompt".equals(dialog.getTag())) {
            deleteTableAndFinish();
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_table);
        // The loaded table must exist, since its name and row id are used straight away.
        long tableId = getIntent().getLongExtra("tableId", 0);
        this.table = TableEntity.findById(tableId);
        this.partialChargeButton = (Button) findViewById(R.id.partialChargeButton);

        setTitle(table.tableName);

        // Runs pending fragment transactions first so the tag lookups below see every fragment
        // already committed.
        getSupportFragmentManager().executePendingTransactions();

        showItemList(tableId);

        // 1 = product search, 2 = partial charge, 3 = table invoice
        int detailContent = savedInstanceState != null ? savedInstanceState.getInt("tableId", 1) : 1;
        // The saved value sits under the "tableId" key but is the detail code from
        // onSaveInstanceState; for example, rotating while invoices are shown saves 3 and leads to
        // showTableInvoice(). A fresh start uses 1.
        if (detailContent == 1) {
            showProductSearch();
        } else if (detailContent == 2) {
            showPartialCharge(false);
        } else if (detailContent == 3) {
            showTableInvoice();
        } else {
            // Any other code hides the panel without removing a fragment, since the null event
            // carries none.
            removeFragmentEvent(null);
        }

        if (partialChargeButton != null) {
            partialChargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPartialCharge(false);
                }
            });
        }

        View closeButton = (Button) findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the partial charge button, the close button passes clear = true.
                    showPartialCharge(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 8, 18, 10 and 6 are the cases onOptionsItemSelected handles; the order values 1 to 4
        // place Print third and Delete last even though Print is added last.
        menu.add(0, 8, 1, R.string.add_product)
                .setIcon(R.drawable.ic_search_black_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 18, 2, R.string.title_table_invoices)
                .setIcon(R.drawable.ic_local_parking_black_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 10, 4, R.string.delete)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 6, 3, R.string.Print)
                .setIcon(R.drawable.ic_print_black_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 6:
                try {
                    // The report is built into reportBuilder on the UI thread on every tap; only
                    // the export step is guarded by printing and moved to a new thread.
                    Printable printable = new ReportExporter(table.rowId);
                    final ReportBuilder reportBuilder = new ReportBuilder(printable.getFilename());
                    printable.print(reportBuilder);
                    // While an export runs, or within a second after it, a tap still prepares the
                    // report but starts no thread.
                    if (!printing) {
                        printing = true;
                        final Runnable printTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    printable.export(reportBuilder);
                                } catch (final AppException e) {
                                    Log.debugWithThrowable(TableActivity.logTag, "Error printing table order", e);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                                        }
                                    });
                                }

                                // The pause keeps printing true for one more second, so a tap
                                // right after an export ends is still ignored.
                                SystemClock.sleep(1000L);
                                printing = false;
                            }
                        };
                        new Thread(printTask).start();
                    }
                } catch (final BillingException e) {
                    Log.debugWithThrowable(logTag, "Error preparing table order", e);
                    ViewHelper.showShortMessageCopy(getString(R.string.Error_preparing_for_printing)
                            + " "
                            + e.getLocalizedMessage());
                } catch (final RuntimeException e) {
                    Log.debugWithThrowable(logTag, "Error printing table order", e);
                    ViewHelper.showShortToastById(R.string.Error_while_printing);
                }
                return true;
            case 8:
                showProductSearch();
                return true;
            case 18:
                showTableInvoice();
                return true;
            case 10:
                // The prompt appears only when canDeleteTable passes; the deletion itself happens
                // in onConfirmed.
                if (canDeleteTable()) {
                    showDeletePrompt();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reloads the table so the count reflects invoices changed since onCreate; two unpaid
        // invoices append " (2)" to the title.
        List tableInvoices = TableEntity.findById(table.rowId).getUnpaidInvoices();
        MenuItem unpaidInvoices = menu.findItem(18);
        unpaidInvoices.setTitle(getString(R.string.title_table_invoices) + " (" + tableInvoices.size() + ")");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the detail code, not a table id, under "tableId"; the table id comes back from
        // the launching intent.
        outState.putInt("tableId", currentFragmentType());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilding the menu on each start makes onPrepareOptionsMenu recount unpaid invoices
        // after returning from another screen.
        this.invalidateOptionsMenu();

        // Registered only between onStart and onStop, so removeFragmentEvent is delivered only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        // isFinishing() separates a real exit from a stop caused by backgrounding or recreation,
        // so partial quantities survive a rotation.
        if (isFinishing()) {
            // Clear all partial charge amounts when activity finishes.
            for (TableItemEntity tableItem : TableItemEntity.findByTableId(table.rowId)) {
                tableItem.partialQuantity = Money.ZERO;
                tableItem.saveInTransaction();
            }
        }
    }

    /**
     * MAIN thread mode is needed because the handler touches views and fragments; onCreate also
     * calls it directly with null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void removeFragmentEvent(RequestRemoveFragmentEvent event) {
        final Fragment removed = event != null ? event.fragmentToRemove : null;

        View detailContent = findViewById(R.id.detail_content);
        if (detailContent != null) {
            // Slides the panel right by its own width over 500 ms; the view becomes GONE and the
            // fragment is removed only when the animation ends, so it stays visible while sliding.
            detailContent.animate().translationX(detailContent.getWidth()).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    View v = findViewById(R.id.detail_content);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (removed != null) {
                        getSupportFragmentManager().beginTransaction().remove(removed).commit();
                    }

                    if (partialChargeButton != null) {
                        partialChargeButton.setSelected(false);
                    }
                }
            });
        }
    }
}
