/*
 * Lists all cash register journals newest first and exports them to a semicolon-separated CSV
 * file. The list is rebuilt in onResume from CashRegister.findAllNewestFirst, so it reflects
 * changes made in the X report opened by tapping a row. The CSV menu action shows a confirm dialog
 * tagged "tag_csv", but only on a licensed version. The dialog's confirm button saves the file and
 * sends it by e-mail; its other button saves it and opens it. CSV rows are read from the adapter,
 * so the export matches the list loaded at the last resume.
 */
package eu.ralsaren.pantheonra.view.journal;

import app.model.CashRegister;
import app.model.Currency2;
import app.model.EntityList;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.mode.LicenseManager;
import app.mode.Permission;

import app.money.Money;

import eu.ralsaren.pantheonra.print.CsvPrinter;

import error.AppException;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;

import app.ui2.BaseActivity;

import eu.ralsaren.pantheonra.util.view.CsvUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.Date;
import java.util.List;

public class JournalActivity extends BaseActivity implements FullDialogListener {
    private ListView listView;
    private JournalAdapter adapter;

    /**
     * Permission checked both by startIfAllowed and again in onCreate.
     */
    public static Permission journalType = Permission.JOURNAL_OPEN;

    /**
     * Returns false without starting when the permission check fails; the intent carries the help
     * URL under "helpURL".
     */
    public static boolean startIfAllowed(Context context, String helpUrl) {

        if (!ViewHelper.checkResult(journalType)) {
            return false;
        }

        Intent intent = new Intent(context.getApplicationContext(), JournalActivity.class);
        intent.putExtra("helpURL", helpUrl);
        context.startActivity(intent);
        return true;
    }

