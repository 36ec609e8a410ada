/*
 * Drives the screen that completes a cash-register invoice. It builds the form from a
 * FinishInvoiceViewModel, passes taps, dialog results and picked dates to that model, and receives
 * calls back from it to redraw amounts, payment rows and labels. Payment runs in a bound
 * PaymentService, whose progress and final StornoResult arrive through onProgress and onFinished;
 * those show errors, build a reply for an external caller and close the screen. Card payments on a
 * Montenegro Dorvovan terminal first go through a separate activity and a broadcast receiver that
 * supply the terminal's result map. A deposit path registers pending cash deposits and fiscalizes
 * invoices from the same day, while Paywiser payments and partner selection come back through
 * onActivityResult.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterType;
import app.ui.adapter.PaymentTypeAdapter;
import app.api.TransferDirection;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.dialog.ConfirmDialogFragment;
import app.dialog.DatePickerFragment;
import app.dialog.FullDialogListener;
import app.dialog.MessageDialogFragment;
import app.dialog.NumberPadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.invoice.DepositListener;
import app.invoice.DepositRegisterTask;
import app.invoice.DepositTaskResult;
import app.invoice.ProductResultCallback;
import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import eu.ralsaren.fiscalization.me.FiskalME;
import app.mode.LicenseManager;
import app.model.CashDeposit;
import app.model.Currency2;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.PaymentType;
import app.model.UserEntity;
import app.money.BillingException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.Money;
import paywiser.PaywiserClient;
import paywiser.PaywiserRequest;
import paywiser.PaywiserResult;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import eu.ralsaren.pantheonra.print.PrintConstants;
import app.printing.PrintController;
import app.report.InvoiceDocument;
import app.report.InvoiceReport;
import app.report.ReportBuilder;
import app.ui2.ResumableActivity;
import app.util.RetainedFragment;
import eu.ralsaren.pantheonra.util.Format;
import app.util.TextAnimator;
import app.util.ViewHelper;
import fiscal2.FiscalException;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishInvoiceActivity extends ResumableActivity implements FullDialogListener,
        DatePickerDialog.OnDateSetListener, TaskListener,
        InvoiceChooserDialog.InvoiceChosenListener, DepositListener, ProductResultCallback {

    /**
     * Intent-extra key under which the signal broadcast carries the terminal's field-to-value map;
     * SignalStrengthReceiver only accepts broadcasts that contain it.
     */
    public static String ELEMENT_VALUE_MAP_KEY = "ELEMENT_VALUE_MAP";

    /**
     * Set in onServiceConnected and cleared on disconnect or in unbindPaymentService, so every use
     * must expect null while the service is not bound.
     */
    private PaymentService.PaymentBinder paymentBinder;
    private FinishInvoiceViewModel viewModel;
    private ListView invoiceTypeList;
    private ListView itemList;
    /**
     * The PayTask started by startFiscalizationTask; taskRunning and taskDone decide whether a new
     * one may be started.
     */
    private PayTask syncTask;
    private boolean taskRunning;
    private boolean taskDone;
    /**
     * Reset to false after a sync is started in onFinished; nothing else shown here reads it.
     */
    boolean needsSync;
    /**
     * The last amount text passed to showAmount, sent as the "amount" extra to the card
     * transaction activity when the finish button takes the Dorvovan path.
     */
    private String amount;
    private SignalStrengthReceiver signalReceiver;
    /**
     * Terminal result map. SignalStrengthReceiver and onResult fill it, and onActivityResult reads
     * it for request code 11, so the broadcast has to arrive before that activity returns for its
     * fields to be printed.
     */
    private Map<String, String> transactionResult;

    /**
     * Fragment tags. onConfirm, onOtherChosen and onDateSet route dialog results by comparing the
     * returning fragment's tag to these, so a dialog shown under another tag is ignored there.
     */
    final String discountTag = "tag_discount";
    final String paymentDateTag = "tag_payment_date";
    final String deliveryDateTag = "tag_delivery_date";
    final String numDialTag = "tagNumdial";
    final String vkrDateTag = "tag_vkr_date";
    final String paragonDateTag = "tag_paragon_date";
    final String licenceWarningTag = "licence_warning";
    final String licenceWarningAltTag = "licence_warning";
    final String transactionDeclinedTag = "transaction_declined";
    final String paywiserWarningTag = "paywiser_warning";
    final String fiscalizationDialogTag = "tag_dialog_fiscalization";
    final String fiscalizationDepositDialogTag = "tag_dialog_fiscalization_with_deposit";
    /**
     * Package looked up by isPackageInstalled before a Paywiser payment is sent.
     */
    final String paywiserPackageName = "si.tortador.pwminipos";
    final String progressDialogTag = "progress_dialog";
    final String progressDialogDorvovanTag = "progress_dialog_dorvovan";

    /**
     * True between onStart and onStop; onFinished shows its alert dialogs only while this is set
     * and otherwise finishes directly.
     */
    private boolean started = false;
    /**
     * Set to true as soon as bindService is called, so unbindPaymentService calls unbindService at
     * most once per bind.
     */
    private boolean serviceBound = false;
    /**
     * Retained fragment that keeps the item being edited (key 110) across configuration changes;
     * it is filled in onSaveInstanceState and read back in onCreate.
     */
    private RetainedFragment stateFragment = null;
    /**
     * True only when the launching intent carried a non-null "externalRequest"; onFinished copies
     * it into the result intent.
     */
    private Boolean isExternalRequest = Boolean.FALSE;
    private PantheonRequests externalRequest = null;
    /**
     * Result returned from onStart when the invoice can no longer be edited; onFinished replaces
     * it with a new intent carrying the external response.
     */
    private Intent resultIntent = new Intent();


    /**
     * Summary for each invoice queued by loadInvoicesForDay, keyed by invoice row id and starting
     * as NOT_FISCALIZED.
     */
    HashMap<Long, Invoice2.InvoiceSummary> fiscalizationStates = new HashMap<Long, Invoice2.InvoiceSummary>();
    /**
     * Work queue for the deposit flow. loadInvoicesForDay fills it, findNextInvoice moves
     * pendingIndex through it, and runDepositFlow clears it and resets the index after each
     * deposit.
     */
    ArrayList<Invoice2.InvoiceSummary> pendingInvoices = new ArrayList<Invoice2.InvoiceSummary>();
    private int pendingIndex = 0;

    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000); onFinished compares it with the time
     * elapsed since sync was turned off.
     */
    long sessionTimeoutMillis = 1800000;
    /**
     * Read once when the activity object is created, so a printer-type change in settings only
     * takes effect on a new instance.
     */
    private PrinterType terminalType = AppSettings.getPrinterType();

    /**
     * Saves the invoice through the view model if it is still editable; any exception is logged,
     * so a failed save never interrupts the lifecycle callback that called this.
     */
    private void stopViewModel() {
        if (viewModel != null) {
            try {
                viewModel.saveIfEditable();
            } catch (Exception e) {
                Log.debugWithThrowable("FinishInvoiceActivity", "Error while stopping ViewModel", e);
            }
        }
    }

    /**
     * Must run after viewModel exists: refreshAll fills the adapters before they are attached to
     * the two lists, and every field below reads viewModel.invoice.
     */
    private void setupViews() {
        invoiceTypeList = (ListView) findViewById(R.id.invoiceTypeList);
        itemList = (ListView) findViewById(R.id.itemList);

        viewModel.refreshAll();
        // Without vet insurance the whole total row is hidden but keeps its space (INVISIBLE);
        // with it, only the hideable row is removed.
        if (!AppSettings.isVetInsuranceUse()) {
            LinearLayout row = (LinearLayout) findViewById(R.id.totalRow);
            row.setVisibility(View.INVISIBLE);
        } else {
            hideRow();
        }

        invoiceTypeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        invoiceTypeList.setAdapter(viewModel.getAdapter());

        itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        itemList.setAdapter(viewModel.getItemAdapter());

        if (viewModel.invoice != null) {
            Invoice2 inv = viewModel.invoice;
            MoveSubject p = inv.getSubject();
            // A subject on the invoice shows the payment layout with its text; a null subject
            // hides it via showPaymentType(null).
            if (p != null) {
                showPaymentType(p.toString());

                // Re-selects the partner only when the invoice has a partner and an order number
                // but no discount factor yet, presumably so the partner's data is applied once.
                if (inv.partnerId != null && inv.orderNumber != null && inv.discountFactor == null) {
                    viewModel.selectMove(inv.partnerId);
                }
            } else {
                showPaymentType(null);
            }
        }

        // Dates are formatted with the device's short date format; deliveryDate and paymentDate
        // are formatted without a null check, while vkrInvoiceDate is formatted only when present.
        ViewHelper.setTextInActivity(FinishInvoiceActivity.this, R.id.deliveryDate,
                DateFormat.getDateFormat(this).format(viewModel.invoice.deliveryDate));
        ViewHelper.setTextInActivity(this, R.id.paymentDate,
                DateFormat.getDateFormat(this).format(viewModel.invoice.paymentDate));
        ViewHelper.setTextInActivity(this, R.id.deliveryNoteNumber, viewModel.invoice.orderNumber);
        ViewHelper.setTextInActivity(this, R.id.deliveryAddress, viewModel.invoice.note);
        ViewHelper.setTextInActivity(this, R.id.paragonNumber, viewModel.invoice.paragonNumber);

        if (viewModel.invoice.vkrInvoiceDate != null) {
            ViewHelper.setTextInActivity(this, R.id.vkr_invoice_date, DateFormat.getDateFormat(this).format(viewModel.invoice.vkrInvoiceDate));
        }
        ViewHelper.setTextInActivity(this, R.id.vkr_org_unit, viewModel.invoice.vkrInvoiceNumber);
        ViewHelper.setTextInActivity(this, R.id.vkr_term, viewModel.invoice.vkrSetNumber);
        ViewHelper.setTextInActivity(this, R.id.vkr_bl, viewModel.invoice.vkrSerialNumber);

        // Double-print mode forces the special-print checkbox on and hides it, so launchPayment
        // always reads it as checked.
        if (AppSettings.isPrinterDoublePrint()) {
            ViewHelper.setCheckedInActivity(this, R.id.cbSpecialPrint, true);
            ViewHelper.setVisibilityInActivity(this, R.id.cbSpecialPrint, View.INVISIBLE);
        }
        if (AppSettings.isKosovoNonB2b()) {
            ViewHelper.setVisibilityInActivity(this, R.id.cbSpecialPrint, View.INVISIBLE);
        }
        ViewHelper.setVisibilityInActivity(this, R.id.vkr_layout, AppSettings.isVkrVisible() ? View.VISIBLE : View.GONE);
        ViewHelper.setVisibilityInActivity(this, R.id.vetInsurance, AppSettings.isVetInsuranceUse() ? View.VISIBLE : View.GONE);
        ViewHelper.setVisibilityInActivity(this, R.id.paragonLayout, AppSettings.isParagonVisible() ? View.VISIBLE : View.GONE);
    }

    private void startSync() {
        // Starts a two-way data sync through the sync service; onFinished calls this after every
        // completed payment that is not an error.
        SyncDataService.startSync(FinishInvoiceActivity.this, TransferDirection.BOTH);
    }

    /**
     * Does nothing on layouts without a side panel, which the menu and button handlers rely on.
     */
    private void toggleSidePanel() {
        if (findViewById(R.id.side_panel) != null) {
            setSidePanelOpen(!isSidePanelOpen());
        }
    }

    private void showInsuranceQuestion() {
        ConfirmDialogFragment.newInstance(
                        getString(R.string.msg_interested_vet),
                        getString(R.string.msg_interested_vet_explanation))
                .setPositiveText(getString(R.string.text_yes))
                .setNegativeText(getString(R.string.text_no))
                .show(getFragmentManager(), "tag_dialog_insurance_question");
    }

    /**
     * hasCardPayment runs first and on every call, so each check also updates the static flags it
     * sets, even when the country or terminal does not match. Example: a card payment with country
     * SERBIA returns false here but still leaves dorvovanEnabled true.
     */
    private boolean isDorvovanPaymentRequired() {
        return hasCardPayment(viewModel.invoice) &&
                AppSettings.getCountry() == Country.MONTENEGRO &&
                terminalType == PrinterType.DORVOVAN;
    }

    /**
     * Undoes onStart's binding in order: detach this listener, unbind the connection, then stop
     * the service only if the activity is finishing and no payment is running, so a payment in
     * progress survives leaving the screen.
     */
    private void unbindPaymentService() {
        try {
            if (paymentBinder != null) {
                paymentBinder.removeListener(this);
                paymentBinder = null;
            }

            if (serviceBound) {
                unbindService(paymentServiceConnection);
                serviceBound = false;
            }

            if (isFinishing() && !PaymentService.running) {
                Intent intent = new Intent(this, PaymentService.class);
                stopService(intent);
            }
        } catch (IllegalArgumentException e) {
            Log.warnWithThrowable("FinishInvoiceActivity", "Service cleanup warning", e);
        } catch (Exception e) {
            Log.errorWithThrowable("FinishInvoiceActivity", "Unexpected cleanup error", e);
        }
    }


    /**
     * Looks up the view and attaches the listener only if the current layout has it, since small
     * and large screen layouts contain different controls.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Payment rows are matched by the paymentTypeId of the InvoicePayment stored as each row's
     * tag; only the first match is removed and its list entry unchecked, then the remaining amount
     * is recalculated even when nothing matched.
     */
    public void removeInvoiceRow(Long paymentTypeId) {
        LinearLayout container = (LinearLayout) findViewById(R.id.invoiceRows);
        for (int i = 0; i < container.getChildCount(); i++) {
            InvoicePayment p = (InvoicePayment) container.getChildAt(i).getTag();
            if (paymentTypeId.equals(p.paymentTypeId)) {
                container.removeViewAt(i);
                setInvoiceChecked(p.paymentTypeId, false);
                break;
            }
        }
        viewModel.showRemaining();
    }

    /**
     * Wires every control to the view model. The document, partner, menu and side-panel buttons
     * exist only on small screens, and the large-screen equivalents are the menu items 18 to 21.
     */
    void setupListeners() {
        bindClick(R.id.right_drawer_toggle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSidePanel();
            }
        });

        if (!isLargeScreen()) {
            bindClick(R.id.btnDocuments, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InvoiceChooserDialog.newInstance(InvoiceType.INVOICE)
                            .show(getFragmentManager(), "tag_getUnfinishedInvoices");
                }
            });

            bindClick(R.id.payerName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PartnerActivity.startRegisterFromActivity(FinishInvoiceActivity.this);
                }
            });

            bindClick(R.id.menu_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSidePanel();
                }
            });

            bindClick(R.id.side_panel_toggle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateSidePanel();
                }
            });
        }

        invoiceTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The invoice-type list's adapter items are UserEntity objects; the chosen one is
                // passed to the view model with true as the second argument.
                UserEntity user = (UserEntity) invoiceTypeList.getAdapter().getItem(position);
                viewModel.setInvoiceType(user, true);
            }
        });

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PaymentType item = (PaymentType) itemList.getAdapter().getItem(position);
                viewModel.selectPaymentItem(item);
            }
        });

        bindClick(R.id.finishButton, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disables the button for 150 ms so a quick double tap cannot start two finishes;
                // the Handler posts the re-enable on the main thread.
                v.setEnabled(false);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 150);
                // For a card payment on a Montenegro Dorvovan terminal, the card transaction
                // activity runs first with the last shown amount, and finishing continues in
                // onActivityResult under request code 11; all other payments finish at once.
                if (isDorvovanPaymentRequired()) {

                    Intent intent = new Intent(FinishInvoiceActivity.this, TransactionInitiationActivity.class);
                    intent.putExtra("amount", amount);
                    intent.setAction("hr.belralio.pa.mstart.service.action.PROCESS_TRANSACTION");
                    startActivityForResult(intent, 11);
                } else {
                    viewModel.finish(false, null);
                }
            }
        });

        bindClick(R.id.summaryTotal2, insuranceClickListener);
        bindClick(R.id.summaryTotal, insuranceClickListener);
        bindClick(R.id.viewDiscount, discountClickListener);
        bindClick(R.id.viewDiscountSec, discountClickListener);

        bindClick(R.id.vkr_invoice_date, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinishInvoiceActivity ctx = FinishInvoiceActivity.this;
                Invoice2 inv = ctx.viewModel.invoice;

                // Opens a picker seeded with the current date. The fragment tag later lets
                // onDateSet tell which field the chosen date belongs to.
                DatePickerFragment fragment = DatePickerFragment.newInstance(inv.vkrInvoiceDate, null);
                fragment.show(ctx.getFragmentManager(), vkrDateTag);
            }
        });

        bindClick(R.id.deliveryDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinishInvoiceActivity ctx = FinishInvoiceActivity.this;
                Invoice2 inv = ctx.viewModel.invoice;
                DatePickerFragment fragment = DatePickerFragment.newInstance(inv.deliveryDate, null);
                fragment.show(ctx.getFragmentManager(), deliveryDateTag);
            }
        });

        bindClick(R.id.paymentDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinishInvoiceActivity ctx = FinishInvoiceActivity.this;
                Invoice2 inv = ctx.viewModel.invoice;
                DatePickerFragment fragment = DatePickerFragment.newInstance(inv.paymentDate, null);
                fragment.setMinDate2(inv.invoiceDate); // (guess) payment date not before the invoice date
                fragment.show(ctx.getFragmentManager(), paymentDateTag);
            }
        });
    }

    /**
     * Writes the number into both discount views and shows the break line only for a non-null
     * number.
     */
    public void showInvoiceNumber(String number) {
        ViewHelper.setTextInActivity(this, R.id.viewDiscount, number);
        ViewHelper.setTextInActivity(this, R.id.viewDiscountSec, number);
        ViewHelper.setVisibilityInActivity(this, R.id.breakLine, number != null ? View.VISIBLE : View.GONE);
    }

    public void showDescription(String description) {
        ViewHelper.setTextInActivity(this, R.id.summaryText, description);
    }

    /**
     * Writes the total into both total views; a null total hides the total row.
     */
    public void showTotal(String total) {
        ViewHelper.setTextInActivity(this, R.id.summaryTotal, total);
        ViewHelper.setTextInActivity(this, R.id.summaryTotal2, total);
        ViewHelper.setVisibilityInActivity(this, R.id.totalRow, total != null ? View.VISIBLE : View.GONE);
    }

    public void showSubtotal(String subtotal) {
        ViewHelper.setTextInActivity(this, R.id.summarySubtotal, subtotal);
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /**
     * Fills the two date labels with the strings the view model provides.
     */
    public void showDates(String date1, String date2) {
        ViewHelper.setTextInActivity(this, R.id.label_date, date1);
        ViewHelper.setTextInActivity(this, R.id.label_date2, date2);
    }

    /**
     * A null payer name hides the payment layout; the name view is optional in the layout, but the
     * layout's visibility is set either way.
     */
    public void showPaymentType(String payerName) {
        TextView nameView = (TextView) findViewById(R.id.payerName);
        if (nameView != null) {
            nameView.setText(payerName);
        }
        ViewHelper.setVisibilityInActivity(this, R.id.paymentLayout,
                payerName == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the shown text as well, because the finish button sends this exact string to the card
     * transaction activity.
     */
    public void showAmount(String amount) {
        ViewHelper.setTextInActivity(this, R.id.amount, amount);
        this.amount = amount;
    }

    /**
     * Only list rows currently attached to the view are searched, since ListView recycles row
     * views, so an item scrolled out of view is not marked here. The id is compared with each
     * holder's PaymentType rowId.
     */
    public void setInvoiceChecked(Long invoiceTypeId, boolean isChecked) {
        ListView list = (ListView) findViewById(R.id.itemList);
        for (int i = 0; i < list.getChildCount(); i++) {
            PaymentTypeAdapter.PaymentTypeViewHolder holder = (PaymentTypeAdapter.PaymentTypeViewHolder) list.getChildAt(i).getTag();
            if (invoiceTypeId.equals(holder.item.rowId)) {
                holder.setChecked(isChecked);
                viewModel.getItemAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * On small screens the side-panel toggle shows the chosen invoice number; the list's check
     * mark is updated on every screen size.
     */
    public void selectRow(String invoiceNumber, int checkedItemPosition) {
        if (!isLargeScreen()) {
            ViewHelper.setTextInActivity(this, R.id.side_panel_toggle, invoiceNumber);
        }
        invoiceTypeList.setItemChecked(checkedItemPosition, true);
    }

    /**
     * Choosing the invoice already open does nothing; any other id is returned to the caller as
     * "invoice_id" with RESULT_CANCELED, and this screen closes.
     */
    @Override
    public void onInvoiceChosen(Long id) {
        if (!id.equals(viewModel.invoice.rowId)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("invoice_id", id);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    public void showNote(String note) {
        ViewHelper.setTextInActivity(this, R.id.taxNote, note);
    }

    /**
     * Asks whether to fiscalize. Yes opens BillFiscalizeActivity for all unsent invoices in
     * onConfirm, and No goes to performFinish in onOtherChosen.
     */
    public void showFiscalizationDialog() {
        ConfirmDialogFragment.newInstance(getString(R.string.text_fiscalize_question),
                        getString(R.string.msg_fiscalization_warning))
                .setPositiveText(getString(R.string.text_yes))
                .setNegativeText(getString(R.string.text_no))
                .show(getFragmentManager(), fiscalizationDialogTag);
    }

    public void showMessageDialog(String title, String msg, String tag) {
        MessageDialogFragment.newInstance(title, msg).show(getFragmentManager(), tag);
    }

    /**
     * Only the two fiscalization questions react to the negative button; both carry on finishing
     * through performFinish with the arguments (false, false, null).
     */
    @Override
    public void onOtherChosen(DialogFragment dialog) {
        if (fiscalizationDialogTag.equals(dialog.getTag()) ||
                fiscalizationDepositDialogTag.equals(dialog.getTag())) {
            viewModel.performFinish(false, false, null);
        }
    }

    /**
     * Starts payment on the bound service with the invoice and the special-print checkbox state.
     * If the service is not connected yet, it retries once after 500 ms and then shows a financial
     * error message instead of waiting longer.
     */
    public void launchPayment(final Invoice2 invoice) {
        if (paymentBinder != null && paymentBinder.getService() != null) {
            paymentBinder.getService().startPayment(
                    new StornoResult(invoice,
                            ViewHelper.isCheckedInActivity(this, R.id.cbSpecialPrint)));
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paymentBinder != null && paymentBinder.getService() != null) {
                        paymentBinder.getService().startPayment(
                                new StornoResult(invoice,
                                        ViewHelper.isCheckedInActivity(FinishInvoiceActivity.this,
                                                R.id.cbSpecialPrint)));
                    } else
                        ViewHelper.showShortMessageCopy(getString(R.string.err_financial_error));
                }
            }, 500);
        }
    }

    /**
     * If the view model applies a partner discount itself, no dialog is shown; otherwise a number
     * pad for the discount percent opens, and its value returns through onConfirm under
     * discountTag.
     */
    private View.OnClickListener discountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewModel.applyPartnerDiscount())
                return;

            NumberPadDialogFragment.newInstance(viewModel.getDiscountPercent(),
                    true, getString(R.string.msg_enter_percent, "%"), null)
                    .show(getFragmentManager(), discountTag);
        }
    };

    /**
     * Number pad for the deposit percent; the entered text reaches setDepositPercent in onConfirm
     * under "tag_insurance_factor".
     */
    private View.OnClickListener insuranceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NumberPadDialogFragment.newInstance(
                            viewModel.getDepositPercent(), true,
                            getString(R.string.msg_enter_insurance_percent), null)
                    .show(getFragmentManager(), "tag_insurance_factor");
        }
    };

    /**
     * The right drawer opens along the panel's height in portrait and its width in landscape, and
     * any size above zero counts as open. Example: on a 1080×1920 portrait display it animates
     * between 0 and 960 px (half the height); on a 1920×1080 landscape display, between 0 and 640
     * px (a third of the width).
     */
    void animateSidePanel() {
        final View sidePanel = findViewById(R.id.right_drawer);
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        boolean wasOpen = isPortrait ? sidePanel.getLayoutParams().height > 0 :
                sidePanel.getLayoutParams().width > 0;

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int displayWidth = point.x;
        int displayHeight = point.y;

        int maxWidth = displayWidth / 3;
        int maxHeight = displayHeight / 2;

        int max = isPortrait ? maxHeight : maxWidth;
        ValueAnimator valueAnimator = wasOpen ? ValueAnimator.ofInt(max, 0) :
                ValueAnimator.ofInt(0, max);
        valueAnimator.setDuration(250);


        // Each animation frame writes the animated size into the layout params and asks for a new
        // layout; without requestLayout the new size would not be applied.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer closureValue = (Integer) animation.getAnimatedValue();
                if (isPortrait)
                    sidePanel.getLayoutParams().height = closureValue;
                else
                    sidePanel.getLayoutParams().width = closureValue;
                sidePanel.requestLayout();
            }
        });

        valueAnimator.start();
    }

    /**
     * Handles the outcome of a deposit registration. The progress dialog is closed first; a task
     * exception shows its message and closes the screen at once.
     */
    @Override
    public void onTaskResult(DepositTaskResult result) {
        FiskalME.Response response = result.partner;
        DialogFragment progressDialogFragment = getProgressDialog(false);
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }

        if (result.taskException != null) {
            ViewHelper.showShortMessageCopy(result.taskException.getMessage());
            finish();
            return;
        }

        // Print, validation and tax-authority errors are collected into one list. A null response
        // counts as a partner sync error, so success requires a response with no error list.
        List<String> taskResultMessages = new ArrayList<>();
        if (result.printException != null || result.validationError != null) {
            if (result.printException != null) {
                result.printException.printStackTrace();
                taskResultMessages.add(result.printException.getMessage());
            }
            if (result.validationError != null) {
                result.validationError.printStackTrace();
                taskResultMessages.add(result.validationError.getMessage());
            }
        }



        if (response != null) {
            if (response.greske != null)
            {
                taskResultMessages.add(response.getGreska().porukaGreske);
            }
        } else {
            taskResultMessages.add(getString(R.string.err_partner_sync));
        }

        // With any error, the messages are listed in a dialog whose OK returns RESULT_OK and
        // finishes; the deposit is not marked as registered in that case.
        if (!taskResultMessages.isEmpty()) {
            CharSequence[] items = taskResultMessages.toArray(new CharSequence[taskResultMessages.size()]);
            AlertDialog.Builder taskResultDlg = new AlertDialog.Builder(this);
            taskResultDlg.setTitle(R.string.msg_error_report);
            taskResultDlg.setItems(items, null);
            taskResultDlg.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FinishInvoiceActivity.this.setResult(RESULT_OK);
                    FinishInvoiceActivity.this.finish();
                }
            });
            AlertDialog dialog = taskResultDlg.create();
            dialog.show();
            TextView okText = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView cancelText = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (okText != null) {
                okText.setTextColor(Color.BLACK);
            }
            if (cancelText != null) {
                cancelText.setTextColor(Color.BLACK);
            }
        } else {
            // On success the deposit stores the fiscal document code from the response and is
            // flagged registered before being saved. Fiscalization is then broadcast, and the bill
            // fiscalization screen opens for the invoices still unsent.
            CashDeposit deposit = result.invoice.cashDeposit;
            deposit.fiscalDocCode = result.partner.FCDCcode;
            deposit.registered = true;
            deposit.saveInTransaction();

            ViewHelper.showShortToast(R.string.text_sent_successfully);
            finish();
            sendBroadcast(new Intent(FinishInvoiceActivity.this,
                    FiscalizationBroadcastReceiver.class));

            ArrayList<Invoice2> invoices = Invoice2.findUnsentToTaxAuthority();
            BillFiscalizeActivity.startForInvoices(FinishInvoiceActivity.this, invoices);
        }
    }

    /**
     * Any non-zero height counts as open, and a request for the current state returns without
     * animating. Otherwise the panel height animates over 250 ms between 0 and 700 dp converted to
     * pixels.
     */
    void setSidePanelOpen(boolean open) {
        final View sidePanel = findViewById(R.id.side_panel);
        if (sidePanel == null) {
            return;
        }

        boolean wasOpen = sidePanel.getLayoutParams().height != 0;

        if ((wasOpen && open) || (!wasOpen && !open)) return;

        int maxHeight = (int) ViewHelper.dpToPx(700, this);

        ValueAnimator valueAnimator = open ? ValueAnimator.ofInt(0, maxHeight) :
                ValueAnimator.ofInt(maxHeight, 0);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The view is looked up again on each frame and skipped if missing, so the
                // animation cannot fail once the layout no longer has the panel.
                View side = findViewById(R.id.side_panel);
                if (side != null) {
                    side.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    side.requestLayout();
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Connects this activity to PaymentService: on connect it registers as the task listener and,
     * if a payment is already running and no Dorvovan step applies, shows the progress dialog with
     * the service's last message.
     */
    private ServiceConnection paymentServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder paymentService) {
            paymentBinder = (PaymentService.PaymentBinder) paymentService;
            paymentBinder.addListener(FinishInvoiceActivity.this);
            if (PaymentService.running && !isDorvovanPaymentRequired()) {
                ProgressDialogFragment dlg = getProgressDialog(true);
                if (dlg != null && dlg.getProgressDialog() != null)
                    dlg.getProgressDialog()
                            .setMessage(paymentBinder.getService().getLastMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            paymentBinder = null;
        }
    };

    /**
     * Keeps one row per payment type. An existing row with the same paymentTypeId is reused,
     * otherwise a new row is inflated and tagged with the payment; either way its name and amount
     * are rewritten and the list item is checked.
     */
    public void addInvoiceRow(InvoicePayment payment, boolean pulse) {
        LinearLayout container = (LinearLayout) findViewById(R.id.invoiceRows);
        View row = null;

        for (int i = 0; i < container.getChildCount(); i++) {
            InvoicePayment p = (InvoicePayment) container.getChildAt(i).getTag();
            if (payment.paymentTypeId.equals(p.paymentTypeId)) {
                row = container.getChildAt(i);
                setInvoiceChecked(p.paymentTypeId, true);
                break;
            }
        }

        if (row == null) {
            row = getLayoutInflater().inflate(R.layout.invoice_payment_row, container, false);
            row.setTag(payment);
            setInvoiceChecked(payment.paymentTypeId, true);

            // The remove button's tag is its row and the row's tag is its payment, so the click
            // handler recovers the payment without searching the container.
            ImageButton removeButton = (ImageButton) row.findViewById(R.id.remove_row);
            removeButton.setTag(row);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View v = (View) view.getTag();
                    InvoicePayment ipt = (InvoicePayment) v.getTag();
                    viewModel.removeItem(ipt);
                }
            });

            container.addView(row);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
        }

        // The row is made focusable when it is created so that requestFocus can bring the changed
        // payment into view.
        row.requestFocus();

        ViewHelper.setTextById(row, R.id.invoice_payment_type_name, payment.paymentTypeName);
        ViewHelper.setTextById(row, R.id.invoice_amount,
                Format.localCurrency(payment.amount) + Currency2.getCurrencySymbol());

        // The pulse briefly animates both labels so the user sees which payment changed.
        if (pulse) {
            TextView paymentAmountLabel = (TextView) row.findViewById(R.id.invoice_amount);
            TextAnimator.pulse(paymentAmountLabel);
            TextView paymentMethodLabel = (TextView) row.findViewById(R.id.invoice_payment_type_name);
            TextAnimator.pulse(paymentMethodLabel);
        }

        viewModel.showRemaining();
    }

    /**
     * Returns null when the field is valid or missing from the layout, otherwise the error
     * message, which is also set on the field. Example with min 3 and max 10: "" gives the empty
     * error, "ab" the length error and "abcd" null.
     */
    public String validateField(int fieldId, int minLength, int maxLength,
                                int emptyErrorId, int lengthErrorId) {
        EditText field = (EditText) findViewById(fieldId);
        if (field != null) {
            field.setError(null);

            String value = field.getText().toString();

            if (TextUtils.isEmpty(value)) {
                field.setError(getString(emptyErrorId));
                return getString(emptyErrorId);
            } else if (value.length() < minLength || value.length() > maxLength) {
                field.setError(getString(lengthErrorId));
                return getString(lengthErrorId);
            }
        }

        return null;
    }

    /**
     * Sends a Paywiser payment only if its app is installed and the amount is at least 0.1. The
     * amount goes out in hundredths, so 12.34 becomes 1234. The built request is stored as the
     * payment number and saved before sending, and the outcome comes back through onActivityResult
     * case 1.
     */
    public void payByInvoice(Invoice2 invoice, InvoicePayment selectedPayment) {
        if (isPackageInstalled(paywiserPackageName)) {
            if (selectedPayment.amount.greaterThanOrEqual(new Money(0.1))) {
                PaywiserRequest paywiserRequest = new PaywiserRequest();
                paywiserRequest.setRequestId(Format.getNewUid());
                paywiserRequest.setOperation(1);
                paywiserRequest.setAmount(
                        selectedPayment.amount.multiply(Money.ONE_HUNDRED).intValue());
                paywiserRequest.setCurrency("EUR");
                paywiserRequest.setDescription("Payment by invoice: " + invoice.invoiceRef);
                selectedPayment.paymentNumber = paywiserRequest.build();
                selectedPayment.save();

                PaywiserClient.send(this, paywiserRequest);
            } else {
                showMessageDialog(getString(R.string.err_notifying),
                        getString(R.string.err_positive_amount), paywiserWarningTag);
            }
        } else {
            showMessageDialog(getString(R.string.err_notifying),
                    getString(R.string.err_paywiser_not_installed), paywiserWarningTag);
        }
    }

    /**
     * Returns true at the first payment whose type uses the CARD method. As a side effect it sets
     * the view model's dorvovanEnabled and the print controller's printDetails static flags to the
     * same answer, so callers change global print state.
     */
    public boolean hasCardPayment(Invoice2 invoice) {
        for (InvoicePayment payment : invoice.getPayments()) {
            if (PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.CARD) {
                FinishInvoiceViewModel.dorvovanEnabled = true;
                PrintController.printDetails = true;
                return true;
            }
        }
        FinishInvoiceViewModel.dorvovanEnabled = false;
        PrintController.printDetails = false;
        return false;
    }

    /**
     * Updates the progress text only while the dialog is actually showing; an empty message is
     * replaced with the standard wait text. With create set to true, this call also opens the
     * dialog if none exists.
     */
    @Override
    public void onProgress(String message) {
        ProgressDialogFragment dlg = getProgressDialog(true);
        if (dlg != null && dlg.getDialog() != null && dlg.getDialog().isShowing()) {
            ProgressDialog pd = dlg.getProgressDialog();
            if (pd != null) {
                pd.setMessage(TextUtils.isEmpty(message)
                        ? getString(R.string.text_wait) : message);
            }
        }
    }


    /**
     * The label shows the amount, then "difference" when diff is zero or more, or "paid" when it
     * is negative. Example: diff 0 gives "difference: 0". The tag argument goes into the dialog's
     * prompt text, while the fragment is always tagged numDialTag.
     */
    public void showAmountDialog(Money amount, Money totalAmount, String tag, Money diff) {
        String str = new StringBuilder(getString(R.string.text_amount,
                Currency2.getCurrencySymbol())).append(": ")
                .append(Format.localCurrency(amount)).toString();
        if (!diff.lessThan(0))
            str += (" " + getString(R.string.text_difference) + ": ");
        else
            str += (" " + getString(R.string.text_payed) + ": ");
        str += Format.localCurrency(diff);
        NumberPadDialogFragment frg = (NumberPadDialogFragment)
                getFragmentManager().findFragmentByTag(numDialTag);
        // A number pad already on screen (for example after rotation) is left in place, so a
        // second one is never stacked.
        if (frg == null)
            NumberPadDialogFragment.newInstance(totalAmount, true, tag, str)
                    .show(getFragmentManager(), numDialTag);
    }

    /**
     * Routes the positive answer of every dialog by its tag. The number-pad results go to the view
     * model as raw text, so parsing and range checks happen there.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if (numDialTag.equals(dialog.getTag())) {
            NumberPadDialogFragment frg = (NumberPadDialogFragment) dialog;
            String text = frg.getEnteredText();
            viewModel.applyItemAmount(text);
        } else if (discountTag.equals(dialog.getTag())) {
            NumberPadDialogFragment frg = (NumberPadDialogFragment) dialog;
            String text = frg.getEnteredText();
            viewModel.applyDiscountText(text);
        } else if ("tag_insurance_factor".equals(dialog.getTag())) {
            NumberPadDialogFragment frg = (NumberPadDialogFragment) dialog;
            String text = frg.getEnteredText();
            viewModel.setDepositPercent(text);
        } else if (fiscalizationDialogTag.equals(dialog.getTag())) {
            ArrayList<Invoice2> invoices = Invoice2.findUnsentToTaxAuthority();
            BillFiscalizeActivity.startForInvoices(this, invoices);
        } else if (fiscalizationDepositDialogTag.equals(dialog.getTag())) {
            fiscalizeWithDeposit();
        } else if ("tag_dialog_insurance_question".equals(dialog.getTag())) {
            setSidePanelOpen(true);
        }
    }

    /**
     * The getters below read the current text of on-screen fields for the view model. Go by the
     * view ids, since several return fields other than the one their name suggests.
     */
    public String getDescription() {
        return ViewHelper.readTextInActivity(this, R.id.summaryText);
    }

    public String getSubtitle() {
        return ViewHelper.readTextInActivity(this, R.id.summarySubtotal);
    }

    public String getDeliveryAddress() {
        return ViewHelper.readTextInActivity(this, R.id.deliveryAddress);
    }

    public String getPaymentNote() {
        return ViewHelper.readTextInActivity(this, R.id.deliveryNoteNumber);
    }

    public String getTaxNote() {
        return ViewHelper.readTextInActivity(this, R.id.paragonNumber);
    }

    /**
     * Returns the shown progress dialog, creating and showing one only when create is true; with
     * false it can return null.
     */
    public ProgressDialogFragment getProgressDialog(boolean create) {
        ProgressDialogFragment dlg = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag(progressDialogTag);

        if (dlg == null && create) {
            dlg = ProgressDialogFragment.newInstance(getString(R.string.loading), null, false);
            dlg.show(getFragmentManager(), progressDialogTag);
        }

        return dlg;
    }

    public String getFooter() {
        return ViewHelper.readTextInActivity(this, R.id.vkr_org_unit);
    }

    public String getFooterSecond() {
        return ViewHelper.readTextInActivity(this, R.id.vkr_bl);
    }

    // Request codes: 1 = Paywiser payment, 11 = card terminal transaction, 101 = partner selection
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Holds the partner id from a partner-selection result; it stays null when the result
        // carries no usable id.
        Long moveId = null;

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    PaywiserResult paywiserResult = PaywiserClient.parseResult(data);
                    // Status 3 is the only Paywiser status that finishes the invoice; any other
                    // status shows the returned message and leaves the invoice open.
                    if (paywiserResult.getStatus() == 3) {
                        viewModel.finish(true, null);
                    } else {
                        ViewHelper.showShortMessageCopy(paywiserResult.getMessage());
                    }
                }
                break;

            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    moveId = null;

                    // A missing "result" extra gives -1, which leaves moveId null, so
                    // selectMove(null) clears the partner. Example: extra 42 selects partner 42,
                    // no extra clears it.
                    long partnerId = data.getLongExtra("result", -1);
                    if (partnerId >= 0)
                        moveId = data.getLongExtra("result", -1);

                    viewModel.selectMove(moveId);
                }
                break;
        }

        // The card transaction activity has returned. If the terminal map already arrived, its
        // status is passed to finish and its fields are copied for printing; otherwise finish gets
        // a null status. Any exception is rethrown unchecked.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            try {
                String transactionStatus = null;
                if (transactionResult != null) {
                    transactionStatus = transactionResult.get("TRANSACTION_STATUS");
                    PrintConstants.amount = Format.localCurrency(viewModel.invoice.totalAmountWithTax);
                    storeTransactionResult(transactionResult);
                }
                viewModel.finish(false, transactionStatus);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Any non-zero height counts as open; a layout without a side panel reports closed.
     */
    private boolean isSidePanelOpen() {
        View side = findViewById(R.id.side_panel);
        return side != null && side.getLayoutParams().height != 0;
    }

    public void hideRow() {
        ViewHelper.setVisibilityInActivity(this, R.id.hideableRow, View.GONE);
    }

    /**
     * Back closes the side panel first and only leaves the screen when the panel is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (isSidePanelOpen()) {
            setSidePanelOpen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts PaymentService as a started service as well as binding to it later in onStart, so it
     * keeps running between bindings. The retained fragment must exist before the saved editing
     * item is read from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHelpUrlId(R.string.title_activity_invoices);
        setContentView(R.layout.invoice_summary);

        setHelpTarget(CashRegisterActivity.class);

        Intent serviceIntent = new Intent(this, PaymentService.class);
        startService(serviceIntent);
        stateFragment = RetainedFragment.getOrCreate(getFragmentManager(), true);

        long invoiceId;
        InvoicePayment ip = null;

        // A fresh launch takes the invoice id and optional external request from the intent; a
        // recreation takes the id from the saved state and the item being edited from key 110 of
        // the retained fragment.
        if (savedInstanceState == null) {
            invoiceId = getIntent().getExtras().getLong("invoiceId");
            if (getIntent().getExtras().containsKey("externalRequest")) {
                externalRequest = (PantheonRequests)
                        getIntent().getExtras().getSerializable("externalRequest");
                isExternalRequest = externalRequest != null;
            }
        } else {
            invoiceId = savedInstanceState.getLong("invoiceId");
            ip = (InvoicePayment) stateFragment.get(110);
        }

        viewModel = new FinishInvoiceViewModel(invoiceId, this);

        // An external request adds its payment type and amount straight to the invoice.
        if (isExternalRequest) {
            viewModel.addPayment(externalRequest.getPaymentType(),
                    new Money(externalRequest.getAmount()));
            setHelpVisible(true);
        }

        if (ip != null) {
            viewModel.setEditingItem(ip);
        }

        // An invoice that can no longer be edited closes the screen with RESULT_OK before any view
        // is set up.
        if (!viewModel.canEdit()) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        setupViews();

        // The insurance question is asked only on first creation, when vet insurance is in use and
        // the deposit percent is still zero; answering yes opens the side panel.
        if (savedInstanceState == null && AppSettings.isVetInsuranceUse() &&
                Money.ZERO.equalTo(viewModel.getDepositPercent())) {
            showInsuranceQuestion();
        }

        // The receiver is registered only when a Dorvovan card payment is pending. On API 33 and
        // up it is registered as not exported; below that, senders must hold the app's own SIGNAL
        // permission.
        if (isSignalReceiverNeeded()) {
            signalReceiver = new SignalStrengthReceiver(this);
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(signalReceiver, new IntentFilter("GET_SIGNAL_STRENGTH"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(signalReceiver, new IntentFilter("GET_SIGNAL_STRENGTH"), getPackageName() + ".permission.SIGNAL", null);
            }
        }
    }

    /**
     * Adds items only on large screens, which lack the small-screen buttons; ids 18 to 21 are
     * handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isLargeScreen()) {
            menu.add(0, 21, 1, R.string.text_preview_invoice)
                    .setIcon(R.drawable.ic_action_preview)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 18, 1, R.string.text_choose_invoice)
                    .setIcon(R.drawable.ic_action_view_list)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 19, 1, R.string.text_choose_partner)
                    .setIcon(R.drawable.ic_action_select_move)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, 20, 1, R.string.action_drawer_open)
                    .setIcon(R.drawable.ic_chevron_left_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The calendar keeps the current time of day and only takes year, month and day from the
        // picker, where month is zero-based as in Calendar.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, dayOfMonth);
        // The picker view's tag picks the field to update; it is compared with the same tags used
        // when the date fragments were shown.
        if (deliveryDateTag.equals(view.getTag())) {
            ViewHelper.setTextInActivity(this, R.id.deliveryDate,
                    DateFormat.getDateFormat(this).format(cal.getTime()));
            viewModel.setStartDate(cal.getTime());
        } else if (paymentDateTag.equals(view.getTag())) {
            ViewHelper.setTextInActivity(this, R.id.paymentDate,
                    DateFormat.getDateFormat(this).format(cal.getTime()));
            viewModel.setEndDate(cal.getTime());
        } else if (vkrDateTag.equals(view.getTag())) {
            ViewHelper.setTextInActivity(this, R.id.vkr_invoice_date,
                    DateFormat.getDateFormat(this).format(cal.getTime()));
            viewModel.setVkrInvoiceDate(cal.getTime());
        }
    }

    /**
     * For each pending deposit, reloads it by id, starts its registration on the thread pool and
     * then queues the invoices of that deposit's day for fiscalization. The registration task runs
     * alongside the invoice tasks, so nothing here waits for it.
     */
    private void runDepositFlow() throws BillingException, FiscalException {
        HashMap<Long, CashDeposit.EntityHolder> deposits = new HashMap<Long, CashDeposit.EntityHolder>();
        ArrayList<CashDeposit.EntityHolder> depositHolder = new ArrayList<CashDeposit.EntityHolder>();
        int index = 0;
        for (CashDeposit cd : CashDeposit.findPendingFiscal()) {
            cd = CashDeposit.findById(cd.rowId);
            CashDeposit.EntityHolder holder = new CashDeposit.EntityHolder(cd);
            depositHolder.add(holder);
            deposits.put(cd.rowId, holder);

            // Drains the holders added since the last pass; index only grows, so each deposit is
            // registered once.
            while (depositHolder.size() > index) {
                final int i = index++;
                final CashDeposit deposit = depositHolder.get(i).entity;
                CashDepositRequest request = new CashDepositRequest(deposit);

                DepositTaskResult input = new DepositTaskResult(request, null);

                DepositRegisterTask task = new DepositRegisterTask(this, false, this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DepositTaskResult[]{input});

                loadInvoicesForDay(deposit.dateTime);
                // Each call consumes at least one queued entry through findNextInvoice, so this
                // loop ends once the queue is used up.
                while (pendingInvoices.size() > pendingIndex) {
                    processInvoiceForDay(deposit.dateTime);
                }
                // Clearing the queue is needed because loadInvoicesForDay only fills an empty
                // queue; without it, the next deposit's day would never be loaded.
                pendingInvoices.clear();
                pendingIndex = 0;
            }
        }
    }

    /**
     * Adding zero to the time fields leaves them unchanged, so endDate is exactly one day after
     * day. Example: 5th 14:00 gives the 6th at 14:00. Any invoice returned by findNextInvoice
     * already falls in its narrower window, so every non-null result passes.
     */
    private void processInvoiceForDay(Date day) {
        Invoice2 i = findNextInvoice(day);

        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.SECOND, 0);
        cal.add(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 0);
        cal.add(Calendar.HOUR_OF_DAY, 0);
        Date endDate = cal.getTime();

        if (i != null && i.invoiceDate.getTime() >= day.getTime() && i.invoiceDate.getTime() < endDate.getTime()) {
            startFiscalizationTask(i);
        }
    }

    /**
     * Moves pendingIndex past each entry it looks at and returns the first invoice with no JIR
     * code dated from day up to the next midnight. Entries it skips are never looked at again, and
     * null means the queue is used up.
     */
    private Invoice2 findNextInvoice(Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date endDate = cal.getTime();

        while (pendingInvoices.size() > pendingIndex) {
            Invoice2.InvoiceSummary summary = pendingInvoices.get(pendingIndex++);
            Invoice2 i = summary.invoice;
            if (i.jirCode == null && i.invoiceDate.getTime() >= day.getTime()
                    && i.invoiceDate.getTime() < endDate.getTime()) {
                return i;
            }
        }

        return null;
    }

    /**
     * The window runs from the given moment to the following midnight. Example: a deposit on the
     * 5th at 14:00 selects invoices from 14:00 on the 5th up to 00:00 on the 6th, not the whole
     * day.
     */
    private void loadInvoicesForDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date endDate = cal.getTime();

        // Loads only when the queue is empty. Each unsent invoice is reloaded by id and kept only
        // if Fiskal accepts it for fiscalizing and it lies in the window.
        if (pendingInvoices.size() == 0) {
            ArrayList<Invoice2> invoices = Invoice2.findUnsentToTaxAuthority();
            if (invoices != null) {

                for (Invoice2 i : invoices) {
                    i = Invoice2.findById(i.rowId);

                    if (Fiskal.checkIfInvoiceForFiskalizing(i, null) &&
                            i.invoiceDate.getTime() >= date.getTime() &&
                            i.invoiceDate.getTime() < endDate.getTime()) {
                        Invoice2.InvoiceSummary summary = new Invoice2.InvoiceSummary(i,
                                Invoice2.FiscalStatus.NOT_FISCALIZED, null);
                        pendingInvoices.add(summary);
                        fiscalizationStates.put(i.rowId, summary);
                    }
                }
            }
        }
    }

    /**
     * Runs the deposit flow from the deposit fiscalization dialog. Billing and fiscal exceptions
     * are only printed, and the method returns true either way.
     */
    private boolean fiscalizeWithDeposit() {
        try {
            runDepositFlow();
        } catch (BillingException e) {
            e.printStackTrace();
        } catch (FiscalException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Receives the terminal's field map broadcast, stores it in transactionResult and also passes
     * it to the callback, which is this activity's onResult.
     */
    private class SignalStrengthReceiver extends BroadcastReceiver {

        private ProductResultCallback callback;

        public SignalStrengthReceiver(ProductResultCallback listener) {
            this.callback = listener;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only broadcasts with the GET_SIGNAL_STRENGTH action that carry the map under
            // ELEMENT_VALUE_MAP_KEY are accepted; the extra is cast unchecked to a string map.
            if (intent.getAction().equals("GET_SIGNAL_STRENGTH")) {
                if (extras != null && extras.containsKey(ELEMENT_VALUE_MAP_KEY)) {
                    transactionResult = (Map<String, String>) extras.getSerializable(ELEMENT_VALUE_MAP_KEY);
                    callback.onResult(transactionResult);
                }
            }
        }
    }

    /**
     * Asks the payment service to print the invoice only, with false as the second argument;
     * paymentBinder must be connected when the persist button is pressed.
     */
    private void persistInvoice(Invoice2 invoice, boolean keepOpen) {
        paymentBinder.getService().startPrintOnly(invoice, false);
    }

    /**
     * Copies terminal fields into the static PrintConstants used when printing. The transaction
     * number joins three fields as text, so shift "3", batch "12" and batch transaction "45" give
     * "31245". A missing key becomes the text "null" in joined or prefixed values.
     */
    public static void storeTransactionResult(Map<String, String> transactionResult) {
        PrintConstants.cardName = transactionResult.get("CARD_BRAND_NAME");
        PrintConstants.dateTransaction = transactionResult.get("TRANSACTION_DATE");
        PrintConstants.approvalNumber = transactionResult.get("AUTHORISATION_CODE");
        PrintConstants.transactionTime = transactionResult.get("TRANSACTION_TIME");
        PrintConstants.transactionNumber =
                transactionResult.get("SHIFT_NUMBER") +
                        transactionResult.get("BATCH_NUMBER") +
                        transactionResult.get("BATCH_TRANSACTION_NUMBER");
        PrintConstants.reference =
                transactionResult.get("RETRIEVAL_REFERENCE_NUMBER");
        PrintConstants.primaryAccNumber = transactionResult.get("PRIMARY_ACCOUNT_NUMBER_MASKED");
        PrintConstants.wayOfReadData = transactionResult.get("POS_ENTRY_MODE");
        PrintConstants.aidLabel = transactionResult.get("APPLICATION_LABEL");
        PrintConstants.aid = "AID:" + transactionResult.get("APPLICATION_IDENTIFIER_CARD");
        PrintConstants.tid = "TID:" + transactionResult.get("TID");
        PrintConstants.mid = "MID:" + transactionResult.get("MID");
        PrintConstants.expirationDate = transactionResult.get("EXPIRATION_DATE_MASKED");
    }

    /**
     * A new PayTask starts only when no task exists or none is marked running, and taskDone is
     * false. Tasks go to the serial executor with special print off.
     */
    private void startFiscalizationTask(Invoice2 invoice) {
        if (syncTask == null || !taskRunning) {
            if (!taskDone) {
                syncTask = new PayTask(1, this);
                syncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new StornoResult(invoice, false));
                taskRunning = true;
            }
        }
        // Each of the day's invoices gets its own PayTask; the serial executor runs them one after another.
        taskRunning = false;
    }

    /**
     * 18 opens the invoice chooser, 19 partner selection, 20 the right drawer animation and 21 the
     * side-panel toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 18:
                InvoiceChooserDialog.newInstance(InvoiceType.INVOICE)
                        .show(getFragmentManager(), "tag_getUnfinishedInvoices");
                return true;
            case 19:
                PartnerActivity.startRegisterFromActivity(FinishInvoiceActivity.this);
                return true;
            case 20:
                animateSidePanel();
                return true;
            case 21:
                toggleSidePanel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While the progress dialog is showing, the invoice is not saved on pause, so a payment in
     * progress is not overwritten.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isProgressShowing()) {
            stopViewModel();
        }
    }

    /**
     * Checks only whether the progress fragment exists, not whether its dialog is visible.
     */
    private boolean isProgressShowing() {
        return getFragmentManager().findFragmentByTag(progressDialogTag) != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The editing item goes into the retained fragment rather than the bundle; onCreate reads it
     * back under the same key 110.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("invoiceId", viewModel.invoice.rowId);

        if (viewModel.getEditingItem() != null)
            stateFragment.put(110, viewModel.getEditingItem());

        super.onSaveInstanceState(outState);
    }

    /**
     * The editable check is repeated here because the invoice may have been closed while the
     * screen was stopped. Binding happens on every start, and the progress dialog follows whether
     * a payment is running, except during the Dorvovan step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;

        if (!viewModel.canEdit()) {
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            return;
        }

        Intent intent = new Intent(this, PaymentService.class);
        bindService(intent, paymentServiceConnection, Context.BIND_IMPORTANT);
        serviceBound = true;

        if (PaymentService.running && !isDorvovanPaymentRequired()) {
            getProgressDialog(true);
        } else {
            DialogFragment progressDialog = getProgressDialog(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The country test is also made inside isDorvovanPaymentRequired, which likewise updates the
     * card-payment flags through hasCardPayment.
     */
    public boolean isSignalReceiverNeeded() {
        return AppSettings.getCountry() == Country.MONTENEGRO && isDorvovanPaymentRequired();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * started is cleared before unbinding so that late results skip the dialogs in onFinished.
     */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        unbindPaymentService();
    }

    /**
     * Called by SignalStrengthReceiver with the terminal map, which onActivityResult reads for
     * request code 11.
     */
    @Override
    public void onResult(Map<String, String> result) {
        this.transactionResult = result;
    }

    public String getExtra() {
        return ViewHelper.readTextInActivity(this, R.id.vkr_term);
    }

    public String getExtraSecond() {
        return ViewHelper.readTextInActivity(this, R.id.taxNote);
    }


    /**
     * Final payment callback from PaymentService. It renders the invoice text for the external
     * response, closes the progress dialog and then takes one of three branches: hard error,
     * finished with warnings, or clean success.
     */
    @Override
    public void onFinished(StornoResult result) {
        taskRunning = false;
        resultIntent = new Intent();
        PantheonResponse response = new PantheonResponse();
        resultIntent.putExtra("isExternalRequest", isExternalRequest);

        try {
            // Serbia uses InvoiceDocument and other countries use InvoiceReport to render the
            // text; a BillingException is only printed, leaving the response without invoice text.
            if (AppSettings.getCountry() == Country.SERBIA) {
                InvoiceDocument document = new InvoiceDocument(viewModel.invoice.rowId);
                ReportBuilder rb = new ReportBuilder(document.getFilename());
                document.print(rb);
                response.setInvoiceText(rb.getText());
            } else {
                InvoiceReport document = new InvoiceReport(viewModel.invoice.rowId);
                ReportBuilder rb = new ReportBuilder(document.getFilename());
                document.print(rb);
                response.setInvoiceText(rb.getText());
            }
        } catch (BillingException e) {
            e.printStackTrace();
        }


        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A hard error shows an alert and fills a FAILED response with code 100 only while the
        // screen is started; the screen stays open in this branch.
        if (result.error != null) {
            result.error.printStackTrace();

            if (started) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(R.string.text_fiscalization_error);
                dlg.setMessage(result.error.getMessage());
                dlg.setIcon(android.R.drawable.ic_dialog_alert);
                dlg.setPositiveButton(R.string.text_OK, null);
                AlertDialog adlg = dlg.create();
                adlg.show();
                adlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);

                response.setStatus("FAILED");
                response.setErrorCode(100);
                response.setErrorMsg(result.error.getMessage());
                resultIntent.putExtra("externalResult", response);
            }
        } else if (result.paymentInfo != null || result.fiscalError != null || result.rollback != null) {
            ArrayList<String> errors = new ArrayList<String>();
            if (result.paymentInfo != null) {
                result.paymentInfo.printStackTrace();
                errors.add(getString(R.string.err_payment_info) +
                        result.paymentInfo.getMessage());
            }
            if (result.fiscalError != null) {
                result.fiscalError.printStackTrace();
                errors.add(result.fiscalError.getMessage());
            }
            if (result.rollback != null) {
                result.rollback.printStackTrace();
                errors.add(result.rollback.getMessage());
            }

            CharSequence[] items = errors.toArray(new CharSequence[errors.size()]);

            response.setStatus("RESULT_OK");
            response.setErrorCode(200);
            StringBuilder errorMsg = new StringBuilder();
            for (CharSequence item : errors) {
                errorMsg.append(item).append("\n");
            }

            response.setErrorMsg(errorMsg.toString());
            resultIntent.putExtra("externalResult", response);

            if (started) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(R.string.text_summary_financial);
                dlg.setItems(items, null);
                dlg.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlicensed installs open the print preview before the result is returned
                        // and the screen closes.
                        if (!LicenseManager.isLicensedVersion())
                            startActivity(new Intent(FinishInvoiceActivity.this,
                                    PrintPreviewActivity.class));
                        FinishInvoiceActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        FinishInvoiceActivity.this.finish();
                    }
                });

                // The persist button appears only after a rollback on a licensed install whose
                // result is flagged success; it prints the invoice through persistInvoice.
                if (result.rollback != null && LicenseManager.isLicensedVersion() && result.success) {
                    dlg.setNeutralButton(R.string.text_invoice_persist,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    persistInvoice(result.invoice, result.keepOpen);
                                }
                            });
                }

                // The dialog cannot be dismissed with Back, so the result is returned only through
                // its buttons.
                dlg.setCancelable(false);
                AlertDialog adlg = dlg.create();
                adlg.show();
                adlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                adlg.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
            } else {
                if (!LicenseManager.isLicensedVersion())
                    startActivity(new Intent(this, PrintPreviewActivity.class));
                FinishInvoiceActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                FinishInvoiceActivity.this.finish();
            }

            // Both branches start a sync. The Montenegro check, with sync not turned off and more
            // than 30 minutes since it was turned off, only decides whether needsSync is reset.
            if (AppSettings.getCountry() == Country.MONTENEGRO &&
                    AppSettings.getTimeOffTurnOffSync() != null && !AppSettings.isSyncTurnOff() &&
                    AppSettings.getTimeElapsedSinceSyncWasTurnedOff() > sessionTimeoutMillis) {
                startSync();
                needsSync = false;
            } else {
                startSync();
            }
        } else {
            // Clean success attaches the response with no status set, returns RESULT_OK, closes
            // the screen and starts a sync the same way as the warning branch.
            resultIntent.putExtra("externalResult", response);
            if (!LicenseManager.isLicensedVersion())
                startActivity(new Intent(this, PrintPreviewActivity.class));
            FinishInvoiceActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            FinishInvoiceActivity.this.finish();
            if (AppSettings.getCountry() == Country.MONTENEGRO &&
                    AppSettings.getTimeOffTurnOffSync() != null && !AppSettings.isSyncTurnOff() &&
                    AppSettings.getTimeElapsedSinceSyncWasTurnedOff() > sessionTimeoutMillis) {
                startSync();
                needsSync = false;
            } else {
                startSync();
            }
        }
    }
}
