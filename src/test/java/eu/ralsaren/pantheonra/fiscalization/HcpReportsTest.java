package eu.ralsaren.pantheonra.fiscalization;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.fiscal.PrinterManager;
import app.fiscal.PrinterModel;
import eu.ralsaren.hcpprinterp2ds.printer.Printer;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity.MenuItem2;
import eu.ralsaren.standin.HcpPrinterStandIn;
import eu.ralsaren.standin.UsbHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Kosovo with the HCP fiscal printer on USB: the current-state and periodical reports from the processes screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.Manager.class, UsbHost.Connection.class})
public class HcpReportsTest {
    private HcpPrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        Screens.signIn("S");
        AppSettings.setCountry(Country.KOSOVO, false);
        AppSettings.setFiscalPrinterModelId(PrinterModel.HCP.code, false);
        new PrinterManager().releasePrinter();
        // the driver keeps one USB link per process; each test runs in a new application
        ReflectionHelpers.setStaticField(Printer.class, "printer", null);
        printer = new HcpPrinterStandIn();
        UsbHost.plug(printer);
    }

    @Test
    public void currentStateAndPeriodicalReportsArePrintedOnTheFiscalPrinter() throws Exception {
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);

        menu.performItemClick(null, indexOf(menu, MenuItem2.CURRENT_STATE_REPORT), 0);
        await(1);
        menu.performItemClick(null, indexOf(menu, MenuItem2.PERIODICAL_REPORT), 0);
        Screens.idle();
        DialogFragment range = (DialogFragment) processes.getFragmentManager().findFragmentByTag("tag_date_picker");
        Calendar from = Calendar.getInstance();
        from.set(Calendar.DAY_OF_MONTH, 1);
        Calendar to = Calendar.getInstance();
        java.text.DateFormat shown = android.text.format.DateFormat.getDateFormat(processes);
        ((TextView) range.getDialog().findViewById(R.id.from_date)).setText(shown.format(from.getTime()));
        ((TextView) range.getDialog().findViewById(R.id.to_date)).setText(shown.format(to.getTime()));
        range.getDialog().findViewById(R.id.buttonOk).performClick();
        await(2);

        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        assertEquals(Arrays.asList("59", "5A"), printer.commands());
        assertEquals(Arrays.asList("PRESEK STANJA 1",
                "PERIODICNI IZVESTAJ 1 " + day.format(from.getTime()) + " - " + day.format(to.getTime())), printer.documents());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void periodicalReportWithoutDatesIsRefusedBeforeThePrinter() throws Exception {
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);
        menu.performItemClick(null, indexOf(menu, MenuItem2.PERIODICAL_REPORT), 0);
        Screens.idle();
        DialogFragment range = (DialogFragment) processes.getFragmentManager().findFragmentByTag("tag_date_picker");
        range.getDialog().findViewById(R.id.buttonOk).performClick();
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals(processes.getString(R.string.error_open_periodical), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), printer.commands());
    }

    private void await(int documents) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; printer.documents().size() < documents && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        Thread.sleep(200);
        Screens.idle();
    }

    private static int indexOf(ListView menu, MenuItem2 item) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) return i;
        }
        throw new AssertionError("no menu item " + item);
    }
}
