package eu.ralsaren.pantheonra;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.enums.Country;
import app.mode.SessionManager;
import app.model.CashRegister;
import app.model.ItemCategoryEntity;
import app.model.Partner;
import app.model.Product;
import app.model.UserEntity;
import app.fiscal.BluetoothConnector;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.print.FiscalizationPrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import app.money.Money;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the screen tests: a signed-in session in the real DB, and screens started as Android would. */
public final class Screens {
    private Screens() {}

    /** A registered demo site (settings.json; no licence), country Croatia, a warehouse partner, the admin user signed in through SessionManager, ScaleService and PaymentService bindable. */
    public static void signIn() throws Exception {
        signIn("D");
    }

    /** As signIn() on a site of the given licence type code (no licence file: the licence check still fails). */
    public static void signIn(String licenseType) throws Exception {
        // printers and the Bluetooth link are held in static fields (one process); a test must not inherit another's
        PrinterContainerService.setPrinter(null);
        FiscalizationPrinterContainerService.setPrinter(null);
        ReflectionHelpers.setStaticField(BluetoothConnector.class, "instance", null);
        ReflectionHelpers.setStaticField(eu.ralsaren.hcpprinterp2ds.printer.Printer.class, "printer", null);
        // the event bus too: a post to the main thread still queued when a test ends leaves its poster waiting for good
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // FileProvider keeps the roots it read in the first test's files folder; each test has its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                ("{\"site_ref\":\"T1\",\"license_type\":\"" + licenseType + "\"}").getBytes("UTF-8"));
        Site.detect();
        // cloud calls (sync, backup status) go to 127.0.0.1, where nothing answers
        PantheonRAApplication.getPreferences().edit().putString("server_url", "http://127.0.0.1:1").apply();
        AppSettings.setCountry(Country.CROATIA, false);
        Partner warehouse = new Partner();
        warehouse.name = "Skladiste";
        warehouse.isWarehouse = true;
        warehouse.save();
        UserEntity user = new UserEntity();
        user.setUsername("admin");
        user.setPassword("pw");
        user.isActive = true;
        user.save();
        if (!SessionManager.loginWithPassword("admin", "pw")) throw new AssertionError("login");
        bindable(ScaleService.class);
        bindable(PaymentService.class);
    }

    /** bindService for this service answers with the real service's binder, as Android does. */
    private static void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), Robolectric.setupService(type).onBind(intent));
    }

    /** An open journal (cash register book), as JournalManager.openJournalAndCommit writes it. */
    public static CashRegister openJournal() {
        CashRegister journal = new CashRegister();
        journal.uid = "J1";
        journal.startTime = new Date();
        journal.initialAmount = Money.ZERO;
        journal.cashLeft = Money.ZERO;
        journal.journalNum = 1L;
        journal.key = "";
        journal.save();
        return journal;
    }

    /** An active product "Kava mala" at 2.00 in a new category "Napitci", not yet saved. */
    public static Product product() {
        ItemCategoryEntity category = new ItemCategoryEntity();
        category.name = "Napitci";
        category.save();
        Product product = new Product();
        product.productName = "Kava mala";
        product.productCategoryId = category.rowId;
        product.price = new Money(2);
        product.active = true;
        return product;
    }

    /** Creates, starts and shows a screen; one that finishes in onCreate goes no further. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /** Shows the screen the given one (or the application) started last. */
    public static Activity next(Activity from) {
        Intent next = from != null ? shadowOf(from).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no screen started; toast: " + ShadowToast.getTextOfLatestToast());
        try {
            return show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the list row that is or shows (as one text) the given text and shows the screen it starts. */
    public static Activity click(Activity from, AdapterView<?> list, String rowText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder shown = new StringBuilder();
            collect(row, shown);
            if (rowText.equals(String.valueOf(list.getAdapter().getItem(i))) || ("\n" + shown).contains("\n" + rowText + "\n")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return next(from);
            }
        }
        throw new AssertionError("no row " + rowText);
    }

    /** Opens the settings section with this label; returns its page. */
    public static Fragment section(ConfigActivity config, String label) {
        ListView sections = config.findViewById(R.id.lvNavigation);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            labels.append(sections.getAdapter().getItem(i)).append(';');
            if (label.equals(String.valueOf(sections.getAdapter().getItem(i)))) {
                sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
                idle();
                return config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
            }
        }
        throw new AssertionError("no section " + label + " in " + labels);
    }

    /** Clicks the settings sections in turn until one shows the view with this id; returns that section's page. */
    public static Fragment sectionWith(ConfigActivity config, int viewId) {
        ListView sections = config.findViewById(R.id.lvNavigation);
        for (int i = 0; i < sections.getAdapter().getCount() && config.findViewById(viewId) == null; i++) {
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            idle();
        }
        return config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
    }

    /** Waits (20 s at most) for a background task's result to reach the main thread. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(done, "");
    }

    public static void waitFor(BooleanSupplier done, String about) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast() + about);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All visible texts of the screen, one a line (list rows through their adapters). */
    public static String texts(Activity screen) {
        StringBuilder out = new StringBuilder(String.valueOf(screen.getTitle())).append('\n');
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof AbsSpinner) out.append(((AbsSpinner) view).getSelectedItem()).append('\n');
        else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                collect(holder.itemView, out);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
