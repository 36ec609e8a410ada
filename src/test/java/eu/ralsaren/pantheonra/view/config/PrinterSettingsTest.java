/*
 * Checks the printer settings page over a LAN connection. open clicks navigation rows until the
 * printer fragment appears, select sets a spinner by matching its adapter items, and each test
 * fills the address fields before pressing Test print. The first test points the page at a
 * ReceiptPrinterStandIn on localhost, then checks the received job text, the values saved in
 * AppSettings and the success label. The second test types a port number above the TCP range and
 * expects the failure prefix. device, open and select are package-visible so that
 * PrinterTransportTest reuses them.
 */
package eu.ralsaren.pantheonra.view.config;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import app.model.PosDevice;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.view.config.printer.ConfigPrinterFragment;
import eu.ralsaren.standin.ReceiptPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Printer settings: the LAN printer chosen on the settings page, and its test print. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    @Test
    public void lanPrinterChosenAndTestPrintReceived() throws Exception {
        Screens.signIn();
        device();
        // try-with-resources closes the printer even when an assertion below fails.
        try (ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn()) {
            ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
            View page = open(config);
            select(page.findViewById(R.id.sp_connection_type), PrinterInterface.ETHERNET);
            select(page.findViewById(R.id.sp_latter), PrinterType.POS);
            ((TextView) page.findViewById(R.id.et_ip_address)).setText("127.0.0.1");
            ((TextView) page.findViewById(R.id.et_ip_address_port)).setText(String.valueOf(printer.port()));
            ((TextView) page.findViewById(R.id.et_header)).setText("Caffe Sunce");

            page.findViewById(R.id.btnTestConnection).performClick();
            // Blocks for up to 10 000 ms until one job has arrived at the printer.
            List<ReceiptPrinterStandIn.Job> jobs = printer.awaitJobs(1, 10000);
            assertEquals(1, jobs.size());
            assertTrue(jobs.get(0).text, jobs.get(0).text.contains("Caffe Sunce"));
            // The job must carry the Croatian letters in both cases, so the text reaches the
            // printer with those characters intact.
            assertTrue(jobs.get(0).text, jobs.get(0).text.contains("ŠĐČĆŽ šđčćž"));
            assertEquals(PrinterInterface.ETHERNET, AppSettings.getPrinterInterfaceType());
            assertEquals(PrinterType.POS, AppSettings.getPrinterType());
            assertEquals("127.0.0.1", AppSettings.getPrinterAddress());
            // The stored port is a Long, so the int from printer.port() is boxed to compare equal.
            assertEquals(Long.valueOf(printer.port()), AppSettings.getPrinterPort());
            // The status label may update after the job arrived, so the test polls for up to 5 s,
            // sleeping 20 ms and idling between checks so posted UI updates run.
            long end = System.currentTimeMillis() + 5000;
            TextView status = page.findViewById(R.id.tv_throw);
            String successful = config.getString(R.string.label_print_successful);
            while (!successful.contentEquals(status.getText()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                Screens.idle();
            }
            // If the deadline passed, this fails showing the last status text.
            assertEquals(successful, status.getText().toString());
        }
    }

    @Test
    public void lanPrinterPortMistypedTestPrintReportsTheFailure() throws Exception {
        Screens.signIn();
        device();
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        View page = open(config);
        select(page.findViewById(R.id.sp_connection_type), PrinterInterface.ETHERNET);
        select(page.findViewById(R.id.sp_latter), PrinterType.POS);
        ((TextView) page.findViewById(R.id.et_ip_address)).setText("127.0.0.1");
        // 9100 typed with one 0 too many: no such port
        ((TextView) page.findViewById(R.id.et_ip_address_port)).setText("91000");

        page.findViewById(R.id.btnTestConnection).performClick();
        TextView status = page.findViewById(R.id.tv_throw);
        // The failure is reported asynchronously, so the test waits until the status label has any
        // text.
        Screens.waitFor(() -> status.getText().length() > 0);
        // The unsuccessful message is a format string; formatting it with an empty argument gives
        // the fixed prefix the real message must start with.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(
                config.getString(R.string.label_print_unsuccessful_prefix, "")));
    }

    /** The register's device, licensed until 2030. */
    static void device() {
        PosDevice device = new PosDevice();
        device.deviceUid = "D1";
        device.expiryDate = new Date(1893456000000L); // 2030-01-01
        device.save();
        AppSettings.setPosDevice(device, false);
    }

    /** Clicks the settings sections until the printer page shows. */
    static View open(ConfigActivity config) {
        // The first row whose click leaves a ConfigPrinterFragment in the container is taken; rows
        // before it are opened and passed over.
        ListView sections = config.findViewById(R.id.lvNavigation);
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            Screens.idle();
            Fragment page = config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
            if (page instanceof ConfigPrinterFragment) return page.getView();
        }
        throw new AssertionError("no printer section");
    }

    /**
     * Items are matched with equals, so the spinner must hold the values themselves (enum
     * constants here); the first match is selected and the looper idled so the selection is
     * handled before the next step.
     */
    static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " to choose");
    }
}
