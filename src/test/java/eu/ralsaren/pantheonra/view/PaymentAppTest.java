/*
 * Tests card payments that the register hands to a payment app on the device, first through a
 * bound service and then through an activity started for result. Each payment test signs in, sets
 * the country and site, opens the journal, makes a card payment type preferred and creates the
 * invoice before the register screen is started. The test then drives the register and finish
 * screens, returns the app's answer by hand, and waits on PrintAndCardTest.awaitPayment. The
 * invoice, printer-slip and request-parcel checks run only after that wait. The test in between
 * checks how one numeric result code from the app is classified.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.config.AppSettings;
import app.enums.Country;
import app.invoice.ResultValue;
import app.model.CashDeposit;
import app.model.Invoice2;
import app.model.PosDeviceEnu;
import app.money.Money;
import app.report.ReportBuilder;
import emv.ProcessStatus;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.DorvovanTransactionService;
import eu.ralsaren.pantheonra.view.register.TransactionInitiationActivity;
import eu.ralsaren.standin.MStartAppStandIn;
import eu.ralsaren.standin.PayWiserAppStandIn;
import si.tortador.pwminipos.integration.PWPaymentObject;
import si.tortador.pwminipos.integration.PWPaymentRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card payments through other apps on the device: the mStart payment app (Montenegro) and the PayWiser app (Slovenia). */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppTest {

    @Test
    public void cardPaymentThroughTheMStartApp() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser (the register schedules work in ME) is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Screens.signIn();
        AppSettings.setCountry(Country.MONTENEGRO, false);
        PrintAndCardTest.site();
        AppSettings.setPrinterInterfaceType(PrinterInterface.TERMINAL, false);
        AppSettings.setPrinterType(PrinterType.DORVOVAN, false);
        // The ENU device is saved before it is put into settings, so the settings refer to a
        // stored row.
        PosDeviceEnu enu = new PosDeviceEnu();
        enu.enuDeviceUid = "E1";
        enu.businessPremiseCode = "ab123cd456";
        enu.enuCode = "xy789zz111";
        enu.isActive = true;
        enu.save();
        AppSettings.setEnuDevice(enu, false);
        Screens.openJournal();
        // today's initial cash deposit, registered as the deposit screen registers it (ME sells only after one)
        CashDeposit deposit = new CashDeposit();
        deposit.cashDepositUid = "CD1";
        deposit.amount = Money.ZERO;
        deposit.operation = "I";
        deposit.dateTime = new Date();
        deposit.fiscalDocCode = "FCDC1";
        deposit.registered = true;
        deposit.save();
        PrintAndCardTest.paymentType("K", "Kartica", PaymentMethod.CARD);
        Application app = RuntimeEnvironment.getApplication();
        MStartAppStandIn mStart = new MStartAppStandIn();
        // Robolectric resolves a bindService call with exactly this action and component to the
        // MStartAppStandIn binder. A differing intent would not reach it, and the app's amounts
        // list would stay empty.
        ComponentName mStartService = new ComponentName("hr.belralio.pa.mstart", "hr.belralio.pa.mstart.service.ExternalInterfaceService");
        Intent bind = new Intent("hr.belralio.pa.mstart.service.action.PROCESS_TRANSACTION").setComponent(mStartService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, mStartService, mStart);
        Invoice2 invoice = PrintAndCardTest.invoiceOfTwoProducts();

        // Granted up front so the register screen does not stop on a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA); // the register's scanner asks for it in ME
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);
        register.findViewById(R.id.btn_finish_invoice).performClick();
        Screens.idle();
        Activity finish = Screens.next(register);
        finish.findViewById(R.id.finishButton).performClick();
        // Robolectric only records the started activity, so the test builds the initiation screen
        // itself from the captured intent.
        ShadowActivity.IntentForResult toApp = shadowOf(finish).getNextStartedActivityForResult();
        Activity initiation = Screens.show(TransactionInitiationActivity.class, toApp.intent);
        // Android runs the transaction service the initiation screen started
        Intent started;
        // Other services may have been started first, so they are skipped until the intent for
        // DorvovanTransactionService turns up or the queue runs dry.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !new ComponentName(app, DorvovanTransactionService.class).equals(started.getComponent()));
        // onStartCommand runs on the test thread with flags 0 and start id 1, which stands in for
        // Android delivering the start.
        Robolectric.buildService(DorvovanTransactionService.class, started).create().startCommand(0, 1);
        Screens.idle();

        // The invoice totals 1 x 2.00 + 2 x 3.00 = 8.00, which reaches the app as 800 minor units
        // zero-padded to twelve digits.
        assertEquals(Arrays.asList("000000000800"), mStart.amounts());
        assertTrue(initiation.isFinishing());
        // Robolectric does not route results between activities, so the initiation screen's result
        // intent is handed to the finish screen as its activity result.
        shadowOf(finish).receiveResult(toApp.intent, Activity.RESULT_OK, shadowOf(initiation).getResultIntent());
        PrintAndCardTest.awaitPayment();
        Invoice2 stored = Invoice2.findById(invoice.rowId);
        assertTrue(stored.paid);
        // the card slip block of the terminal's receipt shows the app's answer
        String slip = new ReportBuilder("r").buildSummary();
        // The "null" check catches a slip field that was printed without a value.
        assertTrue(slip, slip.contains("TID:TERM0001") && slip.contains("MID:MERCHANT001") && slip.contains("************4242")
                && !slip.contains("null"));
    }

    /** The mStart app's status 156, the last offline PIN attempt, is not read as a correct PIN. */
    @Test
    public void theLastOfflinePinAttemptIsKnownByItsCode() throws Exception {
        assertEquals(ProcessStatus.PIN_ENTRY_OFFLINE_PIN_INCORRECT_LAST_ATTEMPT, new ResultValue(156, null).getType());
    }

    @Test
    public void cardPaymentThroughThePayWiserApp() throws Exception {
        Screens.signIn();
        AppSettings.setCountry(Country.SLOVENIA, false);
        PrintAndCardTest.site();
        Screens.openJournal();
        PrintAndCardTest.paymentType("PW", "PayWiser", PaymentMethod.CARD);
        // The "PW" code ties the preferred payment type created above to the app's payment-type
        // setting.
        AppSettings.setPayWiserPaymentType("PW", false);
        AppSettings.setCompanyOib("12345678", false);
        Application app = RuntimeEnvironment.getApplication();
        // Only the package name is set. Installing it through the shadow package manager makes
        // lookups of that package succeed.
        PackageInfo payWiser = new PackageInfo();
        payWiser.packageName = "si.tortador.pwminipos";
        shadowOf(app.getPackageManager()).installPackage(payWiser);
        PayWiserAppStandIn payWiserApp = new PayWiserAppStandIn();
        Invoice2 invoice = PrintAndCardTest.invoiceOfTwoProducts();

        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);
        register.findViewById(R.id.btn_finish_invoice).performClick();
        Screens.idle();
        Activity finish = Screens.next(register);
        finish.findViewById(R.id.finishButton).performClick();
        ShadowActivity.IntentForResult toApp = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals("si.tortador.pwminipos.PaymentTypeActivity", toApp.intent.getComponent().getClassName());
        // PayWiserAppStandIn builds the answer from the very request intent, so its reply matches
        // what the finish screen sent.
        shadowOf(finish).receiveResult(toApp.intent, Activity.RESULT_OK, payWiserApp.answer(toApp.intent));
        PrintAndCardTest.awaitPayment();

        Invoice2 stored = Invoice2.findById(invoice.rowId);
        assertTrue(stored.paid);
        PWPaymentRequest sent = toApp.intent.getParcelableExtra(PWPaymentObject.Request);
        // The amount is an Integer in minor units: 8.00 becomes 800.
        assertEquals(Integer.valueOf(800), sent.getAmount());
        assertEquals("EUR", sent.getCurrency());
    }
}
