/*
 * Shows the items of the invoice supplied by the host activity and changes their quantities when
 * product picks arrive over EventBus. onAttach takes the invoice from an InvoiceProvider host and
 * onCreateView binds the list view, so rebuildAdapter runs in both and attaches the adapter once
 * both exist. A pick either merges the product's default quantity at once or opens a numpad, and
 * pendingProduct holds the product until onConfirm returns. Each quantity change runs in a
 * DbSession transaction and is checked against stock, cutting the item back or to zero when the
 * check fails.
 */
package app.invoice.ui;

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

import db.DbSession;
import app.dialog.FullDialogListener;
import app.dialog.NumpadFragment;
import app.entity.Invoice2;
import app.entity.MoveItemEntity;
import app.entity.Product;
import app.holder.InvoiceChangedEvent;
import app.holder.Pair;
import app.holder.Placeholder;
import app.money.BillingException;
import app.money.Money;
import app.money.WarehouseService;
import app.settings.AppSettings;
import app.ui.adapter.CartItemAdapter;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment for listing and managing invoice items.
 */
public class InvoiceItemsFragment extends Fragment implements FullDialogListener {

	private ListView itemList;
	private Invoice2 invoice;
	private ArrayAdapter<MoveItemEntity> itemAdapter;
	private TextView totalView;
	private TextView discountView;
	/**
	 * Index of the row last checked through selectItem, or -1 when none is checked; selectItem(-1)
	 * uses it to uncheck that row.
	 */
	private int selectedIndex = -1;
	/**
	 *  Holds current product while waiting for quantity from dialog.
	 */
	private Product pendingProduct = null;

	/**
	 * User confirmed quantity input in modal dialog.
	 */
	@Override
	public void onConfirm(DialogFragment dialog) {
		// The tag matches the one given in showQuantityDialog, so other dialogs reporting to this
		// listener are ignored.
		if ("product_quantity".equals(dialog.getTag())) {
			if (pendingProduct != null) {
				NumpadFragment amountDialog = (NumpadFragment) dialog;
				Money qty = null;
				// An empty entry leaves qty null, and applyQuantityChange then does nothing
				// because qtyDelta is null too; the pending product is dropped either way.
				if (! TextUtils.isEmpty(amountDialog.getEnteredText())) {
					qty = new Money(amountDialog.getEnteredText());
				}
				applyQuantityChange(pendingProduct, qty, null);
				pendingProduct = null;
			}
		}
	}

	@Override
	public void onOtherChosen(DialogFragment dialog) {
		/** No alternate actions in this application */
	}

	@Override
	public void onCancelled(DialogFragment dialog) {
		/** Dialog cancelled, do nothing */
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement InvoiceProvider; any other host fails at once with
		// ClassCastException.
		if (context instanceof InvoiceProvider) {
			this.invoice = ((InvoiceProvider) context).getInvoice();
			rebuildAdapter();
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement IInvoiceProvider");
		}
	}

