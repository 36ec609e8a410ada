/*
 * Edits the parts of the product behind one invoice item and pushes the resulting price into that
 * item's invoice. On view creation it resolves an invoice item id, loads the item and its product,
 * builds one row per product part, then recalculates the price once. Quantity edits, row removal
 * and product picks each call saveIfValid and then, unless the result is blocking,
 * recalculatePrice. Each row carries its ProductPart as the view tag. readParts refreshes that tag
 * from the row's quantity field and measure spinner, and isValid compares the refreshed parts with
 * the stored ones to detect changes.
 */
package app.invoice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.edit.SaveResult;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import db.DbQuery;
import db.DbSession;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.MeasureUnit;
import app.model.Product;
import app.model.ProductPart;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;
import app.product.ui.ProductSelectionDialog;
import app.util.ViewHelper;
import app.view.DetailFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Add product items to invoice item
 */
public class InvoiceAddProductFragment extends DetailFragment<Product>
		implements ProductSelectionDialog.ProductSelectionListener, FullDialogListener {

	private static final String LOG_TAG = "InvoiceAddDyncamicProductFragment";
	/**
	 * Created once per fragment and used only by recalculatePrice, which calls onItemChanged and
	 * then onDocumentChanged on it.
	 */
	private InvoiceHandler invoiceHandler = BillingFactory.createBillingStrategy();

	private View rootView;
	private InvoiceItem invoiceItem;
	/**
	 * A single watcher instance is attached to the quantity field of every part row, so an edit in
	 * any row triggers the same save-and-recalculate path.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Emptying a quantity field closes the detail instead of saving it.
			if (s == null || s.length() <= 0) {

				if (listener != null) {
					listener.closeDetail(entity);
				}

			} else {
				// The check below reduces to saved || !blocking, so the price is recalculated
				// unless the save failed and was blocking.
				SaveResult result = saveIfValid();

				// add to invoice if saved or saved will be needed
				if (result.saved || (!result.saved && !result.blocking))
					recalculatePrice();
			}
		}
	};

	/**
	 * The "itemId" argument is read back in onCreateView and passed to InvoiceItem.findById, so it
	 * must be an invoice item id.
	 */
	public static InvoiceAddProductFragment newInstance(long invoiceId) {
		InvoiceAddProductFragment fragment = new InvoiceAddProductFragment();

		Bundle args = new Bundle();
		args.putLong("itemId", invoiceId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// After recreation the id comes from onSaveInstanceState, which writes -1 when the item
		// has no row id; the arguments are used then.
		long invItemId = savedInstanceState != null
			   ? savedInstanceState.getLong("invoiceId", -1L)
			   : -1L;
		// A missing saved state and the saved value -1 both fall back to the creation argument.
		if (invItemId < 0)
			invItemId = getArguments().getLong("itemId");

		// No null checks follow, so the invoice item and its product must exist for the view to
		// build.
		invoiceItem = InvoiceItem.findById(invItemId);
		entity = Product.loadById(invoiceItem.productId);
		rootView = inflater.inflate(R.layout.fragment_invoice_product_add_v2, container, false);
		bindView(entity, rootView);

		// Runs once on creation so the invoice matches the stored parts even if nothing is edited.
		recalculatePrice();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		View view = getView();
		if (view == null)
			return;

		ViewGroup partLayout = ((ViewGroup) view.findViewById(R.id.part_layout));
		RelativeLayout layout = (RelativeLayout) getActivity()
															   .getLayoutInflater()
				.inflate(R.layout.measure_product_part_row,
						partLayout,
						false);

		((EditText) layout.findViewById(R.id.quantity)).removeTextChangedListener(
				textWatcher);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Writes -1 when the item has no row id, which onCreateView treats as "use the arguments".
		if (invoiceItem != null && invoiceItem.rowId != null)
			outState.putLong("invoiceId", invoiceItem.rowId);
		else
			outState.putLong("invoiceId", -1L);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getEntityKey() {
		return "product_id";
	}

	@Override
	protected void bindView(Product product, View rootView) {
		// With no product, no buttons are wired and no part rows are built.
		if (product == null)
			return;

		Log.debug(LOG_TAG, "writeToView start");

		ImageButton addButton = (ImageButton) rootView.findViewById(R.id.add_part_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProductPicker(getView());
			}
		});

		Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

		Button saveButton = (Button) rootView.findViewById(R.id.ok_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// first save, then recalculate so recalc has DB
				SaveResult result = saveIfValid();

				// saveEntity already calls onEntitySaved when it saves; a non-blocking save that
				// did not happen notifies the listener here instead.
				if (result.saved || (!result.saved && !result.blocking)) {
					recalculatePrice();
					if (!result.saved && listener != null) {
						listener.onEntitySaved(entity);
					}
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isValid returns true when the rows differ from the stored parts, so confirmation
				// is asked only when there are unsaved changes; otherwise the detail closes at
				// once.
				if (isValid()) {
					ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.
																			 string
																			 .confirm_title),
																   getString(R.string
																					 .confirm_cancel_changes));
					// Confirmation is handled in onConfirm, matched by the "cancel_dialog"
					// tag.
					dialog.setTargetFragment(InvoiceAddProductFragment.this, 101);
					dialog.show(getFragmentManager(), "cancel_dialog");

				} else {
					listener.closeDetail(entity);
				}
			}
		});

		fillParts(entity, rootView);
	}

	private void fillParts(Product prod, View rootView) {
		ViewGroup partLayout = (ViewGroup) rootView.findViewById(R.id.part_layout);
		// Clearing first makes a rebind, for example after a confirmed cancel, replace the rows
		// rather than append to them.
		partLayout.removeAllViews();
		List<ProductPart> parts = prod.getParts();
		for (ProductPart part : parts) {
			addPartView(part, partLayout);
		}
	}

	private void addPartView(ProductPart part, ViewGroup partLayout) {
		Product prod = Product.loadById(part.childProductId);

		// choose product default if missing measure
		if (part.measureId == null)
			part.measureId = prod.measureId;

		MeasureUnit measure = MeasureUnit.findById(part.measureId);

		// select available measures based on current measure unit
		List<MeasureUnit> measures = MeasureUnit.findByUnit(measure.unit);

		RelativeLayout layout = (RelativeLayout) getActivity()
																   .getLayoutInflater()
				.inflate(R.layout.measure_product_part_row,
						partLayout,
						false);

		ViewHelper.setTextById(layout, R.id.part_product_label, prod.productName);
		ViewHelper.setNumberText(layout, R.id.quantity, part.quantity);
		ViewHelper.fillSpinnerFromList(layout, R.id.measure_unit_spinner, getActivity(), measures, measure);

		ImageButton rmButton = (ImageButton) layout.findViewById(R.id.delete_item_button);
		// The delete button keeps its row as a tag so the click handler can remove exactly that
		// row.
		rmButton.setTag(layout);
		rmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// never delete last part
				View part = (View) view.getTag();
				// A row is removed only while at least two rows exist; with a single row a toast
				// is shown and nothing changes.
				if (((ViewGroup) part.getParent()).getChildCount() > 1) {
					((ViewGroup) part.getParent()).removeView(part);
					SaveResult result = saveIfValid();

					// add to invoice if saved or saved will be needed
					if (result.saved || (!result.saved && !result.blocking))
						recalculatePrice();

				} else {
					ViewHelper.showShortToastById(R.string.product_zero_parts_cannot_save);
				}
			}
		});

		((EditText) layout.findViewById(R.id.quantity)).addTextChangedListener(textWatcher);

		// readParts and openProductPicker find the part through this tag.
		layout.setTag(part);
		partLayout.addView(layout);


	}

	/**
	 * Recalculates invoice item price.
	 */
	private void recalculatePrice() {
		// Sums over the product's stored parts, not the on-screen rows. For example, parts 2 ×
		// 10.00 and 1 × 5.50 give 25.50.
		Money total = Money.ZERO;
		for (ProductPart part : entity.getParts()) {
			Product prod = Product.loadById(part.childProductId);
			total = total.add(part.quantity.multiply(prod.priceWithTax));
		}

		try {
			// Order matters: the item takes the new total first, is then written into its invoice,
			// and only then is the whole invoice recalculated.
			invoiceHandler.onItemChanged(invoiceItem, total);
			Invoice2 invoice = Invoice2.findById(invoiceItem.invoiceId);
			invoice.updateItem(invoiceItem, true);
			invoiceHandler.onDocumentChanged(invoice, true);

			if (listener != null) {
				listener.onEntityUpdated(entity);
			}

		} catch (BillingException e) {

			// On a billing error the message is shown and the listener is not told about an
			// update.
			Log.errorWithThrowable(LOG_TAG, "error changing price on invoice item", e);
			ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
		}
	}

	/**
	 * Add part of the product to the parts
	 *
	 * @param view
	 */
	private void openProductPicker(View view) {

		// When the activity was started for a result, adding parts is refused with a warning.
		if (getActivity().getCallingActivity() != null) {
			Toast.makeText(getActivity(), getString(R.string.product_select_ro_warning), Toast.LENGTH_SHORT).show();
			return;
		}

		List<Long> excludeIds = new ArrayList<>();

		ViewGroup partLayout = (ViewGroup) view.findViewById(R.id.part_layout);

		// add all existing items from list
		for (int index = 0; index < partLayout.getChildCount(); ++index) {
			// Collects the child product ids already on screen so the picker does not offer them
			// again.
			Object tag = partLayout.getChildAt(index).getTag();
			if (tag != null && tag instanceof ProductPart) {
				excludeIds.add(((ProductPart) tag).childProductId);
			}
		}

		// add itself
		if (entity.rowId != null)
			excludeIds.add(entity.rowId);

		// product list is backed by cursor so back it with ids
		long[] exclude = new long[excludeIds.size()];
		// The id list is copied into a primitive array, the form
		// ProductSelectionDialog.newInstance takes.
		int i = 0;
		for (long id : excludeIds) {
			exclude[i++] = id;
		}

		ProductSelectionDialog productSelectDialog =
				ProductSelectionDialog.newInstance(this, getActivity().getString(R.string.product_select_invoice_item), exclude);
		productSelectDialog.show(getFragmentManager(), "selectProduct");
	}

	/**
	 * Parts of compound product
	 */
	private int getPartCount(View rootView) {

		ViewGroup partLayout = (ViewGroup) rootView.findViewById(R.id.part_layout);
		return partLayout.getChildCount();
	}

	/**
	 * Read compound parts from view
	 *
	 * @param rootView
	 */
	private ArrayList<ProductPart> readParts(View rootView) {
		ArrayList<ProductPart> parts = new ArrayList<ProductPart>();

		ViewGroup partLayout = (ViewGroup) rootView.findViewById(R.id.part_layout);
		for (int index = 0; index < partLayout.getChildCount(); ++index) {
			ProductPart part;
			Object tag = partLayout.getChildAt(index).getTag();
			if (tag != null && tag instanceof ProductPart) {
				// make new part and refresh from UI
				part = new ProductPart((ProductPart) tag);
				part.measureId = ViewHelper.readSpinnerLong(partLayout.getChildAt(
						index), R.id.measure_unit_spinner,
															MeasureUnit.class);
				part.quantity = ViewHelper.readBigDecimal(partLayout.getChildAt(index),
														  R.id.quantity);
				// no product name yet

				parts.add(part);
				partLayout.getChildAt(index).setTag(part);

			} else {
				// Rows without a ProductPart tag are skipped and logged, so they never reach the
				// saved part list.
				Log.warn(LOG_TAG, "Unexpected product part tag " + tag);
			}
		}

		return parts;
	}

	@Override
	protected boolean isNewEntity() {
		// Always false, because the fragment only edits parts of an already loaded product.
		return false;
	}

	@Override
	protected boolean isValid() {
		// The result means "has changes", not validity: a null entity gives false, an unsaved
		// product gives true, and otherwise true means the rows differ from the stored parts.
		if (entity == null) {
			Log.debug(LOG_TAG, "entity null in isDirty check? something went wrong?");
			return false;
		}

		if (entity.rowId == null) {
			Log.debug(LOG_TAG, "dirty new entity");
			return true;
		}

		boolean dirty = !Product.samePartLists(readParts(getView()), entity.getParts());
		Log.debug(LOG_TAG, "partsDirty " + dirty + ": " + entity);
		return dirty;
	}

	// no additions to harvest
	@Override
	protected void populateView(Product entity, View rootView) {
	}

	@Override
	protected SaveResult saveEntity() {
		if (entity == null)
			return null;

		SaveResult result = new SaveResult(entity, true, false);

		populateView(entity, getView());
		ArrayList<ProductPart> parts = readParts(getView());

		// endTransaction2 runs in finally even if replaceParts throws; success is marked only
		// after replaceParts returns.
		DbSession.beginTransaction2();			// start saving
		try {

			entity.replaceParts(parts);

			DbSession.markTransactionSuccessful();
		} finally {
			DbSession.endTransaction2();
		}

		// Uses the same "product_id" key that getEntityKey returns.
		result.putId("product_id", entity.rowId);
		if (listener != null)
			listener.onEntitySaved(entity);

		return result;
	}


	/**
	 * Dialog result with list of other parts
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			// A missing or negative "result" extra yields null, and then no row is added.
			Long partId = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);

			if (partId != null && getView() != null) {
				LinearLayout parts = (LinearLayout) getView().findViewById(R.id.part_layout);

				ProductPart part = new ProductPart();
				part.childProductId = partId;
				part.productId = entity.rowId;
				// A part added here starts with quantity one.
				part.quantity = Money.ONE;

				addPartView(part, parts);
			}
		}
	}

	/************************** ProductSelectionListener interface *************************/

	@Override
	public void onProductSelected(Product model) {
		if (model == null) {
			return;
		}

		// An existing stored part for the same child product is reused; otherwise a new one is
		// created. In both cases quantity and measure are overwritten below.
		ProductPart part = entity.findPart(model.rowId);
		if (part == null) {
			part = new ProductPart();
		}

		part.childProductId = model.rowId;
		part.productId = entity.rowId;

		// quantity 1 default
		part.quantity = entity.defaultQuantity == null ? Money.ONE : entity.defaultQuantity;
		part.measureId = model.measureId;

		if (getView() != null) {
			LinearLayout partLayout = (LinearLayout) getView().findViewById(R.id.part_layout);
			// The row is added before saving so that saveIfValid reads it from the view.
			addPartView(part, partLayout);
			SaveResult result = saveIfValid();

			// add to invoice if saved or saved will be needed
			if (result.saved || (!result.saved && !result.blocking))
				recalculatePrice();
		}
	}

	@Override
	public void onOtherChosen(DialogFragment dialog) {

	}

	@Override
	public void onCancelled(DialogFragment dialog) {

	}

	@Override
	public void onConfirm(DialogFragment dialogFragment) {


		// Rebinding from the stored product discards unsaved row edits before the detail is
		// closed.
		if (dialogFragment.getTag().equals("cancel_dialog")) {
			bindView(entity, getView());
			listener.closeDetail(entity);
		}

	}

	@Override
	protected boolean isSaveable() {

		getPartCount(getView());

		if (entity != null && entity.rowId != null) {
			// A product counted as a child in tRA_SetProdSt is not saveable and a toast is shown.
			Integer setProd = DbQuery.queryInteger("SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p", new String[]{"" + entity.rowId});
			if (setProd != null && setProd > 0) {
				ViewHelper.showShortToastById(R.string.product_sets_cannot_delete);
				return false;
			}
		}

		// quantity should be positive
		for (ProductPart part : readParts(getView())) {
			// Each quantity must be strictly positive; null, 0 or -1 rejects the save with a
			// message naming the child product.
			Money quantity = part.quantity;
			if (quantity == null) {
				ViewHelper.showShortMessageCopy(getString(R.string.product_parts_quantity_invalid, Product.loadById(part.childProductId).productName));
				return false;

			} else if (quantity.lessThan(Money.ZERO) || quantity.equalTo(Money.ZERO)) {
				ViewHelper.showShortMessageCopy(getString(R.string.product_parts_quantity_invalid, Product.loadById(part.childProductId).productName));
				return false;
			}
		}

		return true;
	}
}
