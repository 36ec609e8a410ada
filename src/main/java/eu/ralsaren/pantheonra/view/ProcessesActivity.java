/*
 * Shows a single-choice menu of MenuItem2 entries, filtered by country, printer model and
 * settings, and starts the matching screen, dialog or print job when one is tapped. onCreate
 * builds the visible list once, and onMenuItemSelected dispatches on the tapped constant. Report
 * entries either open ReportsPXZActivity directly, ask for a day or a date range first, or print
 * on a background thread. The recalculate field carries the chosen report variant from the tap to
 * the later dialog callback. Dialog results come back through onConfirm, onOtherChosen and
 * onDateSet, matched by fragment tag, and print failures arrive as EventBus events while the
 * activity is started.
 */
package eu.ralsaren.pantheonra.view;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.model.Invoice2;

import eu.ralsaren.pantheonra.enums.ReportType;
import app.enums.Country;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import app.util.ViewHelper;

import app.config.AppSettings;

import app.fiscal.PrinterManager;
import app.fiscal.PrinterModel;

import eu.ralsaren.pantheonra.view.support.HelpFactory;


import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.bill.IkofCheckActivity;
import eu.ralsaren.pantheonra.view.internaldocument.InternalDocumentListActivity;
import eu.ralsaren.pantheonra.view.journal.CurrentStateReport;
import eu.ralsaren.pantheonra.view.journal.JournalActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.PeriodicalReport;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.register.CashDepositActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanListActivity;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;

import app.ui2.BaseActivity;

import app.dialog.ConfirmDialogFragment;
import app.dialog.DatePickerFragment;
import app.dialog.DateRangePickerDialog;
import app.dialog.SimpleDialogListener;
import app.dialog.DialogCallback;
import app.dialog.FullDialogListener;

import eu.ralsaren.pantheonra.Settings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

public class ProcessesActivity extends BaseActivity implements FullDialogListener, SimpleDialogListener, DialogCallback, DatePickerDialog.OnDateSetListener {
    /**
     * Constructor arguments are, in order: fallback title, list icon, requiresScale,
     * requiresDevice, requiresLicense, and the string resource passed to the help lookup. The menu
     * lists constants in declaration order, so reordering them reorders the screen. No constant
     * sets requiresScale or requiresDevice, so only requiresLicense and the special cases in
     * isMenuItemVisible decide visibility.
     */
    public enum MenuItem2 {
        INVOICES("Računi", R.drawable.ic_processes_invoices, false, false, true, R.string.module_invoices),
        VKR_INVOICES("VKR Računi", R.drawable.ic_processes_invoices, false, false, true, R.string.module_vkr_invoices),
        /**
         * AppSettings.isAlwaysEnabled() runs once, when the enum class is initialised, so changing
         * that setting later does not change these constants until the process restarts.
         */
        INCOMING_INVOICES("Ulazni računi", R.drawable.ic_some_invoices, false, false, AppSettings.isAlwaysEnabled(), R.string.module_incoming_invoices),
        NEW_INCOMING_INVOICE("Novi ulazni račun", R.drawable.ic_post_invoice, false, false, AppSettings.isAlwaysEnabled(), R.string.module_new_incoming_invoice),
        INCOMING_RETURNS("Povrati dobavljaču", R.drawable.ic_return_invoice, false, false, AppSettings.isAlwaysEnabled(), R.string.module_incoming_returns),
        NEW_INCOMING_RETURN("Novi povrat dobavljaču", R.drawable.ic_post_invoice2, false, false, AppSettings.isAlwaysEnabled(), R.string.module_new_incoming_return),
        WAREHOUSE("Stanje skladišta", R.drawable.ic_cash_place, false, false, AppSettings.isAlwaysEnabled(), R.string.module_warehouse),
        CLOSE_JOURNAL("Zatvori blagajnu", R.drawable.ic_preview, false, false, true, R.string.module_journal_close),
        JOURNALS("Blagajne", R.drawable.ic_journals, false, false, true, R.string.module_journal_print),
        CURRENT_STATE_REPORT("Presjek stanja", R.drawable.ic_report, false, false, false, R.string.module_journal_close),
        PERIODICAL_REPORT("Periodnični izvještaj", R.drawable.ic_report, false, false, false, R.string.module_journal_close),
        DAILY_REPORT("Dnevni izvještaj", R.drawable.ic_report, false, false, true, R.string.module_journal_close),
        CURRENT_STATE_REPORT_RECALC("Presjek stanja po preračunu", R.drawable.ic_report, false, false, false, R.string.module_journal_close),
        PERIODICAL_REPORT_RECALC("Periodnični izvještaj po preračunu", R.drawable.ic_report, false, false, false, R.string.module_journal_close),
        DAILY_REPORT_RECALC("Dnevni izvještaj po preračunu", R.drawable.ic_report, false, false, true, R.string.module_journal_close),
        ORDERS("Narudzbe", R.drawable.ic_order_menu, false, false, true, R.string.module_order),