	@Override
	public void L0(Bundle savedInstanceState) {
		super.L0(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_internal_document_articles, container, false);
		itemList = (ListView) result.findViewById(R.id.listViewItems);
		// An adapter may already exist from onAttach; this call builds one and attaches it now
		// that itemList is set.
		rebuildAdapter();
		itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is posted on EventBus wrapped in a Placeholder for other
				// subscribers.
				MoveItemEntity selected = itemAdapter.getItem(position);
				EventBus.getDefault().post(new Placeholder(selected));
			}
		});
		totalView = (TextView) result.findViewById(R.id.total);
		discountView = (TextView) result.findViewById(R.id.discountText);
		return result;
	}

    /**
     * Sets an absolute quantity when qty is given; otherwise, when qtyDelta is given, merges the
     * product's default quantity. With both null nothing happens. Each path runs between
     * beginTransaction2 and endTransaction2, and markTransactionSuccessful is reached only when no
     * BillingException is thrown; that exception is logged and shown as a toast.
     */
    private void applyQuantityChange(Product product, Money qty, Money qtyDelta) {
		if (invoice == null) return;
		if (qty != null) { // absolute value of the amount has been specified
			try {
				DbSession.beginTransaction2();
				MoveItemEntity addedIte = invoice.addOrSetItem(product,  qty, false);
				if ( addedIte != null ) {
					// Stock is checked after the change so the new quantity is included. On a
					// blocked shortage the item is set to zero, and it is still flagged modified
					// afterwards.
					if (! checkStock(product, Money.ZERO)) {
						// not enough stock: if this is too much, remove product entirely
						invoice.addOrSetItem(product,  Money.ZERO, false);
					}
					addedIte.modified = true;
					addedIte.refreshSyncStatus();
				}
				DbSession.markTransactionSuccessful();
			} catch (BillingException e) {
				Log.debugWithThrowable("InternalDocumentArticlesFragment", "error changing invoice item quantity", e);
				ViewUtils.showShortCharSequenceToast(e.getLocalizedMessage());
			} finally {
				DbSession.endTransaction2();
			}
		} else if (qtyDelta != null) {
			try {
				DbSession.beginTransaction2();
				// The merge adds product.defaultQuantity. ProductBrowseFragment posts that same
				// value as qtyDelta, so the rollback below takes off the amount just added.
				MoveItemEntity addedItem = invoice.addOrMergeItem(product, product.defaultQuantity, false);
				// Example: an item at 2 gets 1 more and becomes 3. If 3 is blocked but the
				// previous amount passes (delta negated), the item goes back to 3 - 1 = 2; if even
				// that fails, it is set to zero.
				if (! checkStock(product, Money.ZERO)) {
					// not enough stock: check whether previous amount was enough
					if (checkStock(product, qtyDelta.negate())) {
						invoice.addOrSetItem(product, addedItem.quantity.subtract(qtyDelta), false);
					} else {
						// remove item entirely
						invoice.addOrSetItem(product, Money.ZERO, false);
					}
				}
				// Checks the merged row and scrolls to it if it is off screen.
				scrollToItem(addedItem);
				DbSession.markTransactionSuccessful();
			} catch (BillingException e) {
				Log.debugWithThrowable("InternalDocumentArticlesFragment", "Error changing invoice item qty", e);
				ViewUtils.showShortCharSequenceToast(e.getLocalizedMessage());
			} finally {
				DbSession.endTransaction2();
			}
		}
	}

	/**
	 * Check product stock if configured. Otherwise allow invoice to proceed.
	 */
	private boolean checkStock(Product product, Money additionalQty) {
		// Stock is checked only when AppSettings.isFeatureAvailable() is true and an invoice
		// exists. Only NOT_ENOUGH_STOCK with warehouse blocking on returns false, after a toast. A
		// shortage without blocking, and every other result, falls through to true.
		if (AppSettings.isFeatureAvailable() && invoice != null) {
			switch (WarehouseService.checkProductStock(product, additionalQty, invoice)) {
				case NOT_ENOUGH_STOCK:
					if (AppSettings.isWarehouseBlockNegative()) {
						// block invoice operation
						ViewUtils.showShortToastText(k0(R.string.toast_not_enough_stock));
						return false;
					}
					// do nothing otherwise
			}
		}
		return true;
	}

	/**
	 * Delivered on the main thread, so the adapter can be refreshed directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInvoiceChanged(InvoiceChangedEvent event) {
		if (itemAdapter != null) {
			itemAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductAdded(Pair cartItemChange) {
		if (invoice != null) {
    		if (cartItemChange.first.defaultQuantity.isPositiveInt(0)) { // if quantity per item is greater than 0, add simply
    			applyQuantityChange(cartItemChange.first, null, cartItemChange.second);
    		} else { // quantity per item is 0 if the quantity needs to be specified
    			showQuantityDialog(cartItemChange.first);
    			scrollToEnd();
    		}
		}
    	if (itemAdapter != null) {
    		itemAdapter.notifyDataSetChanged();
    	}
    	updateTotals();
    }

    private void scrollToEnd() {
    	// setSelection is posted so it runs after the list has handled the data change; it targets
    	// the last row.
    	itemList.post(new Runnable() {
    		@Override
    		public void run() {
    			itemList.setSelection(itemAdapter.getCount() - 1);
    		}
    	});
    }
    
    private void scrollToItem(final MoveItemEntity item) {
    	// ArrayAdapter.getPosition gives -1 for an item not in the adapter, which selectItem
    	// treats as clearing the check. Example: with rows 0 to 7 visible, position 12 posts
    	// setSelection(12), while position 5 only checks the row.
    	final int position = itemAdapter.getPosition(item);
    	selectItem(position);
    	int lastVisiblePosition = itemList.getLastVisiblePosition();
    	if (position < itemList.getFirstVisiblePosition() || position > lastVisiblePosition) {
    		itemList.post(new Runnable() {
    			@Override
    			public void run() {
    				itemList.setSelection(position);
    			}
    		});
    	}
    }
    
    private void selectItem(int pos) {
    	// -1 unchecks the row selectedIndex last pointed to instead of checking a new one.
    	if (pos == -1) {
    		itemList.setItemChecked(selectedIndex, false);
    	} else if (itemList != null && itemList.getCount() >= pos) {
    		itemList.setItemChecked(pos, true);
    	}
    	selectedIndex = pos;
    }
    
    private void rebuildAdapter() {
    	// Without an invoice no adapter is built. The list gets the adapter only when the view
    	// already exists; otherwise onCreateView attaches it later.
    	if (invoice == null) return;
    	itemAdapter = new CartItemAdapter(this.F(),
    			R.layout.list_item_invoice_item, invoice.getItems(), false);
    	if (itemList != null) {
    		itemList.setAdapter(itemAdapter);
    	}
    }
    
    private void showQuantityDialog(Product product) {
        Money existingQty = null;
        // in case the item is already in the cart, take it and edit it
        for (MoveItemEntity item : invoice.getItems()) {
        	// Only the first item with the same product id is looked at. Its quantity prefills the
        	// numpad only when it is non-null and passes isPositiveInt(0).
        	if (item.productId.equals(product.entityId)) {
        		if (item.quantity != null && item.quantity.isPositiveInt(0)) {
        			existingQty = item.quantity;
        		}
        		break;
        	}
        }
        NumpadFragment numpadFragment = NumpadFragment.newInstance(
        		existingQty, !product.whole, product.name, null);
        // onConfirm reads pendingProduct, so it must be set before the dialog is shown. The tag
        // passed below is the one onConfirm matches.
        pendingProduct = product;
        numpadFragment.setTargetFragment(this, 1111);
        numpadFragment.C2(Q(), "product_quantity");
    }
    
    private void updateTotals() {
		DecimalFormat format = new DecimalFormat("##.##");
		format.setMinimumFractionDigits(2);
		// The total falls back to zero when there is no invoice or no total yet. Both views are
		// null until onCreateView has run, so every branch checks them.
		if (invoice != null && invoice.totalAmountWithTax != null && totalView != null) {
			ViewUtils.setValueText(totalView, totalView.getId(), invoice.totalAmountWithTax, 2);
		} else if (totalView != null){
			ViewUtils.setValueText(totalView, totalView.getId(), Money.ZERO, 2);
		}
		if (invoice != null && discountView != null) {
			// Sums getOriginalTotal() times quantity over all items. Example: 5.00 x 2 plus 3.00 x
			// 1 gives 13.00.
			Money discountTotal = Money.ZERO;
			for (MoveItemEntity i : invoice.getItems()) {
				Money quantity = i.quantity;
				discountTotal = discountTotal.add(
						i.getOriginalTotal().multiply(quantity));
			}
			ViewUtils.setValueText(discountView, discountView.getId(), discountTotal, 2);
    	} else if (discountView != null) {
			ViewUtils.setValueText(discountView, discountView.getId(), Money.ZERO, 2);
		}
    }

	@Override
	public void i1() {
		super.i1();
		// Registering here and unregistering in j1 means onInvoiceChanged and onProductAdded
		// receive events only between these two calls. EventBus throws if the same object is
		// registered twice without unregistering.
		EventBus.getDefault().register(this);
	}

	@Override
	public void j1() {
		super.j1();
		EventBus.getDefault().unregister(this);
	}
}
