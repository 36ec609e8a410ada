/*
 * Lets the user split an invoice's total across payment types and then start the payment. The
 * payment items live in a BillPaymentFragment kept under the tag "tagStorage". Each item is
 * mirrored as one row in the pay_rows layout, tagged with its InvoicePayment and matched by
 * paymentTypeId. Checking a type in the adapter adds the remaining due amount; tapping a type
 * opens a number pad. onConfirm then applies the entered amount, using the editingItem and
 * previousItem fields set by selectPaymentMethod. The confirm button calls startPayment once the
 * amounts cover the total, and onPaymentStateChanged closes the screen with RESULT_OK.
 */
package eu.ralsaren.pantheonra.view.bill;

import app.ui.adapter.PaymentTypeAdapter;
import app.config.AppSettings;
import app.dialog.FullDialogListener;
import app.dialog.NumberPadDialogFragment;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.model.Currency2;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.PaymentType;
import app.money.Money;
import app.ui2.BaseActivity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

/**
 * Acts as listener for the number pad dialog, the payment type adapter and the storage fragment's
 * payment state.
 */
public class BillPaymentActivity extends BaseActivity implements FullDialogListener, PaymentTypeAdapter.PaymentTypeListener, BillPaymentFragment.PaymentListener {

    private ArrayList<PaymentType> payMethods = new ArrayList<>();
    private PaymentTypeAdapter adapter;
    /**
     * Source of the bill id, the total and the list of edited payment items; the rows and totals
     * on screen are built from it.
     */
    private BillPaymentFragment storage;
    /**
     * The item being edited in the number pad, set by selectPaymentMethod and cleared by every
     * dialog outcome.
     */
    private InvoicePayment editingItem = null;
    /**
     * Set only when a type change replaces the single existing item; onConfirm removes this item
     * when the new amount is applied.
     */
    private InvoicePayment previousItem = null;

