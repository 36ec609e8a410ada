/*
 * Edits the payment split of one stored invoice and applies the edits in the background. Callers
 * change a working list of payment copies through updatePaymentItem and addAmount, then call
 * startPayment. If that list differs from the saved payments, a worker thread checks the Moneta
 * service and the POS terminal, records an undo entry, cancels removed payments, submits new or
 * changed ones, recomputes change and saves the invoice. The worker reports progress and failure
 * as EventBus ProgressEvents, which the fragment shows in a progress dialog while it is started.
 * Completion reaches a PaymentListener, either the target fragment or the activity, and is held
 * until one is attached.
 */
package eu.ralsaren.pantheonra.view.bill;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.api.ApiClient;
import app.config.AppSettings;
import app.dialog.ProgressDialogFragment;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.MoveUndoEntity;
import app.model.PaymentType;
import app.money.Money;
import app.payment.FiscalSubmitter;
import app.payment.MonetaProcessor;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.Format;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TransactionListWs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillPaymentFragment extends Fragment {
    private ProgressDialogFragment progressDialog;
    private PaymentListener listener;
    private Invoice2 invoice;
    /**
     * Working copies of the saved payments, made by loadBill. The UI edits these while
     * invoice.getPayments() keeps the stored state until the worker reconciles the two lists.
     */
    private ArrayList<InvoicePayment> editedItems;
    /**
     * Non-null only while a completion notice is waiting for a listener; onAttach delivers it and
     * clears it.
     */
    private Boolean pendingNotify = null;

    /**
     * Loads the bill at once and also stores its id in the arguments, so onCreate can reload it if
     * the fragment is recreated without its fields.
     */
    public static BillPaymentFragment newInstance(long billId) {
        BillPaymentFragment fragment = new BillPaymentFragment();
        Bundle args = new Bundle();
        args.putLong("entity_id", billId);
        fragment.setArguments(args);
        fragment.loadBill(billId);
        return fragment;
    }

    /**
     * Null-safe field equality on amount, invoiceId and paymentTypeId only, so paymentNumber and
     * returnAmount play no part. An untouched copy from loadBill therefore matches its original. A
     * copy whose amount changed does not match, so the worker treats it as one removal plus one
     * addition.
     */
    private boolean isSamePayment(InvoicePayment lhs, InvoicePayment rhs) {
        if (lhs == rhs) return true;
        if (lhs.amount == null) {
            if (rhs.amount != null) return false;
        } else if (!lhs.amount.equals(rhs.amount)) return false;
        if (lhs.invoiceId == null) {
            if (rhs.invoiceId != null) return false;
        } else if (!lhs.invoiceId.equals(rhs.invoiceId)) return false;
        if (lhs.paymentTypeId == null) {
            return rhs.paymentTypeId == null;
        } else return lhs.paymentTypeId.equals(rhs.paymentTypeId);
    }

    /**
     * This class only ever passes true, once the saved payments match the edits: at once when
     * nothing changed, or after the worker finishes.
     */
    interface PaymentListener {
        void onPaymentStateChanged(boolean paymentStarted);
    }

    /**
     * If no listener is attached, for example while the retained fragment sits between activities,
     * the notice is kept in pendingNotify for onAttach.
     */
    private void notifyPaymentListener() {
        if (listener != null) {
            listener.onPaymentStateChanged(true);
        } else {
            pendingNotify = true;
        }
    }

    /**
     * Relays the terminal's hold and error display texts to the progress dialog; final responses
     * produce no message.
     */
    private IPosListener cardPaymentListener = new IPosListener() {
        @Override
        public void posMessage(PosResponse response) {
        }

        @Override
        public void posMessage(PosHold hold) {
            EventBus.getDefault().post(new ProgressEvent(hold.getDisplayMessage(), false, false));
        }

        @Override
        public void posMessage(PosError error) {
            EventBus.getDefault().post(new ProgressEvent(error.getDisplayMessage(), false, false));
        }
    };

    /**
     * Shows the token the customer must provide, appended to the prompt string from resources.
     */
    private MonetaProcessor.TokenCallback messageListener = new MonetaProcessor.TokenCallback() {
        @Override
        public void onToken(String token) {
            EventBus.getDefault().post(new ProgressEvent(PantheonRAApplication.getContext().getString(R.string.message_provide_token) + token, false, false));
        }
    };

    /**
     * Returns true unless Moneta is configured, which only happens for Slovenia with a payment
     * type matching the configured code. When it is configured, no network gives false even if no
     * payment uses Moneta. For the first Moneta payment, the stored paymentNumber, if any, must
     * parse as Moneta JSON, and a service built from the stored key store must return today's
     * transaction list. An exception gives false, a list gives true, and a null list moves on to
     * the next Moneta payment.
     */
    private boolean checkMonetaAvailable(ArrayList<InvoicePayment> payments) {
        PaymentType monetaPaymentType = null;
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            monetaPaymentType = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
        }
        TransactionListWs listTransactions = null;
        if (monetaPaymentType != null) {
            if (!ApiClient.isNetworkAvailable()) {
                return false;
            }
            for (InvoicePayment payment : payments) {
                PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
                if (paymentType.equals(monetaPaymentType)) {
                    String keyStorePass = AppSettings.getMonetaPass();
                    try {
                        if (payment.paymentNumber != null) {
                            // The parse result is unused; a malformed paymentNumber throws here
                            // and makes the check fail.
                            MonetaUtil.fromJson(new JSONObject(payment.paymentNumber));
                            MonetaService monetaService = new MonetaService(MonetaProcessor.loadKeyStore(keyStorePass), keyStorePass);
                            listTransactions = monetaService.GetTransactionList(AppSettings.getMonetaPin(), Format.localDate(new Date()));
                        } else {
                            MonetaService monetaService = new MonetaService(MonetaProcessor.loadKeyStore(keyStorePass), keyStorePass);
                            listTransactions = monetaService.GetTransactionList(AppSettings.getMonetaPin(), Format.localDate(new Date()));
                        }
                    } catch(Exception e) {
                        return false;
                    }
                    if (listTransactions != null) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The answer comes from the first card payment that is not Moneta. Its paymentNumber, if
     * present, must parse as CardPaymentInfo JSON, and the result is then whatever PosTerminalHelper
     * reports as available.
     */
    private boolean checkPosAvailable(ArrayList<InvoicePayment> payments) {
        PaymentType monetaPaymentType = null;
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            monetaPaymentType = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
        }
        // With the terminal disabled, or with no non-Moneta card payment in the list, the check
        // passes.
        if (AppSettings.isPosTerminalUse()) {
            for (InvoicePayment payment : payments) {
                PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
                if (!paymentType.equals(monetaPaymentType) && paymentType.paymentMethod == PaymentMethod.CARD) {
                    if (payment.paymentNumber != null) {
                        try {
                            InvoicePayment.CardPaymentInfo.fromJson(new JSONObject(payment.paymentNumber));
                        } catch(JSONException e) {
                            return false;
                        }
                    }
                    PosTerminalHelper fr = PosTerminalHelper.getInstance();
                    return fr.available;
                }
            }
        }
        return true;
    }

    private void showError(String message) {
        logAndShowError(message, message, null);
    }

    /**
     * Logs cause, with the stack trace when t is given, and posts text with dismissDelayed set, so
     * the dialog shows it and closes after three seconds. No done event follows, so the listener
     * is not notified of a failed run.
     */
    private void logAndShowError(String text, String cause, Throwable t) {
        if (t != null) {
            Log.errorWithThrowable("BillPaymentFragment", cause, t);
        } else {
            Log.error("BillPaymentFragment", cause);
        }
        ProgressEvent event = new ProgressEvent(text, false, true);
        EventBus.getDefault().post(event);
    }

    private void showErrorWithCause(String message, Throwable t) {
        logAndShowError(message, message, t);
    }

    /**
     * Used only as a Runnable, because startPayment wraps it in a fresh Thread. It runs every
     * network and database step off the main thread. It ends either with a sticky done event or,
     * on any failure, with an error event and an early return, which leaves any steps already
     * finished in place.
     */
    private Thread paymentThread = new Thread() {
        @Override
        public void run() {
            Log.debug("BillPaymentFragment", "Process payments thread start");

            // recalculate the change returned on the edited payments
            distributeChange(getEditedItems(), invoice.totalAmountWithTax);

            // check if services available
            boolean monetaAvailable = checkMonetaAvailable(getEditedItems());
            if (!monetaAvailable) {
                showError("Moneta service not available or transaction data corrupted");
                return;
            }
            // The saved payments are checked too, because removed ones must be cancelled through
            // the same services that new ones are submitted to.
            monetaAvailable = checkMonetaAvailable(invoice.getPayments());
            if (!monetaAvailable) {
                showError("Moneta service not available or transaction data corrupted");
                return;
            }
            boolean posAvailable = checkPosAvailable(getEditedItems());
            if (!posAvailable) {
                showError("Pos terminal not available or transaction data corrupted");
                return;
            }
            posAvailable = checkPosAvailable(invoice.getPayments());
            if (!posAvailable) {
                showError("Pos terminal not available or transaction data corrupted");
                return;
            }

            // save changes to changelog
            if (hasChanges()) {
                // The undo entry stores both lists as JSON arrays of name, code and net amount,
                // where net is the amount minus change. distributeChange has already run on the
                // edits, so their return amounts are current.
                MoveUndoEntity undo = new MoveUndoEntity(invoice.rowId, "payment", null, null);

                JSONArray oldItems = new JSONArray();
                for (InvoicePayment item : invoice.getPayments()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("PaymentTypeName", item.paymentTypeName);
                        json.put("PaymentTypeCode", PaymentType.findById(item.paymentTypeId).code);
                        Money amount = item.amount;
                        // Example: cash 60 with 10 returned is logged as 50.
                        if (item.returnAmount != null) amount = amount.subtract(item.returnAmount);
                        json.put("Amount", amount);
                    } catch (JSONException e) {
                        logAndShowError("Error saving changes to changelog", "Error creating payment changes", e);
                        return;
                    }
                    oldItems.put(json);
                }
                undo.oldValue = oldItems.toString();

                JSONArray newItems = new JSONArray();
                for (InvoicePayment item : getEditedItems()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("PaymentTypeName", item.paymentTypeName);
                        json.put("PaymentTypeCode", PaymentType.findById(item.paymentTypeId).code);
                        Money amount = item.amount;
                        if (item.returnAmount != null) amount = amount.subtract(item.returnAmount);
                        json.put("Amount", amount);
                    } catch (JSONException e) {
                        logAndShowError("Error saving changes to changelog", "Error creating payment changes", e);
                        return;
                    }
                    newItems.put(json);
                }
                undo.newValue = newItems.toString();

                // Saved before any payment is cancelled or submitted, so a later failure still
                // leaves this entry in place.
                undo.saveInTransaction();
            }

            // process payment types
            PaymentType monetaPaymentType = null;
            if (AppSettings.getCountry() == Country.SLOVENIA) {
                monetaPaymentType = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
            }

            // process payments that are removed
            ArrayList<InvoicePayment> changedItems = new ArrayList<>(getEditedItems());
            // changedItems starts as a copy of the edits, so matched entries can be removed
            // without altering editedItems.
            Iterator<InvoicePayment> it = invoice.getPayments().iterator();
            while(it.hasNext()) {
                InvoicePayment payment = it.next();
                boolean deletePayment = true;

                Iterator<InvoicePayment> itPay = changedItems.iterator();
                while(itPay.hasNext()) {
                    InvoicePayment itemPay = itPay.next();
                    // Matched items are removed from the working copy here, so after this loop it
                    // holds only added or modified payments, and the second loop submits only
                    // those.
                    if (isSamePayment(payment, itemPay)) {
                        deletePayment = false;
                        itPay.remove();
                        break;
                    }
                }
                // A saved payment with no field-equal edit is cancelled at its provider, deleted
                // from the database and dropped from the invoice list.
                if (deletePayment) {
                    if (monetaPaymentType != null && payment.paymentTypeId.equals(monetaPaymentType.rowId)) {
                        // moneta
                        try {
                            MonetaProcessor monetaProcessor = new MonetaProcessor();
                            monetaProcessor.cancelPayment(payment);
                        } catch (AppException e) {
                            logAndShowError(e.getMessage(), e.getMessage(), e);
                            return;
                        }
                    } else if (AppSettings.isPosTerminalUse() && PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.CARD &&
                            payment.paymentNumber != null) {
                        // POS cancellation
                        FiscalSubmitter processor = new FiscalSubmitter(cardPaymentListener);
                        // Card payments without a paymentNumber skip the terminal and are only
                        // deleted.
                        try {
                            processor.sendInvoice(payment);
                        } catch (AppException e) {
                            showErrorWithCause(e.getMessage(), e);
                            return;
                        }
                    }

                    // delete db
                    payment.deleteInTransaction();
                    // Removing through the iterator keeps the loop valid while the invoice list
                    // shrinks.
                    it.remove();
                }
            }

            // process modified or added payments
            for (InvoicePayment item : changedItems) {
                // Each remaining edit goes to Moneta or to the POS terminal when its type calls
                // for it; other methods go straight to invoice.updatePaymentType. A failure stops
                // the loop, so edits earlier in the list stay applied.
                if (monetaPaymentType != null && item.paymentTypeId.equals(monetaPaymentType.rowId)) {
                    // moneta
                    try {
                        MonetaProcessor monetaProcessor = new MonetaProcessor();
                        monetaProcessor.startPayment(item, messageListener);
                    } catch (AppException e) {
                        logAndShowError(e.getMessage(), e.getMessage(), e);
                        return;
                    }
                } else if (AppSettings.isPosTerminalUse() && PaymentType.findById(item.paymentTypeId).paymentMethod == PaymentMethod.CARD) {
                    // POS payment
                    FiscalSubmitter processor = new FiscalSubmitter(cardPaymentListener);
                    try {
                        processor.submitInvoice(item);
                    } catch (AppException e) {
                        showErrorWithCause(e.getMessage(), e);
                        return;
                    }
                }

                // update invoice
                invoice.updatePaymentType(item);
            }

            // update paid amount
            invoice.paidAmount = distributeChange(invoice.getPayments(), invoice.totalAmountWithTax);

            // paidAmount has just been set to the gross sum of the saved payments, change
            // included, as returned by distributeChange.
            invoice.save();

            // complete
            EventBus.getDefault().postSticky(new ProgressEvent(null, true, false));

            Log.debug("BillPaymentFragment", "Process payments thread end");
        }
    };

    /**
     * Clears every returnAmount and sums the amounts. When the sum exceeds tendered, the whole
     * excess is booked as change on the first cash payment. Example: a total of 50 with cash 40
     * and card 20 gives cash a returnAmount of 10, and the method returns 60, the gross sum.
     * Without a cash payment no change is recorded.
     */
    private Money distributeChange(ArrayList<InvoicePayment> payments, Money tendered) {
        Money paidWithGivenMethods = Money.ZERO;
        for (InvoicePayment payment : payments) {
            payment.returnAmount = null;
            paidWithGivenMethods = paidWithGivenMethods.add(payment.amount);
        }
        if (paidWithGivenMethods.greaterThan(tendered)) {
            for (InvoicePayment payment : payments) {
                if (PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.CASH) {
                    payment.returnAmount = paidWithGivenMethods.subtract(tendered);
                    break;
                }
            }
        }
        return paidWithGivenMethods;
    }

    /**
     * Compares net values per payment type rather than whole objects. Each saved payment is paired
     * with the first edit of the same type, and the pair counts as unchanged when their amounts
     * minus change differ by at most 0.003. Example: saved cash 60 with 10 returned against edited
     * cash 50 with no change gives 50 - 50 = 0, so no change. A saved payment whose type has no
     * edit counts as a change.
     */
    private boolean hasChanges() {
        if (invoice.getPayments().size() == 0 && (getEditedItems() == null || getEditedItems().size() == 0)) {
            return false;
        }

        // A different count is a change without any further comparison.
        if (invoice.getPayments().size() != getEditedItems().size()) {
            return true;
        }

        for (InvoicePayment payment : invoice.getPayments()) {
            boolean containsSamePayment = false;
            for (InvoicePayment itemPay : getEditedItems()) {
                if (payment.paymentTypeId.equals(itemPay.paymentTypeId)) {

                    // calculate real payment value
                    Money paymentVal = payment.amount;
                    if (payment.returnAmount != null) {
                        paymentVal = paymentVal.subtract(payment.returnAmount);
                    }
                    Money itemVal = itemPay.amount;
                    Money result = paymentVal.subtract(itemVal);
                    if (itemPay.returnAmount != null) {
                        result = result.add(itemPay.returnAmount);
                    }
                    if(Math.abs(result.doubleValue()) <= 0.003){
                        containsSamePayment = true;
                    }
                    break;
                }
            }
            if (containsSamePayment == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses InvoicePayment.equals for each saved payment rather than comparing net amounts per
     * type. startPayment relies on it to skip the worker when nothing changed.
     */
    private boolean isUnchanged() {
        if (invoice.getPayments().size() == 0 && (getEditedItems() == null || getEditedItems().size() == 0)) {
            return true;
        }

        if (invoice.getPayments().size() != getEditedItems().size()) {
            return false;
        }

        for (InvoicePayment payment : invoice.getPayments()) {
            boolean containsSamePayment = false;
            for (InvoicePayment itemPay : getEditedItems()) {
                if (payment.equals(itemPay)) {
                    containsSamePayment = true;
                    break;
                }
            }
            if (!containsSamePayment) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edits are made on copies from the InvoicePayment copy constructor, so the saved payments
     * stay as loaded until the worker runs.
     */
    private void loadBill(long billId) {
        invoice = Invoice2.findById(billId);

        editedItems = new ArrayList<>();
        for (InvoicePayment payment : invoice.getPayments()) {
            InvoicePayment copy = new InvoicePayment(payment);
            editedItems.add(copy);
        }
    }

    /**
     * Reuses a dialog found by tag after recreation, otherwise creates one. The tag must match the
     * lookups in onCreate and onStart.
     */
    public void startPayment() {
        if (isUnchanged()) {
            notifyPaymentListener();
        } else {
            if (progressDialog == null) {
                progressDialog = ProgressDialogFragment.newInstance("Changing invoice",
                        "Processing payment types", false);
            }
            progressDialog.show(getFragmentManager(), "tag_progress");

            // A Thread can be started only once, so each call runs the payment body on a new
            // Thread.
            new Thread(paymentThread).start();
        }
    }

    /**
     * Finds the target by list equality first, then by payment type, and copies only the amount
     * onto an existing entry. A positive amount keeps or adds the item; a null, zero or negative
     * amount removes it and returns null. Example: with cash 30 in the list, a cash dataItem of 0
     * returns null and cash is gone, while an unlisted type with 15 is appended.
     */
    public InvoicePayment updatePaymentItem(final InvoicePayment dataItem) {
        InvoicePayment returnResult = null;
        if (getEditedItems().contains(dataItem)) {
            returnResult = dataItem;
        } else {
            for (InvoicePayment existingItem : getEditedItems()) {
                if (existingItem.paymentTypeId.equals(dataItem.paymentTypeId)) {
                    existingItem.amount = dataItem.amount;
                    returnResult = existingItem;
                    break;
                }
            }
        }
        if (returnResult == null) {
            if (dataItem.amount != null && dataItem.amount.greaterThan(0)) {
                getEditedItems().add(dataItem);
                returnResult = dataItem;
            }
        } else {
            if (returnResult.amount == null || !returnResult.amount.greaterThan(0)) {
                getEditedItems().remove(returnResult);
                returnResult = null;
            }
        }

        return returnResult;
    }

    /**
     * Adds to the running amount of this payment type, creating an entry linked to the invoice if
     * needed. A non-positive itemAmount does not subtract: it removes the type's entry and returns
     * null. Example: cash 20 plus 5 gives 25, and cash plus 0 removes cash.
     */
    public InvoicePayment addAmount(PaymentType paymentType, Money itemAmount) {
        InvoicePayment returnResult = null;
        for (InvoicePayment existingItem : getEditedItems()) {
            if (existingItem.paymentTypeId.equals(paymentType.rowId)) {
                returnResult = existingItem;
                break;
            }
        }
        if (!itemAmount.greaterThan(0)) {
            if (returnResult != null) {
                getEditedItems().remove(returnResult);
            }
            returnResult = null;
        } else {
            if (returnResult == null) {
                returnResult = new InvoicePayment();
                returnResult.paymentTypeId = paymentType.rowId;
                returnResult.paymentTypeName = paymentType.name;
                returnResult.invoiceId = invoice.rowId;
                getEditedItems().add(returnResult);
            }
            if (returnResult.amount == null) {
                returnResult.amount = Money.ZERO;
            }
            returnResult.amount = returnResult.amount.add(itemAmount);
        }
        return returnResult;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins over the activity, and a host that implements neither fails at
        // once.
        if (getTargetFragment() != null && getTargetFragment() instanceof PaymentListener) {
            listener = (PaymentListener) getTargetFragment();
        } else if (activity instanceof PaymentListener) {
            listener = (PaymentListener) activity;
        } else {
            throw new ClassCastException("Target fragment or " + activity.toString()
                    + " must implement IPaymentListener");
        }

        // Delivers a completion notice that arrived while the fragment was detached.
        if (pendingNotify != null) {
            Boolean pending = pendingNotify;
            pendingNotify = null;
            listener.onPaymentStateChanged(pending);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so invoice and editedItems survive configuration changes; the invoice is
        // reloaded only when this instance has none.
        setRetainInstance(true);
        if (invoice == null) {
            loadBill(getArguments().getLong("entity_id"));
        }

        if (getFragmentManager() != null) {
            progressDialog = (ProgressDialogFragment) getFragmentManager()
                    .findFragmentByTag("tag_progress");
        }
    }

    /**
     * A null message leaves the dialog text unchanged; done marks the end of a successful run;
     * dismissDelayed marks an error whose dialog closes after three seconds.
     */
    public static class ProgressEvent {
        String message;
        boolean done;
        boolean dismissDelayed;

        public ProgressEvent(String message, boolean done, boolean dismissDelayed) {
            this.message = message;
            this.done = done;
            this.dismissDelayed = dismissDelayed;
        }
    }

    /**
     * Events arrive only between onStart and onStop. Messages are not sticky, so those posted while
     * stopped are not delivered. The completion event is sticky and arrives at the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ProgressEvent e) {
        if (e.message != null) {
            progressDialog.updateMessage(e.message);
        }
        // Error events keep the message visible for three seconds, then close the dialog if one is
        // still held.
        if (e.dismissDelayed) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 3000);
        }
        if (e.done) {
            // Removing the sticky event stops it from being delivered again at the next onStart.
            EventBus.getDefault().removeStickyEvent(e);
            progressDialog.dismiss();
            progressDialog = null;
            notifyPaymentListener();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up again because the dialog may have been recreated while the fragment was
        // stopped.
        progressDialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("tag_progress");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears any leftover sticky ProgressEvent so a later subscriber does not receive it.
        EventBus.getDefault().removeStickyEvent(ProgressEvent.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart.
        EventBus.getDefault().unregister(this);
    }

    public Long getBillId() {
        return invoice.rowId;
    }

    /**
     * Returns the live list, not a copy; what callers change here is what the worker applies.
     */
    public ArrayList<InvoicePayment> getEditedItems() {
        return editedItems;
    }

    public Money getTotal() {
        return invoice.totalAmountWithTax;
    }
}
