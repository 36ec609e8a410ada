/*
 * Lists the items of the invoice handed over by the host (an IInvoiceProvider) in a single-choice
 * list, and changes quantities in response to events on the default EventBus. A product-add event
 * merges the event's quantity straight in when the product has a positive default quantity.
 * Otherwise it opens a numpad dialog, whose positive answer comes back through
 * onDialogPositiveClick and sets the quantity. Each change runs inside a DbSession
 * begin/success/end block, and a failed warehouse check pulls the quantity back. Events are
 * received only between onStart and onStop.
 */
package eu.ralsaren.pantheonra.view.internaldocument;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListener;
import eu.ralsaren.pantheonra.view.dialog.NumpadDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.NumpadDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.internaldocument.event.InvoiceChangedEvent;
import eu.ralsaren.pantheonra.view.internaldocument.event.InvoiceItemSelectedEvent;
import eu.ralsaren.pantheonra.view.internaldocument.event.InvoiceProductAddEvent;
import eu.ralsaren.pantheonra.view.register.adapter.InvoiceItemAdapter;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InternalDocumentArticlesFragment extends Fragment implements IDialogYesNoListener {

    private static final String LOG = "InternalDocumentArticlesFragment";
    private static final String TAG_PRODUCT_QUANTITY = "product_quantity";

    /**
     * Position last checked in the list; INVALID_POSITION means none is checked.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Product waiting for a quantity from the numpad dialog; set when the dialog opens and cleared
     * after a positive answer.
     */
    private Product mProductAdd = null;

    private Invoice mInvoice;
    private ArrayAdapter<InvoiceItem> mAdapter;

    private ListView mListView;
    private TextView totalView, discountView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must supply the invoice; otherwise attaching fails with ClassCastException. The
        // list view does not exist yet here, so the adapter is only created and not attached.
        if (context instanceof IInvoiceProvider) {
            mInvoice = ((IInvoiceProvider) context).getInvoice();
            setInvoiceItemsAdapter();
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement IInvoiceProvider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_internal_document_articles, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listViewItems);
        // Called again now that mListView exists, so the adapter actually reaches the list; this
        // builds a fresh adapter over the invoice's item list.
        setInvoiceItemsAdapter();
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Set OnItemClickListener so we can be notified on product item clicks
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            	// Selection is not handled here but broadcast as an InvoiceItemSelectedEvent with
            	// the tapped invoice item.
            	EventBus.getDefault().post(new InvoiceItemSelectedEvent(mAdapter.getItem(position)));
            }
        });

        totalView = (TextView) rootView.findViewById(R.id.total);
        discountView = (TextView) rootView.findViewById(R.id.discountText);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits the @Subscribe handlers below
        // to the time the fragment is started.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void setInvoiceItemsAdapter() {
        if (mInvoice != null) {
            mAdapter = new InvoiceItemAdapter(getContext(), R.layout.list_item_invoice_item, mInvoice.getInvoiceItems(), false);
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * MAIN thread mode makes the adapter refresh run on the UI thread, whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvoiceChanged(InvoiceChangedEvent ev) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductAdded(InvoiceProductAddEvent ev) {
        if (mInvoice != null) {
            // A positive default quantity skips the dialog, but the amount merged is ev.quantity,
            // not the default itself. The totals below are refreshed in both branches.
            if (ev.product.default_quantity.above(0)) {
                changeQty(ev.product, null, ev.quantity);
            } else {
                showQuantityInput(ev.product);
                scrollItemsListViewToBottom();
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateTotalsView();
    }

    /**
     * Clearing unchecks the previously checked row; a new position is checked only if it is inside
     * the list's count, though it is stored either way. In single-choice mode, checking a row
     * drops the previous check.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            if (mActivatedPosition != ListView.INVALID_POSITION) {
                ViewUtil.safeSetItemChecked(mListView, mActivatedPosition, false);
            }
        } else if (mListView != null && mListView.getCount() > position) {
            ViewUtil.safeSetItemChecked(mListView, position, true);
        }
        mActivatedPosition = position;
    }

    private void scrollItemsListViewToBottom() {
        // Posting defers the scroll until the list has processed the adapter change, so the last
        // index matches the new item count.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    private void scrollItemsListViewToInvoiceItem(final InvoiceItem item) {
        // getPosition yields -1 for an item not in the adapter, which equals INVALID_POSITION, so
        // the check is cleared instead of set.
        final int position = mAdapter.getPosition(item);
        setActivatedPosition(position);

        int last = mListView.getLastVisiblePosition();
        int first = mListView.getFirstVisiblePosition();
        
        // Scrolls only when the item lies outside the visible range first..last inclusive, so a
        // visible row does not make the list jump.
        if (position < first || position > last) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(position);
                }
            });
        }
    }

    /**
     * qtySet wins over qtyAdd, and with both null nothing happens. DbSession.success is reached
     * only when no BusinessError was thrown, while end always runs in finally.
     */
    private void changeQty(Product product, BDecimal qtySet, BDecimal qtyAdd) {
        if (mInvoice != null) {
            if (qtySet != null) {
                try {
                    DbSession.begin();
                    // Sets the quantity outright; the warehouse check with zero then judges the
                    // invoice as it now stands, and a refusal sets the quantity to zero.
                    InvoiceItem invoiceItem = mInvoice.addOrSetProduct(product, qtySet, false);
                    if (invoiceItem != null) {
                        if (!checkWarehouse(product, BDecimal.ZERO)) {
                            mInvoice.addOrSetProduct(product, BDecimal.ZERO, false);
                        }
                        // Lock quantity changes
                        invoiceItem.scale_locked = true;
                        invoiceItem.save();
                    }
                    DbSession.success();
                } catch (BusinessError e) {
                    Log.errorWithThrowable(LOG, "error changing invoice item quantity", e);
                    ViewUtil.toastError(e.getLocalizedMessage());
                } finally {
                    DbSession.end();
                }
            } else if (qtyAdd != null) {
                try {
                    DbSession.begin();
                    // Adds qtyAdd to any existing item. If the result is refused, the check is
                    // repeated with the negated amount. If that also fails the item goes to zero,
                    // otherwise it is restored. Example: 3 on the invoice, add 2 gives 5; refused,
                    // then restored to 5 − 2 = 3.
                    InvoiceItem invoiceItem = mInvoice.addOrMergeProduct(product, qtyAdd, false);
                    if (!checkWarehouse(product, BDecimal.ZERO)) {
                        if (!checkWarehouse(product, qtyAdd.negate())) {
                            mInvoice.addOrSetProduct(product, BDecimal.ZERO, false);
                        } else {
                            mInvoice.addOrSetProduct(product, invoiceItem.quantity.subtract(qtyAdd), false);
                        }
                    }
                    // Runs inside the transaction after any rollback of quantity, so the
                    // highlighted row is the final item.
                    scrollItemsListViewToInvoiceItem(invoiceItem);

                    DbSession.success();
                } catch (BusinessError e) {
                    Log.errorWithThrowable(LOG, "Error changing invoice item qty", e);
                    ViewUtil.toastError(e.getLocalizedMessage());
                } finally {
                    DbSession.end();
                }
            }
        }
    }

    private boolean checkWarehouse(Product product, BDecimal qty) {
        boolean result = true;
        // Result is false only when both settings are on and the warehouse reports
        // NOT_ENOUGH_STOCK; the toast is shown only in that case, and every other outcome passes.
        if (AppSettings.isAlwaysEnabled() && mInvoice != null) {
            switch (WarehouseBLL.checkProductInvoice(product, qty, mInvoice)) {
                case NOT_ENOUGH_STOCK:
                    if (AppSettings.isWarehouseBlockNegative()) {
                        result = false;
                        ViewUtil.toast(getString(R.string.toast_not_enough_stock));
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private void updateTotalsView() {
        DecimalFormat format = new DecimalFormat("##.##");
        format.setMinimumFractionDigits(2);
        // Shows the tax-inclusive total with two decimals, or zero when there is no invoice or no
        // total yet.
        if (mInvoice != null && mInvoice.total_amount_with_tax != null && totalView != null) {
            ViewUtil.setBDecimalFormatedCurrency(totalView, totalView.getId(), mInvoice.total_amount_with_tax, 2);
        } else if (totalView != null) {
            ViewUtil.setBDecimalFormatedCurrency(totalView, totalView.getId(), BDecimal.ZERO, 2);
        }

        if (mInvoice != null && discountView != null) {
            BDecimal discount = BDecimal.ZERO;
            // Adds getDiscountedPrice() × quantity over all items. Example: 2 × 1.50 and 1 × 4.00
            // give 7.00.
            for (InvoiceItem item : mInvoice.getInvoiceItems()) {
                BDecimal qty = item.quantity;

                discount = discount.add(item.getDiscountedPrice().multiply(qty));
            }
            ViewUtil.setBDecimalFormatedCurrency(discountView, discountView.getId(), discount, 2);
        } else if (discountView != null) {
            ViewUtil.setBDecimalFormatedCurrency(discountView, discountView.getId(), BDecimal.ZERO, 2);
        }
    }

    private void showQuantityInput(Product product) {
        BDecimal qty = null;
        // Pre-fills the dialog with the quantity of the first item for this product, only when it
        // is positive; the loop stops at that first match either way.
        for (InvoiceItem item : mInvoice.getInvoiceItems()) {
            if (item.product_id.equals(product.id)) {
                if (item.quantity != null && item.quantity.above(0)) {
                    qty = item.quantity;
                }
                break;
            }
        }

        NumpadDialogFragmentCompat quantityDialog = NumpadDialogFragmentCompat.getInstance(
                qty,
                !product.is_whole,
                product.name,
                null);
        // The target fragment lets the dialog report back to this fragment's IDialogYesNoListener
        // methods. The product is remembered for that callback.
        quantityDialog.setTargetFragment(this, 1111);
        mProductAdd = product;

        quantityDialog.show(getFragmentManager(), TAG_PRODUCT_QUANTITY);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Acts only on the quantity dialog with a pending product. Empty input leaves number null,
        // and changeQty with both arguments null changes nothing.
        if (TAG_PRODUCT_QUANTITY.equals(dialog.getTag()) && mProductAdd != null) {
            NumpadDialogFragment quantityDialog = (NumpadDialogFragment) dialog;
            BDecimal number = null;
            if (!TextUtils.isEmpty(quantityDialog.getNumber())) {
                number = new BDecimal(quantityDialog.getNumber());
            }
            changeQty(mProductAdd, number, null);
            mProductAdd = null;
        }
    }

    /**
     * Dismissal leaves mProductAdd as it is; it is replaced when the next quantity dialog opens.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }
}
