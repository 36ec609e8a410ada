/*
 * Drives a cash-register screen that builds one Invoice2 at a time, adds products by search,
 * barcode, scale reading or number pad, and hands the saved invoice to FinishInvoiceActivity for
 * payment. onCreate picks or creates the invoice from intent extras or saved state, then
 * setupViews binds its items to the list, and edits end with refresh, which redraws the totals and
 * the pay button on the UI thread. The invoice field is shared by most methods, and ensureEditable
 * runs before each edit so that an invoice that cannot be edited is passed to another screen
 * instead. Three panels (search, edit line, add product) share the lower area and are chosen by
 * switchPanel. While resumed, the screen binds a scale service and schedules a background sync
 * check. It also registers cash deposits and mirrors lines on a printer display.
 */
package eu.ralsaren.pantheonra.view.register;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.money.InvoiceNumber;
import app.money.WarehouseService;
import app.money.Money;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.JournalManager;

import app.model.CashRegister;
import app.model.CashDeposit;
import app.model.Entity;
import app.model.MeasureUnit;
import app.model.MoveSubject;
import app.model.Partner;
import app.model.Product;
import app.model.Invoice2;
import app.model.InvoiceItem;

import app.enums.Country;

import app.invoice.DepositListener;
import app.invoice.DepositRegisterTask;
import app.invoice.DepositTaskResult;
import app.invoice.InvoiceEditListener;
import app.invoice.DocumentListener;
import app.invoice.InvoiceAddProductFragment;
import app.invoice.InvoiceEditFragment2;
import app.invoice.ProductSearchFragment;

import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import eu.ralsaren.fiscalization.me.FiskalME;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ParsedBarcode;

import app.mode.Permission;
import app.mode.SessionManager;

import app.config.AppSettings;
import app.api.TransferDirection;

import app.fiscal.PrinterManager;
import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;

import app.printing.PrintController;

import app.ui2.ResumableActivity;
import app.ui2.Refreshable;
import app.ui2.FragmentListener;

import app.dialog.FullDialogListener;
import app.dialog.NumberPadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.ConfirmDialogFragment;

import db.DbSession;

import hardware.scale.ScaleListener;
import hardware.scale.ScaleReading;

