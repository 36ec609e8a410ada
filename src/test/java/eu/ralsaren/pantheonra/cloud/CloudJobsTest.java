package eu.ralsaren.pantheonra.cloud;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.model.Invoice2;
import app.model.Product;
import app.money.BillingFixture;
import app.config.AppSettings;
import app.money.Money;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import app.enums.Country;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.standin.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud jobs (JOBS 7, 8) against the cloud stand-in, behind the licence check (no licence is made):
 * sync, backup, PIN change, scan upload, remote support, usersite. Work that WorkManager runs
 * runs on WorkManager's own executor, on a device's memory.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private CloudStandIn cloud;
    private KeyPair deviceKey;

    @Before
    public void setUp() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        cloud = new CloudStandIn();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        deviceKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** The signed-in site (Screens.signIn) as its registration in the cloud left it: device credentials, key, cloud sync on. */
    private void cloudDevice(String deviceUid, String licenseType) throws Exception {
        cloudDevice(deviceUid, licenseType, true);
    }

    /** As cloudDevice, with cloud sync on or off. */
    private void cloudDevice(String deviceUid, String licenseType, boolean cloudSync) throws Exception {
        cloud.device("T1", deviceUid, "code-" + deviceUid, deviceKey);
        JSONObject settings = new JSONObject().put("site_ref", "T1").put("license_type", licenseType)
                .put("device_uid", deviceUid).put("device_code", "code-" + deviceUid).put("device_number", 1)
                .put("license_cloud", cloudSync).put("is_master_device", true)
                .put("api_key", Base64.getEncoder().encodeToString(deviceKey.getPrivate().getEncoded()));
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, settings.toString().getBytes("UTF-8"));
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_SIG, "c2ln".getBytes("UTF-8"));
        Settings.clear();
        PantheonRAApplication.getPreferences().edit().putString("server_url", cloud.url()).commit();
    }

    @Test
    public void homeSynchronizeSendsProductsAndAPaidInvoiceAndMarksThemSent() throws Exception {
        BillingFixture f = new BillingFixture(Country.SLOVENIA, null, 2);
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(1), true);
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
        new PayTask(2, new TaskListener() {
            @Override public void onFinished(StornoResult result) { }
            @Override public void onProgress(String text) { }
        }).executeOnExecutor(Runnable::run, new StornoResult(invoice, false));
        Screens.idle();
        cloudDevice("dev-1", "D");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        waitFor(() -> sent("bil_invoice").size() > 0 && !SyncDataWorker.isSyncing());

        List<String> products = sent("am_product");
        assertTrue(products.toString(), products.contains("Kava") && products.contains("Kolac"));
        assertEquals(1, sent("bil_invoice").size());
        assertEquals(SyncStatus.SENT, new Product().get(f.coffee.productUid).syncStatus);
        assertEquals(SyncStatus.SENT, new Product().get(f.cake.productUid).syncStatus);
        assertEquals(SyncStatus.SENT, Invoice2.findById(invoice.rowId).syncStatus);
    }

    @Test
    public void backupSectionUploadsABackupAndRestoresIt() throws Exception {
        Screens.signIn();
        Screens.product().save();
        cloudDevice("dev-1", "D");
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        ListView sections = config.findViewById(R.id.lvNavigation);
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            if ("Backup".equals(String.valueOf(sections.getAdapter().getItem(i)))) {
                sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            }
        }
        waitFor(() -> config.findViewById(R.id.status_text_cloud) != null && cloud.requests().size() > 0);
        config.findViewById(R.id.btn_backup_cloud).performClick();
        waitFor(() -> config.getString(R.string.backup_cloud_success).equals(ShadowToast.getTextOfLatestToast()));
        // after the backup a second product is made; the restore takes the database back to the backup
        Product later = Screens.product();
        later.productName = "Kolac";
        later.save();
        waitFor(() -> config.findViewById(R.id.backup_btn_restore_backup).getVisibility() == View.VISIBLE);
        config.findViewById(R.id.backup_btn_restore_backup).performClick();
        Screens.idle();
        androidx.fragment.app.DialogFragment question = (androidx.fragment.app.DialogFragment) config.getSupportFragmentManager().findFragmentByTag("tag_restore_question");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.requests().stream().anyMatch(r -> r.startsWith("GET backup ")) && Product.findByName("Kolac") == null);
        assertEquals("Kava mala", Product.findByName("Kava mala").productName);
    }

    @Test
    public void registerOffersToSwitchSyncOffWhileTheCloudIsNotInSync() throws Exception {
        Screens.signIn();
        AppSettings.setCountry(Country.MONTENEGRO, false);
        Screens.openJournal();
        // a site without cloud sync: the register starts no sync of its own, the cloud keeps what was reported last
        cloudDevice("dev-1", "D", false);
        // sync was switched back on an hour ago (the register turns it on once 30 minutes have passed)
        AppSettings.setTimeOffTurnOffSync(new Date(System.currentTimeMillis() - 3600 * 1000), false);

        CloudService.reportSyncStatus(true, null); // the last sync went through, as the sync reports it
        Activity register = register();
        waitFor(() -> cloud.requests().contains("POST synchronization_status {}")
                && register.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        assertNull(register.getFragmentManager().findFragmentByTag("tag_dialog_turn_off_sync"));

        CloudService.reportSyncStatus(false, new Exception("Timeout")); // the next one failed
        Activity again = register();
        waitFor(() -> again.getFragmentManager().findFragmentByTag("tag_dialog_turn_off_sync") != null);
        DialogFragment offer = (DialogFragment) again.getFragmentManager().findFragmentByTag("tag_dialog_turn_off_sync");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(AppSettings.isSyncTurnOff());
    }

    /** The register as the processes screen opens it. */
    private static Activity register() {
        Activity processes = Screens.show(ProcessesActivity.class, new Intent());
        assertTrue(CashRegisterActivity.start(processes));
        return Screens.next(processes);
    }

    /** Names (or uids) of the rows of a table the devices sent to the cloud. */
    private List<String> sent(String table) {
        List<String> names = new ArrayList<>();
        for (String request : cloud.requests()) try {
            if (!request.startsWith("POST synchronize {")) continue;
            JSONObject dataset = new JSONObject(request.substring("POST synchronize ".length())).getJSONObject("dataset");
            if (!dataset.has(table)) continue;
            for (int i = 0; i < dataset.getJSONArray(table).length(); i++) {
                JSONObject row = dataset.getJSONArray(table).getJSONObject(i);
                names.add(row.optString(row.has("product_name") ? "product_name" : row.has("name") ? "name" : "invoice_uid"));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    /** Home's menu item of the given action, as Home builds its menu. */
    @SuppressWarnings("unchecked")
    private static MenuItem menuItem(HomeActivity home, String action) throws Exception {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("menuActions");
        field.setAccessible(true);
        for (Map.Entry<MenuItem, Enum<?>> e : ((Map<MenuItem, Enum<?>>) field.get(home)).entrySet()) {
            if (e.getValue().name().equals(action)) return e.getKey();
        }
        throw new AssertionError("no menu item " + action);
    }

    /** Waits (20 s at most) for background work, letting the main thread run what it posts. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            Screens.idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