        INTERNAL("Interne izdatnice", R.drawable.ic_process_internal, false, false, true, R.string.module_invoices),
        INVENTORY("Inventura", R.drawable.ic_process_inventory, false, false, true, R.string.module_inventory),
        DOCUMENT_SCAN("Scan dokumenata", R.drawable.ic_process_scan, false, false, true, R.string.scan),
        CASH_RECEIPT("Blagajniški prejemek", R.drawable.ic_process_cash, false, false, true, R.string.scan),
        IKOF_CHECK("Provjera IKOF", R.drawable.ic_ikof_check, false, false, true, R.string.scan),
        CASH_DEPOSIT("Polog gotovine", R.drawable.ic_process_cash, false, false, true, R.string.scan),
        ;

        private String title;
        private int iconRes;
        private boolean requiresScale;
        private boolean requiresDevice;
        private boolean requiresLicense;
        private int labelRes;

        MenuItem2(String title, int iconRes, boolean requiresScale, boolean requiresDevice, boolean requiresLicense, int labelRes) {
            this.title = title;
            this.iconRes = iconRes;
            this.requiresScale = requiresScale;
            this.requiresDevice = requiresDevice;
            this.requiresLicense = requiresLicense;
            this.labelRes = labelRes;
        }

        /**
         * Several constants share one resource. For example, every report entry uses
         * module_journal_close, so they all get the same help lookup.
         */
        public int getLabelRes() {
            return labelRes;
        }

        // Localized name from an "enum_<constant>" string resource, falling back to the built-in title
        @Override
        public String toString() {
            Resources res = PantheonRAApplication.getContext().getResources();
            // The key is built from the constant name in lower case, using Locale.US so the result
            // does not depend on the device locale. DAILY_REPORT becomes "enum_daily_report";
            // getIdentifier returns 0 when no such string exists, and the title is used instead.
            String enumKey = "enum_" + super.toString().toLowerCase(Locale.US);
            int resId = res.getIdentifier(enumKey, "string", PantheonRAApplication.getContext().getPackageName());
            String translated = resId == 0 ? null : res.getString(resId);

            return translated == null ? title : translated;
        }
    }

    private ListView listView;
    private View emptyView;
    private MenuAdapter adapter;

    /**
     * Written to the saved state under "activated_position" only when it holds a real list
     * position.
     */
    private int selectedPosition = ListView.INVALID_POSITION;

    /**
     * Set when a report entry is tapped and read later by openReport, after the date dialog
     * returns. It must be assigned before the dialog is shown, because the dialog callbacks do not
     * know which variant was tapped.
     */
    private boolean recalculate = false;
    /**
     * Turns an item's labelRes into the label string that onMenuItemSelected hands to most started
     * activities.
     */
    private HelpFactory labels = AppSettings.getFiscalService();

    /**
     * Returns true, meaning the journal can close directly, when the license is not valid for the
     * country, or when the unsent-invoice query returns null or an empty list. It runs the query
     * only when the license check passes.
     */
    private boolean isNothingToFiscalize() {
        if (AppSettings.isLicenseValidForCountry()) {
            List<Invoice2> invoices = Invoice2.findUnsentToTaxAuthority();

            return invoices == null || invoices.size() <= 0;
        }
        return true;
    }

    /**
     * Parses with the device's short date format for this context. It returns null for null or
     * unparseable text, and openReport turns a null date into the wrong_date message.
     */
    private Date parseDate(String dateStr) {
        if (dateStr != null) {
            try {
                java.text.DateFormat format = DateFormat.getDateFormat(this);
                return format.parse(dateStr);
            } catch (ParseException e) {
                // unparseable input yields null
            }
        }
        return null;
    }

    /**
     * Each row's TextView is stored as the view's tag on first inflation. Recycled rows then skip
     * findViewById, and only their text and left icon are replaced.
     */
    class MenuAdapter extends ArrayAdapter<MenuItem2> {
        private LayoutInflater inflater;

        public MenuAdapter(Context context, int layoutResourceId, List<MenuItem2> data) {
            super(context, layoutResourceId, data);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_single_activated, parent, false);
                view = (TextView) convertView.findViewById(R.id.txtView_item);