import eu.ralsaren.pantheonra.view.support.HelpFactory;
import app.ui.adapter.CartItemAdapter;
import app.edit.DetailListener;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import androidx.work.Data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.cloud.check.CompanyVatCheck;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CashRegisterActivity extends ResumableActivity
        implements InvoiceEditListener, DocumentListener, InvoiceChooserDialog.InvoiceChosenListener,
        FullDialogListener, Refreshable, FragmentListener, DetailListener<Product>, DepositListener {

    /**
     * Permission checked by the three static start methods and again in onCreate, so a caller
     * without it gets false back or the activity ends.
     */
    public static Permission permission = Permission.CASH_REGISTER;
    /**
     * One FragmentManager tag is shared by every progress dialog here: findProgressDialog,
     * getSyncProgressDialog, onPause and onDestroy all look it up. Only one progress dialog can
     * exist at a time, and dismissing it dismisses whichever one is showing.
     */
    final String progressDialogTag = "progress_dialog";
    /**
     * Tag of the confirm dialog that offers to fiscalize unsent invoices; onConfirm matches on it
     * to start BillFiscalizeActivity.
     */
    final String fiscalizationDialogTag = "tag_dialog_fiscalization";
    private Invoice2 invoice;
    private Button unfinishedButton;
    /**
     * Starts at 99, a value switchPanel never assigns, so it marks that no panel has been chosen
     * yet; switchPanel stores 0 (browse), 1 (edit line) or 2 (add product).
     */
    private int viewMode = 99;
    private Fragment currentFragment;
    private Fragment browseFragment;
    private Fragment editFragment;
    private Fragment addProductFragment;
    private View browseView, itemEditView, addProductView;
    private ListView listView;
    /**
     * Adapter index of the checked line, or -1 for none. selectItem resets it to -1 whenever an
     * index is out of range, and switchPanel(1) and switchPanel(2) read the invoice line at this
     * index.
     */
    private int selectedPosition = -1;
    private Button payButton;
    private ArrayAdapter<InvoiceItem> adapter;
    /**
     * Number of unfinished invoices counted in onCreate. setupViews uses it to label or disable
     * the unfinished button, and it survives recreation through the "invoice_count" state key.
     */
    private int invoiceCount = 0;
    private ScaleService scaleService;
    /**
     * scaleBinding is set when onResume calls bindService, and scaleBound once the connection
     * arrives. onPause unbinds if either flag is set, so a bind that is still in flight is undone
     * as well.
     */
    private boolean scaleBound = false;
    private boolean scaleBinding = false;
    /**
     * Product waiting for a number-pad quantity. showQuantityDialog sets it, onConfirm consumes
     * and clears it, and it is saved by row id across configuration changes.
     */
    private Product pendingProduct = null;
    private HelpFactory fiscalService = AppSettings.getFiscalService();
    /**
     * True when the screen serves a single invoice, opened by startWithInvoice or an external
     * request. The unfinished chooser is then suppressed, some menu items are hidden, and closing
     * or deleting only finishes instead of opening a fresh register.
     */
    private boolean exclusiveMode = false;
    /**
     * Set only from the request extra passed by startForRequest. When non-null, onCreate adds the
     * requested product and immediately tries to finish the invoice, and the options menu adds
     * none of its own items.
     */
    private PantheonRequests externalRequest = null;
    /**
     * Last deposit created by the cash-deposit dialog; onTaskResult updates the deposit carried
     * inside the task result, not this field.
     */
    private CashDeposit cashDeposit;
    /**
     * Serves both as the maximum duration handed to the sync-check worker and as the threshold,
     * 1,800,000 ms, after which disabled sync is switched back on.
     */
    private long checkDurationMillis = 30 * 60 * 1000; // 30 minutes
    boolean syncRequested;
    /**
     * Receives the local binder of ScaleService. Once connected, switchPanel can attach the
     * service to the edit fragment, and isScaleAvailableFor can return true for scale products.
     */
    private ServiceConnection scaleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ScaleService.LocalBinder scaleBinder = (ScaleService.LocalBinder) binder;
            scaleService = scaleBinder.getService();
            scaleBound = true;
            scaleBinding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scaleBound = false;
            scaleBinding = false;
        }
    };

    /**
     * LiveData observer for the sync-check work. Only finished states are handled, so ENQUEUED and
     * RUNNING updates are ignored and the progress dialog stays up until the work ends.
     */
    private void onCheckSyncFinished(WorkInfo workInfo) {
        if (workInfo != null && workInfo.getState().isFinished()) {
            // dismissing sync check dialog
            DialogFragment progressDialog = getSyncProgressDialog(false);
            if (progressDialog != null) {
                try {
                    progressDialog.dismissAllowingStateLoss();
                } catch (Exception e) {
                    Log.debugWithThrowable(
                            "CashRegisterActivity",
                            "Error dismissing dialog",
                            e
                    );
                }
            }
            // After success, the turn-off prompt appears only when the worker reports no server
            // response and sets the prompt flag; a received response is just logged. A CANCELLED
            // result falls through both branches and only closes the dialog.
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                Data outputData = workInfo.getOutputData();
                // Get the show_turn_off_sync_prompt flag from workInfo
                boolean showDialog = outputData.getBoolean(
                        "show_turn_off_sync_prompt", false
                );
                // Check if server response was received
                boolean responseReceived = outputData.getBoolean("server_response", false);
                boolean serverResponseReceived = outputData.getBoolean("server_response", false);
                if (responseReceived) {
                    Log.debug(
                            "CashRegisterActivity",
                            "Server response received: " + serverResponseReceived
                    );
                } else {
                    Log.debug(
                            "CashRegisterActivity",
                            "No server response received"
                    );
                    if (showDialog) {
                        showTurnOffSyncDialog();
                    }
                }
            } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                Data outputData = workInfo.getOutputData();
                String errorMessage = outputData.getString(
                        "error_message"
                );
                // Get the showTurnOffSyncDialog flag from workInfo
                boolean showTurnOffSyncDialog = outputData.getBoolean(
                        "show_turn_off_sync_prompt",
                        false
                );
                // The toast depends on the worker's error text containing this exact phrase. Other
                // failures are only logged, and the turn-off prompt is still shown when flagged.
                if (errorMessage != null && errorMessage.contains(
                        "No connection to server"
                )) {
                    Toast.makeText(
                            this,
                            getString(R.string.msg_no_connection_to_server),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                if (showTurnOffSyncDialog) {
                    showTurnOffSyncDialog();
                }
                Log.error(
                        "CashRegisterActivity",
                        "CheckSyncWorker failed: " + errorMessage
                );
            }
        }
    }


    /**
     * Reports whether this app's own process, matched by package name, has foreground importance;
     * onResume starts and binds the scale service only in that case. A null ActivityManager or
     * process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE
        );
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;
        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null invoice counts as editable; otherwise editability is whatever isStornable reports.
     */
    private boolean isInvoiceEditable(Invoice2 inv) {
        if (inv == null) {
            return true;
        } else {
            return inv.isStornable();
        }
    }

    /**
     * All three conditions must hold: the service is connected, it reports a scale attached, and
     * the product is flagged for weighing. Otherwise onDocumentChanged falls back to the default
     * quantity or the number pad.
     */
    private boolean isScaleAvailableFor(Product product) {
        return scaleService != null && scaleService.isScaleConnected() && product.scale;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Redraws the list and totals. It then enables the pay button only when a total exists and is
     * either non-zero or zero prices are allowed, so a total of 0.00 with zero prices disallowed
     * disables it. It must run on the UI thread, which refresh ensures.
     */
    private void updateView() {
        Log.debug(
                "UpdateMethod",
                "Running update() on UI thread"
        );
        // handle changes in invoice items
        if (adapter != null) adapter.notifyDataSetChanged();
        refreshTotals();
        // handle zero total price
        if (payButton != null && invoice != null) {
            boolean pavEnabled;
            if (invoice.totalAmountWithTax == null ||
                    (!AppSettings.isAllowZeroPrice() &&
                            invoice.totalAmountWithTax.equalTo(0))) {
                pavEnabled = false;
            } else {
                pavEnabled = true;
            }
            payButton.setEnabled(pavEnabled);
        }
    }

    /**
     * Used when reloadInvoice finds no invoice: it empties the list and disables paying.
     */
    private void clearInvoiceView() {
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        if (payButton != null) payButton.setEnabled(false);
    }

    /**
     * Replaces the adapter with a fresh one over the given items, so the list shows the reloaded
     * invoice rather than the previous item list.
     */
    private void bindItemAdapter(ArrayList<InvoiceItem> items) {
        adapter = new CartItemAdapter(
                this,
                R.layout.listitem_invoice,
                items,
                AppSettings.isWarehouseIndicateLow()
        );
        listView.setAdapter(adapter);
        refresh();
    }

    /**
     * Leaves editing: unchecks the list, shows the browse panel and sets the selection to none.
     */
    private void clearSelection() {
        clearItemSelection();
        switchPanel(0);
        selectedPosition = -1;
        selectItem(selectedPosition);
    }

    /**
     * Resets the "invoice_output_number" counter through InvoiceNumber. deleteInvoice calls this
     * before deleting, and a BillingException is only logged, so deletion continues.
     */
    private void revertInvoiceCounter() {
        try {
            InvoiceNumber.resetCounter("invoice_output_number");
        } catch (BillingException e) {
            Log.errorWithThrowable(
                    "CashRegisterActivity",
                    "Error reverting invoice counter",
                    e
            );
        }
    }


    /**
     * Posting defers the selection until the list has handled the adapter change, so the last
     * index refers to the row just added.
     */
    private void scrollToLastItem() {
        // Scroll list to bottom so that user can see added goods
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Checks the row of the given line and scrolls only when it lies outside the visible range.
     * For example, with rows 0–8 visible, position 12 scrolls and position 4 does not.
     * applyQuantityChange calls this after a default-quantity add.
     */
    private void selectAndScrollTo(InvoiceItem item) {
        int position = adapter.getPosition(item);
        selectItem(position);

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        if (position < firstVisible || position > lastVisible) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(position);
                }
            });
        }
    }

    /**
     * Wires list taps and the pay, clear and unfinished buttons; each view is null-checked because
     * the layout may lack some of them. It is called at the end of setupViews.
     */
    private void setupListeners() {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View itemView,
                        int position,
                        long id
                ) {
                    // Tapping the already selected row while the edit fragment is current switches
                    // back to browse. Any other valid tap selects the row and opens the edit panel
                    // through switchPanel(1), which reads selectedPosition.
                    if (position >= 0 && position < adapter.getCount()) {
                        if (currentFragment instanceof InvoiceEditFragment2
                                && selectedPosition == position) {
                            // If clicking on the already selected item, deselect it
                            clearItemSelection();
                            switchPanel(0); // Switch to browse mode
                            selectedPosition = -1;
                            selectItem(selectedPosition);
                        } else {
                            // Select the new item
                            selectedPosition = position;
                            if (getFragmentManager() != null) {
                                switchPanel(1); // Switch to edit mode
                            }
                        }
                    }
                }
            });
        }

        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishInvoice();
                }
            });
        }

        View clearButton = findViewById(R.id.clear_input_button);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSelection();
                }
            });
        }

        unfinishedButton = (Button) findViewById(R.id.unfinished_button);
        if (unfinishedButton != null) {
            unfinishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnfinishedInvoices(true);
                }
            });
        }
    }

    /**
     * Keeps selectedPosition consistent with the list: a valid index checks that row, and anything
     * else, including -1, clears all choices and stores -1. It does nothing before the adapter and
     * list exist.
     */
    private void selectItem(int position) {
        if (adapter == null || listView == null) {
            return;
        }
        if (position >= 0 && position < adapter.getCount()) {
            ViewHelper.setItemCheckedSafely(listView, position, true);
            selectedPosition = position;
        } else {
            listView.clearChoices();
            selectedPosition = -1;
        }
    }

    /**
     * Only informs the user; the invoice is not changed, and the dialog offers only a close
     * button.
     */
    private void showAmountLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_total_limit);
        builder.setNegativeButton(
                R.string.close,
                (dialog, id) -> CashRegisterActivity.dismissDialog(dialog, id)
        );
        builder.create().show();
    }

    /**
     * Pre-fills the pad with the quantity of the first invoice line holding this product, if that
     * quantity is above zero. The loop stops at the first matching line either way, so later lines
     * for the same product are not consulted. The answer arrives in onConfirm under the
     * "product_quantity" tag.
     */
    private void showQuantityDialog(Product product) {
        pendingProduct = product;
        Money quantity = null;
        // take the quantity of the first item with this product
        for (InvoiceItem item : invoice.getItems()) {
            if (!item.productId.equals(product.rowId)) continue;
            if (item.quantity != null && item.quantity.greaterThan(0)) {
                quantity = item.quantity;
            }
            break;
        }
        NumberPadDialogFragment.newInstance(
                quantity,
                !product.wholesale,
                product.productName,
                null
        ).show(getFragmentManager(), "product_quantity");
    }

    /**
     * Answers come back through onConfirm, which turns sync off and records the time, or through
     * onOtherChosen, which keeps it on; both are keyed by "tag_dialog_turn_off_sync".
     */
    private void showTurnOffSyncDialog() {
        ConfirmDialogFragment.newInstance(
                getString(R.string.msg_turn_sync_off_headline),
                getString(R.string.msg_turn_sync_off_body)

        ).setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no)).show(getFragmentManager(), "tag_dialog_turn_off_sync");
    }

    /**
     * Ignored in exclusive mode, where the screen is tied to one invoice; the chosen row comes
     * back through onInvoiceChosen. onCreate shows the chooser non-cancelable when more than one
     * invoice is unfinished.
     */
    private void showUnfinishedInvoices(boolean isCancelable) {
        if (exclusiveMode) return;
        DialogFragment dlg = InvoiceChooserDialog.newInstance(InvoiceType.INVOICE);
        dlg.setCancelable(isCancelable);
        dlg.show(getFragmentManager(), "getUnfinishedInvoices");
    }

    /**
     * Applies the same three guards as start, then launches for a result with request code 2 so
     * that the caller gets the outcome. Returns false when any guard fails, with a toast for the
     * last two checks.
     */
    public static boolean startForRequest(
            Activity activity,
            PantheonRequests req
    ) {
        if (!ViewHelper.checkResult(permission)) return false;
        if (CashRegister.findOpen() == null) {
            ViewHelper.showShortToast(R.string.msg_no_cash_register);
            return false;
        }
        if (Partner.getWarehousePartnerId() == null) {
            ViewHelper.showShortToast(R.string.msg_master_data_required);
            return false;
        }
        Intent intent = new Intent(
                activity.getApplicationContext(),
                CashRegisterActivity.class
        );
        intent.putExtra("PantheonRequest", req);
        activity.startActivityForResult(intent, 2);
        return true;
    }

    /**
     * Opens the register for normal use only when the user has the permission, a cash register is
     * open and the warehouse partner exists; onCreate then picks or creates the invoice.
     */
    public static boolean start(Context context) {
        if (!ViewHelper.checkResult(permission)) return false;
        if (CashRegister.findOpen() == null) {
            ViewHelper.showShortToast(R.string.msg_no_cash_register);
            return false;
        }
        if (Partner.getWarehousePartnerId() == null) {
            ViewHelper.showShortToast(R.string.msg_master_data_required);
            return false;
        }
        Intent intent = new Intent(
                context.getApplicationContext(),
                CashRegisterActivity.class
        );
        context.startActivity(intent);
        return true;
    }

    /**
     * Shows the sync progress dialog unless one with the shared tag is already up, then runs
     * CheckSyncWorker once with the given time limit. The observer is bound to this activity's
     * lifecycle, so updates stop reaching it once the activity is destroyed. The tag lets
     * cancelSyncCheck cancel the work.
     */
    private void scheduleSyncCheck(long timeSince) {
        // showing sync dialog for user to know there is sync check in background
        // ignoring synchronization dialog if it is already showing
        getSyncProgressDialog(true);
        Data inputData = new Data.Builder()
                .putLong("max_duration_milliseconds", timeSince)
                .build();
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckSyncWorker.class)
                .setInputData(inputData)
                .addTag("tag_check_sync_work")
                .build();
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(workRequest.getId())
                .observe(this, workInfo -> onCheckSyncFinished(workInfo));
        WorkManager.getInstance(this).enqueue(workRequest);
    }

    /**
     * Like start, but opens the given invoice in exclusive mode; onCreate finishes with a toast
     * when that id finds no invoice.
     */
    public static boolean startWithInvoice(
            Context context,
            Long invoiceId
    ) {
        if (!ViewHelper.checkResult(permission)) return false;
        if (CashRegister.findOpen() == null) {
            ViewHelper.showShortToast(R.string.msg_no_cash_register);
            return false;
        }
        if (Partner.getWarehousePartnerId() == null) {
            ViewHelper.showShortToast(R.string.msg_master_data_required);
            return false;
        }
        Intent intent = new Intent(
                context.getApplicationContext(),
                CashRegisterActivity.class
        );
        intent.putExtra("OpenInvoiceId", invoiceId);
        intent.putExtra("ExclusiveMode", true);
        context.startActivity(intent);
        return true;
    }

    /**
     * Request code 1 routes the result to onActivityResult, which reads back "isExternalRequest"
     * and "externalResult" from the returned intent. The external request is forwarded alongside
     * the invoice id.
     */
    private void openFinishInvoice() {
        Intent intent = new Intent(
                getApplicationContext(),
                FinishInvoiceActivity.class
        );
        intent.putExtra("invoiceId", invoice.rowId);
        intent.putExtra("externalRequest", externalRequest);
        startActivityForResult(intent, 1);
    }

    // start sync service
    private void startSync() {
        // Called from onResume only when sync is on and more than checkDurationMillis has passed
        // since it was switched off; data moves in both directions.
        SyncDataService.startSync(
                this,
                TransferDirection.BOTH
        );
    }

    /**
     * Called from onDestroy so that neither the sync-check work nor its dialog outlives the
     * screen; dismissal errors are logged at debug level and ignored.
     */
    private void cancelSyncCheck() {
        WorkManager.getInstance(this).cancelAllWorkByTag("tag_check_sync_work");
        DialogFragment progressDialog = getSyncProgressDialog(false);
        if (progressDialog != null) {
            try {
                progressDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.debugWithThrowable(
                        "CashRegisterActivity",
                        "Error dismissing dialog during cancel",
                        e
                );
            }
        }
    }

    /**
     * Shows totalAmountWithTax, or zero when it is missing, and a subtotal summed from each line's
     * getDiscountedOriginalPrice() times its quantity; lines of 2 × 3.50 and 1 × 1.00 give 8.00.
     * Because it runs on every refresh, the limit dialog reappears on each refresh while the total
     * stays too high.
     */
    private void updateTotals() {
        Invoice2 invoice = this.invoice;
        TextView subtotalView = findViewById(R.id.txt_total_subtotal);
        TextView totalView = findViewById(R.id.txt_total_amount);

        DecimalFormat twoDecimals = new DecimalFormat("##.##");
        twoDecimals.setMinimumFractionDigits(2);
        if (invoice == null || invoice.totalAmountWithTax == null) {
            if (totalView != null) {
                ViewHelper.setNumberTextWithDigits(totalView, totalView.getId(), Money.ZERO, 2);
            }
        } else if (totalView != null) {
            ViewHelper.setNumberTextWithDigits(totalView, totalView.getId(), invoice.totalAmountWithTax, 2);
        }
        // Only totals strictly greater than 999999.99 raise the warning; 999999.99 itself does
        // not.
        Money maxBill = new Money("999999.99");

        if (invoice != null && invoice.totalAmountWithTax != null && invoice.totalAmountWithTax.greaterThan(maxBill)) {
            showAmountLimitDialog();
        }

        if (invoice == null || subtotalView == null) {
            if (subtotalView != null) {
                ViewHelper.setNumberTextWithDigits(subtotalView, subtotalView.getId(), Money.ZERO, 2);
            }
        } else {
            Money amount = Money.ZERO;
            for (InvoiceItem item : invoice.getItems()) {
                Money per = item.quantity;
                amount = amount.add(item.getDiscountedOriginalPrice().multiply(per));
            }
            ViewHelper.setNumberTextWithDigits(subtotalView, subtotalView.getId(), amount, 2);
        }
    }

    /**
     * Sends the unit price to the scale, waits 150 ms on this thread's looper, then reads the last
     * reading. Only a stable, positive gross weight becomes a quantity, and anything else falls
     * back to the number pad. A failure to send the price is logged, and the reading still
     * proceeds.
     */
    private void weighAndAddProduct(Product product) {
        try {
            scaleService.sendValue(product.priceWithTax);
        } catch (IOException ioexc) {
            Log.errorWithThrowable("CashRegisterActivity", "error sending price to scale", ioexc);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScaleReading reading = scaleService.getLastReading();
                if (reading != null && reading.stable != null && reading.stable && reading.grossWeight != null && reading.grossWeight > 0) {
                    MeasureUnit unit = MeasureUnit.findById(product.measureId);
                    // The gross weight is divided by 1000 times the unit's quantity: 1500 with a
                    // unit quantity of 1 gives 1.5, and with 0.5 gives 3.0. Results under 0.001
                    // become 0, which applyQuantityChange ignores, and results over 100000 are
                    // capped at 99999.99.
                    Double x = reading.grossWeight / (1000.0 * unit.quantity.doubleValue());
                    if (x < 0.001) {
                        x = 0.0;
                    }
                    if (x > 100000) {
                        x = 99999.99;
                    }
                    applyQuantityChange(product, new Money(x.doubleValue()), null);
                }
                else showQuantityDialog(product);
            }
        }, 150);
    }

    /**
     * Wraps updateTotals so that a NullPointerException from missing views or line data is logged
     * instead of breaking the refresh.
     */
    private void refreshTotals() {
        try {
            updateTotals();
        } catch (NullPointerException e) {
            Log.error("UpdateMethod", "updateTotalsView() failed: " + e.getMessage());
        }
    }

    /**
     * The mode depends on which argument is non-null. qty sets the line's quantity, while
     * priceFixed adds product.defaultQuantity and is the amount taken back on a stock failure.
     * Both run in a DbSession transaction that is marked successful only when no BillingException
     * occurs. A qty of zero returns before any refresh, and with both arguments null only the
     * refresh runs.
     */
    private void applyQuantityChange(Product product, Money qty, Money priceFixed) {
        if (product == null || invoice == null) {
            return;
        }
        if (!ensureEditable(invoice)) {
            return;
        }
        if (qty != null) {
            if (qty.equalTo(Money.ZERO)) {
                return;
            }
            // simple set quantity and update item
            try {
                DbSession.beginTransaction2();
                // set quantity and merge with existing item if allowed
                InvoiceItem item = invoice.addOrSetProduct(product, qty, false);
                if (item != null) {
                    // check warehouse stock
                    if (!checkStockAvailable(product, Money.ZERO)) {
                        // revert quantity
                        invoice.addOrSetProduct(product, Money.ZERO, false);
                    } else {
                        // Only a line that passed the stock check is flagged dirty and saved here;
                        // a reverted line is left to addOrSetProduct.
                        item.dirty = true;
                        item.save();
                    }
                    // With this setting, the changed line is also echoed on the printer's display,
                    // looked up by product id.
                    if (AppSettings.isKosovoNonB2b()) showItemOnPrinterDisplay(product.rowId);
                }
                DbSession.markTransactionSuccessful();
            } catch (BillingException ex) {
                Log.errorWithThrowable("CashRegisterActivity", "error changing invoice item quantity", ex);
                ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
            } finally {
                DbSession.endTransaction2();
            }
        } else if (priceFixed != null) {
            try {
                DbSession.beginTransaction2();
                // add default quantity to existing item or create a new one
                InvoiceItem item = invoice.addOrMergeProduct(product, product.defaultQuantity, false);
                // The stock check uses zero extra quantity, so it tests what the invoice already
                // holds after the merge. If that fails, a check with the negated amount decides
                // between taking back just the added amount and zeroing the line. For example, a
                // line at 2 merged with a default of 1 becomes 3, and if stock allows the
                // reduction it returns to 2.
                Money computedQty = Money.ZERO;
                if (!checkStockAvailable(product, computedQty)) {
                    // try reverting the added quantity
                    if (checkStockAvailable(product, priceFixed.negate())) {
                        invoice.addOrSetProduct(product, item.quantity.subtract(priceFixed), false);
                    } else
                        invoice.addOrSetProduct(product, computedQty, false);
                }
                // The merged line is checked and scrolled into view whether or not its quantity
                // was reverted.
                selectAndScrollTo(item);
                DbSession.markTransactionSuccessful();
            } catch (BillingException ex) {
                Log.errorWithThrowable("CashRegisterActivity", "Error changing invoice item qty", ex);
                ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
            } finally {
                DbSession.endTransaction2();
            }
        }
        refresh();
    }

    /**
     * Creates and saves an unregistered CashDeposit for the entered amount, where empty input
     * counts as zero, attaches it to a new CashDepositRequest and registers it on the thread-pool
     * executor. onProgress shows progress meanwhile, and the outcome arrives in onTaskResult.
     */
    private void showCashDepositDialog() {
        final View v = View.inflate(this, R.layout.dlg_cash_deposit, null);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        CashRegisterActivity activity = CashRegisterActivity.this;
        v.findViewById(R.id.btn_cash_deposit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TextView amountText = v.findViewById(R.id.txt_cash_deposit_value);
                Money value = ViewHelper.readBigDecimal(v, R.id.txt_cash_deposit_value);
                CashDepositRequest invoice = new CashDepositRequest();
                cashDeposit = new CashDeposit();
                cashDeposit.cashDepositUid = Format.getNewUid();
                cashDeposit.amount = value == null ? Money.ZERO : value;
                cashDeposit.operation = "W";
                // The deposit's timestamp is copied from the header of the new request, so the
                // stored record and the request carry the same value.
                cashDeposit.dateTime = invoice.header.datumVrijeme;
                cashDeposit.deviceId = AppSettings.getPosDevice().rowId;
                cashDeposit.registered = false;
                cashDeposit.save();
                invoice.cashDeposit = cashDeposit;
                DepositRegisterTask task = new DepositRegisterTask(activity, true, CashRegisterActivity.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DepositTaskResult(invoice, null));
                dialog.dismiss();
            }
        });
        dialog.setView(v);
        dialog.show();
    }

    /**
     * Returns the journal check result for Montenegro and false everywhere else, so the journal
     * branch in finishInvoice can only be taken there.
     */
    private static boolean isJournalOk() {
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            return JournalManager.isJournalCheckPassed();
        } else {
            return false;
        }
    }

    /**
     * Parses the stored switch-off time with this fixed pattern; the setting must hold text in
     * exactly this form, or a ParseException reaches the caller. The elapsed milliseconds are
     * stored for onResume. For example, 45 minutes gives 2,700,000, which is above 1,800,000, so
     * sync is turned back on.
     */
    private void checkTimeSinceSyncOff() throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "dd.MM.yyyy'T'HH:mm:ss",
                Locale.US
        );
        Date date = formatter.parse(AppSettings.getTimeOffTurnOffSync());
        long disabledTime = (new Date()).getTime() - date.getTime();
        AppSettings.setTimeElapsedSinceSyncWasTurnedOff(disabledTime);
        // if sync was turned off for more than checkDurationMillis than turn sync back on
        if (disabledTime > checkDurationMillis) {
            AppSettings.setSyncTurnOff(false, true);
        }
    }

    /**
     * Stock is only consulted when AppSettings.isAlwaysEnabled() is true. NOT_ENOUGH_STOCK returns
     * false, with a message, only when negative stock is blocked. Every other outcome, and a
     * disabled check, returns true.
     */
    private boolean checkStockAvailable(Product product, Money qty) {
        if (AppSettings.isAlwaysEnabled()) {
            switch (WarehouseService.checkProductStock(product, qty, invoice)) {
                case NOT_ENOUGH_STOCK: {
                    if (AppSettings.isWarehouseBlockNegative()) {
                        ViewHelper.showShortMessage(
                                getString(R.string.msg_warehouse_no_stock)
                        );
                        return false;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * requestLayout makes the list redraw its rows without the checked state.
     */
    private void clearItemSelection() {
        listView.clearChoices();
        listView.requestLayout();
    }

    /**
     * A BillingException yields null after a toast, so callers must cope with null. Lombok's
     * SneakyThrows lets any other checked exception propagate without a throws clause.
     */
    @SneakyThrows
    private Invoice2 createInvoice() {
        Invoice2 result = null;
        try {
            result = JournalManager.createInvoice(InvoiceType.INVOICE);
        } catch (BillingException e) {
            ViewHelper.showShortToast(R.string.msg_no_cash_register);
        }
        return result;
    }

    /**
     * Runs after back has been handled. If any line's name equals the name of the product found by
     * the request's ident code, the whole invoice is deleted, which also finishes the screen.
     */
    private void discardExternalInvoiceIfMatch() {
        if (externalRequest == null) return;
        for (InvoiceItem item : invoice.getItems()) {
            if (item.productName.equals(
                    Product.findByCode(externalRequest.getIdentCode()).productName
            )) {
                deleteInvoice();
                return;
            }
        }
    }

    /**
     * Always reverts the output-number counter, but deletes only a saved invoice without zkiCode;
     * an invoice with zkiCode stays stored. Exclusive or external screens then finish, and
     * otherwise a fresh register is started in their place.
     */
    private void deleteInvoice() {
        Log.debug("CashRegisterActivity",
                "Delete invoice _m=" + invoice
        );
        revertInvoiceCounter();
        if (invoice != null && invoice.rowId != null && invoice.rowId > 0) {
            if (invoice.zkiCode == null) {
                invoice.deleteCascade(true);
                invoice = null;
            }
        }
        if (exclusiveMode || externalRequest != null) {
            finish();
        } else {
            Intent mainIntent = new Intent(getApplicationContext(), CashRegisterActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Used for external requests: it hides all panels through onFragmentChanged, removes the
     * search fragment and disables every view under the browse layout.
     */
    private void removeBrowseFragment() {
        if (browseFragment != null) {
            onFragmentChanged(browseFragment);
        }
        ViewHelper.setEnabledTree(findViewById(R.id.layout_invoice_browse), false);
    }

    /**
     * Runs on each resume for a saved invoice, keeping its uid and its MoveSubject uid apart from
     * other records. First, a uid shared with a paid, printed or numbered invoice is regenerated.
     * Next, the match from findByUidUpTo is compared. Finally, subject uids are regenerated when
     * another subject, or the other invoice's subject, already holds them.
     */
    private void refreshInvoiceUids() {
        if (invoice == null || invoice.rowId == null) {
            return;
        }
        String maybeDupInvoiceUid = invoice.invoiceUid;
        Invoice2 existingInvoice = invoice.get(maybeDupInvoiceUid);
        if (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId)) {
            if (existingInvoice.paid
                    || existingInvoice.printed
                    || (existingInvoice.invoiceNum != null && existingInvoice.invoiceNum > 0)) {
                // Each pass generates, looks up and then counts; the eleventh pass throws
                // IllegalStateException even if its uid was free, so at most 10 new uids are
                // tried.
                int attempts = 0;
                do {
                    invoice.invoiceUid = Format.getNewUid();
                    existingInvoice = invoice.get(invoice.invoiceUid);
                    if (++attempts > 10) {
                        throw new IllegalStateException(
                                "Failed to generate unique invoice_uid after 10 attempts."
                        );
                    }
                } while (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId));
            }
        }
        Invoice2 upInvoice = Invoice2.findByUidUpTo(invoice.invoiceUid, invoice.rowId);

        // For a paid invoice with a match from findByUidUpTo, an equal uid is replaced. An equal
        // invoice number swaps the current invoice for a newly created one and returns before any
        // subject checks. Unpaid invoices go through ensureUniqueInvoiceUid instead.
        if (invoice.paid && upInvoice != null) {
            if (invoice.invoiceUid.equals(upInvoice.invoiceUid)) {
                invoice.invoiceUid = Format.getNewUid();
            }
            Long current = invoice.invoiceNum;
            if (current != null && current.equals(upInvoice.invoiceNum)) {
                invoice = createInvoice();
                return;
            }
            if (invoice.getSubject() != null) {
                invoice.getSubject().uid = generateUniqueMoveUid();
            }
        } else {
            JournalManager.ensureUniqueInvoiceUid(invoice);
        }

        // Without an attached subject but with a partner, the subject stored for this invoice row
        // is checked. If another row holds the same uid, the subject gets a new uid, which is
        // saved only when the subject has a row id.
        MoveSubject subject = invoice.getSubject();
        if (subject == null && invoice.partnerId != null) {
            MoveSubject existingSubject = MoveSubject.findByInvoiceId(invoice.rowId);
            if (existingSubject != null && existingSubject.uid != null) {
                Entity conflictingEntity = MoveSubject.findByUid(existingSubject.uid);
                if (conflictingEntity != null &&
                        (existingSubject.rowId == null || !existingSubject.rowId.equals(conflictingEntity.rowId))) {
                    existingSubject.uid = generateUniqueMoveUid();
                    if (existingSubject.rowId != null) {
                        existingSubject.save();
                    }
                }
            }
        } else if (subject != null && subject.uid != null) {
            Entity conflictingSubject = MoveSubject.findByUid(subject.uid);
            if (conflictingSubject != null && (subject.rowId == null || !subject.rowId.equals(conflictingSubject.rowId))) {
                subject.uid = generateUniqueMoveUid();
                if (subject.rowId != null) {
                    subject.save();
                }
            }
        }
        // existingInvoice still points at a different invoice only when the regeneration loop did
        // not run; in that case, a subject uid equal to that invoice's subject uid is replaced.
        if (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId)) {
            MoveSubject existingSubject = existingInvoice.getSubject();
            subject = invoice.getSubject();
            if (existingSubject != null && existingSubject.uid != null && subject != null && subject.uid != null) {
                if (existingSubject.uid.equals(subject.uid)) {
                    subject.uid = generateUniqueMoveUid();
                    if (subject.rowId != null) {
                        subject.save();
                    }
                }
            }
        }
    }

    /**
     * Called by finishInvoice just before saving. Unlike refreshInvoiceUids, it creates a
     * MoveSubject for the partner when none exists, gives it a uid no other subject holds, and
     * attaches it to the invoice without saving it here. Existing subjects get a fresh uid on
     * conflict.
     */
    private void prepareInvoiceForFinish() {
        if (invoice == null || invoice.rowId == null) { // Ensure invoice is saved
            return;
        }

        // make sure the invoice uid is not used by another processed invoice
        String tempInvoiceUid = invoice.invoiceUid;
        Invoice2 existingInvoice = invoice.get(tempInvoiceUid);

        if (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId)) {
            if (existingInvoice.paid || existingInvoice.printed || (existingInvoice.invoiceNum != null && existingInvoice.invoiceNum > 0)) {
                // Uses the same bounded regeneration as refreshInvoiceUids: at most 10 new uids,
                // then IllegalStateException.
                int attempts = 0;
                do {
                    invoice.invoiceUid = Format.getNewUid();
                    tempInvoiceUid = invoice.invoiceUid;
                    existingInvoice = invoice.get(tempInvoiceUid);
                    if (++attempts > 10) {
                        throw new IllegalStateException("Failed to generate unique invoice_uid after 10 attempts.");
                    }
                } while (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId));
            }
        }

        // make sure the move subject has a unique uid
        MoveSubject sub = invoice.getSubject();
        if (sub == null && invoice.partnerId != null) {
            sub = MoveSubject.findByInvoiceId(invoice.rowId);
            if (sub == null) {
                // no subject yet, create one for the invoice partner
                Partner partner = Partner.findByPartnerId(invoice.partnerId);
                if (partner != null) {
                    sub = MoveSubject.create(invoice, partner);
                    if (sub.uid != null) {
                        if (MoveSubject.findByUid(sub.uid) != null) {
                            sub.uid = generateUniqueMoveUid();
                        }
                    } else {
                        sub.uid = generateUniqueMoveUid();
                    }
                    invoice.setSubject(sub);
                }
            } else {
                // A subject found by invoice id is a stored row, so it is saved as soon as its uid
                // changes.
                if (sub.uid != null) {
                    Entity existingSubjectByUid = MoveSubject.findByUid(sub.uid);
                    if (existingSubjectByUid != null && (sub.rowId == null || !sub.rowId.equals(existingSubjectByUid.rowId))) {
                        sub.uid = generateUniqueMoveUid();
                        sub.save();
                    }
                } else {
                    sub.uid = generateUniqueMoveUid();
                    sub.save();
                }
            }
        } else if (sub != null) {
            if (sub.uid != null) {
                Entity existingSubjectByUid = MoveSubject.findByUid(sub.uid);
                if (existingSubjectByUid != null && (sub.rowId == null || !sub.rowId.equals(existingSubjectByUid.rowId))) {
                    sub.uid = generateUniqueMoveUid();
                    if (sub.rowId != null) {
                        sub.save();
                    }
                }
            }
        }

        // A different invoice can still be referenced here only if it was neither paid, printed
        // nor numbered, because otherwise the loop above moved this invoice to a free uid.
        if (existingInvoice != null && !existingInvoice.rowId.equals(invoice.rowId)) {
            MoveSubject originalSubjectFromDb = existingInvoice.getSubject();
            MoveSubject currentSubjectInTransient = invoice.getSubject();

            if (originalSubjectFromDb != null && originalSubjectFromDb.uid != null &&
                    currentSubjectInTransient != null && currentSubjectInTransient.uid != null) {

                if (originalSubjectFromDb.uid.equals(currentSubjectInTransient.uid)) {
                    // the subject uid clashes with the subject of the other invoice
                    currentSubjectInTransient.uid = generateUniqueMoveUid();
                    if (currentSubjectInTransient.rowId != null) {
                        currentSubjectInTransient.save();
                    }
                }
            }
        }
    }

    /**
     * Drops the invoice reference after payment. Outside exclusive mode, the PIN setting decides
     * between logging the user out and opening a fresh register, and the screen finishes in every
     * case.
     */
    private void closeCurrentInvoice() {
        invoice = null;
        if (!exclusiveMode && AppSettings.isPinBillClose()) {
            SessionManager.logout();
        } else if (!exclusiveMode) {
            Intent mainIntent = new Intent(getApplicationContext(), CashRegisterActivity.class);
            startActivity(mainIntent);
        }
        finish();
    }

    /**
     * A non-editable invoice is opened through BillReviewActivity.start2 and this screen finishes.
     * Callers must return on false because the activity is ending.
     */
    private boolean ensureEditable(Invoice2 inv) {
        if (!isInvoiceEditable(inv)) {
            BillReviewActivity.start2(this, inv.rowId);
            finish();
            return false;
        }
        return true;
    }

    /**
     * Guards, in order: the invoice is editable; the journal check; the invoice is saved with a
     * total above zero, or at least zero when zero prices are allowed; and, without zero prices,
     * no line has a zero price or quantity. It then stamps the date, passes the invoice to the
     * billing strategy, settles uids and saves with retries before opening the payment screen.
     * Only the journal and line guards show a toast; the others return silently.
     */
    private void finishInvoice() {
        if (!ensureEditable(invoice)) {
            return;
        }
        if (isJournalOk()) {
            ViewHelper.showShortToastById(R.string.msg_journal_integrity);
            return;
        }
        if (
                invoice != null
                        && invoice.rowId != null
                        && (invoice.totalAmountWithTax != null
                        && (AppSettings.isAllowZeroPrice()
                        ? invoice.totalAmountWithTax.greaterThanOrEqual(
                        Money.ZERO) : invoice.totalAmountWithTax.greaterThan(0)))
        ) {
            if (!AppSettings.isAllowZeroPrice()) {
                for (InvoiceItem i : invoice.getItems()) {
                    // With zero prices disallowed, a single line at price 0 or quantity 0 stops
                    // finishing.
                    if (i.price.equalTo(0) || i.quantity.equalTo(0)) {
                        ViewHelper.showShortToast(R.string.msg_process_all_items);
                        return;
                    }
                }
            }
            invoice.invoiceDate = new Date();
            InvoiceHandler handler = BillingFactory.createBillingStrategy();
            handler.onDocumentChanged(invoice, true);
            prepareInvoiceForFinish();
            boolean saved = false;
            int attempts = 0;
            // saving invoice
            while (!saved && attempts < 5) {
                try {
                    invoice.saveInTransaction();
                    saved = true;
                } catch (SQLiteException dbEx) {
                    String msg = dbEx.getMessage();
                    if (msg == null || (!msg.contains("UNIQUE constraint failed")
                            && !msg.contains("unique constraint")
                            && !msg.contains("ak_tRA_Move"))) {
                        throw dbEx;
                    }
                    JournalManager
                            .ensureUniqueInvoiceUid(
                                    invoice
                            );
                } catch (RuntimeException rex) {
                    String msg = rex.getMessage();
                    if (msg != null && (msg.contains(
                            "UNIQUE"
                    ) || msg.contains(
                            "unique"
                    ))) {
                        invoice.invoiceUid = Format.getNewUid();
                        JournalManager.ensureUniqueInvoiceUid(invoice);
                    } else {
                        throw rex;
                    }
                }
                attempts++;
            }
            // After five collisions the user sees a database error, and the invoice stays on
            // screen unsaved.
            if (!saved) {
                ViewHelper.showShortToastById(R.string.err_db_update);
                return;
            }
            clearItemSelection();
            openFinishInvoice();
        }
    }

    // Generates a MoveSubject uid that is not used yet
    private String generateUniqueMoveUid() {
        // The counter is checked before the lookup, so 10 uids are tested and the eleventh
        // generation throws.
        String uid;
        int attempts = 0;
        do {
            uid = Format.getNewUid();
            if (++attempts > 10) {
                throw new IllegalStateException("Failed to generate unique UID for MoveSubject after 10 attempts.");
            }
        } while (MoveSubject.findByUid(uid) != null);
        return uid;
    }


    /**
     * Stores the changed line through updateItem, redraws, and on that setting shows the line on
     * the printer display. onCreate also calls it directly for external requests.
     */
    @Override
    public void onPaymentAdded(InvoiceItem item) {
        if (!ensureEditable(invoice)) {
            return;
        }
        invoice.updateItem(item, true);
        refresh();
        if (AppSettings.isKosovoNonB2b()) showItemOnPrinterDisplay(item.productId);
    }

    /**
     * Disables paying when a product detail is closed without being saved.
     */
    @Override
    public void closeDetail(Product entity) {
        Log.debug("CashRegisterActivity",
                "dynamic entity not saved"
        );
        payButton.setEnabled(false);
    }

    /**
     * Hides all three panel containers and removes the given fragment. currentFragment becomes
     * null, so the tap toggle in setupListeners no longer sees an edit fragment.
     */
    @Override
    public void onFragmentChanged(Fragment f) {
        browseView.setVisibility(View.GONE);
        itemEditView.setVisibility(View.GONE);
        addProductView.setVisibility(View.GONE);
        currentFragment = null;
        getFragmentManager().beginTransaction().remove(f).commit();
    }

    @Override
    public void onEntityUpdated(Product entity) {
        refresh();
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onEntitySaved(Product entity) {
        Log.debug("CashRegisterActivity",
                "dynamic entity saved"
        );
    }

    /**
     * Builds the list over the invoice's lines, or an empty list without an invoice, and restores
     * the checked row. The unfinished button shows the count when it exceeds 1, or when it is 1
     * and the current invoice is unsaved, since that invoice is then a different one. With a count
     * of 0 the button is disabled.
     */
    public void setupViews(Object source) {
        payButton = (Button) findViewById(R.id.btn_finish_invoice);
        ArrayList<InvoiceItem> items = invoice != null &&
                invoice.getItems() != null ?
                invoice.getItems() : new ArrayList<>();
        adapter = new CartItemAdapter(
                this,
                R.layout.listitem_invoice,
                items,
                AppSettings.isWarehouseIndicateLow()
        );
        listView = (ListView) findViewById(R.id.lv_invoiceitems);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        refresh();
        selectItem(selectedPosition);
        unfinishedButton = findViewById(R.id.unfinished_button);
        if (unfinishedButton != null) {
            if (invoiceCount > 0) {
                if (invoiceCount > 1) {
                    String text = String.valueOf(invoiceCount);
                    unfinishedButton.setText(text);
                } else if ((invoiceCount > 0) && (
                        invoice.rowId == null || invoice.rowId <= 0)) {
                    String text = String.valueOf(invoiceCount);
                    unfinishedButton.setText(text);
                }
            } else {
                unfinishedButton.setEnabled(false);
            }
        }
        setupListeners();
    }

    /**
     * Choosing the invoice that is already open does nothing; any other choice restarts the
     * activity with "OpenInvoiceId" so onCreate loads it.
     */
    @Override
    public void onInvoiceChosen(Long rowId) {
        if (invoice == null || !rowId.equals(invoice.rowId)) {
            finish();
            Intent mainIntent = new Intent(
                    getApplicationContext(),
                    CashRegisterActivity.class
            );
            mainIntent.putExtra("OpenInvoiceId", rowId);
            startActivity(mainIntent);
        }
    }

    /**
     * Can be called from any thread: on the main looper the update runs at once, and elsewhere it
     * is posted with runOnUiThread.
     */
    @Override
    public void refresh() {
        Runnable refreshTask = () -> {
            updateView();
        };

        boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());

        if (isMainThread) {
            refreshTask.run();
        } else {
            Log.debug(
                    "UpdateMethod",
                    "Running on background thread, switching to UI thread"
            );
            runOnUiThread(refreshTask);
        }
    }

    /**
     * Any answer other than confirm on the turn-off prompt keeps sync on.
     */
    @Override
    public void onOtherChosen(DialogFragment dialog) {
        if (!fiscalizationDialogTag.equals(dialog.getTag())
                && "tag_dialog_turn_off_sync".equals(dialog.getTag())) {
            AppSettings.setSyncTurnOff(false, true);
        }
    }

    /**
     * Panel 0 shows the search fragment. Panels 1 and 2 build a new InvoiceEditFragment2 or
     * InvoiceAddProductFragment for the line at selectedPosition, so that index must be valid
     * before choosing them. Each call replaces the fragment in its container and makes only that
     * container visible.
     */
    public void switchPanel(int which) {
        viewMode = which;
        if (which == 0) {
            currentFragment = browseFragment;
            browseView.setVisibility(View.VISIBLE);
            itemEditView.setVisibility(View.GONE);
            addProductView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().replace(R.id.container_invoice_tab, currentFragment).commit();
        } else if (which == 1) {
            InvoiceItem item = invoice.getItems().get(selectedPosition);
            currentFragment = editFragment =
                    InvoiceEditFragment2.newInstance(item.rowId);
            browseView.setVisibility(View.GONE);
            itemEditView.setVisibility(View.VISIBLE);
            addProductView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().replace(R.id.container_invoice_edit,
                    currentFragment).commit();
            // A bound scale feeds its readings to the edit fragment, which becomes the service's
            // listener.
            if (scaleService != null) {
                ((InvoiceEditFragment2) currentFragment).setScaleService(scaleService);
                scaleService.setListener((ScaleListener) currentFragment);
            }
        } else if (which == 2) {
            InvoiceItem item = invoice.getItems().get(selectedPosition);
            currentFragment = addProductFragment =
                    InvoiceAddProductFragment.newInstance(item.rowId);
            browseView.setVisibility(View.GONE);
            itemEditView.setVisibility(View.GONE);
            addProductView.setVisibility(View.VISIBLE);
            getFragmentManager().beginTransaction().replace(R.id.container_add_product, currentFragment).commit();
        }
    }

    /**
     * Sends the first line with this product id to the printer display: its name, and text with
     * the quantity rounded to a whole number, "x ", then the price rounded to cents. With no
     * matching line, both texts are empty. The printer call runs on a new thread, and its errors
     * are only logged.
     */
    public void showItemOnPrinterDisplay(long productId) {
        String item, price;
        item = price = "";
        Money finalQuantity, finalPrice;
        finalQuantity = finalPrice = null;
        for (InvoiceItem i : invoice.getItems()) {
            if (productId == i.productId) {
                item = i.productName;
                finalQuantity = i.quantity;
                finalPrice = i.priceWithTax;
                break;
            }
        }
        String quantityAndPrice = price;
        if (finalQuantity != null && finalPrice != null) {
            quantityAndPrice = finalQuantity.roundToInteger().toPlainString() + "x " +
                    finalPrice.roundToCents().toString();
        }
        final String itemName = item;
        final String itemText = quantityAndPrice;
        final PrinterManager printerManager = new PrinterManager();
        new Thread() {
            @Override
            public void run() {
                FiscalPrinter printer = printerManager.getPrinter();
                try {
                    printer.printLine(itemName, itemText);
                } catch (PrinterException e) {
                    Log.debugWithThrowable(
                            "CashRegisterActivity",
                            "Printer error displaying item on printer screen",
                            e
                    );
                }
            }
        }.start();
    }

    /**
     * Handles the result of DepositRegisterTask. Without a task exception, print and validation
     * errors, an error in the response, or a missing response are listed together in one dialog.
     * Only when none occurred is the deposit marked registered with the returned FCDCcode and
     * saved. A task exception just shows its message.
     */
    @Override
    public void onTaskResult(DepositTaskResult result) {
        // result.partner holds the deposit response; when it is null, the "no response" message is
        // added.
        FiskalME.Response response = result.partner;
        DialogFragment progressDialog = findProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        if (result.taskException == null) {
            ArrayList<CharSequence> messages =
                    new ArrayList<>();
            if (
                    result.printException != null ||
                            result.validationError != null
            ) {
                if (result.printException != null) {
                    result.printException.printStackTrace();
                    messages.add(result.printException.getMessage());
                }
                if (result.validationError != null) {
                    result.validationError.printStackTrace();
                    messages.add(result.validationError.getMessage());
                }
            }
            if (response != null) {
                if (response.greske != null) {
                    messages.add(
                            response.getGreska().porukaGreske
                    );
                }
            } else {
                messages.add(getString(R.string.msg_no_response));
            }
            if (!messages.isEmpty()) {
                CharSequence[] choices =
                        messages.toArray(
                                new CharSequence[messages.size()]
                        );
                AlertDialog.Builder ad =
                        new AlertDialog.Builder(this);
                ad.setTitle(R.string.err_during_deposit);
                ad.setItems(choices, null);
                ad.setPositiveButton(
                        R.string.close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                setResult(RESULT_OK);
                            }
                        });
                AlertDialog alertDialog = ad.create();
                alertDialog.show();
            } else {
                Log.debug("CashRegisterActivity",
                        "Cash deposite successfull"
                );
                CashDeposit deposit = result.invoice.cashDeposit;
                deposit.fiscalDocCode = result.partner.FCDCcode;
                deposit.registered = true;
                deposit.saveInTransaction();
                ViewHelper.showShortToast(R.string.msg_cash_deposit_complete);
            }
        } else {
            ViewHelper.showShortMessageCopy(
                    result.taskException.getMessage()
            );
        }
    }

    /**
     * Shown from onCreate when unsent invoices exist and a network is active; confirming opens
     * BillFiscalizeActivity for all unsent invoices.
     */
    public void showFiscalizationDialog() {
        ConfirmDialogFragment.newInstance(
                getString(R.string.msg_turn_sync_on_headline),
                getString(R.string.msg_turn_sync_on_body)
        )
                .setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .show(getFragmentManager(), fiscalizationDialogTag);
    }

    @Override
    public Invoice2 getInvoice() {
        return invoice;
    }

    /**
     * Creates the shared progress dialog if none is shown, then replaces its message with the
     * task's progress text.
     */
    @Override
    public void onProgress(String data) {
        ProgressDialogFragment progressDialog = findProgressDialog(true);
        if (progressDialog != null && progressDialog.getProgressDialog() != null) {
            progressDialog.getProgressDialog().setMessage(data);
        }
    }

    /**
     * Dispatches on the dialog tag: delete confirmation, number-pad quantity, fiscalization or
     * turning sync off. An empty pad entry becomes a null quantity, so applyQuantityChange only
     * refreshes, and the pending product is cleared either way.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if (dialog.getTag().equals("delete_dialog")) {
            deleteInvoice();
        } else if ("product_quantity".equals(dialog.getTag()) && pendingProduct != null) {
            NumberPadDialogFragment d = (NumberPadDialogFragment) dialog;
            Money enteredNumber = null;
            if (!TextUtils.isEmpty(d.getEnteredText())) {
                enteredNumber = new Money(d.getEnteredText());
            }
            applyQuantityChange(pendingProduct, enteredNumber, null);
            pendingProduct = null;
        } else if (fiscalizationDialogTag.equals(dialog.getTag())) {
            BillFiscalizeActivity.startForInvoices(this, Invoice2.findUnsentToTaxAuthority());
        } else if ("tag_dialog_turn_off_sync".equals(dialog.getTag())) {
            // Records when sync went off; checkTimeSinceSyncOff turns it back on once
            // checkDurationMillis has passed.
            AppSettings.setSyncTurnOff(true, true);
            AppSettings.setTimeOffTurnOffSync(new Date(), true);
        }
    }

    /**
     * Reloads the invoice by id and rebinds the list on the UI thread, so it may be called from a
     * background thread. A missing invoice clears the view, and any exception is logged and shown.
     */
    public void reloadInvoice(Long rowId) {
        try {
            invoice = Invoice2.findById(rowId);
            if (invoice == null) {
                runOnUiThread(
                        () -> clearInvoiceView()
                );
                return;
            }
            ArrayList<InvoiceItem> items =
                    invoice.getItems();
            runOnUiThread(
                    () -> {
                        bindItemAdapter(items);
                    }
            );
        } catch (Exception ex) {
            Log.errorWithThrowable(
                    "CashRegisterActivity",
                    "Error updating after delete",
                    ex
            );
            ViewHelper.showShortMessageCopy(ex.getMessage());
        }
    }

    /**
     * Request code 1 comes from the payment screen. RESULT_OK either closes the invoice or, for an
     * external request, passes "externalResult" back to this activity's caller and finishes. Any
     * other result reopens the register on a returned "invoice_id"; failing that, it redraws an
     * editable invoice, returning to the edit panel if it was open, or else closes. Other request
     * codes first check editability.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("isExternalRequest")) {
                    boolean isExternalRequest =
                            data.getBooleanExtra("isExternalRequest", false);
                    if (!isExternalRequest) {
                        closeCurrentInvoice();
                    } else {
                        PantheonResponse pantheonResponse = null;
                        if (data.hasExtra("externalResult")) {
                            pantheonResponse =
                                    (PantheonResponse)
                                            data.getSerializableExtra("externalResult");
                        }
                        Intent intent = new Intent();
                        intent.putExtra("externalResult", pantheonResponse);
                        // Inside this branch isExternalRequest is true, so the caller always
                        // receives RESULT_OK.
                        setResult(isExternalRequest ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                } else {
                    closeCurrentInvoice();
                }
            } else if (data != null && data.hasExtra("invoice_id")) {
                long invoiceId = data.getLongExtra("invoice_id", 0);
                Intent mainIntent =
                        new Intent(
                                getApplicationContext(),
                                CashRegisterActivity.class
                        );
                mainIntent.putExtra("OpenInvoiceId", invoiceId);
                startActivity(mainIntent);
                finish();
            } else if (isInvoiceEditable(invoice) && invoice != null) {
                refresh();
                if (currentFragment instanceof InvoiceEditFragment2) {
                    switchPanel(1);
                }
            } else {
                closeCurrentInvoice();
            }
        } else {
            if (!ensureEditable(invoice)) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The back press is handled first, and the external-request cleanup then runs on the finishing
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        discardExternalInvoiceIfMatch();
    }

    /**
     * Sets up the panels, then chooses the invoice. Saved state wins. Otherwise, exclusive mode
     * loads "OpenInvoiceId", while normal mode counts unfinished invoices, per user when PIN close
     * is on. It then handles "new_invoice", "OpenInvoiceId", an external request, exactly one
     * unfinished invoice (opened) or several (a non-cancelable chooser). With no invoice chosen, a
     * new one is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHelpUrl(
                fiscalService.getHelpUrl(
                        R.string.cash_register
                )
        );
        ViewHelper.checkResultOrFinish(permission, this);
        setContentView(R.layout.activity_invoice);
        browseView = findViewById(R.id.container_invoice_tab);
        itemEditView = findViewById(R.id.container_invoice_edit);
        addProductView = findViewById(R.id.container_add_product);
        // The search fragment is looked up by tag, then by container, and created only if both
        // fail, so a fragment restored by the FragmentManager is reused rather than added twice.
        browseFragment = getFragmentManager().findFragmentByTag("tag_invoice_browse");
        if (browseFragment == null) {
            browseFragment = getFragmentManager().findFragmentById(
                    R.id.container_invoice_tab
            );
        }
        if (browseFragment == null) {
            Log.debug("CashRegisterActivity", "invoiceBrowseFragment is null, creating new fragment and adding to manager");
            browseFragment = ProductSearchFragment.newInstance(1);
            getFragmentManager().beginTransaction().add(
                    R.id.container_invoice_tab,
                    browseFragment,
                    "tag_invoice_browse"
            ).commit();
        }
        if (savedInstanceState == null) {
            switchPanel(0);
            if (getIntent().getExtras() != null) {
                exclusiveMode =
                        getIntent().getExtras().getBoolean("ExclusiveMode", false);
            }
            if (exclusiveMode) {
                invoice = Invoice2.findById(
                        getIntent().getExtras().getLong("OpenInvoiceId")
                );
                if (invoice == null) {
                    ViewHelper.showShortToast(R.string.err_try_again);
                    finish();
                    return;
                }
            } else {
                Long currentUserId = AppSettings.isPinBillClose() ?
                        SessionManager.getCurrentUser().rowId : null;
                // Looking if there is any unfinished invoice
                invoiceCount = Invoice2.countFiltered(InvoiceType.INVOICE,
                        Boolean.FALSE, Boolean.FALSE, null, null, currentUserId);
                if (
                        getIntent().getExtras() != null &&
                                getIntent().getExtras().containsKey("new_invoice")
                ) {
                    // A "new_invoice" start raises the count by one and leaves invoice null, so a
                    // new invoice is created further down.
                    invoiceCount++;
                } else if (
                        getIntent().getExtras() != null &&
                                getIntent().getExtras().containsKey("OpenInvoiceId")
                ) {
                    invoice = Invoice2.findById(
                            getIntent().getExtras().getLong("OpenInvoiceId")
                    );
                    if (invoice == null) {
                        ViewHelper.showShortToast(R.string.err_try_again);
                        finish();
                        return;
                    }
                } else if (
                        getIntent().getExtras() != null &&
                                getIntent().getExtras().containsKey("PantheonRequest")
                ) {
                    externalRequest = (PantheonRequests)
                            getIntent().getExtras().getSerializable("PantheonRequest");
                    removeBrowseFragment();
                    exclusiveMode = true; // external request: only this invoice, the screen ends after it (guess)
                } else if (invoiceCount == 1) {
                    ArrayList<Invoice2> invoices;
                    if (AppSettings.isPinBillClose()) {
                        invoices = Invoice2.findUnpaidInvoicesByUser(SessionManager.getCurrentUser().rowId);
                    } else {
                        invoices = Invoice2.findUnpaidInvoices();
                    }
                    // With exactly one unfinished invoice it is opened directly; an empty result
                    // list leaves invoice null.
                    if (invoices.size() > 0) invoice = invoices.get(0);
                } else if (invoiceCount > 1) {
                    showUnfinishedInvoices(false);
                }
            }
        } else {
            if (savedInstanceState.containsKey("activated_position")) {
                selectItem(savedInstanceState.getInt("activated_position"));
            }
            if (savedInstanceState.containsKey("invoiceId")) {
                invoice = Invoice2.findById(savedInstanceState.getLong("invoiceId"));
            }
            if (savedInstanceState.containsKey("invoice_count")) {
                invoiceCount = savedInstanceState.getInt("invoice_count");
            }
            if (savedInstanceState.containsKey("product_add")) {
                pendingProduct = Product.loadById(savedInstanceState.getLong("product_add"));
            }
            exclusiveMode = savedInstanceState.getBoolean("ExclusiveMode", false);
        }
        // Every path that reaches this point without an invoice creates one here.
        if (invoice == null) {
            invoice = createInvoice();
        }
        // All lines are flagged dirty when the screen opens.
        for (InvoiceItem item : invoice.getItems()) {
            item.dirty = true;
        }
        // Setup listView and buttons
        setupViews(invoice);
        updateTotals();
        // reset selection
        clearItemSelection();
        // Fiscalization request if unfiscalized invoices
        Context context = PantheonRAApplication.getContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                );
        NetworkInfo activeNetworkInfo =
                connectivityManager.getActiveNetworkInfo();
        // The fiscalization prompt appears only in Montenegro, with invoices not yet sent to the
        // tax authority and an active network.
        if (AppSettings.getCountry() == Country.MONTENEGRO &&
                Invoice2.findUnsentToTaxAuthority().size() > 0 &&
                activeNetworkInfo != null) {
            showFiscalizationDialog();
        }
        if (externalRequest != null) {
            Product prd =
                    Product.findByCode(
                            externalRequest.getIdentCode()
                    );
            InvoiceHandler handler = BillingFactory.createBillingStrategy();
            if (prd != null) {
                onDocumentChanged(prd);
                for (InvoiceItem item : invoice.getItems()) {
                    if (item.productId.equals(prd.rowId)) {
                        // For an external request the product is added, then each matching line
                        // gets the requested amount. It also gets a discount: the request's
                        // percentage divided by 100 and clamped to 0..1, so 15 gives 0.15 and 120
                        // gives 1.
                        Money total = new Money(externalRequest.getAmount());
                        try {
                            handler.onItemChanged(item, total);
                            Money disc = new Money(externalRequest.getDiscountFactor()).dividePrecision(Money.ONE_HUNDRED);
                            if (disc.lessThan(0)) disc = Money.ZERO;
                            else if (disc.greaterThan(1)) disc = Money.ONE;
                            // Price after the discount, e.g. 10.00 at 0.15 gives 8.50. If that
                            // falls below originalPriceCommission, the discount is skipped and a
                            // warning naming that price is shown. Either way the line goes through
                            // onPaymentAdded, and the invoice goes straight to finishInvoice.
                            Money oldDisc = item.originalPriceWithTax.multiply(
                                    BigDecimal.ONE.subtract(disc)
                            );
                            if (item.originalPriceCommission != null
                                    && oldDisc.lessThan(
                                    item.originalPriceCommission)) {
                                ViewHelper.showLongMessage(
                                        getString(R.string.msg_external_request_discount_warning) +
                                                Format.localCurrency(item.originalPriceCommission) + "!"
                                );
                            } else {
                                handler.onItemUpdated(item, disc);
                            }
                            onPaymentAdded(item);
                        } catch (BillingException e) {
                            e.printStackTrace();
                            ViewHelper.showShortMessageCopy(
                                    getString(R.string.msg_total_exceeded)
                            );
                        }
                    }
                }
                finishInvoice();
            }
        }
        // On small screens the browse panel is forced and no line stays checked.
        if (!isLargeScreen()) {
            switchPanel(0);
            selectedPosition = -1;
            selectItem(selectedPosition);
        }
        // check if vat number and companyName ok
        CompanyVatCheck.launch(this);
        // changing background for currency label
        if (AppSettings.isInputPriceWithoutTax()) {
            findViewById(R.id.currency_retail_price).setBackgroundResource(R.color.background_light_green);
        }
        Country country = AppSettings.getCountry();
        // Montenegro installs with no stored switch-off time get the current time, so the
        // following block always runs there.
        if (country == Country.MONTENEGRO &&
                AppSettings.getTimeOffTurnOffSync() == null)
            AppSettings.setTimeOffTurnOffSync(new Date(), true);
        if (
                AppSettings.getCountry() == Country.MONTENEGRO
                        && AppSettings.getTimeOffTurnOffSync() != null
        ) {
            try {
                checkTimeSinceSyncOff();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Item ids handled by onOptionsItemSelected: 8 clears the selection and 18 lists unfinished
     * invoices (large screens only), 11 is the cash drawer or deposit, 1 closes the invoice and 10
     * deletes it. No items of its own are added for an external request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (externalRequest == null) {
            if (isLargeScreen()) {
                menu.add(Menu.NONE, 8, 1, R.string.invoice_clear)
                        .setIcon(R.drawable.ic_undo_white)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                if (!exclusiveMode) {
                    menu.add(Menu.NONE, 18, 1, R.string.unpaid_invoice)
                            .setIcon(R.drawable.ic_receipt_white)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
            if (AppSettings.isPrinterDrawerYn()) {
                menu.add(Menu.NONE, 11, 1, R.string.button_open_cash_drawer)
                        .setIcon(R.drawable.ic_crop_square_white)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            if (!exclusiveMode && AppSettings.getCountry() != Country.MONTENEGRO) {
                menu.add(Menu.NONE, 1, 2, R.string.close_invoice)
                        .setIcon(R.drawable.ic_arrow_back_white)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            menu.add(Menu.NONE, 10, 3, R.string.invoice_delete)
                    .setIcon(R.drawable.ic_delete_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Closes any progress dialog and cancels the sync-check work before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            DialogFragment df = (DialogFragment) fm.findFragmentByTag(progressDialogTag);
            if (df != null) {
                df.dismissAllowingStateLoss();
            }
        }
        cancelSyncCheck();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Parks a saved invoice and restarts with "new_invoice"; for an unsaved invoice the
            // item does nothing.
            case 1: {
                if (invoice != null && invoice.rowId != null && invoice.rowId > 0) {
                    finish();
                    Intent mainIntent;
                    mainIntent = new Intent(
                            getApplicationContext(),
                            CashRegisterActivity.class
                    );
                    mainIntent.putExtra("new_invoice", true);
                    startActivity(mainIntent);
                }
                return true;
            }
            // Only a saved invoice without zkiCode can be deleted, after confirmation through
            // "delete_dialog"; one with zkiCode shows an error instead.
            case 10: {
                if (
                        invoice != null
                                && invoice.rowId != null
                                && (invoice.rowId > 0 && invoice.zkiCode == null)
                ) {
                    ConfirmDialogFragment.newInstance(
                            null,
                            getString(R.string.msg_delete_unfinished)
                    ).show(getFragmentManager(), "delete_dialog");
                } else if (
                        invoice != null && invoice.zkiCode != null
                ) {
                    ViewHelper.showShortToast(R.string.err_cannot_delete);
                }
                return true;
            }
            // In Montenegro this item registers a cash deposit. Elsewhere it opens the drawer
            // through PrintController, unless isKosovoNonB2b is set, in which case nothing
            // happens.
            case 11: {
                if (AppSettings.getCountry() == Country.MONTENEGRO) {
                    showCashDepositDialog();
                } else if (!AppSettings.isKosovoNonB2b()) {
                    try {
                        PrintController printController = new PrintController();
                        printController.openDrawer();
                    } catch (Exception ex) {
                        Log.debugWithThrowable(
                                "CashRegisterActivity",
                                "Error opening drawer",
                                ex
                        );
                    }
                }
                return true;
            }
            case 18: {
                showUnfinishedInvoices(true);
                return true;
            }
            case 8: {
                clearSelection();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Unbinds and stops the scale service whenever a bind was made or is pending, and closes the
     * progress dialog. Unbind errors, such as a connection that was never registered, are logged
     * and ignored.
     */
    @Override
    protected void onPause() {
        if (scaleBound || scaleBinding) {
            scaleBound = false;
            try {
                unbindService(scaleConnection);
                Intent intent = new Intent(this, ScaleService.class);
                stopService(intent);
            } catch (Exception ne) {
                Log.debugWithThrowable(
                        "CashRegisterActivity",
                        "nice going google.",
                        ne
                );
            }
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            ProgressDialogFragment progressDialog =
                    (ProgressDialogFragment) fm.findFragmentByTag(progressDialogTag);
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        }
        super.onPause();
    }

    /**
     * Order matters here. Editability is checked first, then a missing invoice ends the screen,
     * and only after that is the scale service started and bound, and only in the foreground. In
     * Montenegro a sync check runs on every resume, and sync starts when it is on and more than
     * checkDurationMillis have passed since it was switched off. A saved invoice finally has its
     * uids checked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!ensureEditable(invoice)) {
            return;
        }
        if (invoice == null) {
            finish();
            return;
        }
        if (isAppInForeground()) {
            Intent intent = new Intent(this, ScaleService.class);
            startService(intent);
            bindService(intent, scaleConnection, Context.BIND_AUTO_CREATE);
            scaleBinding = true;
        }
        if (AppSettings.getCountry() == Country.MONTENEGRO &&
                AppSettings.getTimeOffTurnOffSync() != null) {
            scheduleSyncCheck(checkDurationMillis);
            // turn on network sync when timeout passed
            if (!AppSettings.isSyncTurnOff() &&
                    AppSettings.getTimeElapsedSinceSyncWasTurnedOff() > checkDurationMillis) {
                startSync();
                syncRequested = false;
            }
        }
        if (invoice.rowId != null) {
            refreshInvoiceUids();
        }
    }

    /**
     * An unsaved invoice is stored as -1. The checked row is saved only when one is checked, and
     * the pending product by its row id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (invoice != null && invoice.rowId != null) {
            outState.putLong("invoiceId", invoice.rowId);
        } else {
            outState.putLong("invoiceId", -1L);
        }
        if (selectedPosition != -1) {
            outState.putInt("activated_position", selectedPosition);
        }
        if (pendingProduct != null) {
            outState.putLong("product_add", pendingProduct.rowId);
        }
        outState.putInt("invoice_count", invoiceCount);
        outState.putBoolean("ExclusiveMode", exclusiveMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The quantity is the barcode's primary amount, else the format's default quantity when above
     * zero, else 1; the secondary amount also goes to setProduct. A BillingException only prints
     * its stack trace and skips the refresh.
     */
    @Override
    public void onDocumentReady(ParsedBarcode parsedBarcode) {
        if (!ensureEditable(invoice)) {
            return;
        }
        Money qty = Money.ONE;
        if (parsedBarcode.primaryAmount != null) {
            qty = parsedBarcode.primaryAmount;
        } else if (parsedBarcode.format.defaultQuantity.greaterThan(0)) {
            qty = parsedBarcode.format.defaultQuantity;
        }
        try {
            invoice.setProduct(
                    parsedBarcode.format,
                    qty,
                    parsedBarcode.secondaryAmount,
                    true
            );
            refresh();
        } catch (BillingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a chosen product. A flagged scale product is weighed, a product with a default
     * quantity above zero is merged at that quantity, and any other opens the number pad. The
     * limit dialog check and the printer display follow every add.
     */
    @Override
    public void onDocumentChanged(Product product) {
        if (!ensureEditable(invoice)) {
            return;
        }
        if (isScaleAvailableFor(product)) {
            weighAndAddProduct(product);
        } else if (product.defaultQuantity.greaterThan(0)) {
            // add with default quantity and merge with last if allowed
            applyQuantityChange(product, null, product.defaultQuantity);
        } else {
            showQuantityDialog(product);
            scrollToLastItem();
        }
        refresh();
        // The invoice total is compared as Money, like updateTotals does: stripping both "," and "."
        // from the shown total multiplied it by 100, so the limit dialog came from 10,000.00.
        Money maxBill = new Money("999999.99");
        if (invoice != null && invoice.totalAmountWithTax != null && invoice.totalAmountWithTax.greaterThan(maxBill)) {
            showAmountLimitDialog();
        }
        // Reading a product to print on customer display
        if (AppSettings.isKosovoNonB2b()) showItemOnPrinterDisplay(product.rowId);
    }

    /**
     * Opens the add-product panel for the line at selectedPosition, so a row must be selected
     * first.
     */
    @Override
    public void onPaymentRemoved(InvoiceItem item) {
        if (!ensureEditable(invoice)) {
            return;
        }
        switchPanel(2);
    }

    /**
     * Returns null; this activity holds no product entity of its own.
     */
    @Override
    public Product getEntity() {
        return null;
    }

    /**
     * Returns the dialog under the shared tag, creating one with the default processing text only
     * when asked. Returns null when there is no FragmentManager, or when nothing is shown and
     * creation was not requested.
     */
    public ProgressDialogFragment findProgressDialog(boolean createIfNotVisible) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        }
        ProgressDialogFragment progressDialog =
                (ProgressDialogFragment) fm.findFragmentByTag(progressDialogTag);
        if (progressDialog == null && createIfNotVisible) {
            progressDialog =
                    ProgressDialogFragment.newInstance(
                            getString(R.string.label_processing_default),
                            null,
                            false
                    );
            progressDialog.show(fm, progressDialogTag);
        }
        return progressDialog;
    }

    // display for specific case to differentiate from others
    public ProgressDialogFragment getSyncProgressDialog(boolean createIfNotVisible) {
        // Uses the same lookup as findProgressDialog and differs only in the texts of a newly made
        // dialog. Because the tag is shared, an already showing deposit progress dialog is
        // returned and reused for the sync check.
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        }
        ProgressDialogFragment progressDialog =
                (ProgressDialogFragment) fm.findFragmentByTag(progressDialogTag);
        if (progressDialog == null && createIfNotVisible) {
            progressDialog =
                    ProgressDialogFragment.newInstance(
                            getString(R.string.msg_id_f),
                            getString(R.string.msg_id_a),
                            false
                    );
            progressDialog.show(fm, progressDialogTag);
        }
        return progressDialog;
    }
}
