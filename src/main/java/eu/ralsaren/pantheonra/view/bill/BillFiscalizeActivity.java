/*
 * Runs fiscalization for a batch of invoices, one at a time, and shows each invoice's progress in
 * a list. Callers pass the invoice row ids in the "InvoiceList" extra. When the fragment attaches,
 * it reloads those invoices and keeps the ones that Fiskal accepts as items. The options-menu
 * action starts a chain: fiscalizeNext picks the next invoice with no JIR, and fiscalizeInvoice
 * runs one PayTask for it. The task's onFinished callback records the outcome and calls
 * fiscalizeNext again. The chain ends when no pending invoice is left or the cancelled flag is
 * set; a data sync in both directions is then started.
 */
package eu.ralsaren.pantheonra.view.bill;

import app.api.TransferDirection;
import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import app.ui2.ResumableActivity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BillFiscalizeActivity extends ResumableActivity {

    /**
     * Only the row ids are passed on, so the screen reloads each invoice from storage rather than
     * using these objects.
     */
    public static void startForInvoices(Context context, ArrayList<Invoice2> invoices) {
        long[] idList = new long[invoices.size()];
        for (int i=0; i<invoices.size(); i++) {
            idList[i] = invoices.get(i).rowId;
        }
        startWithIds(context, idList);
    }

    /**
     * With an empty id array, no screen is opened and a short toast is shown instead.
     */
    public static void startWithIds(Context context, long[] ids) {
        if (ids.length > 0) {
            Intent intent = new Intent(context.getApplicationContext(), BillFiscalizeActivity.class);
            intent.putExtra("InvoiceList", ids);
            context.startActivity(intent);
        } else {
            ViewHelper.showShortToast(R.string.nothing_to_fiscalize);
        }
    }

    /**
     * Sets the fragment's cancelled flag so that no further invoice is started; a task already
     * running still completes and reports through onFinished.
     */
    @Override
    public void onBackPressed() {
        BillFiscalizeFragment fiscalizeFragment = (BillFiscalizeFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        if (fiscalizeFragment != null) {
            fiscalizeFragment.cancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleframe);
    }

    /**
     * Holds one invoice together with its current status and the text shown when its row is
     * tapped; the adapter and onFinished both read and update it.
     */
    public static class FiscalizeItem {

        public Invoice2 invoice;
        public String message;
        public FiscalizeStatus status;

        public FiscalizeItem(Invoice2 invoice, FiscalizeStatus status, String message) {
            this.invoice = invoice;
            this.status = status;
            this.message = message;
        }

        /**
         * Used by the list adapter's default text; FiscalizeAdapter draws its own rows but shows
         * the same receipt text.
         */
        @Override
        public String toString() {
            return invoice.getReceipt().toString();
        }

    }

    /**
     * NOT_FISCALIZED is set at load, and onFinished moves an item to one of the other two values;
     * each value picks one icon in FiscalizeAdapter.
     */
    public enum FiscalizeStatus {
        FISCALIZED,
        NOT_FISCALIZED,
        FISCALIZATION_ERROR
    }

    /**
     * Owns the item list, the cursor into it and the one running task; its state is shared between
     * the menu action, the task callbacks and the cancel button.
     */
    public static class BillFiscalizeFragment extends Fragment implements TaskListener {

        public BillFiscalizeFragment() {
        }

        /**
         * Only one task is meant to run at a time; running guards fiscalizeInvoice so that a
         * second PayTask is not started while one is in flight.
         */
        PayTask fiscalizeTask;
        /**
         * running is set to true when a task starts and back to false in onFinished; cancelled is
         * set by the cancel button or back press and cleared by the menu action.
         */
        boolean running, cancelled;
        ArrayList<FiscalizeItem> items = new ArrayList<>();
        /**
         * Position of the next item nextPendingInvoice will examine; it is already past the
         * returned invoice, so updateProgress uses it as the count of items handled.
         */
        int index = 0;

        /**
         * Lets onFinished find the item for a finished task by the invoice rowId carried in its
         * StornoResult.
         */
        HashMap<Long, FiscalizeItem> itemsById = new HashMap<>();

        /**
         * Both onAttach overloads call loadInvoices; it only loads when items is empty, so a
         * second call or a re-attach keeps the existing items.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            loadInvoices();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained instance keeps items, index and the running task across activity
            // recreation, so results keep landing in the same items.
            setRetainInstance(true);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Item id 5 is the value onOptionsItemSelected matches to start the run.
            MenuItem item = menu.add(1, 5, 1, R.string.menu_fiscalize);
            item.setIcon(R.drawable.ic_menu_go_next);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.frag_fiscalize, container, false);

            ListView viewItems = (ListView) v.findViewById(R.id.list_items);
            // The adapter wraps the items list itself, so status changes made in onFinished show
            // after notifyDataSetChanged.
            ArrayAdapter<FiscalizeItem> itemsAdapter = new FiscalizeAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    items);
            viewItems.setAdapter(itemsAdapter);

            ImageButton cancelButton = (ImageButton) v.findViewById(R.id.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only raises the flag; the check in fiscalizeNext stops the chain after the
                    // current invoice completes.
                    cancelled = true;
                }
            });

            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case 5:
                    // start or restart the fiscalization of bills
                    cancelled = false;
                    // Resetting index rescans the whole list; items whose jirCode is still null,
                    // including ones that failed before, are attempted again.
                    index = 0;
                    fiscalizeNext();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Clearing running first is needed so that the fiscalizeInvoice call reached through
         * fiscalizeNext may start the next task.
         */
        @Override
        public void onFinished(StornoResult stornoResult) {
            running = false;
            FiscalizeItem item = itemsById.get(stornoResult.invoice.rowId);
            // If the fragment is detached, the outcome is not written to the item and
            // fiscalizeNext is not called, so the chain stops here.
            if (!isAdded()) {
                return;
            }
            if (stornoResult.error != null) {
                item.message = stornoResult.error.getLocalizedMessage();
                item.status = FiscalizeStatus.FISCALIZATION_ERROR;
            } else if (stornoResult.paymentInfo != null) {
                item.message = stornoResult.paymentInfo.getLocalizedMessage();
                item.status = FiscalizeStatus.FISCALIZATION_ERROR;
            } else {
                item.message = getString(R.string.payment_jir) + item.invoice.jirCode;
                item.status = FiscalizeStatus.FISCALIZED;
            }
            ViewHelper.setTextById(getView(), R.id.fiscalize_message, item.message);
            if (getView() != null) {
                ListView viewItems = (ListView) getView().findViewById(R.id.list_items);
                ArrayAdapter<FiscalizeItem> itemsAdapter = (ArrayAdapter<FiscalizeItem>) viewItems.getAdapter();
                itemsAdapter.notifyDataSetChanged();
            }
            // Continues the chain with the next pending invoice, or finishes it if none is left.
            fiscalizeNext();
        }

        /**
         * Progress text from the running task goes to the shared message line above the list.
         */
        @Override
        public void onProgress(String message) {
            ViewHelper.setTextById(getView(), R.id.fiscalize_message, message);
            ViewHelper.setVisibilityById(getView(), R.id.fiscalize_message, View.VISIBLE);
        }

        /**
         * Called by the activity on back press; it has the same effect as the cancel button.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Progress is refreshed on every step; when nothing is pending or the run was cancelled,
         * the finish branch runs instead, but only while the fragment is attached to an activity.
         */
        private void fiscalizeNext() {
            Invoice2 invoice = nextPendingInvoice();
            updateProgress(false);
            if (invoice != null && !cancelled) {
                fiscalizeInvoice(invoice);
            } else if (isAdded() && getActivity() != null) {
                //start sync service
                SyncDataService.startSync(getActivity(), TransferDirection.BOTH);
                ViewHelper.showShortMessage("Done!");
                updateProgress(true);
                // After two seconds, the progress bar, cancel button and message are hidden; the
                // check is repeated because the fragment may have been detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isAdded() && getView()!=null) {
                            ViewHelper.setVisibilityById(getView(), R.id.progressbar, View.GONE);
                            ViewHelper.setVisibilityById(getView(), R.id.button_cancel, View.GONE);
                            ViewHelper.setVisibilityById(getView(), R.id.fiscalize_message, View.GONE);
                        }
                    }
                }, 2000);
            }
        }

        private void fiscalizeInvoice(Invoice2 invoice) {
            // Starts nothing when cancelled is set or a task is still marked running.
            if ((fiscalizeTask == null || !running) && !cancelled) {
                fiscalizeTask = new PayTask(1, this);
                fiscalizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new StornoResult(invoice, false));
                running = true;
            }
        }

        // skips invoices that already have a JIR code
        private Invoice2 nextPendingInvoice() {
            // Advances index past every item it looks at, including ones skipped for having a JIR.
            // For example, with items A (has JIR) and B (none), the call returns B and leaves
            // index at 2.
            if (items.size() > 0) {
                while (items.size() > index) {
                    Invoice2 invoice = items.get(index++).invoice;
                    if (invoice.jirCode == null) {
                        return invoice;
                    }
                }
            }
            return null;
        }

        /**
         * Runs only when items is empty, so repeated attaches do not add duplicates; the ids come
         * from the extra written by startWithIds.
         */
        private void loadInvoices() {
            if (items.size() == 0) {
                long[] idList = getActivity().getIntent().getExtras().getLongArray("InvoiceList");

                if (idList != null) {
                    Date cutoff = null;
                    // For Slovenia, a fixed cutoff date is passed to Fiskal's check; for other
                    // countries, the cutoff stays null.
                    if (AppSettings.getCountry() == Country.SLOVENIA) {
                        //from 1.12.2015
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(2015, Calendar.DECEMBER, 1);
                        cutoff = calendar.getTime();
                    }
                    for (long id : idList) {
                        Invoice2 invoice = Invoice2.findById(id);
                        // Invoices rejected by Fiskal's check never become items, so they are
                        // neither shown nor fiscalized.
                        if (Fiskal.checkIfInvoiceForFiskalizing(invoice, cutoff)) {
                            FiscalizeItem item = new FiscalizeItem(invoice, FiscalizeStatus.NOT_FISCALIZED, null);
                            items.add(item);
                            itemsById.put(invoice.rowId, item);
                        }
                    }
                }
            }
        }

        /**
         * Same loading as the Context overload; both are overridden, and the empty-list guard in
         * loadInvoices makes the second call do nothing.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            loadInvoices();
        }

        private void updateProgress(boolean isFinished) {
            if (getView() != null) {
                // Percentage of items passed so far. For example, index 3 of 4 items gives 75.
                // With no items, 0/0.0 is NaN, and casting NaN to int gives 0.
                int progress = isFinished ? 100 : (int) ((double) index / items.size() * 100.0);
                ProgressBar viewProgress = (ProgressBar) getView().findViewById(R.id.progressbar);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.setProgress(progress);
                ViewHelper.setVisibilityById(getView(), R.id.button_cancel, View.VISIBLE);
            }
        }

        /**
         * Binds each FiscalizeItem to a receipt row showing its number, date, one status icon and
         * a message that is hidden until the row is tapped.
         */
        private static class FiscalizeAdapter extends ArrayAdapter<FiscalizeItem> {
            private LayoutInflater inflater;

            public FiscalizeAdapter(Context context, int resource, List<FiscalizeItem> items) {
                super(context, resource, items);
                inflater = LayoutInflater.from(context);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                View row = convertView;
                // A new row is inflated only when no recycled view is offered; its child views are
                // cached in a ViewHolder stored as the row's tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    row = inflater.inflate(R.layout.row_receipt_empty, parent, false);
                    holder.numberView = (TextView) row.findViewById(R.id.receipt_number);
                    holder.dateView = (TextView) row.findViewById(R.id.receipt_date);
                    holder.messageView = (TextView) row.findViewById(R.id.receipt_message);
                    holder.errorIcon = (ImageView) row.findViewById(R.id.icon_error);
                    holder.fiscalizedIcon = (ImageView) row.findViewById(R.id.icon_fiscalized);
                    holder.pendingIcon = (ImageView) row.findViewById(R.id.icon_pending);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                FiscalizeItem item = getItem(position);
                holder.numberView.setText(item.invoice.getReceipt().toString());
                holder.dateView.setText(Format.localDate(item.invoice.invoiceDate));
                holder.messageView.setText(item.message);
                // All status views are reset on each bind, because a recycled row still shows the
                // previous item's icon and message state.
                holder.messageView.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.GONE);
                holder.pendingIcon.setVisibility(View.GONE);
                holder.fiscalizedIcon.setVisibility(View.GONE);

                switch (item.status) {
                    case FISCALIZED:
                        holder.fiscalizedIcon.setVisibility(View.VISIBLE);
                        break;
                    case NOT_FISCALIZED:
                        holder.pendingIcon.setVisibility(View.VISIBLE);
                        break;
                    case FISCALIZATION_ERROR:
                        holder.errorIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Tapping a row toggles that row's message between shown and hidden; the listener
                // is set again on every bind.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View messageView = v.findViewById(R.id.receipt_message);
                        if (messageView != null) {
                            if (messageView.getVisibility() == View.VISIBLE) {
                                messageView.setVisibility(View.GONE);
                            } else {
                                messageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                return row;
            }

            private class ViewHolder {
                TextView numberView;
                TextView dateView;
                TextView messageView;
                ImageView fiscalizedIcon;
                ImageView pendingIcon;
                ImageView errorIcon;
            }
        }
    }
}
