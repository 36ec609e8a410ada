/*
 * Drives the fiscal-printer settings screen end to end under Robolectric, with every Bluetooth
 * device shadowed so that its RFCOMM sockets reach the shared static printer object. The test
 * first sets up Kosovo settings, a register device and two products for sale, then creates the
 * printer and enables the default adapter. On the screen it clicks detect, returns the picked
 * address through the fragment's onActivityResult, test-prints, prints the daily report from
 * options item 1 and uploads the products. After each step it polls with await, because the work
 * finishes off the main thread. The shadow reads the static field only when a socket is created,
 * so the field must be set before the first connection.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import app.enums.Country;
import app.fiscal.PrinterManager;
import app.model.PosDevice;
import app.model.Product;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.standin.MirivoPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kosovo with the Mirivo fiscal printer on Bluetooth: the fiscal-printer settings find it, test-print, print the daily report and upload the products. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirivoSettingsTest.PrinterOnBluetooth.class)
public class MirivoSettingsTest {

    /**
     * Static because Robolectric, not the test, creates the shadow instances. The shadow reads
     * this field on each socket creation, so sockets made after the test assigns it attach to that
     * printer.
     */
    static MirivoPrinterStandIn printer;

    /** Robolectric's Bluetooth device whose serial sockets (by channel or by service record) each lead to the printer stand-in. */
    @Implements(BluetoothDevice.class)
    public static class PrinterOnBluetooth extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Shadow.newInstanceOf builds a socket with no real device behind it. Extracting its
            // ShadowBluetoothSocket gives access to the streams the app writes to and reads from.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);   // a new connection each time
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // Hands the printer both ends: the sink that collects what the app writes and the
            // feeder that supplies what the app reads back.
            printer.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            // The channel number is never used. Every channel socket goes through the
            // service-record path, so any channel reaches the same printer.
            return createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
            // Insecure sockets fall through the same chain: insecure, then channel, then service
            // record.
            return createRfcommSocket(channel);
        }
    }

    /** The register's device, number 1. */
    static void device() {
        PosDevice device = new PosDevice();
        device.deviceUid = "D1";
        device.deviceNumber = 1;
        device.save();
        // Saved before it is set as the current device, so the device already has its stored row.
        AppSettings.setPosDevice(device, false);
    }

    @Test
    public void printerFoundTestPrintedDailyReportPrintedAndProductsUploaded() throws Exception {
        Screens.signIn("S");
        AppSettings.setCountry(Country.KOSOVO, false);
        // The same OIB "810000001" is given to the printer object below and appears in the
        // expected diagnostic document "DIJAGNOSTIKA 810000001".
        AppSettings.setCompanyOib("810000001", false);
        device();
        // Company VAT is turned off, which fits the products having equal price and priceWithTax.
        AppSettings.setCompanyVat(false, false);
        product("Kava mala", "2.00");
        product("Sok naranca", "3.50");
        // Runs before the printer field is reassigned and before Bluetooth is enabled.
        new PrinterManager().releasePrinter();
        printer = new MirivoPrinterStandIn("810000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:01");
        // The permission is granted on the application so that the app's Bluetooth calls pass the
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);

        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        // The fragment holding the test-print button is needed because the test calls its
        // onActivityResult and onOptionsItemSelected directly.
        Fragment settings = Screens.sectionWith(config, R.id.button_test_print);

        // detect: the device list opens; the user picks the printer
        config.findViewById(R.id.button_detect_printer).performClick();
        // Detect does not connect by itself. It opens DeviceListActivity, and the next line plays
        // that list returning the user's pick.
        assertEquals(DeviceListActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:66"));
        TextView status = config.findViewById(R.id.printer_status);
        // The status before connecting is captured so the wait ends on any change of text,
        // whatever the wording.
        String notFound = status.getText().toString();
        await(() -> !status.getText().toString().equals(notFound));
        assertNotEquals(notFound, status.getText().toString());

        config.findViewById(R.id.button_test_print).performClick();
        // Waiting until the first document is in keeps the order fixed: the daily report is
        // requested only after the test print has arrived.
        await(() -> printer.documents().size() == 1);
        settings.onOptionsItemSelected(new RoboMenuItem(1));
        await(() -> printer.documents().size() == 2);

        assertEquals(Arrays.asList("DIJAGNOSTIKA 810000001", "Z 0001 0.00"), printer.documents());
        // The commands the printer received are compared in full and in order, so an added,
        // dropped or reordered command fails the test.
        assertEquals(Arrays.asList(71, 99, 120, 120, 69), printer.commands());

        // products: the articles for sale are programmed on the printer (PLUs the program gives them) and read back
        config.findViewById(R.id.button_reupload_products).performClick();
        // The upload counts as done when any toast appears. Its text then tells success from
        // failure.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(config.getString(R.string.toast_rs_upload_products_success), ShadowToast.getTextOfLatestToast());
        List<String> articles = printer.articles();
        assertEquals(articles.toString(), 2, articles.size());
        // The check uses endsWith because the leading part holds the PLU numbers the program
        // assigns, which the test does not fix.
        assertTrue(articles.toString(), articles.get(0).endsWith(" Kava mala 2.00 C"));
        assertTrue(articles.toString(), articles.get(1).endsWith(" Sok naranca 3.50 C"));
        assertEquals(config.getString(R.string.label_print_successful), ((TextView) config.findViewById(R.id.test_print_status)).getText().toString());
        assertEquals("00:11:22:33:44:66", AppSettings.getPrinterAddress());
    }

    private static void product(String name, String price) {
        Product product = Screens.product();
        product.productUid = name;
        product.productName = name;
        product.priceWithTax = new Money(price);
        product.price = new Money(price);
        product.forSale = true;
        product.save();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, running queued main-looper work each round, for at most 15 seconds. A
        // condition that is never met does not fail here; the following assertion fails instead.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        // Once the condition holds, a further 100 ms and an idle let work queued after the change
        // finish before the assertions read state.
        Thread.sleep(100);
        Screens.idle();
    }
}