                convertView.setTag(view);
            } else {
                view = (TextView) convertView.getTag();
            }

            MenuItem2 item = getItem(position);
            if (view != null && item != null) {
                // toString gives the localized name, so row text follows the string resources
                // rather than the constructor title.
                view.setText(item.toString());
                view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            }

            return convertView;
        }
    }

    /**
     * Special cases are checked in order, and the first match decides the result. Anything
     * unmatched falls through to the final line, where requiresLicense acts as an on/off flag. For
     * example, CURRENT_STATE_REPORT has that flag false, so outside Kosovo and Montenegro it stays
     * hidden; in Kosovo it shows only with an HCP printer. In Montenegro, DAILY_REPORT passes its
     * check and falls through to true.
     */
    private boolean isMenuItemVisible(MenuItem2 item) {
        PrinterModel printerModel = PrinterModel.fromCode(AppSettings.getFiscalPrinterModelId());

        boolean scaleConnected = !item.requiresScale || Settings.isScaleConnected();
        boolean deviceConnected = !item.requiresDevice || Settings.isDeviceConnected();

        // INTERNAL has requiresLicense true, so this branch always applies to it, and the
        // internal-document setting alone decides.
        if (item == MenuItem2.INTERNAL && item.requiresLicense) {
            return AppSettings.isInternalDocumentEnabled();
        }
        else if (item == MenuItem2.CURRENT_STATE_REPORT && (AppSettings.isKosovo() || AppSettings.getCountry() == Country.MONTENEGRO)) {
            return PrinterModel.HCP.equals(printerModel) || AppSettings.getCountry() == Country.MONTENEGRO;
        }
        else if (item == MenuItem2.PERIODICAL_REPORT && (AppSettings.isKosovo() || AppSettings.getCountry() == Country.MONTENEGRO)) {
            return PrinterModel.HCP.equals(printerModel) || AppSettings.getCountry() == Country.MONTENEGRO;
        } else if (item == MenuItem2.DAILY_REPORT && AppSettings.getCountry() != Country.MONTENEGRO) {
            return false;
        }
        else if (item == MenuItem2.NEW_INCOMING_INVOICE || item == MenuItem2.NEW_INCOMING_RETURN) {
            // Both "new" incoming entries are hidden in every configuration, although
            // onMenuItemSelected still handles them.
            return false;
        }
        else if (item == MenuItem2.IKOF_CHECK && AppSettings.getCountry() != Country.MONTENEGRO) {
            return false;
        }
        else if (item == MenuItem2.CASH_DEPOSIT && AppSettings.getCountry() != Country.MONTENEGRO) {
            return false;
        }
        else if (item == MenuItem2.DAILY_REPORT_RECALC && AppSettings.getCountry() != Country.MONTENEGRO) {
            return false;
        } else if (item == MenuItem2.VKR_INVOICES && AppSettings.getCountry() != Country.SLOVENIA) {
            return false;
        }
        return scaleConnected && deviceConnected && item.requiresLicense;
    }

    /**
     * The position indexes the adapter, which holds only the visible items, so it maps to the
     * right constant even when entries are filtered out. INTERNAL, CASH_RECEIPT, IKOF_CHECK and
     * CASH_DEPOSIT pass null instead of the looked-up label.
     */
    private void onMenuItemSelected(int position) {
        MenuItem2 item = adapter.getItem(position);

        String label = labels.getHelpUrl(item.labelRes);
        switch (item) {
            case INVOICES:
                BillActivity.start(this, InvoiceType.INVOICE, label);
                break;
            case INCOMING_INVOICES:
                BillActivity.start(this, InvoiceType.INCOMING_INVOICE, label);
                break;
            case NEW_INCOMING_INVOICE:
                IncomingInvoiceActivity.startNewInvoice(this, InvoiceType.INCOMING_INVOICE, label);
                break;
            case VKR_INVOICES:
                BillActivity.start(this, InvoiceType.VKR, label);
                break;
            case INCOMING_RETURNS:
                BillActivity.start(this, InvoiceType.INCOMING_RETURN, label);
                break;
            case NEW_INCOMING_RETURN:
                IncomingInvoiceActivity.startNewInvoice(this, InvoiceType.INCOMING_RETURN, label);
                break;
            case WAREHOUSE:
                WarehouseActivity.launch(this, label);
                break;
            case CURRENT_STATE_REPORT:
                // In Montenegro the current-state report opens on screen for today, from midnight
                // to the moment of the tap. Elsewhere it is printed instead, and that print path
                // does not read recalculate.
                if(AppSettings.getCountry() == Country.MONTENEGRO) {
                    Date dateFrom = new Date();
                    dateFrom.setHours(0);
                    dateFrom.setMinutes(0);
                    dateFrom.setSeconds(0);
                    Date dateTo = new Date();
                    recalculate = false;
                    openReport(dateFrom, dateTo, ReportType.CURRENT_STATE_REPORT,"");
                }
                else
                    printCurrentState();
                break;
            case PERIODICAL_REPORT:
                recalculate = false;
                // The "tag_date_picker" tag is what onConfirm matches to read the chosen range, so
                // it must stay in step with that check.
                DateRangePickerDialog newFragment2 = DateRangePickerDialog.newInstance("Periodical Report");
                newFragment2.show(getFragmentManager(), "tag_date_picker");
                break;
            case DAILY_REPORT:
                recalculate = false;
                // Shown with a different tag from the range picker. The chosen day comes back
                // through onDateSet, which this activity implements, and always opens a daily
                // report.
                DatePickerFragment newFragment = DatePickerFragment.newInstance(null, null);
                newFragment.show(getFragmentManager(), "tag_date_picker_dialog");
                break;
            case CURRENT_STATE_REPORT_RECALC:
                if(AppSettings.getCountry() == Country.MONTENEGRO) {
                    Date dateFrom = new Date();
                    dateFrom.setHours(0);
                    dateFrom.setMinutes(0);
                    dateFrom.setSeconds(0);
                    Date dateTo = new Date();
                    recalculate = true;
                    openReport(dateFrom, dateTo, ReportType.CURRENT_STATE_REPORT,"");
                }
                else
                    printCurrentState();
                break;
            case PERIODICAL_REPORT_RECALC:
                recalculate = true;
                DateRangePickerDialog newFragment3 = DateRangePickerDialog.newInstance("Periodical Report");
                newFragment3.show(getFragmentManager(), "tag_date_picker");
                break;
            case DAILY_REPORT_RECALC:
                recalculate = true;
                DatePickerFragment newFragment4 = DatePickerFragment.newInstance(null, null);
                newFragment4.show(getFragmentManager(), "tag_date_picker_dialog");
                break;
            case CLOSE_JOURNAL:
                // If unsent invoices remain, the dialog offers to fiscalize them first; its two
                // outcomes are handled by onConfirm and onOtherChosen.
                if(isNothingToFiscalize())
                    JournalCloseActivity.startClose(this, label);
                else
                    showFiscalizationDialog();
                break;
            case JOURNALS:
                JournalActivity.startIfAllowed(this, label);
                break;
            case ORDERS:
                OrderActivity.open(this, label);
                break;
            case INTERNAL:
                InternalDocumentListActivity.start(this, InvoiceType.INTERNAL, null);
                break;
            case INVENTORY:
                InventoryActivity.launch(this, label);
                break;
            case DOCUMENT_SCAN:
                DocumentScanListActivity.launch(this, label);
                break;
            case CASH_RECEIPT:
                InternalDocumentListActivity.start(this, InvoiceType.CASH_RECEIPT, null);
                break;
            case IKOF_CHECK:
                IkofCheckActivity.startWithHelpUrl(this, null);
                break;
            case CASH_DEPOSIT:
                CashDepositActivity.launchWithHelp(this, null);
                break;
        }
    }

    /**
     * Both dates must be non-null; otherwise only the wrong_date message is shown. The current
     * value of recalculate is passed on, so it reflects the most recently tapped report entry.
     */
    private void openReport(Date dateFrom, Date dateTo, ReportType reportType, String label) {
        if (dateFrom != null && dateTo != null) {
            ReportsPXZActivity.startReport(this, dateFrom, dateTo, reportType, recalculate, label);
        }
        else
            ViewHelper.showShortMessageCopy(getString(R.string.wrong_date));
    }

    /**
     * Printing runs on a new thread. The outcome is handled by the CurrentStateReport
     * subscriber below.
     */
    private void printCurrentState() {
        PrinterManager manager = new PrinterManager();
        Runnable work = new CurrentStateReport(manager.getPrinter());
        new Thread(work).start();
    }

    /**
     * Mirrors printCurrentState. The PeriodicalReport runnable is also the event type that
     * periodicalReportPrinted receives, and the dates are passed through without a null check.
     */
    private void printPeriodicalReport(Date dateFrom, Date dateTo) {
        PrinterManager manager = new PrinterManager();
        Runnable work = new PeriodicalReport(manager.getPrinter(), dateFrom, dateTo);
        new Thread(work).start();
    }

    /**
     * Shared by the show call and both callbacks. Changing it in one place alone would stop the
     * dialog's answers from being recognised.
     */
    private static final String TAG_FISCALIZATION_DIALOG = "tag_dialog_fiscalization";

    private void showFiscalizationDialog() {
        ConfirmDialogFragment.newInstance(getString(R.string.sync_fiscalize), getString(R.string.message_fiscalization))
            .setPositiveText(getString(R.string.positive_fiscalize))
            .setNegativeText(getString(R.string.negative_no_fiscalize))
            .show(getFragmentManager(), TAG_FISCALIZATION_DIALOG);
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        if (TAG_FISCALIZATION_DIALOG.equals(dialog.getTag())) {
            // Queries the unsent invoices again instead of reusing the earlier check, so the list
            // reflects the moment of confirmation.
            BillFiscalizeActivity.startForInvoices(this, Invoice2.findUnsentToTaxAuthority());
        }
        else if ("tag_date_picker".equals(dialog.getTag())) {
            // The tag check above is what makes this cast valid; any other dialog reusing
            // "tag_date_picker" would have to be a DateRangePickerDialog.
            DateRangePickerDialog fragment = ((DateRangePickerDialog)dialog);
            Date dateFrom = parseDate(fragment.getFromDate());
            Date dateTo = parseDate(fragment.getToDate());
            // In Montenegro a missing end date becomes today, and the end date is moved to
            // 23:59:59 so the whole last day is included. A missing start date still ends in the
            // wrong_date message.
            if(AppSettings.getCountry() == Country.MONTENEGRO) {
                if(dateTo == null)
                    dateTo = new Date();
                dateTo.setHours(23);
                dateTo.setMinutes(59);
                dateTo.setSeconds(59);
                openReport(dateFrom, dateTo, ReportType.PERIODICAL_REPORT,"");
            }
            else
                printPeriodicalReport(dateFrom, dateTo);
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {
        // Declining fiscalization still closes the journal, here with an empty label.
        if (TAG_FISCALIZATION_DIALOG.equals(dialog.getTag())) {
            JournalCloseActivity.startClose(this, "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_processes);

        listView = findViewById(R.id.listViewMenu);
        emptyView = findViewById(R.id.txtView_emptyListView);

        List<MenuItem2> menuItems = new ArrayList<>();

        // The visibility filter runs only once per creation, so setting changes take effect the
        // next time the activity is created.
        for (MenuItem2 menuItem : MenuItem2.values()) {
            if (isMenuItemVisible(menuItem)) {
                menuItems.add(menuItem);
            }
        }

        // This adapter instance is the one onMenuItemSelected reads from, so the list and the
        // click mapping always share the same filtered items.
        adapter = new MenuAdapter(this, R.layout.list_item_single_activated, menuItems);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemSelected(position);
            }
        });

        // On large screens the empty-list view is hidden; on other screens it stays visible next
        // to the list.
        if (isLargeScreen()) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Requested on every creation; Android delivers the start to the one running service
        // instance rather than creating a second.
        startService(new Intent(this, ScaleService.class));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Calendar.getInstance starts at the current time, and cal.set changes only the date, with
        // month zero-based as Calendar expects. Each getTime call returns its own Date object, so
        // the two bounds can be moved independently: the picked day runs from 00:00:00 to
        // 23:59:59.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        Date dateFrom = cal.getTime();
        dateFrom.setHours(0);
        dateFrom.setMinutes(0);
        dateFrom.setSeconds(0);
        Date dateTo = cal.getTime();
        dateTo.setHours(23);
        dateTo.setMinutes(59);
        dateTo.setSeconds(59);

        openReport(dateFrom, dateTo, ReportType.DAILY_REPORT,"");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is written for INVALID_POSITION, so a restore has to treat a missing key as no
        // selection.
        if (selectedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", selectedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration is limited to the started state, paired with onStop. A report that finishes
        // while the activity is stopped is not delivered to these subscribers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so a print thread can post the result and the message is shown
     * from the UI thread. A successful print produces no message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void currentStateReportPrinted(final CurrentStateReport reportPrint) {
        if (!reportPrint.success) {
            ViewHelper.showShortMessageCopy(getString(R.string.error_open_currentstate));
        }
    }

    /**
     * Same pattern as the current-state subscriber, with its own error text for a failed
     * periodical print.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void periodicalReportPrinted(final PeriodicalReport reportPrint) {
        if (!reportPrint.success) {
            ViewHelper.showShortMessageCopy(getString(R.string.error_open_periodical));
        }
    }
}
