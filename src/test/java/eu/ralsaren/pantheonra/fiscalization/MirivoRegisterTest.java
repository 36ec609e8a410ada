/*
 * Runs the Kosovo setup with the Mirivo model reached over Bluetooth, through the
 * PrinterOnBluetooth shadow and a MirivoPrinterStandIn held in MirivoSettingsTest's static printer
 * field. setUp resets the connector and EventBus instances, enables the shadowed adapter, grants
 * the connect permission and opens a journal. Each test then picks the printer in the settings
 * screen before the register or the journal close talks to it, and waits with Screens.waitFor on
 * the printer object's recorded lists. closeJournalPrintingTheDailyReport is package-visible and
 * is also used by HcpReportsTest.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import app.enums.Country;
import app.fiscal.BluetoothConnector;
import app.fiscal.PrinterManager;
import app.model.CashRegister;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.TaxGroup;
import app.money.BillingFixture;
import app.money.BillingFactory;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.standin.MirivoPrinterStandIn;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Kosovo with the Mirivo fiscal printer picked in the settings: the register's customer display and the journal close's daily report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirivoSettingsTest.PrinterOnBluetooth.class)
public class MirivoRegisterTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser (the journal close schedules a backup) is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Screens.signIn("S");
        AppSettings.setCountry(Country.KOSOVO, false);
        // Equals the number the printer object is built with below; the register test changes it
        // to show a mismatch.
        AppSettings.setCompanyOib("810000001", false);
        MirivoSettingsTest.device();
        new PrinterManager().releasePrinter();
        // each test is a new app start: no shared Bluetooth connection and no screens listening on the event bus are
        // left from an earlier one (an earlier test's printer settings would answer this test's printer events)
        ReflectionHelpers.setStaticField(BluetoothConnector.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        MirivoSettingsTest.printer = new MirivoPrinterStandIn("810000001");
        // Bluetooth is switched on and BLUETOOTH_CONNECT granted, so the connector can open a link
        // to the printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:01");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        // Both the register and the journal close need an open journal.
        Screens.openJournal();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // nor to a later one
    }

    @Test
    public void productsAddedInTheRegisterAreShownOnThePrinterDisplay() throws Exception {
        twoProducts();
        printerPicked();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        CashRegisterActivity register = (CashRegisterActivity) Screens.next(home);
        MirivoPrinterStandIn printer = MirivoSettingsTest.printer;

        AppSettings.setCompanyOib("810000010", false); // mistyped: the printer belongs to another company
        tap(register, "Kava mala");
        // With the wrong OIB the printer records only one command and displays nothing.
        Screens.waitFor(() -> printer.commands().size() == 1);
        AppSettings.setCompanyOib("810000001", false);
        tap(register, "Kava mala");
        // The second tap shows two display lines, and the register now holds two coffees, shown as
        // 2x 2.00. So the first tap's item was kept even though nothing was displayed then.
        Screens.waitFor(() -> printer.displayed().size() == 2);
        tap(register, "Sok naranca");
        Screens.waitFor(() -> printer.displayed().size() == 4);

        assertEquals(Arrays.asList("Kava mala", "2x 2.00", "Sok naranca", "1x 3.50"), printer.displayed());
        // Seven commands: one from the refused tap, then the same three for each tap that was
        // displayed.
        assertEquals(Arrays.asList(99, 99, 47, 35, 99, 47, 35), printer.commands());
        // Showing items on the display printed no document.
        assertEquals(Arrays.asList(), printer.documents());
    }

    @Test
    public void journalClosedAndTheDailyReportPrintedOnTheFiscalPrinter() throws Exception {
        printerPicked();
        closeJournalPrintingTheDailyReport();
        Screens.waitFor(() -> MirivoSettingsTest.printer.documents().size() == 1);

        // One daily report with a 0.00 total, since nothing was sold in this journal.
        assertEquals(Arrays.asList("Z 0001 0.00"), MirivoSettingsTest.printer.documents());
        assertEquals(Arrays.asList(99, 120, 120, 69), MirivoSettingsTest.printer.commands());
    }

    /** Closes the journal from the processes screen, answering yes to the close and to printing the daily report. */
    static void closeJournalPrintingTheDailyReport() {
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        JournalCloseActivity.startClose(home, null);
        // Screens.next gives the screen started from home.
        Activity close = Screens.next(home);

        close.findViewById(R.id.closeJournalButton).performClick();
        Screens.idle();
        answerYes(close, "YESNO_CLOSE");
        // The close has taken effect before the print prompt is answered.
        assertNull(CashRegister.findOpen());
        answerYes(close, "tag_print_daily_report");
    }

    /** The positive button of the confirmation shown under this tag. */
    private static void answerYes(Activity screen, String tag) {
        // Looked up in the platform fragment manager, where these confirmations are shown.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** Taps the product in the register's product list (or grid). */
    private static void tap(Activity register, String name) {
        AdapterView<?> products = register.findViewById(R.id.detailList);
        // Falls back to the grid when the list is not visible.
        if (products.getVisibility() != android.view.View.VISIBLE) products = register.findViewById(R.id.iconGrid);
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (name.equals(((Product) products.getAdapter().getItem(i)).productName)) {
                // The view passed is a new row from the adapter; both position and id are i.
                products.performItemClick(products.getAdapter().getView(i, null, products), i, i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no product " + name);
    }

    /** The fiscal-printer settings: the device list returns the printer's address and the settings connect to it. */
    private static void printerPicked() {
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        ListView sections = config.findViewById(R.id.lvNavigation);
        // Clicks each section in turn until the test-print button exists, so the fiscal-printer
        // section is found wherever it sits; after the last section the loop stops anyway.
        for (int i = 0; i < sections.getAdapter().getCount() && config.findViewById(R.id.button_test_print) == null; i++) {
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            Screens.idle();
        }
        Fragment settings = config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
        config.findViewById(R.id.button_detect_printer).performClick();
        // Calls the fragment's onActivityResult directly with request code 1 and the chosen
        // address, as the device list's reply would.
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:66"));
        TextView status = config.findViewById(R.id.printer_status);
        String notFound = status.getText().toString();
        // The connection attempt counts as finished once the status label no longer shows its
        // earlier text.
        Screens.waitFor(() -> !status.getText().toString().equals(notFound));
    }

    /** Two products on sale, 18 % VAT, sold by the piece. */
    private static void twoProducts() {
        TaxGroup group = BillingFixture.taxGroup("18", "0.18");
        MeasureUnit piece = BillingFixture.piece();
        for (String[] p : new String[][]{{"Kava mala", "2.00"}, {"Sok naranca", "3.50"}}) {
            Product product = Screens.product();
            // The product name also serves as its uid.
            product.productUid = p[0];
            product.productName = p[0];
            product.taxGroupId = group.rowId;
            product.measureId = piece.rowId;
            product.priceWithTax = new Money(p[1]);
            // The net price is computed from the price with tax by the billing strategy for this
            // group, with a zero fee and no further argument.
            product.price = BillingFactory.createBillingStrategy().computeTotal(group.rowId, product.priceWithTax, Money.ZERO, null);
            product.priceFee = Money.ZERO;
            product.forSale = true;
            product.save();
        }
    }
}
