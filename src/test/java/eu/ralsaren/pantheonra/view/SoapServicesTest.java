package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import android.app.NotificationManager;

import app.config.AppSettings;
import app.config.ConfigController;
import app.enums.Country;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.SoapHosts;
import eu.ralsaren.pantheonra.cloud.check.CompanyVatCheck;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.standin.CompanyRegisterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that reach the company register, Moneta and Valu (SOAP stand-ins at the program's fixed host names). */
@RunWith(RobolectricTestRunner.class)
public class SoapServicesTest {

    private final List<Closeable> standIns = new ArrayList<>();

    @After
    public void closeStandIns() throws Exception {
        for (Closeable c : standIns) c.close();
    }

    private <T extends Closeable> T start(T standIn) {
        standIns.add(standIn);
        return standIn;
    }

    /** Runs the main looper until the condition holds (the SOAP calls run on background threads). */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            Screens.idle();
        }
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static Object progress(Activity screen) {
        return screen.getFragmentManager().findFragmentByTag("tag_progress");
    }

    @Test
    public void vatCheckStartedByCashRegisterStoresCompanyStatus() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        AppSettings.setCountry(Country.SLOVENIA, false);
        AppSettings.setCompanyOib("12345678", false);
        AppSettings.setCompanyVat(false, false);
        SoapHosts.trust();
        CompanyRegisterStandIn register = start(new CompanyRegisterStandIn(SoapHosts.server()))
                .add("SI", "", "87654321", "7654321000", "Pekarna Novak s.p.", "Glavni trg", "12", "2000", "Maribor")
                .add("SI", "SI", "12345678", "1234567000", "Kovina d.o.o.", "Tovarniska cesta", "5", "1000", "Ljubljana");
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Screens.next(home);

        Intent check;
        do {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!CompanyVatCheck.class.getName().equals(check.getComponent().getClassName()));
        assertEquals("check_vat", check.getAction());
        Robolectric.buildIntentService(CompanyVatCheck.class, check).create().startCommand(0, 1);
        await("VAT check", () -> ConfigController.loadGroup(null).get("company_vat_check_time") != null);

        assertEquals(1, register.calls().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inconsistent_vat_state), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("Change VAT payer settings", shadowOf(shadowOf(notifications).getNotification(1505)).getContentText());
    }

    @Test
    public void partnerLookupFillsNewPartnerFromRegister() throws Exception {
        Screens.signIn();
        AppSettings.setCountry(Country.SLOVENIA, false);
        SoapHosts.trust();
        CompanyRegisterStandIn register = start(new CompanyRegisterStandIn(SoapHosts.server()))
                .add("SI", "SI", "12345678", "1234567000", "Kovina d.o.o.", "Tovarniska cesta", "5", "1000", "Ljubljana")
                .add("SI", "", "87654321", "7654321000", "Pekarna Novak s.p.", "Glavni trg", "12", "2000", "Maribor");

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        Activity partners = Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), "Partners");
        shadowOf(partners).clickMenuItem(1);
        Screens.idle();
        // a tax number the register does not hold: the progress closes, the form stays empty
        ((TextView) partners.findViewById(R.id.vatCode)).setText("11111111");
        partners.findViewById(R.id.partnerExistButton).performClick();
        await("register answer", () -> register.calls().size() == 1 && progress(partners) == null);
        assertEquals("", text(partners, R.id.name));

        ((TextView) partners.findViewById(R.id.vatCode)).setText("87654321");
        partners.findViewById(R.id.partnerExistButton).performClick();
        await("register answer", () -> text(partners, R.id.name).length() > 0);

        assertEquals("Pekarna Novak s.p.", text(partners, R.id.name));
        assertEquals("Glavni trg", text(partners, R.id.street));
        assertEquals("12", text(partners, R.id.streetNum));
        assertEquals("2000", text(partners, R.id.zipCode));
        assertEquals("Maribor", text(partners, R.id.town));
        assertTrue("no VAT prefix, no VAT payer", !((CheckBox) partners.findViewById(R.id.partnerVatCheck)).isChecked());
    }
}
