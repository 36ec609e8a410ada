/*
 * Robolectric tests for restaurant tables. Each test opens a table from the processes screen via
 * the table list, adds products by clicking rows of the table's product search list, and checks
 * the stored table lines. The first test then selects lines on the partial charge panel and checks
 * the invoice it creates. The row helper binds every adapter position into a fresh view holder and
 * walks its view tree for an exact text, so it does not depend on which rows are laid out.
 * Screens.idle is called around clicks so fragment and list work settles before the next lookup or
 * assertion.
 */
package eu.ralsaren.pantheonra.view.tables;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.ItemCategoryEntity;
import app.model.Product;
import app.model.TableEntity;
import app.model.TableItemEntity;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.tables.list.TableListActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Restaurant tables: products put on a table from its product search, then one of each of two lines charged. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    /**
     * Runs before every test; EventBus.getDefault() builds a new bus when its static default
     * instance is null, so subscribers registered by an earlier test are dropped.
     */
    @Before
    public void freshEventBus() {
        // each test is a new app start: no table screen of an earlier test listens on the event bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void linesOnATableAndAPartialChargeOfTwoOfThem() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        ItemCategoryEntity category = new ItemCategoryEntity();
        category.name = "Napitci";
        category.save();
        // Both products go into one category with a default quantity of one, so each click on a
        // product row adds exactly one piece.
        for (Product product : new Product[]{f.coffee, f.cake}) {
            product.productCategoryId = category.rowId;
            product.defaultQuantity = Money.ONE;
            product.wholesale = true; // counted in whole pieces: no quantity pad
            product.save();
        }
        TableEntity table = new TableEntity();
        table.tableName = "Stol 5";
        table.save();
        FragmentActivity screen = openTable("Stol 5");

        RecyclerView products = screen.getSupportFragmentManager().findFragmentByTag("tag_product_search").getView().findViewById(R.id.list);
        // Kava is clicked twice and Kolac once, but only two lines are expected: a repeated
        // product raises the quantity of its existing line to 2 instead of adding a third line.
        click(products, "Kava");
        click(products, "Kava");
        click(products, "Kolac");
        List<TableItemEntity> lines = TableItemEntity.findByTableId(table.rowId);
        assertEquals(2, lines.size());
        // The test does not fix the order of the lines, so the coffee line is picked by product id
        // at whichever index it sits.
        assertEquals(new Money(2), lines.get(0).productId.equals(f.coffee.rowId) ? lines.get(0).totalQuantity : lines.get(1).totalQuantity);

        screen.findViewById(R.id.partialChargeButton).performClick();
        Screens.idle();
        RecyclerView tableLines = screen.getSupportFragmentManager().findFragmentByTag("tag_item_list").getView().findViewById(R.id.recyclerView);
        // Selects one of each line, not the whole coffee line of 2, so the charge must bill one
        // piece per product.
        click(tableLines, "Kava");
        click(tableLines, "Kolac");
        screen.getSupportFragmentManager().findFragmentByTag("tag_partial_charge").getView().findViewById(R.id.chargeButton).performClick();
        Screens.idle();

        // The charge leaves an unpaid invoice on the table; it is read back by id so its items and
        // totals come from storage.
        Invoice2 invoice = Invoice2.findById(table.getUnpaidInvoices().get(0).rowId);
        List<InvoiceItem> items = invoice.getItems();
        assertEquals(2, items.size());
        for (InvoiceItem item : items) assertEquals(Money.ONE, item.quantity);
        assertEquals(new Money("15.67"), invoice.totalAmountWithTax); // one coffee at 12.34, one cake at 3.33
    }

    @Test
    public void aTableTakesProductsWhileNoCategoryExists() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        f.coffee.defaultQuantity = Money.ONE;
        f.coffee.wholesale = true;
        f.coffee.save();
        TableEntity table = new TableEntity();
        table.tableName = "Stol 1";
        table.save();
        FragmentActivity screen = openTable("Stol 1");

        click(screen.getSupportFragmentManager().findFragmentByTag("tag_product_search").getView().findViewById(R.id.list), "Kava");
        assertEquals(1, TableItemEntity.findByTableId(table.rowId).size());
    }

    /** Opens the table list from the processes screen, then the table with this name. */
    private static FragmentActivity openTable(String name) {
        ProcessesActivity home = Screens.show(ProcessesActivity.class, new Intent());
        TableListActivity.launch(home);
        FragmentActivity tables = (FragmentActivity) Screens.next(home);
        // The table list fragment's root view is itself the ListView that Screens.click searches
        // for the name.
        ListView tableList = (ListView) tables.getSupportFragmentManager().findFragmentByTag("tag_table_list").getView();
        return (FragmentActivity) Screens.click(tables, tableList, name);
    }

    /** Clicks the row of the list that shows the given text (each row bound as the list binds it). */
    @SuppressWarnings("unchecked")
    private static void click(RecyclerView list, String text) {
        // Idles first so pending adapter updates from the previous click are applied before rows
        // are counted.
        Screens.idle();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Uses the adapter's own view type for position i, so rows with different layouts bind
            // correctly.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (shows(row.itemView, text)) {
                row.itemView.performClick();
                Screens.idle();
                return;
            }
        }
        // Reached only when no position showed the text; the test then fails with the missing row
        // named.
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search that returns true on the first TextView (Buttons included) whose whole
     * text equals the given text; partial matches do not count.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
