/*
 * Drives a stocktaking screen end to end under Robolectric. It signs in, registers POS device 1,
 * creates a measure unit, two warehouse-tracked products that use it, and a new inventory, then
 * opens that inventory's detail from the processes screen. Clicking the first line of the list
 * opens the quantity dialog tagged "product_quantity", whose pad gets the keys for 2 and 0 and
 * then OK. The stored line must then hold 20, and the inventory must still have exactly two lines.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.AppSettings;
import app.model.Inventory;
import app.model.InventoryItem;
import app.model.MeasureUnit;
import app.model.PosDevice;
import app.model.Product;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Stocktaking: the count typed on the number pad is the line's counted quantity. */
@RunWith(RobolectricTestRunner.class)
public class StocktakingPadTest {

    @Test
    public void countEnteredOnThePadIsStored() throws Exception {
        Screens.signIn();
        PosDevice device = new PosDevice();
        device.deviceNumber = 1;
        device.save();
        AppSettings.setPosDevice(device, false);
        MeasureUnit piece = new MeasureUnit();
        piece.name = "kom";
        piece.save();
        Product coffee = Screens.product();
        coffee.measureId = piece.rowId;
        coffee.trackWarehouse = true;
        coffee.save();
        // Tea is tracked in the warehouse like coffee, so the inventory is expected to get one
        // line per product, which the final size check relies on.
        Product tea = Screens.product();
        tea.productName = "Caj";
        tea.trackWarehouse = true;
        tea.measureId = piece.rowId;
        tea.save();
        Inventory inventory = Inventory.createNew();

        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        InventoryDetailActivity.startInventoryDetail(home, inventory.rowId);
        Activity detail = Screens.next(home);
        ListView lines = detail.findViewById(R.id.inventoryItemList);
        // The line is read before the click so that its rowId can pick it out of the stored lines
        // afterwards.
        InventoryItem first = (InventoryItem) lines.getAdapter().getItem(0);
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, lines.getAdapter().getItemId(0));
        // Idling lets the dialog fragment attach before it is looked up by its tag.
        Screens.idle();
        View pad = ((DialogFragment) ((FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentByTag("product_quantity")).getDialog().findViewById(R.id.row1);
        pad.findViewById(R.id.button2).performClick(); // "2"
        // The "0" key sits in row4, outside the row1 view held in pad, so it is reached through
        // the dialog's root view.
        pad.getRootView().findViewById(R.id.row4).findViewById(R.id.button2).performClick(); // "0"
        pad.getRootView().findViewById(R.id.ok_button).performClick();
        Screens.idle();
        for (InventoryItem line : InventoryItem.findByInventoryId(inventory.rowId)) {
            // Only the clicked line is checked: typing 2 and then 0 gives the count 20.
            if (line.rowId.equals(first.rowId)) assertEquals(new Money(20), line.quantity);
        }
        // Entering a count must not add or remove lines.
        assertEquals(2, InventoryItem.findByInventoryId(inventory.rowId).size());
    }
}
