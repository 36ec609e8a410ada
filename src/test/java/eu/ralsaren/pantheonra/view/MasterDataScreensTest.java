package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.model.MeasureUnit;
import app.model.Partner;
import app.model.PaymentType;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Master data: the MasterData menu opens each list screen, which shows the rows stored in the DB. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataScreensTest {

    @Test
    public void eachMasterScreenListsItsStoredRows() throws Exception {
        Screens.signIn();
        Product product = Screens.product();
        product.save();
        TaxEntity tax = new TaxEntity();
        tax.taxRef = "PDV 25";
        tax.factor = new Money(25);
        tax.save();
        TaxGroup group = new TaxGroup();
        group.taxGroupRef = "Opca grupa";
        group.isActive = true;
        group.save();
        PaymentType payment = new PaymentType();
        payment.name = "Gotovina";
        payment.code = "G";
        payment.save();
        MeasureUnit measure = new MeasureUnit();
        measure.name = "Komad";
        measure.save();
        Partner partner = new Partner();
        partner.name = "Kupac d.o.o.";
        partner.isActive = true;
        partner.save();

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        ListView list = menu.findViewById(R.id.activity_master_data_settings_property_list);
        String[][] rows = {{"Partners", "Kupac d.o.o."}, {"Products", "Kava mala"}, {"Product categories", "Napitci"},
                {"Measures", "Komad"}, {"Pament types", "Gotovina"}, {"Tax groups", "Opca grupa"}, {"Tax", "PDV 25"},
                {"Users", "admin"}};
        for (String[] row : rows) {
            Activity screen = Screens.click(menu, list, row[0]);
            String texts = Screens.texts(screen);
            // lists load on a background task
            for (int i = 0; i < 100 && !texts.contains(row[1]); i++) {
                Thread.sleep(50);
                Screens.idle();
                texts = Screens.texts(screen);
            }
            assertTrue(row[0] + " shows " + row[1] + ":\n" + texts, texts.contains(row[1]));
        }
    }
}
