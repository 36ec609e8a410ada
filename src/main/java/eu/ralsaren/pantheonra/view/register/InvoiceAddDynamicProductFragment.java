/*
 * Lets the user edit the parts of a compound product that backs one invoice item, and keeps the
 * item's price and the invoice totals in step with those parts. onCreateView loads the invoice
 * item and its product, then writeToView wires the add, save and discard buttons and builds one
 * row per part through showPart. Each row is tagged with its ProductPart, and
 * readFromViewProductParts later reads quantity and measure back from the rows into copies of
 * those tags. Part changes run through checkValidateAndSave from the base class, which uses
 * validate and save here. When that returns a usable token, updateItemPrice re-totals the stored
 * parts and recalculates the invoice.
 */
package eu.ralsaren.pantheonra.view.register;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListener;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragment;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;
import eu.ralsaren.pantheonra.view.product.ProductChooserDialogFragment;

import java.util.ArrayList;

/**
 * create sub product of dynamic (compound) item products.
 * expected bundle inputs
 * * invoice item id
 */
public class InvoiceAddDynamicProductFragment extends DetailFragment<Product> implements
        ProductChooserDialogFragment.ProductSelectionListener, IDialogYesNoListener {
    public static final String LOG = "InvoiceAddDyncamicProductFragment";
    private static final String TAG_SELECT_PRODUCT = "selectProduct";
    private static final String TAG_CANCEL = "cancel_dialog";

    /**
     * Argument key holding the invoice item id; getInstance writes it and onCreateView reads it on
     * a fresh start.
     */
    public static final String STATE_ITEM_ID = "itemId";
    /**
     * Saved-state key that, despite its name, stores the invoice item id (_m.id), or -1 when the
     * item has no id.
     */
    private static final String BUNDLE_INVOICEID = "invoiceId";
    /**
     * Request code shared by onActivityResult and the cancel confirmation dialog's target.
     */
    private static final int CHOOSE_PRODUCT_PART_REQUEST = 101;
    /**
     * Invoice item being edited, loaded in onCreateView; updateItemPrice writes its new price and
     * finds its invoice through it.
     */
    private InvoiceItem _m;
    private View _v;
    private IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

    /**
     * Shared by every part row's quantity field, so typing in any row triggers the same save and
     * re-pricing.
     */
    private TextWatcher quantityTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable p) {
            // Non-empty text is saved at once; a cleared field instead tells the listener the edit
            // was canceled rather than saving an empty quantity.
            if (p != null && p.length() > 0) {
                UndoToken undoToken = checkValidateAndSave();
                // Price is refreshed when a token came back and it was either saved or not
                // canceled, which together means saved or not canceled.
                if (undoToken != null && (undoToken.isSaved || (!undoToken.isSaved && !undoToken.isCanceled))) {
                    updateItemPrice();
                }
            } else {
                if (mListener != null) {
                    mListener.onEntityCanceled(mEntity);
                }
            }
        }
    };

    /**
     * call when initializing
     *
     * @param itemId
     * @return new instance
     */
    public static InvoiceAddDynamicProductFragment getInstance(long itemId) {
        // Only the item id is passed; the product and its parts are looked up again from the
        // database in onCreateView.
        InvoiceAddDynamicProductFragment _instance = new InvoiceAddDynamicProductFragment();

        Bundle args = new Bundle();
        args.putLong(STATE_ITEM_ID, itemId);

        _instance.setArguments(args);

        return _instance;
    }

    public InvoiceAddDynamicProductFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // savedInstance is used to store id, Entity to keep the state
        Long invoiceId;
        // After recreation the id comes from onSaveInstanceState; otherwise from the arguments set
        // by getInstance.
        if (savedInstanceState != null) {
            invoiceId = savedInstanceState.getLong(BUNDLE_INVOICEID);
        } else {
            invoiceId = getArguments().getLong(STATE_ITEM_ID);
        }

        // The item must exist, because its product_id selects the compound product that becomes
        // mEntity.
        _m = InvoiceItem.get(invoiceId);
        mEntity = Product.get(_m.product_id);
        _v = inflater.inflate(R.layout.fragment_invoice_add_dynamic_product, container, false);
        writeToView(mEntity, _v);
        // Recomputes the price right away, so the item reflects the stored parts even before any
        // edit.
        updateItemPrice();
        return _v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores -1 when there is no item id, so the key is always present on restore.
        if (_m != null && _m.id != null) {
            outState.putLong(BUNDLE_INVOICEID, _m.id);
        } else {
            outState.putLong(BUNDLE_INVOICEID, -1L);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear any added listeners here
        if (getView() != null) {
            ViewGroup vg = (ViewGroup) getView().findViewById(R.id.layoutParts);
            RelativeLayout row;
            EditText p;
            row = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_product_part, vg, false);
            p = (EditText) row.findViewById(R.id.quantity);
            p.removeTextChangedListener(quantityTextWatcher);
        }
    }

    /**
     * Update view and tag for new product part
     */
    private void writeToViewPart(Product product, View view) {
        // Clears old rows first so a rewrite, such as after a confirmed discard, does not
        // duplicate parts.
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);
        vg.removeAllViews();
        for (ProductPart p : product.getProductParts()) {
            showPart(p, vg);
        }
    }

    private void showPart(ProductPart part, ViewGroup viewGroup) {
        // The child product supplies the row's name and, if the part has none, its default
        // measure.
        Product product = Product.get(part.child_product_id);
        // if missing measure, update to product's measure by default
        if (part.measure_id == null) {
            // Fills the missing measure on the part object itself, so the tag read later also
            // carries it.
            part.measure_id = product.measure_id;
        }
        Measure measure = Measure.get(part.measure_id);
        // The spinner offers only measures sharing the current measure's unit, so a quantity
        // cannot be switched to an unrelated unit.
        ArrayList<Measure> measureList = Measure.queryByUnit(measure.unit);
        RelativeLayout partLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_product_part, viewGroup, false);
        ViewUtil.setText(partLayout, R.id.name, product.name);
        ViewUtil.setBDecimal(partLayout, R.id.quantity, part.quantity);
        ViewUtil.setSpinnerEntity(partLayout, R.id.measure, getActivity(), measureList, measure);
        ImageButton remove = (ImageButton) partLayout.findViewById(R.id.removePart);
        // The button carries its own row, so the click handler can remove that row without
        // searching the layout.
        remove.setTag(partLayout);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // row remove
                View partLayout = (View) v.getTag();
                // Removal is refused when this is the last row, so a compound product always keeps
                // at least one part; after a removal the remaining rows are saved and the price is
                // recomputed.
                if (((ViewGroup) partLayout.getParent()).getChildCount() > 1) {
                    ((ViewGroup) partLayout.getParent()).removeView(partLayout);
                    UndoToken undoToken = checkValidateAndSave();
                    if (undoToken != null && (undoToken.isSaved || (!undoToken.isSaved && !undoToken.isCanceled))) {
                        updateItemPrice();
                    }
                } else {
                    //show Toast - there needs to be at least 1 part
                    ViewUtil.toastError(R.string.toast_product_regulation_warning2);
                }
            }
        });

        EditText p = (EditText) partLayout.findViewById(R.id.quantity);
        p.addTextChangedListener(quantityTextWatcher);

        // The tag is what readFromViewProductParts and openAddPartsDialog read back, so every row
        // added here must carry its ProductPart.
        partLayout.setTag(part);
        viewGroup.addView(partLayout);
    }

    /**
     * copy part data on screen to arrayList<ProductPart>
     * Also updates product parts tags with new data.
     *
     * @return
     */
    private ArrayList<ProductPart> readFromViewProductParts(View view) {
        // Builds copies instead of changing the tagged parts, then retags each row with its copy,
        // so later reads start from the last values read.
        ArrayList<ProductPart> parts = new ArrayList<ProductPart>();
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);
        for (int i = 0; i < vg.getChildCount(); i++) {
            Object o = vg.getChildAt(i).getTag();
            // Rows without a ProductPart tag are logged and skipped, so the result can hold fewer
            // entries than the layout has rows.
            if (o != null && o instanceof ProductPart) {
                ProductPart pp = new ProductPart((ProductPart) o);
                pp.measure_id = ViewUtil.getSpinnerEntityId(vg.getChildAt(i), R.id.measure, Measure.class);
                pp.quantity = ViewUtil.getBDecimal(vg.getChildAt(i), R.id.quantity);
                parts.add(pp);
                // Update tag for the part
                vg.getChildAt(i).setTag(pp);
            } else {
                Log.error(LOG, "Unexpected product part tag " + o);
            }
        }
        return parts;
    }

    private int readFromViewCompositeCount(View view) {
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);
        return vg.getChildCount();
    }

    /**
     * Recursively enables or disables all child views of the group.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        // Sets each child before descending into it, so nested groups and all their descendants
        // get the same enabled state.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * open add part dialog fragment
     */
    private void openAddPartsDialog(View rootView) {
        // A non-null calling activity means this screen was started for a result; adding parts is
        // then blocked with a warning toast.
        if (getActivity().getCallingActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.toast_compound_item_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        // Collects ids the chooser must not offer: child products already shown plus the compound
        // product itself, preventing duplicate parts and a product containing itself.
        ArrayList<Long> usedIds = new ArrayList<Long>();
        // loop through existing
        ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.layoutParts);
        for (int i = 0; i < vg.getChildCount(); i++) {
            {
                Object o = vg.getChildAt(i).getTag();
                if (o != null && o instanceof ProductPart) {
                    usedIds.add(((ProductPart) o).child_product_id);
                }
            }
        }
        // add yourself
        if (((Product) mEntity).id != null) {
            usedIds.add(((Product) mEntity).id);
        }

        // The chooser takes a primitive array, so the boxed ids are unboxed one by one.
        long[] unselectableIds = new long[usedIds.size()];
        int i = 0;
        for (Long l : usedIds) {
            unselectableIds[i++] = l;
        }

        ProductChooserDialogFragment f = ProductChooserDialogFragment.getInstance(this, getActivity().getString(R.string.title_choose_product), unselectableIds);
        f.show(getFragmentManager(), TAG_SELECT_PRODUCT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_PRODUCT_PART_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing or negative result is treated as no selection; for example, the
                    // default -1 becomes null and no row is added.
                    Long result = data.getLongExtra("result", -1L) < 0 ? null : data.getLongExtra("result", -1L);
                    // add chosen product as part
                    if (result != null && getView() != null) {
                        LinearLayout layout;
                        layout = (LinearLayout) getView().findViewById(R.id.layoutParts);
                        ProductPart p = new ProductPart();
                        p.child_product_id = result;
                        p.product_id = ((Product) mEntity).id;
                        // A part added through this path starts at quantity one and keeps no
                        // measure, so showPart falls back to the child product's measure.
                        p.quantity = BDecimal.ONE;
                        showPart(p, layout);
                    }
                }
                break;
        }
    }

    @Override
    public void productSelected(Product childProduct) {
        if (childProduct != null) {
            // add to list using id
            ProductPart p = mEntity.findPartByChildProductId(childProduct.id);
            if (p == null) {
                p = new ProductPart();
            }
            p.child_product_id = childProduct.id;
            p.product_id = ((Product) mEntity).id;
            // Quantity comes from the compound product's default_quantity unless that is null or
            // zero; for example, a default of 0 gives 1, while 2.5 gives 2.5.
            p.quantity = ((Product) mEntity).default_quantity == null || ((Product) mEntity).default_quantity.same(0) ? BDecimal.ONE : ((Product) mEntity).default_quantity;
            p.measure_id = childProduct.measure_id;

            if (getView() != null) {
                LinearLayout layout;
                layout = (LinearLayout) getView().findViewById(R.id.layoutParts);
                showPart(p, layout);
                // Adding a part saves immediately, and the price is recomputed only when the save
                // outcome allows it.
                UndoToken undoToken = checkValidateAndSave();
                if (undoToken != null && (undoToken.isSaved || (!undoToken.isSaved && !undoToken.isCanceled))) {
                    updateItemPrice();
                }
            }
        }
    }

    /**
     * overwrite of {@link DetailFragment}
     * Fill shown entity data to views
     */
    @Override
    protected void writeToView(Product product, View view) {
        // No product means nothing to bind, so the buttons stay unwired.
        if (product == null) {
            return;
        }

        Log.debug(LOG, "writeToView start");
        ImageButton add;
        Button discard;
        Button save;
        add = (ImageButton) view.findViewById(R.id.addPart);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPartsDialog(getView());
            }
        });
        discard = (Button) view.findViewById(R.id.discard);
        save = (Button) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UndoToken undoToken = checkValidateAndSave();
                // Saving goes through the base check; the listener is told about the save only
                // when the token reports not saved and not canceled.
                if (undoToken != null && (undoToken.isSaved || (!undoToken.isSaved && !undoToken.isCanceled))) {
                    updateItemPrice();
                    if (!undoToken.isSaved && mListener != null) {
                        mListener.onEntitySaved(mEntity);
                    }
                }
            }
        });
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchanged parts cancel at once; changed parts first ask for confirmation,
                // answered in onDialogPositiveClick.
                if (isDirty()) {
                    SimpleYesNoDialogFragment f = SimpleYesNoDialogFragment.getInstance(getString(R.string.label_dynamic_product_cancel_title),
                            getString(R.string.label_dynamic_product_cancel));
                    f.setTargetFragment(InvoiceAddDynamicProductFragment.this, CHOOSE_PRODUCT_PART_REQUEST);
                    f.show(getFragmentManager(), TAG_CANCEL);
                } else {
                    mListener.onEntityCanceled(mEntity);
                }
            }
        });
        writeToViewPart(mEntity, view);
    }

    /**
     * UPDATE price of product and invoice item of data representation
     */
    private void updateItemPrice() {
        // Totals the stored parts, not the rows on screen, so unsaved edits do not change the
        // price; for example, 2 × 1.50 plus 1 × 3.00 gives 6.00.
        BDecimal totalPartsPrice = BDecimal.ZERO;
        ArrayList<ProductPart> productParts = ((Product) mEntity).getProductParts();
        for (ProductPart part : productParts) {
            Product productFromPart = Product.get(part.child_product_id);
            BDecimal temp = part.quantity.multiply(productFromPart.price_with_tax);
            totalPartsPrice = totalPartsPrice.add(temp);
        }
        try {
            // The total becomes the item's price with tax; the item is then put back into its
            // invoice before the whole invoice is recalculated.
            billingCalculations.changePriceWithTax(_m, totalPartsPrice);
            Invoice invoice = Invoice.get(_m.invoice_id);
            invoice.updateItemData(_m, true);

            // recalculate invoice
            billingCalculations.recalculateInvoice(invoice, true);

            if (mListener != null) {
                mListener.onEntityRefresh(mEntity);
            }
        } catch (BusinessError businessError) {
            Log.errorWithThrowable(LOG, "error changing price on invoice item", businessError);
            ViewUtil.toastError(businessError.getLocalizedMessage());
        }

    }

    /**
     * overwrite of {@link DetailFragment}
     * fill the entity from visible data
     */
    @Override
    protected void readFromView(Product product, View view) {
        // nothing to fill here
    }

    @Override
    protected boolean checkPermission() {
        return false;
    }

    @Override
    protected boolean isDirty() {
        // A missing entity is reported as clean, so discard cancels without asking.
        if (mEntity == null) {
            Log.debug(LOG, "entity null in isDirty check? something went wrong?");
            return false;
        }
        // A product without an id has never been stored, so it is always treated as changed.
        if (((Product) mEntity).id == null) {
            Log.debug(LOG, "dirty new entity");
            return true;
        }

        // check read parts =?= new parts
        ArrayList<ProductPart> productParts1 = readFromViewProductParts(getView());
        ArrayList<ProductPart> productParts2 = ((Product) mEntity).getProductParts();

        // Compares the parts read from screen with the stored parts; any difference makes the
        // screen dirty.
        boolean partsDirty = !Product.equalProductParts(productParts1, productParts2);
        Log.debug(LOG, "partsDirty " + partsDirty + ": " + mEntity);

        return partsDirty;
    }

    /**
     * Checks validity of the entity.
     */
    @Override
    protected boolean validate() {
        Integer usageCount;
        readFromViewCompositeCount(getView());
        // check whether the product is already used as a part

        if (mEntity != null && ((Product) mEntity).id != null) {
            // Counts parts that use this product as a child; a product that is already part of
            // another product cannot be given parts of its own here.
            usageCount = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p", new String[]{((Product) mEntity).id + ""});
            if (usageCount != null && usageCount.intValue() > 0) {
                // something on validation failed
                ViewUtil.toastError(R.string.toast_product_regulation_warning);
                return false;
            }
        }
        ArrayList<ProductPart> productParts1 = readFromViewProductParts(getView());
        // Every quantity must be present and above zero; for example, 0 or -1 are both rejected
        // with a message naming the child product.
        for (ProductPart pp : productParts1) {
            if (pp.quantity == null) {
                ViewUtil.toastError(getString(R.string.toast_product_regulation_warning4, (Product.get(pp.child_product_id)).name));
                return false;
            } else if (pp.quantity.below(BDecimal.ZERO) || pp.quantity.same(BDecimal.ZERO)) {
                ViewUtil.toastError(getString(R.string.toast_product_regulation_warning4, (Product.get(pp.child_product_id)).name));
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getEntityIDField() {
        return "product_id";
    }

    @Override
    protected UndoToken save() {
        // Without an entity nothing is saved and a null token is returned, which callers check
        // before updating the price.
        if (mEntity == null) {
            return null;
        }
        UndoToken undoToken = new UndoToken(mEntity, true, false);

        readFromView(mEntity, getView());
        ArrayList<ProductPart> productParts = readFromViewProductParts(getView());

        // The parts are written inside one session; success is marked only if
        // setAndSaveProductParts returns normally, and end runs in every case.
        DbSession.begin();
        try {
            ((Product) mEntity).setAndSaveProductParts(productParts);
            DbSession.success();
        } finally {
            DbSession.end();
        }
        // Records the product id under the product_id field so the undo token refers to the saved
        // product.
        undoToken.captureId(getEntityIDField(), ((Product) mEntity).id);
        if (mListener != null) {
            mListener.onEntitySaved(mEntity);
        }

        return undoToken;
    }

    /**
     * Cancel quits the view
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the cancel dialog is handled; the view is rebuilt from the stored parts, dropping
        // unsaved row edits, before the listener is told of the cancel.
        if (dialog.getTag().equals(TAG_CANCEL)) {
            writeToView(mEntity, getView());
            mListener.onEntityCanceled(mEntity);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
    }
}
