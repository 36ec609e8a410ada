/*
 * Robolectric tests that drive the app's cloud jobs (data sync, backup and restore, PIN change,
 * usersite account, remote support, licence check and release, document scan upload, sync-status
 * report) against a CloudStandIn server. They check both the device's database and settings and
 * the requests the server recorded. setUp gives each test a validated network, a device's memory
 * info, a freshly started WorkManager, a new server and an RSA device key. cloudDevice then
 * registers the current user's site and device with that server and writes the settings files and
 * server URL, so it needs a current user and must run before a screen starts a job. Jobs run on
 * worker threads, so tests poll with waitFor, read uploaded rows through sent, and reach Home's
 * actions through menuItem.
 */
package eu.ralsaren.pantheonra.cloud;

import java.util.Date;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import android.app.DialogFragment;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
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
import app.model.TaxEntity;
import app.money.BillingFixture;
import app.money.Money;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import app.enums.Country;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseCheckActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;
import eu.ralsaren.pantheonra.view.support.SupportRegisterActivity;
import eu.ralsaren.pantheonra.cloud.services.PinChangeResult;
import eu.ralsaren.pantheonra.cloud.services.SmallTaskService;
import eu.ralsaren.pantheonra.security.LicenseService;
import app.config.AppSettings;
import app.mode.SessionManager;
import app.model.CompanyUnit;
import app.model.ExchangePackage;
import app.model.ExchangeStream;
import app.model.LinkPackageStream;
import app.model.Partner;
import app.model.PosDevice;
import app.model.UserEntity;
import db.DbSession;
import eu.ralsaren.standin.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static eu.ralsaren.pantheonra.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud jobs against the cloud stand-in, behind the licence check (no licence is made):
 * sync, backup (from the backup section and as Home schedules it), PIN change, remote support, usersite, licence check
 * and release. Work that WorkManager runs runs on WorkManager's own executor, with a device's memory and validated network.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * A new server for each test; its requests() list holds one string per request, beginning with
     * the method and path (e.g. "POST synchronize {...}"), which the assertions match by prefix or
     * pattern.
     */
    private CloudStandIn cloud;
    /**
     * Generated in setUp. cloudDevice registers it with the cloud and writes its private key into
     * the site settings, so device and cloud hold the same credentials.
     */
    private KeyPair deviceKey;

    /**
     * The network and memory are set up before the server and key, and the network before
     * startWorkManager, so the WorkManager instances built there see this test's connectivity.
     */
    @Before
    public void setUp() throws Exception {
        // a device's connected network is validated; WorkManager's network constraint asks for that
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The test needs both capabilities: internet alone is not a validated network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are bound to the active network, which is the one the network
        // constraint looks at.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        startWorkManager();
        // 2048 MiB total (2 147 483 648 bytes), with half of it available.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        cloud = new CloudStandIn();
        // A 2048-bit pair made afresh for each test, so no credentials carry over from an earlier
        // test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        deviceKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        // @After runs even when the test failed, so the server is closed after every test.
        cloud.close();
    }

    /**
     * Robolectric does not start the manifest's providers; WorkManager's initialiser is one. Robolectric makes a new
     * application for each test but keeps static fields, so the startup, WorkManager and constraint-tracker singletons
     * of an earlier test (of any class) would stay bound to that test's application: its network, memory and files.
     */
    private static void startWorkManager() throws Exception {
        // Four static fields are cleared: the startup initializer, WorkManager's default and
        // delegated instances, and the constraint trackers. With them null, the provider started
        // next builds new ones for the current application.
        for (String[] singleton : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"}}) {
            // getDeclaredField throws if a name is absent, which fails setUp instead of silently
            // leaving an old singleton.
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Creating the startup provider runs its initializers, WorkManager's among them, against
        // this test's application.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
    }

    /** The signed-in site (Screens.signIn) as its registration in the cloud left it: device credentials, key, company unit, cloud sync on. */
    private void cloudDevice(String deviceUid, String licenseType) throws Exception {
        // Cloud sync is on unless a test asks otherwise.
        cloudDevice(deviceUid, licenseType, true);
    }

    /** As cloudDevice, with cloud sync on or off. */
    private void cloudDevice(String deviceUid, String licenseType, boolean cloudSync) throws Exception {
        // The company unit and POS device are created only on the first call. A later call for
        // another uid (device B, then device A) keeps the stored device row and changes only the
        // cloud registration and the settings file.
        if (AppSettings.getPosDevice() == null) {
            CompanyUnit unit = new CompanyUnit();
            unit.companyUnitUid = "CU-1";
            unit.companyUnitRef = "PP1";
            unit.isActive = true;
            // The unit is saved first so its rowId exists for the device's companyUnitId.
            unit.save();
            PosDevice device = new PosDevice();
            device.deviceUid = deviceUid;
            device.deviceNumber = 1;
            device.companyUnitId = unit.rowId;
            device.save();
            AppSettings.setCompanyUnitId(unit, false);
            AppSettings.setPosDevice(device, false);
        }
        // Registers site T1 with this uid, the code "code-" + uid, the device key and the unit's
        // uid. Registering the same uid again with another code makes the device's stored code
        // stale, which one test relies on.
        cloud.device("T1", deviceUid, "code-" + deviceUid, deviceKey, AppSettings.getCompanyUnit().companyUnitUid);
        UserEntity user = SessionManager.getCurrentUser();
        // Only a user without a uid gets one, built from the username; e.g. username "admin" gives
        // "U-admin".
        if (user.userUid == null) {
            user.userUid = "U-" + user.getUsername();
            user.save();
        }
        // site_ref, device uid and code match the registration above. api_key is the private key's
        // encoding (PKCS#8 for an RSA key) in Base64.
        JSONObject settings = new JSONObject().put("site_ref", "T1").put("license_type", licenseType)
                .put("device_uid", deviceUid).put("device_code", "code-" + deviceUid).put("device_number", 1)
                .put("license_cloud", cloudSync).put("is_master_device", true)
                .put("api_key", Base64.getEncoder().encodeToString(deviceKey.getPrivate().getEncoded()));
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, settings.toString().getBytes("UTF-8"));
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_SIG, "c2ln".getBytes("UTF-8"));
        Settings.clear();
        // commit() writes synchronously, so the URL is stored before any job reads it;
        // htmlErrorGateway overrides it later.
        PantheonRAApplication.getPreferences().edit().putString("server_url", cloud.url()).commit();
    }

    @Test
    public void homeSynchronizeSendsProductsAndAPaidInvoiceAndMarksThemSent() throws Exception {
        // A Slovenian billing fixture that provides the coffee and cake products and a cash
        // payment used below.
        BillingFixture f = new BillingFixture(Country.SLOVENIA, null, 2);
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(1), true);
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        // One coffee and two cakes, paid in cash for the full total with tax.
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
        // The executor runs the task on the calling thread, so the payment has finished before
        // Screens.idle; the listener ignores both callbacks.
        new PayTask(2, new TaskListener() {
            @Override public void onFinished(StornoResult result) { }
            @Override public void onProgress(String text) { }
        }).executeOnExecutor(Runnable::run, new StornoResult(invoice, false));
        Screens.idle();
        cloudDevice("dev-1", "D");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        // The worker's end is awaited as well as the invoice upload, so the SENT statuses are
        // checked only after the run has finished.
        waitFor(() -> sent("bil_invoice").size() > 0 && !SyncDataWorker.isSyncing());

        List<String> products = sent("am_product");
        // sent() takes product rows by product_name, so the fixture's names appear here.
        assertTrue(products.toString(), products.contains("Kava") && products.contains("Kolac"));
        assertEquals(1, sent("bil_invoice").size());
        assertEquals(SyncStatus.SENT, new Product().get(f.coffee.productUid).syncStatus);
        assertEquals(SyncStatus.SENT, new Product().get(f.cake.productUid).syncStatus);
        assertEquals(SyncStatus.SENT, Invoice2.findById(invoice.rowId).syncStatus);
    }

    @Test
    public void homeSynchronizeSendsATaxAndKeepsItsRsTaxType() throws Exception {
        new BillingFixture(Country.SLOVENIA, null, 2);
        // The first tax still waiting for sync is given type G before the site is registered, so
        // its first upload carries it.
        TaxEntity tax = TaxEntity.findBySyncStatus(SyncStatus.READY).get(0);
        tax.saveTaxType(RSTaxType.G);
        cloudDevice("dev-1", "D");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        waitFor(() -> sent("bil_tax").size() > 0 && !SyncDataWorker.isSyncing());

        assertEquals(SyncStatus.SENT, TaxEntity.findById(tax.rowId).syncStatus);
        // The type is read back from a fresh load, so marking the tax SENT must not overwrite it.
        assertEquals(RSTaxType.G, TaxEntity.findById(tax.rowId).rsTaxType());
    }

    @Test
    public void backupSectionUploadsABackupAndRestoresIt() throws Exception {
        // A product is saved before the backup, so the restore has a row to bring back.
        Screens.signIn();
        Screens.product().save();
        cloudDevice("dev-1", "D");
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.section(config, "Backup");
        // The section is ready once its status view exists and it has asked the cloud at least
        // once.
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
        // The restore asks for confirmation in a support-library dialog fragment; its positive
        // button starts the restore.
        androidx.fragment.app.DialogFragment question = (androidx.fragment.app.DialogFragment) config.getSupportFragmentManager().findFragmentByTag("tag_restore_question");
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the restore's end is its toast; until then the database is closed and replaced, so it is not read
        waitFor(() -> config.getString(R.string.backup_email_write_success).equals(ShadowToast.getTextOfLatestToast()));
        // The restore fetched the backup from the cloud; the product made after the backup is gone
        // and the earlier one is back.
        assertTrue(cloud.requests().stream().anyMatch(r -> r.startsWith("GET backup ")));
        assertNull(Product.findByName("Kolac"));
        assertEquals("Kava mala", Product.findByName("Kava mala").productName);
    }

    @Test
    public void backupStatusWithCredentialsTheCloudRejectsIsRefusedAtOnceWithItsAnswer() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        // The cloud now expects a new code for dev-1 while the device still holds the old one.
        cloud.device("T1", "dev-1", "code-of-a-later-registration", deviceKey, AppSettings.getCompanyUnit().companyUnitUid);
        // getBackupStatus throws the cloud's refusal with its JSON body instead of returning a
        // status.
        app.api.ApiException refusal = assertThrows(app.api.ApiException.class, CloudService::getBackupStatus);
        assertEquals("Device not authorised", refusal.getBody().getString("error_message"));
        // Exactly one backup request: the refusal is not retried.
        assertEquals(1, cloud.requests().stream().filter(r -> r.startsWith("GET backup ")).count());
    }

    @Test
    public void backupStatusAnsweredByAnHtmlErrorPageReportsTheHttpStatus() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        com.sun.net.httpserver.HttpServer gateway = htmlErrorGateway();
        try {
            app.api.ApiException error = assertThrows(app.api.ApiException.class, CloudService::getBackupStatus);
            // The gateway's page is HTML, not JSON, so the error carries the status text of the
            // 502 response.
            assertEquals("Bad Gateway", error.getMessage());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void pinChangeAnsweredByAnHtmlErrorPageFailsWithTheHttpStatus() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        com.sun.net.httpserver.HttpServer gateway = htmlErrorGateway();
        try {
            // The controller is called directly; an HTML error page makes a failed result rather
            // than an exception.
            PinChangeResult result = new app.api.PinCloudController().changePin("U-1", "4321");
            assertFalse(result.successfull);
            assertEquals("Bad Gateway", result.message);
        } finally {
            gateway.stop(0);
        }
    }

    /** A gateway in front of the cloud that answers every request with its own HTML error page (502); the device is pointed at it. */
    private static com.sun.net.httpserver.HttpServer htmlErrorGateway() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        com.sun.net.httpserver.HttpServer gateway = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every path, so every cloud call gets the error page.
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("UTF-8");
            // The length sent is the byte count of the page, which matches what is written.
            ex.sendResponseHeaders(502, page.length);
            try (java.io.OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        gateway.start();
        // Must follow cloudDevice, which sets the URL to the cloud; this points the device at the
        // gateway.
        PantheonRAApplication.getPreferences().edit().putString("server_url", "http://127.0.0.1:" + gateway.getAddress().getPort()).commit();
        return gateway;
    }

    @Test
    public void homeSchedulesTheBackupAndItsFirstRunReachesTheCloud() throws Exception {
        // The site is created with license type "S".
        Screens.signIn("S"); // a demo site makes no automatic backups
        Screens.product().save();
        cloudDevice("dev-1", "S");
        // No backup exists before Home starts.
        assertFalse(CloudService.getBackupStatus().is_ready);
        // Home schedules the periodic backup for the connected network; WorkManager runs the first period at once
        Robolectric.buildActivity(HomeActivity.class, new Intent()).create();
        // The stored backup timestamp marks the end of the first run.
        waitFor(() -> AppSettings.getCloudBackupTimestamp() != null);
        // The upload is recorded as "POST backup <n> bytes"; the regex accepts any size.
        assertTrue(cloud.requests().toString(), cloud.requests().stream().anyMatch(r -> r.matches("POST backup \\d+ bytes")));
        // The cloud now reports a backup as ready.
        assertTrue(CloudService.getBackupStatus().is_ready);
    }

    @Test
    public void homeSynchronizeShowsTheWorkersProgressUntilItsResult() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        // Home is resumed so the progress dialog fragment can be shown.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().start().resume().get();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        // the main thread runs what the worker posts one task at a time: each message shows before the result
        List<String> shown = new ArrayList<>();
        // At most 400 rounds. Each round runs one posted main-thread task, or sleeps 50 ms when
        // none is queued so the worker can post more. The loop stops as soon as the success toast
        // shows.
        for (int i = 0; i < 400 && !home.getString(R.string.upload_data_ok).equals(ShadowToast.getTextOfLatestToast()); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(50);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Fetched again each round because the fragment appears and goes away while the sync
            // runs.
            app.dialog.ProgressDialogFragment progress = (app.dialog.ProgressDialogFragment) home.getFragmentManager().findFragmentByTag("sync_progress");
            // The message is null while the fragment or its dialog is absent; otherwise it is all
            // the dialog's texts joined.
            String message = progress == null || progress.getDialog() == null ? null : texts(progress.getDialog().getWindow().getDecorView());
            // A message is added only when it differs from the last one, so [A, A, B] is recorded
            // as [A, B].
            if (message != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(message))) shown.add(message);
        }
        assertEquals(cloud.requests().toString(), home.getString(R.string.upload_data_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.download_data)));
        // Once the remaining tasks have run, the progress fragment has been removed.
        Screens.idle();
        assertEquals(null, home.getFragmentManager().findFragmentByTag("sync_progress"));
    }

    @Test
    public void partnersAnotherDeviceUploadedComeDownWhenAMasterScreenIsLeft() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        for (String name : new String[]{"Kupac d.o.o.", "Dobavljac d.d."}) {
            Partner partner = new Partner();
            partner.partnerUid = eu.ralsaren.pantheonra.util.Format.getNewUid();
            partner.name = name;
            // The code is the first three characters of the name, e.g. "Kupac d.o.o." gives "Kup".
            partner.code = name.substring(0, 3);
            partner.isActive = true;
            partner.save();
        }
        leaveMasterScreen("Partners");
        // Both partners were uploaded by the first device before the second one starts.
        waitFor(() -> sent("crm_partner").size() == 2 && !SyncDataWorker.isSyncing());

        // another device of the site: its own credentials, none of the partners, no generation yet
        cloudDevice("dev-2", "D");
        // Removes every partner whose acWarehouse is not "Y"; IS NOT also matches a NULL value.
        // Warehouse partners stay.
        DbSession.getDatabase().delete(Partner.TABLE_NAME, "acWarehouse IS NOT ?", new String[]{"Y"});
        // With no generation stored, the device downloads as one that has received nothing yet.
        AppSettings.setNextGeneration(null, false);
        // The session cache still holds the deleted partners; it is cleared so later reads go to
        // the database.
        DbSession.getSession().clearCache();
        // Leaving a different master screen also syncs, and its download brings the partners.
        leaveMasterScreen("Products");
        // Right after leaving, the download has not run yet, which shows the partners come from
        // it.
        assertTrue(partnerNames().isEmpty());
        waitFor(() -> partnerNames().size() == 2 && !SyncDataWorker.isSyncing());
        assertTrue(partnerNames().toString(), partnerNames().containsAll(List.of("Kupac d.o.o.", "Dobavljac d.d.")));
        // The partners arrived through a download request.
        assertTrue(cloud.requests().stream().anyMatch(r -> r.startsWith("GET synchronize ")));
    }

    @Test
    public void homeSynchronizeBringsAnotherDevicesPriceChangeAndNewProduct() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        // Zero is set on the payment type and saved before the sync, as the payment type screen
        // would save it.
        f.cash.discountFactor = Money.ZERO; // as the payment type screen saves it
        f.cash.save();
        // device B changes the coffee's price and adds a tea; its sync from Home uploads both
        cloudDevice("dev-2", "D");
        Money oldPrice = f.coffee.priceWithTax;
        // Device B's change; saving marks the product for upload.
        f.coffee.priceWithTax = new Money("13.50");
        f.coffee.save();
        Product tea = new Product();
        tea.productUid = eu.ralsaren.pantheonra.util.Format.getNewUid();
        tea.productName = "Caj";
        tea.taxGroupId = f.cake.taxGroupId;
        tea.measureId = f.cake.measureId;
        // A new product sharing the cake's tax group and measure, priced 2 with and without tax
        // and with a zero fee.
        tea.price = tea.priceWithTax = new Money(2);
        tea.priceFee = Money.ZERO;
        tea.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        waitFor(() -> sent("am_product").contains("Caj") && !SyncDataWorker.isSyncing());

        // device A of the site: the old price, no tea, nothing downloaded yet
        cloudDevice("dev-1", "D");
        f.coffee.priceWithTax = oldPrice;
        // The old price is restored with status SENT, so device A has nothing pending and does not
        // upload it over B's price.
        f.coffee.saveRecord(SyncStatus.SENT);
        // The tea row is removed from the products table by its uid, so device A has never seen
        // it.
        DbSession.getDatabase().delete("tRA_SetItem", "product_uid = ?", new String[]{tea.productUid});
        AppSettings.setNextGeneration(null, false);
        DbSession.getSession().clearCache();
        home.onOptionsItemSelected(menuItem(home, "SYNCHRONIZATION"));
        waitFor(() -> Product.findByName("Caj") != null && !SyncDataWorker.isSyncing());
        // Compared with compareTo, so only the amount matters: device A now has B's 13.50.
        assertEquals(0, new Money("13.50").compareTo(new Product().get(f.coffee.productUid).priceWithTax));
    }

    @Test
    public void downloadedTableWithANullRowStillImportsTheRowAfterIt() throws Exception {
        Screens.signIn();
        // The table's first row is null and the second is a valid document type.
        String json = "{\"dataset\":{\"tRA_SetDocType\":[null,{\"acDocTypeUid\":\"dt-1\",\"acDocType\":\"3000\","
                + "\"acDept\":\"\",\"acType\":\"M\",\"acName\":\"3000\"}]}}";
        // The import runs on its own daemon thread and is joined for up to 30 s, so a hang fails
        // the assertion below instead of blocking the test or the JVM.
        Thread load = new Thread(() -> {
            try {
                app.api.JsonHelper.importDataset(new java.io.ByteArrayInputStream(json.getBytes("UTF-8")),
                        app.model.DocType.class, "tRA_SetDocType", "acDocTypeUid");
            } catch (Exception e) {
                // An exception here ends only the load thread; the test notices it through the
                // missing row.
                throw new RuntimeException(e);
            }
        });
        load.setDaemon(true);
        load.start();
        load.join(30000);
        assertFalse("the import still runs", load.isAlive());
        // The row after the null was imported, with its name taken from acName.
        assertEquals("3000", new app.model.DocType().get("dt-1").name);
    }

    /** The texts of a view's text views, joined. */
    private static String texts(View view) {
        // A text view gives its own text; groups are walked depth-first and their children's texts
        // appended in order.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static List<String> partnerNames() {
        List<String> names = new ArrayList<>();
        // The cache is cleared before each listing, so rows the worker wrote are read from the
        // database.
        DbSession.getSession().clearCache();
        for (Partner p : Partner.listNonWarehouse()) names.add(p.name);
        return names;
    }

    /** Opens a master screen from the MasterData menu and leaves it (its sync starts on leaving). */
    private static void leaveMasterScreen(String label) {
        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        // Screens.click returns the master screen the label opens.
        android.app.Activity screen = Screens.click(menu, menu.findViewById(R.id.activity_master_data_settings_property_list), label);
        // After finish, the pause callback is invoked directly; that pause is the leaving that
        // starts the screen's sync.
        screen.finish();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }

    @Test
    public void licenceScreenReleaseIsRefusedByTheCloud() throws Exception {
        Screens.signIn("S");
        cloudDevice("dev-1", "S");
        android.app.Activity check = Screens.show(LicenseCheckActivity.class, new Intent());
        // release: sync, backup upload, then license/disable, which the cloud refuses; the refusal is shown
        check.findViewById(R.id.cancel_button).performClick();
        // The toast is matched with contains, against this resource string.
        String refused = check.getString(R.string.error_cloud_request_arg);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused));
        List<String> calls = new ArrayList<>();
        // check_license polls are skipped; each other request is cut to its method and first path
        // word, e.g. "GET license/disable ..." gives "GET license/disable".
        for (String r : cloud.requests()) if (!r.startsWith("GET license/check_license")) calls.add(r.substring(0, r.indexOf(' ', r.indexOf(' ') + 1)));
        // The order matters: sync, then backup upload, then the disable request.
        assertEquals(List.of("POST synchronize", "POST backup", "GET license/disable"), calls);
        assertTrue(FileUtil.privateFileExists(Site.SETTINGS_JSON)); // not released: the site stays
        // The check screen stays open after the refusal.
        assertFalse(check.isFinishing());
    }

    @Test
    public void homesLicenceCheckIsRefusedByTheCloudAndTheRefusalIsShown() throws Exception {
        Screens.signIn("S");
        cloudDevice("dev-1", "S");
        // Home enqueues the licence check on every resume
        Robolectric.buildActivity(HomeActivity.class, new Intent()).create().start().resume();
        assertRefusalShown();
        // The refusal stores no licence JSON.
        assertNull(AppSettings.getLicenseJson()); // no licence is stored
    }

    @Test
    public void licenceSettingsRefreshForcesTheCheckAndShowsTheRefusal() throws Exception {
        Screens.signIn("S");
        cloudDevice("dev-1", "S");
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.section(config, "Licenses");
        Screens.idle();
        // A RoboMenu stands in for the action bar; the fragment fills it and the refresh item (id
        // 15) is then selected on it.
        Menu menu = new RoboMenu(config);
        androidx.fragment.app.Fragment page = config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
        page.onCreateOptionsMenu(menu, config.getMenuInflater());
        page.onOptionsItemSelected(menu.findItem(15)); // refresh devices, which forces the licence check
        assertRefusalShown();
    }

    /** Android runs the licence service the check's enqueue started; the cloud's refusal is shown as the service shows it. */
    private void assertRefusalShown() {
        // Started services are taken in start order; others are skipped until the licence
        // service's intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!LicenseService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is created and given that intent with flags 0 and start id 1, as Android
        // would start it.
        LicenseService service = Robolectric.buildService(LicenseService.class, start).create().startCommand(0, 1).get();
        try {
            waitFor(() -> ShadowToast.showedToast("error")); // the refusal's message
        } finally {
            // The service is destroyed in finally, even if no toast appears in time.
            service.onDestroy();
        }
        // The refusal came from a licence check request to the cloud.
        assertTrue(cloud.requests().stream().anyMatch(r -> r.startsWith("GET license/check_license ")));
    }

    @Test
    public void userScreenChangesThePinThroughTheCloud() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        // The users are synced first, because the cloud knows only users it has received.
        leaveMasterScreen("Users"); // the cloud knows the site's users once they are synchronised
        waitFor(() -> sent("sec_user").size() == 1 && !SyncDataWorker.isSyncing());

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        android.app.Activity users = Screens.click(menu, menu.findViewById(R.id.activity_master_data_settings_property_list), "Users");
        ListView list = users.findViewById(R.id.list);
        // A click on the first row, with the view the adapter makes for it, opens that user.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Screens.idle();
        enterPin(users, "12");
        // A two-digit PIN is rejected on the device, before any service starts.
        assertEquals("Minimum length of PIN is 4 digits", ShadowToast.getTextOfLatestToast());
        enterPin(users, "4321");
        // The PIN change goes through SmallTaskService; the test finds its start intent and runs
        // it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SmallTaskService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(SmallTaskService.class, start).create().startCommand(0, 1);
        waitFor(() -> users.getString(R.string.user_pin_change_success).equals(ShadowToast.getTextOfLatestToast()));
        // Logging out and in with the new PIN proves the local PIN changed too.
        SessionManager.logout();
        assertTrue(SessionManager.loginWithPin("4321"));
    }

    @Test
    public void usersiteMenuMakesAnAccountAndLinksTheUser() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "LINK_USERSITE"));
        android.app.Activity form = Screens.next(home);
        ((TextView) form.findViewById(R.id.username_edit)).setText("ana");
        ((TextView) form.findViewById(R.id.password_edit)).setText("tajna");
        ((TextView) form.findViewById(R.id.name_edit)).setText("Ana");
        form.findViewById(R.id.register_button).performClick();
        // Registering without an email address is refused with this toast.
        assertEquals("Email is required", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.email_edit)).setText("ana@example.com");
        form.findViewById(R.id.register_button).performClick();
        // The form closes only after the cloud registered and linked the account.
        waitFor(form::isFinishing);
        UserEntity user = new UserEntity().get(SessionManager.getCurrentUser().userUid);
        assertEquals("ana", user.usersiteUsername);
        // The cloud's answer gives the user an external id.
        assertTrue(user.externalUserId != null);
        // The registration request carries the email that was typed.
        assertTrue(cloud.requests().stream().anyMatch(r -> r.startsWith("POST usersite/register {") && r.contains("\"email\":\"ana@example.com\"")));
    }

    @Test
    public void usersiteFormTurnedBeforeRegisteringClosesOnceTheUserIsLinked() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        ActivityController<SupportRegisterActivity> screen = Robolectric.buildActivity(SupportRegisterActivity.class, new Intent()).setup();
        // recreate stands for a configuration change; the form used below is the new instance.
        screen.recreate(); // the device is turned
        android.app.Activity form = screen.get();
        ((TextView) form.findViewById(R.id.username_edit)).setText("ana");
        ((TextView) form.findViewById(R.id.password_edit)).setText("tajna");
        ((TextView) form.findViewById(R.id.name_edit)).setText("Ana");
        ((TextView) form.findViewById(R.id.email_edit)).setText("ana@example.com");
        form.findViewById(R.id.register_button).performClick();
        waitFor(form::isFinishing);
        assertEquals("ana", new UserEntity().get(SessionManager.getCurrentUser().userUid).usersiteUsername);
    }

    @Test
    public void remoteSupportGetsASessionIdForTheClient() throws Exception {
        Screens.signIn("S");
        cloudDevice("dev-1", "S");
        UserEntity admin = SessionManager.getCurrentUser();
        // Remote support needs a user linked to a usersite account; 7 is any id.
        admin.externalUserId = 7L; // linked to a usersite account
        admin.save();
        PackageInfo isl = new PackageInfo();
        // The remote support client's package is installed so the support screen can start it.
        isl.packageName = "com.islonline.isllight.mobile.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(isl);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onOptionsItemSelected(menuItem(home, "REMOTE_SUPPORT"));
        android.app.Activity support = Screens.next(home);
        support.findViewById(R.id.connect_button).performClick();
        // Connecting with an empty problem text is refused with this toast.
        assertEquals(support.getString(R.string.unable_to_start_code_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) support.findViewById(R.id.code_edit)).setText("Printer does not print");
        support.findViewById(R.id.connect_button).performClick();
        Screens.idle();
        Dialog agree = ((android.app.DialogFragment) support.getFragmentManager().findFragmentByTag("tag_license_agree")).getDialog();
        ((AlertDialog) agree).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the support desk answers "wait" first; the screen asks again after 3 s
        for (int i = 0; i < 200 && !support.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The client was started with its package and a "--connect <digits>" command line that
        // carries the session id.
        Intent client = shadowOf(support).getNextStartedActivity();
        assertTrue(cloud.requests().toString() + ShadowToast.getTextOfLatestToast(), client != null);
        assertEquals("com.islonline.isllight.mobile.android", client.getPackage());
        assertTrue(client.getStringExtra("cmdline"), client.getStringExtra("cmdline").matches("--connect \\d+"));
        // The session id came from the cloud's support request.
        assertTrue(cloud.requests().stream().anyMatch(r -> r.startsWith("GET support/getsupportid ")));
    }

    @Test
    public void filedScanIsUploadedWithItsImage() throws Exception {
        Screens.signIn();
        cloudDevice("dev-1", "D");
        ExchangePackage scan = new ExchangePackage();
        scan.uid = "P-1";
        scan.creationTime = new java.util.Date();
        scan.type = "B";
        scan.name = "Racun dobavljaca";
        // Saved as WORK, before its image and link exist.
        scan.saveWithSyncStatus(SyncStatus.WORK);
        java.io.File image = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "scan1.jpg");
        // A blank 40x60 RGB image written as JPEG, so the upload has real image bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
        ExchangeStream stream = new ExchangeStream();
        stream.uid = "S-1";
        stream.creationTime = new java.util.Date();
        stream.type = "image/jpeg";
        stream.name = image.getName();
        stream.url = image.getAbsolutePath();
        stream.save();
        // The link joins the package and stream by row ids, so both are saved first.
        LinkPackageStream link = new LinkPackageStream();
        link.packageId = scan.rowId;
        link.streamsId = stream.rowId;
        link.save();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentScanDetailActivity.class)
                .putExtra("takePicture", false).putExtra("documentId", scan.rowId);
        DocumentScanDetailActivity detail = Screens.show(DocumentScanDetailActivity.class, intent);
        Menu menu = new RoboMenu(detail);
        // The menu is filled and item 24 selected through the activity's panel callbacks, as the
        // options panel would do it.
        detail.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        detail.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(24));
        waitFor(() -> cloud.requests().stream().anyMatch(r -> r.startsWith("POST documentscan/upload")) && !SyncDataWorker.isSyncing());
        // the uploaded package is removed on the device once the cloud took it
        assertTrue(ExchangePackage.findBySyncStatus(SyncStatus.READY).isEmpty());
        assertEquals(null, new ExchangePackage().get("P-1"));
    }

    /** The user screen's PIN button, the PIN typed into its prompt, OK. */
    private static void enterPin(android.app.Activity users, String pin) {
        users.findViewById(R.id.pin).performClick();
        Screens.idle();
        // The prompt is found by its fragment tag after the idle lets it show.
        Dialog prompt = ((android.app.DialogFragment) users.getFragmentManager().findFragmentByTag("tag_pin_input_prompt")).getDialog();
        ((TextView) prompt.findViewById(R.id.note)).setText(pin);
        // Each OK is followed by an idle, so its toast or service start has happened when this
        // returns.
        prompt.findViewById(R.id.buttonOk).performClick();
        Screens.idle();
    }

    @Test
    public void registerOffersToSwitchSyncOffWhileTheCloudIsNotInSync() throws Exception {
        Screens.signIn();
        // The country is set before the journal is opened.
        AppSettings.setCountry(Country.MONTENEGRO, false);
        Screens.openJournal();
        // a site without cloud sync: the register starts no sync of its own, the cloud keeps what was reported last
        cloudDevice("dev-1", "D", false);
        // sync was switched back on an hour ago (the register turns it on once 30 minutes have passed)
        AppSettings.setTimeOffTurnOffSync(new Date(System.currentTimeMillis() - 3600 * 1000), false);

        // A successful report has an empty body, which the wait below looks for.
        CloudService.reportSyncStatus(true, null); // the last sync went through, as the sync reports it
        Activity register = register();
        // The register is ready once the status report has reached the cloud and its progress
        // dialog has gone.
        waitFor(() -> cloud.requests().contains("POST synchronization_status {}")
                && register.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        // After a successful sync the register offers nothing.
        assertNull(register.getFragmentManager().findFragmentByTag("tag_dialog_turn_off_sync"));

        // A failed sync is reported, then a new register is opened.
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
        // start must accept the processes screen; the register is the next activity it started.
        assertTrue(CashRegisterActivity.start(processes));
        return Screens.next(processes);
    }

    /** Names (or uids) of the rows of a table the devices sent to the cloud. */
    private List<String> sent(String table) {
        List<String> names = new ArrayList<>();
        // Only sync uploads count; other requests are skipped.
        for (String request : cloud.requests()) try {
            if (!request.startsWith("POST synchronize {")) continue;
            // The body follows "POST synchronize "; its dataset maps table names to row arrays.
            JSONObject dataset = new JSONObject(request.substring("POST synchronize ".length())).getJSONObject("dataset");
            if (!dataset.has(table)) continue;
            for (int i = 0; i < dataset.getJSONArray(table).length(); i++) {
                JSONObject row = dataset.getJSONArray(table).getJSONObject(i);
                // A row gives its product_name, else its name, else its invoice_uid; e.g. a
                // product row {"product_name":"Kava"} gives "Kava". optString gives "" when the
                // key is absent.
                names.add(row.optString(row.has("product_name") ? "product_name" : row.has("name") ? "name" : "invoice_uid"));
            }
        } catch (org.json.JSONException e) {
            // A body that is not JSON fails the test where it is read.
            throw new AssertionError(e);
        }
        return names;
    }

    /** Home's menu item of the given action, as Home builds its menu. */
    @SuppressWarnings("unchecked")
    private static MenuItem menuItem(HomeActivity home, String action) throws Exception {
        Menu menu = new RoboMenu(home);
        // Home fills the menu and records which action each item stands for.
        home.onCreateOptionsMenu(menu);
        // menuActions is private, so it is read by reflection; its values are enums matched by
        // name.
        java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("menuActions");
        field.setAccessible(true);
        for (Map.Entry<MenuItem, Enum<?>> e : ((Map<MenuItem, Enum<?>>) field.get(home)).entrySet()) {
            if (e.getValue().name().equals(action)) return e.getKey();
        }
        // An action Home did not put in its menu fails the test here.
        throw new AssertionError("no menu item " + action);
    }
}
