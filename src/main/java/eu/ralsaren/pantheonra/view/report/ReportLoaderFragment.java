/*
 * Builds a multi-section text report off the main thread and hands it to a callback either for
 * display or for export. loadReport keeps a per-section cache keyed on the data-bearing filter
 * fields, clears the generation flags of sections it already holds, and starts a ReportTask only
 * for the rest. ReportTask writes each requested section with its own ReportBuilder, then
 * onPostExecute merges new and cached sections and calls deliverResult, which joins them in a
 * fixed order. loadForPrint skips the cache and marks the run as export-only. loadReport must run
 * first, because deliverResult reads the options it stores.
 */
package eu.ralsaren.pantheonra.view.report;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.enums.Country;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.PrinterPaperFormat;
import app.enums.ReversalType;
import app.money.BillingException;
import app.report.InvoiceReport5;
import app.report.OperatorIncomeReport;
import app.report.PartnerIncomeReport;
import app.report.PaymentMethodReport;
import app.report.PaymentTypeReport;
import app.report.ProductReport;
import app.report.ReportBuilder;
import app.report.TaxReport;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ViewUtils;

public class ReportLoaderFragment extends Fragment {

    /**
     * Receives the finished text; while null, results are built and cached but not delivered.
     */
    private ReportCallback callback;
    /**
     * The one task in flight; starting another cancels it.
     */
    private ReportTask task = null;
    /**
     * Sections produced by earlier non-export runs, kept while the data-bearing filter fields stay
     * unchanged.
     */
    private ReportResult cache = new ReportResult();
    /**
     * The filter passed to the last loadReport; its flags decide which sections deliverResult
     * appends, even for print runs.
     */
    private ReportFilter options;
    /**
     * Snapshot of the last loadReport filter, compared by sameData to decide whether the cache is
     * still valid.
     */
    private ReportFilter cachedFilters;
    /**
     * True from task start until a non-cancelled task posts its result; a load answered from cache
     * never changes it.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity re-creation, so the running task, the cache and the loading
        // state survive a rotation.
        this.setRetainInstance(true);
    }

    /**
     * The filters object is modified here, so callers pass a new ReportFilter and the flags on
     * their own object stay intact.
     */
    private void startLoad(ReportFilter filters, boolean useCache) {
        if (useCache) {
            // Sections already cached need not be generated again
            if (cache.header != null) {
                // Each flag that requests a section is cleared when that section is already
                // cached, so the task builds only what is missing.
                filters.includeArchived = false;
            }
            if (cache.paymentTypeSection != null) {
                filters.onlyOpen = false;
            }
            if (cache.paymentMethodSection != null) {
                filters.includeDeleted = false;
            }
            if (cache.userSection != null) {
                filters.onlyClosed = false;
            }
            if (cache.partnerSection != null) {
                filters.showSummary = false;
            }
            if (cache.productSection != null) {
                filters.showDetails = false;
            }
            if (cache.taxSection != null) {
                filters.sortDescending = false;
            }
            if (cache.billSection != null) {
                filters.groupByDate = false;
            }
        }
        // A new task runs only if at least one flag still asks for a section. Example: cache holds
        // header and tax, and the request adds the product section, so only showDetails stays true
        // and only the product section is generated. If nothing is left, the cached sections are
        // delivered at once.
        if (!useCache || filters.includeArchived || filters.onlyOpen
                || filters.includeDeleted || filters.onlyClosed
                || filters.showSummary || filters.showDetails || filters.sortDescending
                || filters.groupByDate) {
            if (task != null) {
                // Cancelling the earlier task stops it between sections and keeps its output out
                // of the cache and the callback.
                task.cancel(true);
            }
            loading = true;
            task = new ReportTask();
            task.execute(filters);
        } else {
            deliverResult(cache);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A change in any data-bearing field, such as a new toDate, drops every cached section.
     * Toggling only section flags keeps the cache, so only newly requested sections need building.
     */
    public void loadReport(ReportFilter filters) {
        if ((cachedFilters == null) || !sameData(cachedFilters, filters)) {
            cache = new ReportResult();
        }
        cachedFilters = new ReportFilter(filters);
        this.options = filters;
        startLoad(new ReportFilter(filters), true);
    }

    /**
     * Compares only the fields that change report contents, not the flags that pick sections.
     */
    private static boolean sameData(ReportFilter a, ReportFilter b) {
        return same(a.scope, b.scope) && same(a.fromDate, b.fromDate)
                && same(a.toDate, b.toDate) && same(a.sortOrder, b.sortOrder)
                && same(a.category, b.category) && same(a.status, b.status)
                && same(a.searchText, b.searchText);
    }

    /**
     * Null-safe equality: two nulls match; null never matches a non-null value.
     */
    private static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Print runs ignore the cache and never fill it, because onPostExecute skips merging for
     * export-only results.
     */
    public void loadForPrint(ReportFilter filters) {
        ReportFilter newFilters = new ReportFilter(filters);
        // hasSearch selects the A4 writer and marks the result as export-only.
        newFilters.hasSearch = true;
        startLoad(newFilters, false);
    }

    public interface ReportCallback {
        void showReport(String content);

        void exportReport(String content);
    }

    /**
     * Joins sections in a fixed order: header, payment type, payment method, user, partner,
     * product, tax, bills. The header is added whenever present; every other section also needs
     * its flag set in options. The result goes to exportReport for export-only runs and to
     * showReport otherwise.
     */
    void deliverResult(ReportResult result) {
        if (callback != null) {
            StringBuilder writer = new StringBuilder();
            if (result.header != null) {
                writer.append(result.header);
            }
            if (options.onlyOpen && (result.paymentTypeSection != null)) {
                writer.append(result.paymentTypeSection);
            }
            if (options.includeDeleted && (result.paymentMethodSection != null)) {
                writer.append(result.paymentMethodSection);
            }
            if (options.onlyClosed && (result.userSection != null)) {
                writer.append(result.userSection);
            }
            if (options.showSummary && (result.partnerSection != null)) {
                writer.append(result.partnerSection);
            }
            if (options.showDetails && (result.productSection != null)) {
                writer.append(result.productSection);
            }
            if (options.sortDescending && (result.taxSection != null)) {
                writer.append(result.taxSection);
            }
            if (options.groupByDate && (result.billSection != null)) {
                writer.append(result.billSection);
            }
            if (result.exportOnly) {
                callback.exportReport(writer.toString());
            } else {
                callback.showReport(writer.toString());
            }
        }
    }

    public void setCallback(ReportCallback newCallback) {
        this.callback = newCallback;
    }

    private class ReportTask extends AsyncTask<ReportFilter, Void, ReportResult> {
        /**
         * Print runs get an A4 paper format; screen runs use the builder's default.
         */
        private ReportBuilder createWriter(ReportFilter options) {
            if (options.hasSearch) {
                return new ReportBuilder(null, PrinterPaperFormat.A4);
            } else {
                return new ReportBuilder(null);
            }
        }

        /**
         * Reads resources through the application context rather than through the fragment, whose
         * activity may change while the task runs.
         */
        private String localString(int id) {
            return PantheonRAApplication.getContext().getString(id);
        }

        @Override
        protected ReportResult doInBackground(ReportFilter... args) {
            // Sections never reached stay null, which the merge and deliverResult read as absent.
            ReportResult finalResult = new ReportResult();
            try {
                ReportFilter options = args[0];
                ReportBuilder writer = createWriter(options);
                if (options.hasSearch) {
                    finalResult.exportOnly = true;
                }

                // The header reuses the first writer; every later section gets a fresh writer so
                // getText returns only that section's text.
                if (options.includeArchived) {
                    writer.printLine("");
                    writer.printDashed(localString(R.string.report_title));
                    writer.printLine("");
                    writer.printCompanyInfo();
                    writer.printDate();
                    writer.printLine("");
                    writer.printDeviceNumber();
                    writer.printCompanyUnit();
                    writer.printLine("");
                    if (options.searchText != null) {
                        writer.printLine(localString(R.string.report_partner)
                                + ": " + options.searchText);
                    }
                    // The blank enum values count as no filter, so those lines are printed only
                    // for a real selection.
                    if ((options.sortOrder != null)
                            && (options.sortOrder != ReversalType.REVERSAL_BLANK)) {
                        writer.printLine(localString(R.string.label_canceled_document)
                                + options.sortOrder.toString());
                    }
                    if ((options.category != null)
                            && (options.category != PaidBillFilter.PAID_BILL_BLANK)) {
                        writer.printLine(localString(R.string.label_paid)
                                + options.category.toString());
                    }
                    if ((options.status != null)
                            && (options.status != FiscalStatus.Blank)) {
                        writer.printLine(localString(R.string.label_fiscal)
                                + options.status.toString());
                    }
                    // A null date still prints its label, followed by an empty value.
                    writer.printLine(localString(R.string.report_from)
                            + ((options.fromDate == null)
                            ? ""
                            : FormatUtil.formatDateShort(options.fromDate)));
                    writer.printLine(localString(R.string.report_to)
                            + ((options.toDate == null)
                            ? ""
                            : FormatUtil.formatDateShort(options.toDate)));
                    writer.printLine("");
                    finalResult.header = writer.getText();
                }
                // Cancellation is checked before each section, so a cancelled task skips every
                // section it has not yet started.
                if (options.includeDeleted && (!this.isCancelled())) {
                    writer = createWriter(options);
                    PaymentMethodReport paymentsReport = new PaymentMethodReport();
                    paymentsReport.loadFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    paymentsReport.print(writer);
                    writer.printLine("");
                    finalResult.paymentMethodSection = writer.getText();
                }
                if (options.onlyOpen && (!this.isCancelled())) {
                    writer = createWriter(options);
                    PaymentTypeReport typeReport = new PaymentTypeReport();
                    typeReport.loadFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    typeReport.print(writer);
                    writer.printLine("");
                    finalResult.paymentTypeSection = writer.getText();
                }
                if (options.onlyClosed && (!this.isCancelled())) {
                    writer = createWriter(options);
                    OperatorIncomeReport report = new OperatorIncomeReport();
                    report.loadIncomeFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    report.print(writer);
                    writer.printLine("");
                    finalResult.userSection = writer.getText();
                }
                if (options.showSummary && (!this.isCancelled())) {
                    writer = createWriter(options);
                    PartnerIncomeReport report = new PartnerIncomeReport();
                    report.loadFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    report.print(writer);
                    writer.printLine("");
                    finalResult.partnerSection = writer.getText();
                }
                if (options.showDetails && (!this.isCancelled())) {
                    writer = createWriter(options);
                    ProductReport report = new ProductReport();
                    report.loadFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    report.print(writer);
                    writer.printLine("");
                    finalResult.productSection = writer.getText();
                }
                if (options.sortDescending && (!this.isCancelled())) {
                    writer = createWriter(options);
                    TaxReport report = new TaxReport();
                    report.loadTaxesFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    report.print(writer);
                    writer.printLine("");
                    finalResult.taxSection = writer.getText();
                }
                if (options.groupByDate && (!this.isCancelled())) {
                    writer = createWriter(options);
                    InvoiceReport5 report = new InvoiceReport5();
                    // Only with fiscal status No and the Montenegro setting is the items flag set
                    // before loading.
                    if ((options.status == FiscalStatus.No) && (AppSettings.getCountry() == Country.MONTENEGRO)) {
                        report.items = true;
                    }
                    report.loadFiltered(options.scope, options.fromDate, options.toDate,
                            options.sortOrder, options.category, options.status, options.searchText);
                    report.print(writer);
                    writer.printLine("");
                    finalResult.billSection = writer.getText();
                }
            } catch (BillingException e) {
                Log.debugWithThrowable("ReportPrint", "Error generating report", e);
                finalResult.error = e.getMessage();
            }
            return finalResult;
        }

        @Override
        protected void onPostExecute(ReportResult result) {
            super.onPostExecute(result);
            // A cancelled task leaves loading alone, since the task that replaced it still owns
            // that flag.
            if (!this.isCancelled()) {
                loading = false;
            }
            // Cancelled, failed and export-only results skip the cache merge. An error is shown as
            // a toast only when the task was not cancelled.
            if (this.isCancelled() || (result.error != null) || result.exportOnly) {
                if (!this.isCancelled() && (result.error != null)) {
                    ViewUtils.showShortCharSequenceToast(result.error);
                }
            } else {
                // New sections go into the cache first, then gaps in the result are filled from
                // the cache. For example, if this run built only the product section, the result
                // picks up the cached header and tax sections before delivery.
                if (result.header != null) {
                    cache.header = result.header;
                }
                if (result.paymentTypeSection != null) {
                    cache.paymentTypeSection = result.paymentTypeSection;
                }
                if (result.paymentMethodSection != null) {
                    cache.paymentMethodSection = result.paymentMethodSection;
                }
                if (result.userSection != null) {
                    cache.userSection = result.userSection;
                }
                if (result.partnerSection != null) {
                    cache.partnerSection = result.partnerSection;
                }
                if (result.productSection != null) {
                    cache.productSection = result.productSection;
                }
                if (result.taxSection != null) {
                    cache.taxSection = result.taxSection;
                }
                if (result.billSection != null) {
                    cache.billSection = result.billSection;
                }
                if ((cache.header != null) && (result.header == null)) {
                    result.header = cache.header;
                }
                if ((cache.paymentTypeSection != null) && (result.paymentTypeSection == null)) {
                    result.paymentTypeSection = cache.paymentTypeSection;
                }
                if ((cache.paymentMethodSection != null) && (result.paymentMethodSection == null)) {
                    result.paymentMethodSection = cache.paymentMethodSection;
                }
                if ((cache.userSection != null) && (result.userSection == null)) {
                    result.userSection = cache.userSection;
                }
                if ((cache.partnerSection != null) && (result.partnerSection == null)) {
                    result.partnerSection = cache.partnerSection;
                }
                if ((cache.productSection != null) && (result.productSection == null)) {
                    result.productSection = cache.productSection;
                }
                if ((cache.taxSection != null) && (result.taxSection == null)) {
                    result.taxSection = cache.taxSection;
                }
                if ((cache.billSection != null) && (result.billSection == null)) {
                    result.billSection = cache.billSection;
                }
            }
            // Every path delivers, so a failed run still passes its partial sections to the
            // callback.
            deliverResult(result);
        }
    }

    /**
     * Holds one text per section, an error message that is set only after a BillingException, and
     * the flag that sends the text to export instead of display.
     */
    static class ReportResult {
        String header = null;
        String paymentMethodSection = null;
        String paymentTypeSection = null;
        String userSection = null;
        String partnerSection = null;
        String productSection = null;
        String taxSection = null;
        String billSection = null;
        String error = null;
        boolean exportOnly = false;
    }
}