    private void showCsvExportDialog() {
        if (LicenseManager.isLicensedVersion()) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                    getString(R.string.journal_csv_export_question),
                    getString(R.string.loadimport_enterdetails)
            );
            dialog.show(getFragmentManager(), "tag_csv");
        } else {
            ViewHelper.showShortToast(R.string.CSV_export_licensed_only);
        }
    }

    private String buildCsvContent() {
        StringBuilder result = new StringBuilder();

        // header
        result.append(PantheonRAApplication.getContext().getString(R.string.time_start));
        result.append(";");
        result.append(PantheonRAApplication.getContext().getString(R.string.time_end));
        result.append(";");
        result.append(PantheonRAApplication.getContext().getString(R.string.shift));
        result.append(";");
        result.append(PantheonRAApplication.getContext().getString(R.string.journal_opening));
        result.append(";");
        result.append(PantheonRAApplication.getContext().getString(R.string.journal_closing));
        result.append(";");
        // The total header takes the currency symbol as a format argument.
        result.append(PantheonRAApplication.getContext().getString(R.string.total_1, Currency2.getCurrencySymbol()));
        result.append("\n");

        // Rows come from the adapter in display order, newest first.
        int countRows = adapter.getCount();
        for (int i = 0; i < countRows; i++) {
            // A missing shift is exported as an empty field, as in the list rows.
            result.append(Format.escapeCsv(Format.localDateTime(adapter.getItem(i).startTime)));
            result.append(";");
            result.append(Format.escapeCsv(Format.localDateTime(adapter.getItem(i).endTime)));
            result.append(";");
            result.append(Format.escapeCsv(adapter.getItem(i).shift != null ? adapter.getItem(i).shift.toString() : ""));
            result.append(";");

            // Missing amounts count as zero so the sum below works; for example an opening of 100
            // with no closing amount exports 100, 0 and a total of 100, each formatted by
            // localCurrency.
            Money initial = adapter.getItem(i).initialAmount != null ? adapter.getItem(i).initialAmount : Money.ZERO;
            Money cashRev = adapter.getItem(i).cashRevenue != null ? adapter.getItem(i).cashRevenue : Money.ZERO;

            result.append(Format.localCurrency(initial));
            result.append(";");
            result.append(Format.localCurrency(cashRev));
            result.append(";");
            // The CSV total is opening plus cashRevenue, e.g. 100 + 250 = 350, whereas the list
            // row shows totalRevenue.
            result.append(Format.localCurrency(initial.add(cashRev)));
            result.append(";");
            result.append("\n");

        }

        return result.toString();

    }


    /**
     * The name comes from the current date through filenameDate, so exports whose dates format
     * alike share one name.
     */
    private String buildCsvFileName() {
        return "c_" + Format.filenameDate(new Date());
    }

    private void saveCsv(boolean open) {
        String fileName = buildCsvFileName();
        // When openCsvIfExists returns true for this name, no content is built or written and
        // neither printJob path runs.
        if (!CsvUtil.openCsvIfExists(fileName)) {
            String content = buildCsvContent();
            if (!Format.isEmpty(content)) {
                CsvPrinter printJob = new CsvPrinter(fileName, content);
                try {
                    // The file is written first; then open true sends it by e-mail with a saved-to
                    // message, and false opens it. An AppException from any of these calls shows
                    // its message.
                    printJob.printText();
                    if (open) {
                        printJob.sendAsEmail(null,
                                getString(R.string.file_saved_to_filename) + " " + fileName, null);
                    } else {
                        printJob.openCsv();
                    }
                } catch (AppException ex) {
                    ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
                }
            }
        }
    }


    /**
     * Builds a new adapter each time, so the list is fully reloaded on every resume.
     */
    private void loadJournalEntries() {
        EntityList<CashRegister> journalEntries = CashRegister.findAllNewestFirst();
        this.adapter = new JournalAdapter(this, journalEntries);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {
        // Only the dialog tagged "tag_csv" triggers an export; this button opens the file instead
        // of mailing it.
        if (dialog.getTag().equals("tag_csv")) {
            saveCsv(false);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Confirm saves and mails the file.
        if (dialog.getTag().equals("tag_csv")) {
            saveCsv(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks journalType again on every creation, including recreation.
        ViewHelper.checkResultOrFinish(journalType, this);

        setContentView(R.layout.activity_journal_overview);

        listView = (ListView) findViewById(R.id.listview_journals);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {
                // A row tap opens the X report for that journal; rows with no item are ignored.
                CashRegister journal = adapter.getItem(which);
                if (journal != null) {
                    JournalCloseActivity.openXReport(JournalActivity.this, journal, Boolean.TRUE);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_journal_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_csv:
                showCsvExportDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means the adapter and the list contents exist only
        // from the first resume on; buildCsvContent relies on adapter being set.
        loadJournalEntries();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Row adapter backed by the given list; every field is empty when the entry or its value is
     * null.
     */
    private static class JournalAdapter extends ArrayAdapter<CashRegister> {
        private LayoutInflater inflater;

        public JournalAdapter(Context context, List<CashRegister> journalEntries) {
            super(context, R.layout.item_journal_row, journalEntries);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            ViewHolder viewHolder;
            // Reuses the recycled row and its ViewHolder from the tag; a recycled row without a
            // tag gets a new holder.
            if (row == null) {
                row = inflater.inflate(R.layout.item_journal_row, parent, false);
                viewHolder = createHolder(row);
            } else {
                viewHolder = (ViewHolder) row.getTag();
                if (viewHolder == null) {
                    viewHolder = createHolder(row);
                }
            }
            CashRegister entry = getItem(position);
            // The list shows dates only, while the CSV uses date and time.
            viewHolder.startDate.setText(entry != null && entry.startTime != null ? Format.localDate(entry.startTime) : "");
            viewHolder.endDate.setText(entry != null && entry.endTime != null ? Format.localDate(entry.endTime) : "");
            // Only the first character of the shift text is shown; for example a shift whose
            // toString is "Night" shows "N".
            viewHolder.type.setText(entry != null && entry.shift != null ? String.valueOf(entry.shift.toString().charAt(0)) : "");
            viewHolder.openingAmount.setText(entry != null && entry.initialAmount != null ? Format.localCurrency(entry.initialAmount) : "");
            viewHolder.closingAmount.setText(entry != null && entry.cashRevenue != null ? Format.localCurrency(entry.cashRevenue) : "");
            viewHolder.total.setText(entry != null && entry.totalRevenue != null ? Format.localCurrency(entry.totalRevenue) : "");

            return row;
        }

        /**
         * Looks up the six text views once and stores the holder as the row tag, so later getView
         * calls skip findViewById.
         */
        private ViewHolder createHolder(View row) {
            ViewHolder holder = new ViewHolder();
            holder.startDate = (TextView) row.findViewById(R.id.text_journal_row_startdate);
            holder.endDate = (TextView) row.findViewById(R.id.text_journal_row_enddate);
            holder.type = (TextView) row.findViewById(R.id.text_journal_row_type);
            holder.openingAmount = (TextView) row.findViewById(R.id.text_journal_row_opening_amount);
            holder.closingAmount = (TextView) row.findViewById(R.id.text_journal_row_closing_amount);
            holder.total = (TextView) row.findViewById(R.id.text_journal_row_total);
            row.setTag(holder);
            return holder;
        }

        static class ViewHolder {
            TextView startDate;
            TextView endDate;
            TextView type;
            TextView openingAmount;
            TextView closingAmount;
            TextView total;
        }


    }

}