    /**
     * Keeps one row per payment type: an existing row with the same paymentTypeId is reused, and
     * only its texts are refreshed.
     */
    private void addOrUpdateRow(InvoicePayment item) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.pay_rows);
        View row = null;
        for (int i=0; i<layout.getChildCount(); i++) {
            InvoicePayment itemAt = (InvoicePayment) layout.getChildAt(i).getTag();
            if (item.paymentTypeId.equals(itemAt.paymentTypeId)) {
                row = layout.getChildAt(i);
                break;
            }
        }
        if (row == null) {
            LayoutInflater inflater = getLayoutInflater();
            row = inflater.inflate(R.layout.row_payment, layout, false);
            row.setTag(item);
            ImageButton removeButton = (ImageButton) row.findViewById(R.id.pay_cancel_btn);
            // The remove button carries its row, and the row carries its item, so the click can
            // find both without searching the layout.
            removeButton.setTag(row);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View row = (View) v.getTag();
                    InvoicePayment item = (InvoicePayment) row.getTag();
                    storage.getEditedItems().remove(item);
                    removeRow(item.paymentTypeId);
                }
            });
            layout.addView(row);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
        }
        // Moving focus to the row brings the added or updated row into view.
        row.requestFocus();
        ViewHelper.setTextById(row, R.id.pay_row_name, item.paymentTypeName);
        ViewHelper.setTextById(row, R.id.pay_row_amount, Format.localCurrency(item.amount));
        updateTotals();
    }

    /**
     * Picks the item to edit. The last edited item with this type is used if there is one.
     * Otherwise, when nothing is due, a copy of the single existing item is made with the new
     * type. Otherwise a new item for this bill is created.
     */
    private void selectPaymentMethod(PaymentType paymentType) {
        if (paymentType != null) {
            editingItem = null;
            for (InvoicePayment item : storage.getEditedItems()) {
                if (item.paymentTypeId.equals(paymentType.rowId)) {
                    editingItem = item;
                }
            }
            if (editingItem == null) {
                Money due = remainingAmount(true);
                // With nothing due and zero or several items, there is no item to retarget, so the
                // method stops without opening the dialog.
                if (!due.greaterThan(0)) {
                    //when no amount is due, and one item exists, we change its value on method change
                    InvoicePayment singleItem = singleItem();
                    if (singleItem != null) {
                        // The copy keeps the original amount; previousItem remembers the original
                        // so that onConfirm can drop it in place of the copy.
                        editingItem = new InvoicePayment(singleItem);
                        editingItem.paymentTypeId = paymentType.rowId;
                        editingItem.paymentTypeName = paymentType.name;
                        previousItem = singleItem;
                    } else {
                        ViewHelper.showShortToast(R.string.invalid_invoice_sum);
                        return;
                    }
                }
                if (editingItem == null) {
                    editingItem = new InvoicePayment();
                    editingItem.invoiceId = storage.getBillId();
                    editingItem.paymentTypeId = paymentType.rowId;
                    editingItem.paymentTypeName = paymentType.name;
                }
            }
            StringBuilder message = new StringBuilder(getString(R.string.invoice_total, Currency2.getCurrencySymbol()));
            message.append(": ");
            message.append(Format.localCurrency(storage.getTotal()));
            // A negative remaining amount is overpayment and is shown under the change label. For
            // example, a total of 50 with payments of 60 shows change of -10.
            Money remaining = remainingAmount(true);
            if (!remaining.lessThan(0)) {
                message.append(" ");
                message.append(getString(R.string.due));
                message.append(": ");
            } else {
                message.append(" ");
                message.append(getString(R.string.change));
                message.append(": ");
            }
            message.append(Format.localCurrency(remaining));
            //open number pad
            NumberPadDialogFragment numdial = NumberPadDialogFragment.newInstance(
                    editingItem.amount,
                    true,
                    editingItem.paymentTypeName,
                    message.toString());
            numdial.show(getFragmentManager(), "tagNumdial");
        }
    }

    /**
     * When a preferred payment code is set and forcing is enabled, the list is cut down to that
     * single type.
     */
    private ArrayList<PaymentType> loadPaymentMethods() {
        ArrayList<PaymentType> all = PaymentType.findAll();
        String preferredPayment = AppSettings.getPreferredPaymentType();
        if (!TextUtils.isEmpty(preferredPayment) && AppSettings.isForcePaymentType()) {
            all.clear();
            all.add(PaymentType.findByCode(preferredPayment));
        }
        return all;
    }

    /**
     * Total minus every edited amount. For example, with a total of 20 and payments of 25, true
     * gives -5 and false gives 0. A positive remainder is returned either way.
     */
    private Money remainingAmount(boolean allowNegative) {
        Money total = storage.getTotal();
        for (InvoicePayment item : storage.getEditedItems()) {
            total = total.subtract(item.amount);
        }
        if (total.greaterThan(0)) {
            return total;
        }
        if (allowNegative) {
            return total;
        }
        return Money.ZERO;
    }

    /**
     * Returns an item only when exactly one exists; selectPaymentMethod relies on this to decide
     * whether a type change can retarget it.
     */
    private InvoicePayment singleItem() {
        ArrayList<InvoicePayment> items = storage.getEditedItems();
        if (items != null && items.size() == 1) {
            return items.get(0);
        }
        return null;
    }

    /**
     * Removes only the first row whose item has this type; addOrUpdateRow keeps at most one row
     * per type.
     */
    private void removeRow(Long paymentMethodId) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.pay_rows);
        for (int i = 0; i < layout.getChildCount(); i++) {
            InvoicePayment itemAt = (InvoicePayment) layout.getChildAt(i).getTag();
            if (paymentMethodId.equals(itemAt.paymentTypeId)) {
                layout.removeViewAt(i);
                break;
            }
        }
        updateTotals();
    }

    /**
     * Shows the signed remainder: zero or more under the due label, a negative value under the
     * change label.
     */
    private void updateTotals() {
        Money due = remainingAmount(true);
        if (!due.lessThan(0)) {
            ViewHelper.setTextInActivity(this, R.id.pay_rem_title, getString(R.string.due));
        } else {
            ViewHelper.setTextInActivity(this, R.id.pay_rem_title, getString(R.string.change));
        }
        ViewHelper.setTextInActivity(this, R.id.pay_rem_amount, Format.localCurrency(due));
    }

    private void setupViews() {
        ListView list = (ListView) findViewById(R.id.pay_methods);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        ViewHelper.setTextInActivity(this, R.id.pay_total_amount, Format.localCurrency(storage.getTotal()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap opens the number pad for that type; checking and unchecking are
                // reported separately through the adapter callbacks.
                BillPaymentActivity.this.selectPaymentMethod(payMethods.get(position));
            }
        });

        //load existing items
        for (InvoicePayment item : storage.getEditedItems()) {
            addOrUpdateRow(item);
        }

        View paymentButton = findViewById(R.id.pay_btn_confirm);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payment may start only when the entered amounts cover the total
                double remaining = Math.abs(remainingAmount(false).doubleValue());
                // Uses the non-negative remainder, so overpayment also passes. For example, a
                // total of 10.00 with 12.00 entered gives 0 and starts payment, while 9.99 entered
                // leaves 0.01 and shows a toast.
                if (remaining < 0.003) {
                    storage.startPayment();
                } else {
                    ViewHelper.showShortToast(R.string.invalid_invoice_sum);
                }
            }
        });
        paymentButton = findViewById(R.id.pay_cancel);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Looks through the edited payments and removes only the first one of that type.
     */
    @Override
    public void onPaymentTypeDeselected(PaymentType paymentMethod) {
        //remove item
        ArrayList<InvoicePayment> currentItems = storage.getEditedItems();
        for (InvoicePayment item : currentItems) {
            if (item.paymentTypeId.equals(paymentMethod.rowId)) {
                storage.getEditedItems().remove(item);
                removeRow(item.paymentTypeId);
                // Stopping right after the removal also keeps the for-each loop from advancing
                // over the modified list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Leaving the dialog another way discards the pending edit without touching the items.
     */
    @Override
    public void onOtherChosen(DialogFragment dialog) {
        previousItem = null;
        editingItem = null;
    }

    /**
     * Only a paid state closes the screen; an unpaid state leaves it open.
     */
    @Override
    public void onPaymentStateChanged(boolean isPaid) {
        if (isPaid) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Cancelling the number pad drops the edit state, so an item copied by a type change is never
     * added.
     */
    @Override
    public void onCancelled(DialogFragment dialog) {
        previousItem = null;
        editingItem = null;
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        if ("tagNumdial".equals(dialog.getTag())) {
            String amountString = ((NumberPadDialogFragment) dialog).getEnteredText();
            Money amount = null;
            if (!TextUtils.isEmpty(amountString)) {
                amount = new Money(amountString);
                PaymentType pt = PaymentType.findById(editingItem.paymentTypeId);
                // Non-cash amounts are capped at what the other items leave of the total; cash is
                // not capped, so it can exceed the total and produce change.
                if (pt.paymentMethod != PaymentMethod.CASH) {
                    Money maxAmount = storage.getTotal();
                    for (InvoicePayment other : storage.getEditedItems()) {
                        // The item being edited and the item it replaces are left out of the cap.
                        // For example, with a total of 100 and another card item of 30, an entry
                        // of 90 is cut to 70.
                        if (other != editingItem && other != previousItem) {
                            maxAmount = maxAmount.subtract(other.amount);
                        }
                    }
                    if (!maxAmount.greaterThan(0)) {
                        maxAmount = Money.ZERO;
                    }
                    if (amount.greaterThan(maxAmount)) {
                        amount = maxAmount;
                    }
                }
            }
            // An empty entry or zero means no amount for this type.
            if (amount == null || amount.equalTo(0)) {
                //nothing was entered, remove item
                if (previousItem != null) {
                    // A type change left blank keeps the original item as it is.
                    previousItem = null;
                    editingItem = null;
                    return;
                } else {
                    // A blank amount for a plain edit deletes that item and its row.
                    storage.getEditedItems().remove(editingItem);
                    removeRow(editingItem.paymentTypeId);
                }
            } else {
                editingItem.amount = amount;
                // On a type change, the original item and its row are removed before the copy is
                // stored.
                if (previousItem != null) {
                    //remove previous item entry
                    storage.getEditedItems().remove(previousItem);
                    removeRow(previousItem.paymentTypeId);
                    previousItem = null;
                }
                // The storage decides what is kept: a null return removes the row for this type,
                // and any other return is shown as that type's row.
                InvoicePayment oldItem = storage.updatePaymentItem(editingItem);
                if (oldItem == null) {
                    removeRow(editingItem.paymentTypeId);
                } else {
                    addOrUpdateRow(oldItem);
                }
            }
            editingItem = null;
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentType paymentMethod, CompoundButton compoundButton) {
        // The non-negative remainder is used, so a type is only added while something is still
        // due, and it takes exactly that amount.
        Money dueAmount = remainingAmount(false);
        if (dueAmount.greaterThan(0)) {
            InvoicePayment item = storage.addAmount(paymentMethod, dueAmount);
            addOrUpdateRow(item);
        } else {
            ViewHelper.showShortToast(R.string.invalid_invoice_sum);
            // Unchecking the button keeps the list's checked state in line with the items, since
            // no item was added.
            if (compoundButton != null) {
                compoundButton.setChecked(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // custom view together with home
            ab.setDisplayOptions(18);
            ab.setCustomView(R.layout.view_layout_title);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            View actionbarTitleView = ab.getCustomView();
            if (actionbarTitleView != null) {
                TextView viewLabel = (TextView) actionbarTitleView.findViewById(R.id.listlabel);
                if (viewLabel != null) {
                    viewLabel.setText(getTitle());
                }
            }
        }
        setContentView(R.layout.act_invoicepay);
        // On recreation the existing fragment is found by tag, so its items survive and a second
        // copy is not added.
        storage = (BillPaymentFragment) getFragmentManager().findFragmentByTag("tagStorage");
        if (storage == null) {
            // The bill id comes from the "entity_id" extra; a new storage fragment is created only
            // on first start.
            storage = BillPaymentFragment.newInstance(getIntent().getExtras().getLong("entity_id"));
            getFragmentManager().beginTransaction().add(storage, "tagStorage").commit();
        }

        payMethods = loadPaymentMethods();
        // The invoice's saved payments are handed to the adapter along with all selectable types.
        adapter = new PaymentTypeAdapter(
                this,
                R.layout.row_checkable_simple,
                payMethods,
                Invoice2.findById(storage.getBillId()).getPayments(),
                this);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the due or change line each time the screen comes back.
        updateTotals();
    }
}
