/*
 * Checks that the cash register's line editor stores a quantity typed on its keypad. It seeds a
 * product with an item type and unit, an invoice with one line of quantity 1 at price 2, and a tax
 * group. It then opens the register, selects the line, types 2.5 and presses Enter, and reads the
 * line back from the database.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.model.InvoiceItem;
import app.model.Invoice2;
import app.model.ItemType;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.TaxGroup;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The cash register's line editor: a quantity typed on its keypad is the line's quantity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterKeypadTest {

    @Test
    public void quantityTypedOnTheKeypadIsStoredOnTheLine() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        MeasureUnit piece = new MeasureUnit();
        piece.name = "kom";
        piece.save();
        ItemType goods = new ItemType(); // item types and units come with the master data sync
        goods.uid = "T1";
        goods.setOfItem = "R";
        goods.type = "P";
        goods.name = "Roba";
        goods.save();
        Product product = Screens.product();
        // The product needs an item type and a unit, because without that master data the register
        // screen cannot show the line.
        product.setItemTypeId = goods.rowId;
        product.forSale = true;
        product.measureId = piece.rowId;
        product.save();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        invoice.save();
        // A tax group with only a reference and the active flag is enough for the line to refer
        // to.
        TaxGroup taxGroup = new TaxGroup();
        taxGroup.taxGroupRef = "Bez poreza";
        taxGroup.isActive = true;
        taxGroup.save();
        // The line is written directly with matching prices and totals of 2 for quantity 1, so
        // only the quantity should change after the keypad entry.
        InvoiceItem line = new InvoiceItem();
        line.taxGroupId = taxGroup.rowId;
        line.invoiceId = invoice.rowId;
        line.productId = product.rowId;
        line.productName = "Kava mala";
        line.quantity = new Money(1);
        line.price = new Money(2);
        line.originalPrice = new Money(2);
        line.originalPriceWithTax = new Money(2);
        line.discountFactor = Money.ZERO;
        line.priceWithTax = new Money(2);
        line.totalPriceWithTax = new Money(2);
        line.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);

        ListView lines = register.findViewById(R.id.lv_invoiceitems);
        // performItemClick needs a row view, so one is built from the adapter for position 0 with
        // that row's id.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, lines.getAdapter().getItemId(0));
        Screens.idle();
        // The keys 2, decimal separator and 5 give 2.5, and Enter commits the value to the
        // selected line.
        for (int key : new int[]{R.id.btnNumpad2, R.id.btnDecimalSep, R.id.btnNumpad5}) {
            register.findViewById(key).performClick();
        }
        register.findViewById(R.id.btnEnter).performClick();
        Screens.idle();
        // The line is reloaded by rowId, so the assertion checks the stored quantity and not the
        // in-memory object.
        assertEquals(new Money("2.5"), InvoiceItem.findById(line.rowId).quantity);
    }
}
