/*
 * Drives the Kosovo setup with the HCP printer model through Robolectric screens, with an
 * HcpPrinterStandIn plugged in through the UsbHost shadows so the printer driver reaches it over
 * USB. Each test acts on a screen (the processes menu, the journal close or the fiscal-printer
 * settings). It then polls with Screens.idle, because the driver answers off the main thread, and
 * checks the commands, documents, VAT rates and articles the printer object recorded. setUp clears
 * the driver's and EventBus's static instances before a new printer is plugged. unplug broadcasts
 * a detach and waits for the link to drop, so no test inherits another's connection.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.fiscal.PrinterManager;
import app.fiscal.PrinterModel;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.RsItemData;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.hcpprinterp2ds.printer.Printer;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity.MenuItem2;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.standin.HcpPrinterStandIn;
import eu.ralsaren.standin.UsbHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Kosovo with the HCP fiscal printer on USB: the daily report at the journal close, the current-state and periodical
 * reports from the processes screen, and the taxes and products uploaded from the fiscal-printer settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.Manager.class, UsbHost.Connection.class})
public class HcpReportsTest {
    // Replaced by a subclass in the cut-reply test; await reads documents from whichever object
    // the field holds at the time.
    private HcpPrinterStandIn printer;
    // Kept so that unplug can put the same UsbDevice into the detach broadcast.
    private UsbDevice plugged;

    @Before
    public void setUp() throws Exception {
        Screens.signIn("S");
        AppSettings.setCountry(Country.KOSOVO, false);
        AppSettings.setFiscalPrinterModelId(PrinterModel.HCP.code, false);
        MirivoSettingsTest.device();
        // Runs before the static fields are cleared and the new printer is plugged.
        new PrinterManager().releasePrinter();
        // the driver keeps one USB link per process; each test runs in a new application
        ReflectionHelpers.setStaticField(Printer.class, "printer", null);
        // nor screens left listening on the event bus (the journal close's screen hears the daily report)
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        printer = new HcpPrinterStandIn();
        // The returned device is what the detach broadcast later names.
        plugged = UsbHost.plug(printer);
    }

    /** The printer is unplugged as Android reports it, so the driver's reading thread stops before the next test. */
    @After
    public void unplug() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
        // Polls for up to 5 s, idling the main looper every 20 ms so the broadcast is delivered,
        // until the driver reports no connection. The timeout keeps a link that never drops from
        // blocking the run.
        for (long end = System.currentTimeMillis() + 5000; Printer.getInstance(RuntimeEnvironment.getApplication()).isPrinterConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        // A fixed extra pause after the loop, then the bus is cleared again so this test's screens
        // cannot hear the next test's events.
        Thread.sleep(200);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void currentStateAndPeriodicalReportsArePrintedOnTheFiscalPrinter() throws Exception {
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);

        // Positions come from indexOf rather than constants, so reordering the menu does not break
        // the clicks. await(1) waits until one document has been recorded.
        menu.performItemClick(null, indexOf(menu, MenuItem2.CURRENT_STATE_REPORT), 0);
        await(1);
        menu.performItemClick(null, indexOf(menu, MenuItem2.PERIODICAL_REPORT), 0);
        Screens.idle();
        // The periodical report asks for its range in a dialog fragment under this tag.
        DialogFragment range = (DialogFragment) processes.getFragmentManager().findFragmentByTag("tag_date_picker");
        // The range runs from the 1st of the current month to today. Both dates are typed in the
        // date format the screen itself uses.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.DAY_OF_MONTH, 1);
        Calendar to = Calendar.getInstance();
        java.text.DateFormat shown = android.text.format.DateFormat.getDateFormat(processes);
        ((TextView) range.getDialog().findViewById(R.id.from_date)).setText(shown.format(from.getTime()));
        ((TextView) range.getDialog().findViewById(R.id.to_date)).setText(shown.format(to.getTime()));
        range.getDialog().findViewById(R.id.buttonOk).performClick();
        // The count is 2 because the current-state document is still in the list.
        await(2);

        // The printed document carries the dates as dd.MM.yyyy whatever the shown format was; for
        // example, from becomes 01.MM.yyyy of the current month.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        // One command per report, in the order the reports were asked for.
        assertEquals(Arrays.asList("59", "5A"), printer.commands());
        assertEquals(Arrays.asList("PRESEK STANJA 1",
                "PERIODICNI IZVESTAJ 1 " + day.format(from.getTime()) + " - " + day.format(to.getTime())), printer.documents());
        // No toast means neither report failed on screen.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void journalClosedAndTheDailyReportPrintedOnTheFiscalPrinter() throws Exception {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class); // WorkManager: the close schedules a backup
        Screens.openJournal();
        // Reuses the Mirivo test's helper, which answers yes to the close and to the daily report,
        // this time against the HCP model.
        MirivoRegisterTest.closeJournalPrintingTheDailyReport();
        await(1);

        assertEquals(Arrays.asList("DNEVNI IZVESTAJ 1"), printer.documents());
        assertEquals(Arrays.asList("58"), printer.commands());
    }

    @Test
    public void periodicalReportWithoutDatesIsRefusedBeforeThePrinter() throws Exception {
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);
        // OK is clicked without filling either date field.
        menu.performItemClick(null, indexOf(menu, MenuItem2.PERIODICAL_REPORT), 0);
        Screens.idle();
        DialogFragment range = (DialogFragment) processes.getFragmentManager().findFragmentByTag("tag_date_picker");
        range.getDialog().findViewById(R.id.buttonOk).performClick();
        // Waits up to 5 s for any toast to appear.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals(processes.getString(R.string.error_open_periodical), ShadowToast.getTextOfLatestToast());
        // The printer saw no command at all, so the missing dates are refused before the driver is
        // used.
        assertEquals(Arrays.asList(), printer.commands());
    }

    @Test
    public void taxesAreUploadedOnceTheUsbLinkIsOpen() throws Exception {
        // Two tax groups, with factors of 18 % and 8 %.
        taxGroup(RSTaxType.A, "0.18");
        taxGroup(RSTaxType.G, "0.08");

        // nothing has opened the USB link yet: the section says so and uploads nothing
        ActivityController<ConfigActivity> first = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup();
        ConfigActivity config = openSection(first.get());
        assertEquals(config.getString(R.string.label_printer_not_connected), status(config));
        // With no link open, the upload is refused with the same text the status label shows.
        config.findViewById(R.id.button_reupload_taxes).performClick();
        assertEquals(config.getString(R.string.label_printer_not_connected), ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        // Printing the current-state report opens the USB link, after which the settings screen
        // finds the printer.
        printCurrentStateReport();

        ConfigActivity again = openSection(Screens.show(ConfigActivity.class, new Intent()));
        assertEquals(again.getString(R.string.label_printer_found_prefix, "Hcp printer"), status(again));
        again.findViewById(R.id.button_reupload_taxes).performClick();
        String done = again.getString(R.string.toast_rs_upload_taxes_success);
        awaitToast(done);
        assertEquals(done, ShadowToast.getTextOfLatestToast());

        // Nine rate slots: the factors 0.18 and 0.08 arrive as 18 and 8 in the first two, and the
        // other seven are zero.
        assertEquals(Arrays.asList(18, 8, 0, 0, 0, 0, 0, 0, 0), printer.vatRates());
        // The report's command comes first because it ran before the upload.
        assertEquals(Arrays.asList("59", "1F"), printer.commands());
    }

    @Test
    public void productsReplaceTheArticleBaseAndAreReadBack() throws Exception {
        MeasureUnit piece = BillingFixture.piece();
        Product coffee = product("Kava mala", "2.00", taxGroup(RSTaxType.A, "0.18"), piece);
        Product juice = product("Sok naranca", "3.50", taxGroup(RSTaxType.G, "0.08"), piece);
        printCurrentStateReport();
        ConfigActivity config = openSection(Screens.show(ConfigActivity.class, new Intent()));
        config.findViewById(R.id.button_reupload_products).performClick();
        String done = config.getString(R.string.toast_rs_upload_products_success);
        awaitToast(done);

        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // The test assigns no PLU itself, so each product's PLU is read from RsItemData after the
        // upload.
        int coffeePlu = RsItemData.findByProductId(coffee.rowId).plu, juicePlu = RsItemData.findByProductId(juice.rowId).plu;
        // Each article reads PLU, name, price with tax, tax index and unit index: tax 0 for the A
        // group, tax 1 for the G group, and unit 0 for the single piece unit.
        assertEquals(Arrays.asList(coffeePlu + " Kava mala 2.00 tax 0 unit 0", juicePlu + " Sok naranca 3.50 tax 1 unit 0"), printer.articles());
        // After the report's command there is one command, then two codes each sent twice, once
        // per product.
        assertEquals(Arrays.asList("59", "0E", "0C", "0C", "13", "13"), printer.commands());
    }

    /** The current-state report's reply breaks off after two bytes and times out; the next command reads its own reply. */
    @Test
    public void aReplyCutShortIsNotJoinedToTheNextReply() throws Exception {
        printer = new HcpPrinterStandIn() {
            private boolean cut = true;
            @Override
            public synchronized int read(byte[] buffer, int length, int maxPacketSize, int timeout) {
                // While cut is set, a read returns at most 4 bytes. Once a read returns more than
                // 2, the flag clears and the rest of that reply is drained into a throwaway
                // buffer, so the first reply arrives incomplete and all later reads are normal.
                int n = super.read(buffer, length, cut ? 4 : maxPacketSize, timeout);
                if (cut && n > 2) {
                    cut = false;
                    super.read(new byte[length], length, maxPacketSize, timeout); // the rest is lost
                }
                return n;
            }
        };
        // The field now names this device, so unplug detaches this printer.
        plugged = UsbHost.plug(printer);
        printCurrentStateReport();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.error_open_currentstate);
        // The cut reply makes the current-state report fail with its error toast.
        awaitToast(failed);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // A product upload afterwards must still succeed, which shows its reply was read on its
        // own and not joined to the leftover bytes.
        ConfigActivity config = openSection(Screens.show(ConfigActivity.class, new Intent()));
        config.findViewById(R.id.button_reupload_products).performClick();
        String done = config.getString(R.string.toast_rs_upload_products_success);
        awaitToast(done);
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productWithoutTaxStopsTheUploadWithItsName() throws Exception {
        MeasureUnit piece = BillingFixture.piece();
        product("Kava mala", "2.00", taxGroup(RSTaxType.A, "0.18"), piece);
        // An active group whose tax set is never filled, so the product using it has no tax.
        TaxGroup none = new TaxGroup();
        none.uid = Format.getNewUid();
        none.code = "N";
        none.isActive = true;
        none.save();
        product("Voda", "1.00", none, piece);
        printCurrentStateReport();
        ConfigActivity config = openSection(Screens.show(ConfigActivity.class, new Intent()));

        config.findViewById(R.id.button_reupload_products).performClick();
        // The internal-error toast wraps a message that names the failing product.
        String error = config.getString(R.string.toast_rs_internal_error, "Exception uploading product Voda to printer");
        awaitToast(error);

        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Only the first product reached the printer, and the commands stop after that product's
        // first per-product command.
        assertEquals(1, printer.articles().size());
        assertEquals(Arrays.asList("59", "0E", "0C"), printer.commands());
    }

    /** The current-state report from the processes screen: it opens the USB link. */
    private void printCurrentStateReport() throws InterruptedException {
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);
        menu.performItemClick(null, indexOf(menu, MenuItem2.CURRENT_STATE_REPORT), 0);
        await(1);
    }

    private static Product product(String name, String priceWithTax, TaxGroup group, MeasureUnit unit) {
        // Only the price with tax is set here; the net price is left as Screens.product() made it.
        Product product = Screens.product();
        product.productUid = Format.getNewUid();
        product.productName = name;
        product.taxGroupId = group.rowId;
        product.measureId = unit.rowId;
        product.priceWithTax = new Money(priceWithTax);
        product.forSale = true;
        product.save();
        return product;
    }

    // Saves one PDV tax whose code and ref come from the RS type, records the type with
    // saveTaxType after the first save, and wraps the tax in an active group whose tax set holds
    // only that tax's rowId.
    private static TaxGroup taxGroup(RSTaxType type, String factor) {
        TaxEntity tax = new TaxEntity();
        tax.taxUid = Format.getNewUid();
        tax.code = type.getCode();
        tax.taxRef = "PDV" + type.getCode();
        tax.factor = new Money(factor);
        tax.taxType = TaxType.PDV;
        tax.save();
        tax.saveTaxType(type);
        TaxGroup group = new TaxGroup();
        group.uid = Format.getNewUid();
        group.code = type.getCode();
        group.taxGroupRef = "G" + type.getCode();
        group.isActive = true;
        group.setTaxIds(new HashSet<>(Arrays.asList(tax.rowId)));
        group.save();
        return group;
    }

    /** Shows the fiscal-printer section of the settings screen. */
    private static ConfigActivity openSection(ConfigActivity config) {
        // Screens.sectionWith picks the section that holds the tax upload button, which is the
        // fiscal-printer section.
        Screens.sectionWith(config, R.id.button_reupload_taxes);
        return config;
    }

    private static String status(ConfigActivity config) {
        return ((TextView) config.findViewById(R.id.printer_status)).getText().toString();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Waits up to 15 s, idling every 20 ms, until the latest toast equals the text. On timeout
        // it returns silently, and the caller's assertEquals reports the mismatch.
        for (long end = System.currentTimeMillis() + 15000; !text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
    }

    private void await(int documents) throws InterruptedException {
        // Waits up to 10 s until the printer object holds at least this many documents. It then
        // pauses 200 ms and idles once more so the screen can handle the reply.
        for (long end = System.currentTimeMillis() + 10000; printer.documents().size() < documents && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        Thread.sleep(200);
        Screens.idle();
    }

    // Matches the MenuItem2 constant by identity. A missing item fails with an AssertionError
    // instead of returning a position the click would misuse.
    private static int indexOf(ListView menu, MenuItem2 item) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) return i;
        }
        throw new AssertionError("no menu item " + item);
    }
}
