/*
 * Shows and edits one Product in a master-detail form. writeToView fills the widgets from the
 * entity, readFromView copies them back, and isSaveable validates the form before saveEntity
 * stores the product and its part rows in one transaction. isEditMode reads the form into a fresh
 * Product and compares it with the edited entity to detect unsaved changes. Four text watchers and
 * a tax-group spinner listener keep the price, price-with-tax, fee and commission fields
 * consistent through one shared calculator, and the updatingFields flag stops one field's write
 * from starting another recalculation. Compound products keep their parts as tagged rows in a
 * layout; those rows are added from a selection dialog or an activity result and read back from
 * their tags.
 */
package app.productdetail;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import app.masterdetail.BaseDetailFragment;
import app.entity.Measure;
import app.entity.ItemType;
import app.entity.Picture;
import app.entity.Product;
import app.entity.ProductCategory;
import app.entity.ProductSetItem;
import app.entity.RSItemData;
import app.entity.TaxGroup;

import app.dialog.FullDialogListener;
import app.dialog.TargetConfirmDialogFragment;

import app.enums.Country;
import app.fiscal3.MissingPluGenerator;
import app.imaging.ImageHelper;
import db.DbQuery;
import db.DbSession;
import app.money.Money;
import app.money.PolicyFactory;
import app.money.StornoOperations;
import app.settings.AppSettings;
import app.state.FormState;
import app.util.FileUtil;
import app.util.FormatUtil;
import app.util.ItemSelectedFilter;
import app.util.ScannerHelper;
import app.util.ViewUtils;
import eu.ralsaren.pantheonra.Settings;
import license.LoginManager;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import static app.util.FormatUtil.formatMoney;
import static app.util.FormatUtil.isBlank;
import static app.util.ViewUtils.fillSpinnerFromListById;
import static app.util.ViewUtils.isChecked2;
import static app.util.ViewUtils.readLong;
import static app.util.ViewUtils.readNonEmptyTextFromView;
import static app.util.ViewUtils.readNumber;
import static app.util.ViewUtils.readNumberOrThrow;
import static app.util.ViewUtils.readSpinnerItemId;
import static app.util.ViewUtils.setChecked2;
import static app.util.ViewUtils.setEnabled2;
import static app.util.ViewUtils.setEnabledById;
import static app.util.ViewUtils.setLongText;
import static app.util.ViewUtils.setNumberText;
import static app.util.ViewUtils.setValueText;
import static app.util.ViewUtils.setViewText;
import static app.util.ViewUtils.setVisibilityById;
import static app.util.ViewUtils.setVisibleOrGone;
import static app.util.ViewUtils.showLongCharSequenceToast;
import static app.util.ViewUtils.showShortToastById;

/**
 * Receives products picked in ProductSelectionDialogFragment through onProductSelected, and
 * results of the delete-picture confirmation through onConfirm. Every other dialog callback is
 * ignored.
 */
public class ProductDetailFragment extends BaseDetailFragment<Product> implements ProductSelectionDialogFragment.ProductSelectionListener, FullDialogListener {

    /**
     * Re-entrancy guard shared by all four watchers and the tax-group listener. Each sets it
     * before writing into another price field, so that field's own watcher returns at once instead
     * of recalculating back. writeToView and onCreateView also hold it while they fill the form.
     */
    private boolean updatingFields = false;
    /**
     * Set by writeToView while it refills the tax group spinner. The next selection event then
     * only resets the flags and does not recalculate.
     */
    private boolean spinnerSuppressed = false;
    /**
     * writeToView sets this to false, and the first tax-group selection event afterwards only sets
     * it to true. Touching the spinner also sets it, so every later selection recalculates the
     * price-with-tax field.
     */
    private boolean spinnerTouched = false;
    /**
     * One calculator shared by all price recalculations. negateTotals yields the value written
     * into the priceWithTax field from the price field, while negateAmounts yields the value
     * written into the price field from priceWithTax.
     */
    private StornoOperations pc = PolicyFactory.createCalculator();

    /**
     * Used only by the fallback in parseAmount. The static block fixes '.' as the decimal
     * separator and ',' as the grouping separator on any device locale, so "1,234.5" parses as
     * 1234.5 everywhere.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat();
    static {
        // The symbols start from the default locale, and then both separators are overwritten.
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
        decimalSymbols.setDecimalSeparator('.');
        decimalSymbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(decimalSymbols);
    }

    /**
     * Length limits checked in isSaveable against the text read from each field: name 200, code
     * 20, UPC 20 and note 512 characters.
     */
    private static int maxNameLength = 200;
    private static int maxCodeLength = 20;
    private static int maxUpcLength = 20;
    private static int maxNoteLength = 512;

    /**
     * Attached to the price field in onResume. It recomputes the priceWithTax field from the new
     * price, the fee and the commission.
     */
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if ( updatingFields )
                return;
            // Set before any setText so the priceWithTax watcher ignores the write. The finally
            // block resets it on every path, the early returns included.
            updatingFields = true;
            try {
                // getView() is null once the fragment's view is gone, and then nothing is updated.
                if ( getView() == null )
                    return;
                final EditText priceWithTax = (EditText)getView().findViewById(R.id.priceWithTax);
                // A cleared price also clears the price-with-tax field, so the form never keeps a
                // gross value for an empty price.
                if ( isBlank(charSequence.toString()) ) {
                    priceWithTax.setText("");
                    return;
                }
                final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                try {
                    // With no tax group selected, "0" is written instead of a computed value.
                    if ( taxGroupId != null ) {
                        // Example: price "10" with a blank fee gives amount 10 and priceFee ZERO
                        // through getAmount. The commission comes from readNumber and may be null,
                        // and it is passed on as it is.
                        final Money amount = parseAmount(charSequence);
                        final Money priceFee = getAmount(R.id.priceFee);
                        final Money commissionFee = readNumber(getView(), R.id.priceCommission);
                        final Money totals = pc.negateTotals(taxGroupId, amount, priceFee, commissionFee);
                        priceWithTax.setText(formatMoney( totals ));
                    } else {
                        priceWithTax.setText("0");
                    }
                } catch (  NumberFormatException ex) {
                    priceWithTax.setText("");
                }
            } finally {
                updatingFields = false;
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {}
    };



    /**
     * Attached to the priceWithTax field, and it writes back into the price field. The local
     * variable named priceWithTax holds the price field, not the field being edited.
     */
    private TextWatcher priceWithTaxWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if ( updatingFields )
                return;
            updatingFields = true;
            try {
                if ( getView() == null )
                    return;
                final EditText priceWithTax = (EditText)getView().findViewById(R.id.price);
                if ( isBlank(charSequence.toString()) ) {
                    priceWithTax.setText("");
                    return;
                }
                final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                try {
                    if ( taxGroupId != null ) {
                        final Money amount = parseAmount(charSequence);

                        final Money priceFee = getAmount(R.id.priceFee);
                        final Money commissionFee = readNumber(getView(), R.id.priceCommission);

                        // Computes the price field from the new price-with-tax value, the fee and
                        // the commission.
                        Money negated = pc.negateAmounts( taxGroupId, amount, priceFee, commissionFee);

                        // A negative result leaves price blank, so isSaveable then stops on "price
                        // required" instead of accepting a negative price.
                        if (negated.isLessThanInt(0)) {
                            priceWithTax.setText("");
                        }else {
                          priceWithTax.setText(formatMoney(negated));
                        }
                    } else {
                        priceWithTax.setText("0");
                    }
                } catch (  NumberFormatException ex) {
                    priceWithTax.setText("");
                }
            } finally {
                updatingFields = false;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Attached to the priceCommission field. It recomputes the price field from the current
     * priceWithTax field and the new commission. Unlike the other watchers it does not clear on
     * blank input, because parseAmount returns null for empty text.
     */
    private TextWatcher commissionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if ( updatingFields )
                return;
            updatingFields = true;
            try {
                if ( getView() == null )
                    return;
                final EditText price = (EditText)getView().findViewById(R.id.price);
                final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                try {
                    if ( taxGroupId != null ) {

                        Money commission = parseAmount(charSequence);
                        final Money priceFee = getAmount(R.id.priceFee);

                        // getAmount turns a blank price-with-tax field into ZERO.
                        final Money priceWithTaxVal1 = getAmount(R.id.priceWithTax);
                        final Money comm = pc.negateAmounts(taxGroupId, priceWithTaxVal1, priceFee, commission);

                        // As in the price-with-tax watcher, a negative result blanks the price
                        // field.
                        if (comm.isLessThanInt(0)){
                            price.setText("");
                        }else {
                            price.setText(formatMoney(comm));
                        }
                    } else {
                        price.setText("0");
                    }
                } catch (  NumberFormatException ex) {
                    price.setText("");

                }
            } finally {
                updatingFields = false;
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Attached to the priceFee field. It recomputes priceWithTax from the current price field and
     * the new fee.
     */
    private TextWatcher feeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if ( updatingFields )
                return;
            updatingFields = true;
            try {
                if ( getView() == null )
                    return;
                final EditText priceWithTax = (EditText)getView().findViewById(R.id.priceWithTax);
                EditText price = (EditText)getView().findViewById(R.id.price);

                // Example: typing a fee while price is still empty clears price-with-tax and skips
                // the calculation.
                if ( isBlank(charSequence.toString()) || isBlank(price.getText().toString()) ) {
                    priceWithTax.setText("");
                    return;
                }
                final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                try {
                    if ( taxGroupId != null ) {

                        // Price is read through getAmount, and only the fee comes from the changed
                        // text.
                        final Money amount = getAmount(R.id.price);
                        final Money priceFee = parseAmount(charSequence);

                        final Money commissionFee = readNumber(getView(), R.id.priceCommission);

                        final Money totals = pc.negateTotals(taxGroupId, amount, priceFee, commissionFee);
                        priceWithTax.setText(formatMoney(totals));

                    } else {
                        priceWithTax.setText("0");
                    }
                } catch (  NumberFormatException ex) {
                    priceWithTax.setText("");
                }
            } finally {
                updatingFields = false;
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {}
    };



    /**
     * Recalculates priceWithTax when the user picks another tax group. Events caused by
     * writeToView filling the spinner are absorbed by the else path at the end.
     */
    private AdapterView.OnItemSelectedListener taxGroupItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Recalculates only when the fill is not suppressed and the spinner was touched. Any
            // other event falls through to re-arm the flags.
            if (!spinnerSuppressed && spinnerTouched) {
                if ( updatingFields )
                    return;
                updatingFields = true;
                try {
                    if ( getView() == null )
                        return;
                    final EditText priceWithTax1 = (EditText)getView().findViewById(R.id.priceWithTax);
                    final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                    if ( taxGroupId != null ) {

                        final Money price = getAmount(R.id.price);
                        final Money priceFee = getAmount(R.id.priceFee);
                        final Money commission = readNumber(getView(), R.id.priceCommission);

                        final Money totals = pc.negateTotals(taxGroupId, price, priceFee, commission);
                        // Writes only when a price-with-tax value is already shown or the total is
                        // non-zero. Example: a new product with no price keeps an empty field
                        // instead of showing 0.00 after a tax group change.
                        if (!isBlank(priceWithTax1.getText().toString()) || !totals.isEqualToInt(0)) {
                            priceWithTax1.setText(formatMoney(totals));
                        }

                    }
                } finally {
                    updatingFields = false;
                }
                // Returning here keeps the flag reset below for untouched or suppressed events
                // only.
                return;
            }
            // Trace: writeToView leaves spinnerTouched false, the selection event from the fill
            // lands here and sets it true, and the user's next pick takes the recalculating
            // branch.
            spinnerSuppressed = false;
            spinnerTouched = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing
        }
    };

    /**
     * Runs after the confirmation dialog. The product is saved without its picture id before the
     * file and the Picture row are deleted. The image view is refreshed afterwards and falls back
     * to the camera icon when no bitmap is returned.
     */
    private void deletePicture() {
        if ( entity.getPicture() != null ) {
            Picture picture = entity.getPicture();
            entity.pictureId = null;
            entity.saveInTransaction();
            FileUtil.deleteDirFile(picture.path);
            picture.delete();
        }
        updateImage(getView());
    }

    /**
     * Walks the whole subtree, so the nested widgets of each part row (quantity, measure spinner,
     * remove button) follow the flag too.
     */
    private void setChildrenEnabled( boolean flag, ViewGroup view ) {
        for ( int i = 0; i < view.getChildCount(); i++ ) {
            final View childView = view.getChildAt(i);
            childView.setEnabled(flag);
            if ( childView instanceof ViewGroup ) {
                setChildrenEnabled(flag, (ViewGroup) childView);
            }
        }
    }

    /**
     * The label is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void setPartsEnabled(boolean enabled, View view) {
        setChildrenEnabled( enabled, (LinearLayout)view.findViewById(R.id.layoutParts) );
        if (enabled) {
            view.findViewById(R.id.layoutPartsLabel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.layoutPartsLabel).setVisibility(View.INVISIBLE);
        }
    }

    private void addPart(View view) {
        // getCallingActivity() is non-null only when the host activity was started for a result.
        // In that case adding parts is refused with a warning toast.
        ComponentName componentName = getActivity().getCallingActivity();
        if ( componentName != null ) {
            Toast.makeText(getActivity(), getString(R.string.toast_compound_item_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        int index = 0;
        List<Long> productIds = new ArrayList<>();
        ViewGroup partsLayout = (ViewGroup) view.findViewById(R.id.layoutParts);

        // Collects the child product ids of the rows already shown. Rows whose tag is not a
        // ProductSetItem are skipped.
        for ( int i = 0; i < partsLayout.getChildCount(); i++ ) {
            Object tag = partsLayout.getChildAt(i).getTag();
            if ( tag != null && tag instanceof ProductSetItem ) {
                productIds.add(((ProductSetItem)tag).childProductId);
            }
        }
        // The product's own id is passed along too. A new product has no id yet and adds nothing.
        if ( entity.entityId != null ) {
            productIds.add(entity.entityId);
        }
        // Unboxes the list into the primitive array the dialog factory takes, and index tracks the
        // next free slot.
        long[] productIds2 = new long[productIds.size()];
        for ( Long id : productIds ) {
            productIds2[index++] = id;
        }
        // The chosen product comes back to onProductSelected, because this fragment is passed as
        // the listener.
        ProductSelectionDialogFragment
                .newInstance(
                        this,
                        getActivity().getString(R.string.title_choose_product),
                        productIds2)
                .show(getFragmentManager(), "selectProduct");
    }

    private Money parseAmount(CharSequence charSequence) {
        // Empty text yields null, not ZERO. Callers that need zero for a blank field use getAmount
        // instead.
        if ( TextUtils.isEmpty(charSequence) )
            return null;
        try {
            return new Money(charSequence.toString());
        } catch (NumberFormatException ex) {
            // Fallback for text the Money constructor rejects. setParseBigDecimal makes parse
            // return a BigDecimal, so the cast holds. Example: "1,250.75" becomes 1250.75.
            // DecimalFormat.parse(String) reads a leading number and ignores any trailing
            // characters.
            decimalFormat.setParseBigDecimal(true);
            try {
                return new Money((BigDecimal)decimalFormat.parse(charSequence.toString()));
            } catch ( ParseException ex2 ) {
                // On a ParseException the constructor is called again on the same raw text. A
                // NumberFormatException it throws reaches the watchers, which clear their target
                // field.
                return new Money(charSequence.toString());
            }
        }
    }

    /**
     * Counts every child of the parts layout, tagged or not.
     */
    private int getPartCount(View view) {
        return ((ViewGroup) view.findViewById(R.id.layoutParts)).getChildCount();
    }

    /**
     * Builds the part list from the rows: each row's measure spinner and quantity field are merged
     * into a copy of its tag. It is used by isEditMode, saveEntity and isSaveable.
     */
    private ArrayList<ProductSetItem> readParts(View view) {
        ArrayList<ProductSetItem> parts = new ArrayList<>();
        ViewGroup partsLayout = (ViewGroup) view.findViewById(R.id.layoutParts);
        for ( int i = 0; i < partsLayout.getChildCount(); i++ ) {
            Object tag = partsLayout.getChildAt(i).getTag();
            if ( tag != null && tag instanceof ProductSetItem ) {
                // The tag may be the very object from entity.getParts(), because loadParts sets it
                // that way. Copying keeps edits out of the entity's parts until setParts, so
                // isEditMode can still compare the form with the stored parts.
                ProductSetItem part = new ProductSetItem((ProductSetItem)tag);
                part.measureId = readSpinnerItemId( partsLayout.getChildAt(i), R.id.measure, Measure.class);
                part.quantity = readNumber(partsLayout.getChildAt(i), R.id.quantity);
                parts.add( part );
                // The updated copy replaces the tag, so later reads and addPart's id collection
                // start from the latest row state.
                partsLayout.getChildAt(i).setTag(part);
            } else {
                Log.error("ProductDetailFragment", "Unexpected product part tag "+tag);
            }
        }
        return parts;
    }

    /**
     * Unlike readNumber and parseAmount, a blank field gives ZERO here, so arithmetic in the
     * watchers never receives null for this value.
     */
    private Money getAmount(int id) {
        final Money money = ViewUtils.readNumber(getView(), id);
        return ( money != null ) ? money : Money.ZERO;
    }

    private void updateImage( View view ) {
        ImageView pictureImageView = (ImageView)view.findViewById(R.id.image);
        // Clears the old bitmap first, so a failed lookup never leaves the previous picture on
        // screen.
        pictureImageView.setImageBitmap(null);
        Bitmap bitmap = entity.getPictureBitmap();
        if ( bitmap != null ) {
            pictureImageView.setImageBitmap(bitmap);
        } else {
            pictureImageView.setImageResource(R.drawable.ic_camera);
        }
    }

    /**
     * A null view is tolerated, because the scale switch listener passes getView(), which can be
     * null.
     */
    private void setDefaultQuantityVisible( boolean flag, View view ) {
        if (view == null) return;
        if ( flag ) {
            setVisibilityById(view, R.id.defaultQuantity, View.VISIBLE);
            setVisibilityById(view, R.id.defaultQtyLabel, View.VISIBLE);
        } else {
            setVisibilityById(view, R.id.defaultQuantity, View.GONE);
            setVisibilityById(view, R.id.defaultQtyLabel, View.GONE);
        }
    }

    /**
     * The feature check comes first: with the feature unavailable the min-stock row is hidden for
     * every type. Otherwise only a type whose acType is "S" (case-insensitive) hides it.
     */
    private void setMinStockVisible( ItemType itemType, View view) {
        if (view == null) return;
        if ( !AppSettings.isFeatureAvailable() ) {
            setVisibilityById(view, R.id.minStockLabel, View.GONE);
            setVisibilityById(view, R.id.minStock, View.GONE);
        }else if (itemType.acType.equalsIgnoreCase("S")){
            setVisibilityById(view, R.id.minStockLabel, View.GONE);
            setVisibilityById(view, R.id.minStock, View.GONE);
        }else {
            setVisibilityById(view, R.id.minStockLabel, View.VISIBLE);
            setVisibilityById(view, R.id.minStock, View.VISIBLE);
        }
    }

    /**
     * Inflates one part row showing the child's name, quantity and measure, and appends it to
     * viewGroup.
     */
    private void addPartView( ProductSetItem part, ViewGroup viewGroup) {
        Product car = Product.findById(part.childProductId);
        // A part without a measure takes the child product's measure. This sets the field on the
        // part object itself, which then becomes the row tag.
        if (part.measureId == null) {
            part.measureId = car.measureId;
        }
        Measure measure = Measure.findById(part.measureId);

        // The measure spinner offers only measures that share the unit of the part's current
        // measure.
        List<Measure> measures = Measure.findByUnit(measure.unit);

        // Inflated with attachToRoot false and added explicitly at the end, after the tag is set.
        RelativeLayout partView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_product_part, viewGroup, false);
        setViewText(partView, R.id.name, car.name);
        setNumberText(partView, R.id.quantity, part.quantity);
        fillSpinnerFromListById(partView, R.id.measure, getActivity(), measures, measure);

        ImageButton removeButton = (ImageButton) partView.findViewById(R.id.removePart);
        removeButton.setTag(partView);
        // Removing a row only drops the view. The stored parts change only when saveEntity reads
        // the remaining rows.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View partView1 = (View) view.getTag();
                ViewGroup parent = (ViewGroup) partView1.getParent();
                parent.removeView(partView1);
            }
        });

        // The tag ties the row to its part, and both readParts and addPart depend on it.
        partView.setTag(part);
        viewGroup.addView(partView);
    }

    private void loadParts( Product entity, View view ) {
        final ViewGroup partsLayout = (ViewGroup) view.findViewById(R.id.layoutParts);
        // Clearing first lets writeToView and the restore path in onCreateView call this again
        // without duplicating rows.
        partsLayout.removeAllViews();
        for ( ProductSetItem part : entity.getParts() ) {
          addPartView(part, partsLayout);
        }
    }

    /**
     * Copies the widgets into the given Product. saveEntity calls it with this.entity, and
     * isEditMode calls it with a fresh Product used only for comparison.
     */
    @Override
    protected void readFromView(Product entity, View view) {

        if ( entity == null ) return;

        entity.name = readNonEmptyTextFromView(view, R.id.name);
        entity.code = readNonEmptyTextFromView(view, R.id.code);
        entity.active = isChecked2(view, R.id.is_active);
        entity.upcCode = readNonEmptyTextFromView(view, R.id.upc);

        // UPC text is trimmed only when it is not blank.
        if (!FormatUtil.isBlank(entity.upcCode)){
            entity.upcCode = entity.upcCode.trim();
        }

        entity.setItemTypeId = readSpinnerItemId(view, R.id.spinnerProductType, ItemType.class);
        // composite and trackWarehouse are not read from widgets; both are derived from the
        // selected item type.
        entity.composite = ItemType.findById(entity.setItemTypeId).isCountable();
        entity.forSale = isChecked2(view, R.id.isForSale);
        entity.whole = isChecked2(view, R.id.isWhole);

        entity.trackWarehouse = ItemType.findById(entity.setItemTypeId).isBottleOrPack();

        entity.price = readNumber(view, R.id.price);
        // The fee is kept only in Kosovo fiscal mode, and otherwise stored as ZERO whatever the
        // hidden field holds.
        if (AppSettings.isKosovoFiscalOnly()){
            entity.priceFee = readNumber(view, R.id.priceFee);
        }else {
            entity.priceFee = Money.ZERO;
        }

        entity.priceWithTax = readNumber(view, R.id.priceWithTax);

        // Outside commission sales the commission is stored as null, which isEditMode treats as
        // equal to ZERO.
        if (AppSettings.isCommissionSales()){
            entity.priceCommission = readNumber(view, R.id.priceCommission);
        }else {
            entity.priceCommission = null;
        }

        entity.minStock = readNumber(view, R.id.minStock);

        entity.taxGroupId = readSpinnerItemId(view, R.id.spinnerTaxGroup, TaxGroup.class);
        entity.measureId = readSpinnerItemId(view, R.id.spinnerMeasure, Measure.class);
        entity.categoryId = readSpinnerItemId(view, R.id.spinnerProductCategory, ProductCategory.class);
        entity.defaultQuantity = readNumber(view, R.id.defaultQuantity);
        // A blank default quantity is stored as ZERO, and writeToView shows ZERO as blank again,
        // so the value survives a round trip.
        if (entity.defaultQuantity == null) {
            entity.defaultQuantity = Money.ZERO;
        }
        entity.scale = isChecked2(view, R.id.isScale);
        // The picture is not a form widget. Copying its id keeps the fresh Product built in
        // isEditMode in step with the edited one.
        if ( this.entity != null )
            entity.pictureId = this.entity.pictureId;

        entity.sort = readLong(view, R.id.sort);
        entity.note = readNonEmptyTextFromView(view, R.id.productNote);
    }

    @Override
    protected void writeToView(Product product, View view) {
        if ( product == null ) return;
        Log.debug("ProductDetailFragment", "writeToView start");
        // updatingFields silences the watchers while fields are filled. spinnerTouched false arms
        // the tax-group listener to skip its next event.
        updatingFields = true;
        spinnerTouched = false;
        updateImage(view);

        RSItemData itemData = null;
        // PLU data is looked up only for saved products, and the PLU field is filled only when a
        // PLU exists.
        if (product.entityId != null) {
            itemData = RSItemData.findByProduct(product.entityId);
        }
        try {
            setViewText(view, R.id.name, product.name);
            // The name info view changes only for names longer than 30 characters; shorter names
            // leave it as it is.
            if (AppSettings.isNameLengthInfoEnabled()) {
                if (readNonEmptyTextFromView(view, R.id.name) != null ) {
                    if (readNonEmptyTextFromView(view, R.id.name).length() > 30) {
                        setVisibilityById(view, R.id.name_info, 1);
                    }
                }
            }
            setViewText(view, R.id.code, product.code);

            if (itemData != null && itemData.plu != null){
                // Adding to a long zero hands setLongText a long value.
                setLongText(view, R.id.plu, 0l + itemData.plu);
            }

            setChecked2(view, R.id.is_active, product.active);
            setViewText(view, R.id.upc, product.upcCode);
            setChecked2(view, R.id.isForSale, product.forSale);
            setChecked2(view, R.id.isWhole, product.whole);
            // The four price fields are shown with 2 decimals.
            setValueText(view, R.id.price, product.price, 2);
            setValueText(view, R.id.priceFee, product.priceFee, 2);
            setValueText(view, R.id.priceWithTax, product.priceWithTax, 2);
            setValueText(view, R.id.priceCommission, product.priceCommission, 2);
            setNumberText(view, R.id.minStock, product.minStock);

            setLongText(view, R.id.sort, product.sort);
            setViewText(view, R.id.productNote, product.note);

            // A null or zero default quantity is shown as an empty field.
            if (product.defaultQuantity == null || product.defaultQuantity.isEqualToInt(0)) {
                setNumberText(view, R.id.defaultQuantity, null);
            } else {
                setNumberText(view, R.id.defaultQuantity, product.defaultQuantity);
            }
            setChecked2(view, R.id.isScale, product.scale);
            setDefaultQuantityVisible(!product.scale, view);
            // Editing the default quantity needs a non-scale product, the PRODUCT permission and a
            // master device.
            setEnabledById(view, R.id.defaultQuantity, !product.scale && LoginManager.hasPermission(SecurityOperation.PRODUCT)&& Settings.isMasterDevice());

            TaxGroup taxGroup = ( product.taxGroupId != null )?TaxGroup.findById(product.taxGroupId):null;

            // Filling the spinner fires an item selected event that must not recalculate the prices.
            spinnerSuppressed = true;
            fillSpinnerFromListById(view, R.id.spinnerTaxGroup, getActivity(), TaxGroup.listActive(), taxGroup);

            Measure measure = ( product.measureId != null )?Measure.findById(product.measureId):null;
            fillSpinnerFromListById(view, R.id.spinnerMeasure, getActivity(), Measure.findAll(), measure);

            ProductCategory productCategory = (product.categoryId != null)?ProductCategory.findById(product.categoryId):null;
            fillSpinnerFromListById(view, R.id.spinnerProductCategory, getActivity(), ProductCategory.findVisible(), productCategory);

            ItemType productType = (product.setItemTypeId != null)? ItemType.findById(product.setItemTypeId):null;
            // The product type spinner's own listener, installed in onCreateView, toggles the
            // parts and min-stock sections when the selection changes.
            fillSpinnerFromListById(view, R.id.spinnerProductType, getActivity(), ItemType.findAll(), productType);

            // The parts section is enabled from the stored composite flag, and then the rows are
            // rebuilt from the entity.
            setPartsEnabled(product.composite, view);
            loadParts(product, view);
        } finally {
            // spinnerTouched is not reset here and stays false, so the pending tax-group event is
            // still skipped.
            Log.debug("ProductDetailFragment", "writeToView end");
            updatingFields = false;
            spinnerSuppressed = false;
        }
    }

    @Override
    public void onConfirm(final DialogFragment dialog) {
        // Only the delete-picture dialog, shown with this tag by the image long click in
        // onCreateView, has an effect.
        if ("TagDeletePicture".equals(dialog.getTag())) {
            deletePicture();
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    /**
     * An existing part for the same child is reused. Its quantity becomes the product's default
     * quantity, or ONE when that is null or zero.
     */
    @Override
    public void onProductSelected(final Product product) {
        // A null selection is ignored.
        if ( product != null ) {
            // An existing part for the chosen child is reused and updated instead of a new one
            // being created.
            ProductSetItem part = this.entity.findPartById(product.entityId);
            if ( part == null ) {
                part = new ProductSetItem();
            }
            part.childProductId = product.entityId;
            part.productId = this.entity.entityId;
            // Uses the saved entity's defaultQuantity, not the value in the form. Example: a
            // stored 0 gives ONE, while a stored 2.5 gives 2.5.
            part.quantity = ( this.entity.defaultQuantity == null || this.entity.defaultQuantity.isEqualTo(Money.ZERO) )?Money.ONE:this.entity.defaultQuantity;
            part.measureId = product.measureId;

            // The row is added only while the view exists. A part created without a view reaches
            // no row, so readParts never sees it.
            if ( getView() != null ) {
                ViewGroup viewGroup = (LinearLayout)getView().findViewById(R.id.layoutParts);
                addPartView(part, viewGroup);
            }
        }
    }

    @Override
    protected boolean canEdit() {
       // Same rule that onCreateView uses to disable the whole form: the PRODUCT permission and a
       // master device.
       return LoginManager.hasPermission(SecurityOperation.PRODUCT) && Settings.isMasterDevice();
    }

    /**
     * Returns true when the form differs from the edited entity. A null entity counts as
     * unchanged, and an unsaved one always counts as changed.
     */
    @Override
    protected boolean isEditMode() {
        if ( entity == null ) {
            Log.debug("ProductDetailFragment", "entity null in isDirty check? something went wrong?");
            return false;
        }

        if ( entity.entityId == null ) {
            Log.debug("ProductDetailFragment", "dirty new entity");
            return true;
        }

        // readFromView does not set entityId or productUid, so both are copied over before the
        // comparison.
        Product product = new Product();
        readFromView(product, getView());



        product.entityId = this.entity.entityId;
        product.productUid = this.entity.productUid;

        // A zero commission price and a missing one count as the same value.
        if(this.entity.priceCommission !=null && this.entity.priceCommission.equals(Money.ZERO) && product.priceCommission ==null){
            product.priceCommission = Money.ZERO;

        }else if(this.entity.priceCommission ==null && product.priceCommission !=null && product.priceCommission.equals(Money.ZERO)){
            product.priceCommission =null;

        }





        // The product fields are compared first, and the parts are read from the form only when
        // those fields match.
        boolean dirty = !entity.equals(product);
        Log.debug("ProductDetailFragment", "productDirty " + dirty + ": " + entity);
        if ( dirty ) {
            return true;
        }
        // Compares the parts from the rows with the stored parts through Product.sameParts.
        dirty = !Product.sameParts(readParts(getView()), entity.getParts());
        Log.debug("ProductDetailFragment", "partsDirty " + dirty + ": " + entity);
        return dirty;
    }

    @Override
    protected FormState saveEntity() {
        FormState formState = null;
        // Returns null without touching the database when there is no entity.
        if ( entity == null )
            return null;
        // Without the PRODUCT permission or on a non-master device, nothing is saved and a state
        // without an entity is returned.
        if ( LoginManager.hasPermission(SecurityOperation.PRODUCT) && Settings.isMasterDevice()) {
            formState = new FormState(entity, true, false);
            // The form and the part rows are read before the transaction begins.
            readFromView(entity, getView());
            final ArrayList<ProductSetItem> parts = this.readParts(getView());
            DbSession.beginTransaction2();
            try {
                // The product is saved before its parts are set. Success is marked only after both
                // calls finish, and the finally block ends the transaction even when one of them
                // throws.
                entity.save();
                entity.setParts(parts);
                DbSession.markTransactionSuccessful();
            } finally {
                DbSession.endTransaction2();
            }
            // Stored under the same key getEntityKey returns. It is read after save(), so a new
            // product contributes the id it received there.
            formState.putLong("product_id", entity.entityId);
            if ( listener != null )
                listener.addValue(entity);
        } else {
            formState = new FormState(null, false, false);
        }
        return formState;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Result of the image chooser started from the image click.
            case 201:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getExtras().getString("imagePath");
                    // The chosen file is loaded as a scaled bitmap with 300 as the size argument.
                    entity.setPicture(ImageHelper.loadScaledBitmap(filePath, 300));
                    // A new product keeps the picture only in memory until it is saved, while an
                    // existing one is saved at once.
                    if ( entity.entityId != null ) {
                        entity.saveInTransaction();
                    }
                    updateImage(getView());
                }
                break;
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // The -1 default marks a missing extra, and any negative id is treated as no
                    // product.
                    Long productId = data.getLongExtra("result", -1L);
                    if (productId < 0) {
                        productId = null;
                    } else {
                        productId = data.getLongExtra("result", -1);
                    }
                    if ( productId != null && getView() != null ) {
                        LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.layoutParts);
                        ProductSetItem productSetItem = new ProductSetItem();
                        productSetItem.childProductId = productId;
                        productSetItem.productId = entity.entityId;
                        // A part added this way starts with quantity ONE and no measure, so
                        // addPartView takes the child's measure.
                        productSetItem.quantity = Money.ONE;
                        addPartView(productSetItem, linearLayout);
                    }
                }
                break;
            case 153:
                // Result of the scanner started by the barcode button. The scanned text replaces
                // the UPC field.
                if (resultCode == Activity.RESULT_OK && data.hasExtra("SCAN_RESULT")) {
                    setViewText(getView(), R.id.upc, data.getStringExtra("SCAN_RESULT"));
                }
                break;
            default:
                break;

        }
    }

    /**
     * On first creation the form is filled from the entity. On restore, the image and the four
     * spinners are rebuilt from the saved ids, and the part rows from the entity. Bundle.getLong
     * returns 0 for a key that was not saved.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        // Held true through the whole setup, until the end of this method.
        updatingFields = true;
        // The entity comes from the listener. writeToView returns at once for null, and the
        // restore path skips the parts for null.
        entity = listener.getValue();
        if (savedInstanceState == null) {
            writeToView(entity, view);
            // writeToView left spinnerTouched false, so the first selection event after layout is ignored.
            spinnerTouched = false;
            // writeToView's finally block cleared the flag, so it is raised again for the rest of
            // the setup.
            updatingFields = true;

        } else {
            // On restore the EditText widgets bring back their own text, so only the image, the
            // four spinners and the part rows are rebuilt here.
            updateImage(view);
            TaxGroup taxGroup = TaxGroup.findById(savedInstanceState.getLong("spinner_taxgroup"));
            fillSpinnerFromListById(view, R.id.spinnerTaxGroup, getActivity(), TaxGroup.listActive(), taxGroup);

            Measure measure = Measure.findById(savedInstanceState.getLong("spinner_measure"));
            fillSpinnerFromListById(view, R.id.spinnerMeasure, getActivity(), Measure.findAll(), measure);

            ProductCategory productCategory = ProductCategory.findById(savedInstanceState.getLong("spinner_category"));
            fillSpinnerFromListById(view, R.id.spinnerProductCategory, getActivity(), ProductCategory.findVisible(), productCategory);

            ItemType itemType = ItemType.findById(savedInstanceState.getLong("spinner_type"));
            fillSpinnerFromListById(view, R.id.spinnerProductType, getActivity(), ItemType.findAll(), itemType);
            if (entity != null) {
                loadParts(entity, view);
            }

            if (AppSettings.isNameLengthInfoEnabled()) {
                // The length was saved under this key by onSaveInstanceState, and an unsaved key
                // reads as 0.
                if (savedInstanceState.getInt("name lenthg") > 30) {
                    setVisibilityById(view, R.id.name_info, 1);
                }
            }
        }

        final Spinner taxGroupSpinner = (Spinner)view.findViewById(R.id.spinnerTaxGroup);
        // Recalculates price-with-tax on tax group changes, subject to the flags described on the
        // listener.
        taxGroupSpinner.setOnItemSelectedListener(taxGroupItemListener);

        // Marks a real user touch. Returning false lets the spinner still handle the touch and
        // open its list.
        taxGroupSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;
                return false;
            }
        });

        final Spinner productTypeSpinner = (Spinner) view.findViewById(R.id.spinnerProductType);
        // Enables the parts section and shows or hides min stock for the chosen type. The listener
        // is wrapped in ItemSelectedFilter together with the current selected position.
        productTypeSpinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                final ItemType selectedItem = (ItemType) parent.getItemAtPosition(pos);
                // getView() is used rather than the inflated view, and setPartsEnabled needs it to
                // be non-null.
                setPartsEnabled(selectedItem.isCountable(), getView());
                setMinStockVisible(selectedItem, getView());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) { }
        }, productTypeSpinner.getSelectedItemPosition()));

        ImageButton addPartButton = (ImageButton)view.findViewById(R.id.addPart);
        addPartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPart(getView());
            }
        });

        // Opens the image chooser with the current picture's file under the app directory, or null
        // when there is none. The result comes back with code 201.
        final ImageView imageView = (ImageView)view.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                Uri inputImagePath = null;
                if (entity.getPicture() != null ) {
                    inputImagePath = Uri.fromFile(new File(FileUtil.getAppDir(), entity.getPicture().path));
                }
                startActivityForResult(
                        ImageChooserActivity.createIntent(
                                getActivity().getApplicationContext(),
                                inputImagePath,
                                true),
                        201);
            }
        });

        // Asks for confirmation before deleting the picture. The tag "TagDeletePicture" is what
        // onConfirm matches. Returning true consumes the long click, so the plain click does not
        // also open the chooser.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogFragment
                        dialogFragment = TargetConfirmDialogFragment.newInstance("Product", "Delete picture?");
                dialogFragment.setTargetFragment(ProductDetailFragment.this, 1001);
                dialogFragment.show(getFragmentManager(), "TagDeletePicture");
                return true;
            }
        });

        // Without commission sales the commission label and field are hidden, and readFromView
        // stores null instead.
        if (!AppSettings.isCommissionSales()){
            view.findViewById(R.id.priceCommissionView).setVisibility(View.GONE);
            view.findViewById(R.id.priceCommission).setVisibility(View.GONE);
        }
        //hide fiscal fee layout for other countries
        if (!AppSettings.isKosovoFiscalOnly()) {
            setVisibilityById(view, R.id.layoutPriceFee, View.GONE);
        }

        // Applies the min-stock rule for the type selected right after the spinner was filled.
        setMinStockVisible( (ItemType) productTypeSpinner.getSelectedItem(), view);

       // Without company VAT the price field cannot be typed in, and it changes only through the
       // price-with-tax and commission watchers.
       if (!AppSettings.isCompanyVat()){
            view.findViewById(R.id.price).setEnabled(false);
        }

        // The whole form is disabled under the same rule canEdit applies.
        if ( !LoginManager.hasPermission(SecurityOperation.PRODUCT) || !Settings.isMasterDevice() ) {
            setEnabled2(view, false);
        }

        Switch isScale = (Switch)view.findViewById(R.id.isScale);
        // Only toggles visibility. Whether the default quantity is enabled is decided in
        // writeToView.
        isScale.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDefaultQuantityVisible(!isChecked, getView());
            }
        });



        // The scan button is shown only when software barcode scanning is enabled
        ImageView barcodeScannerImg = (ImageView) view.findViewById(R.id.barcodeScanProduct);
        // A null scan intent means no scanner app is available, and an install dialog is shown
        // instead. Scan results arrive with code 153.
        if(AppSettings.isSoftwareBarcodeScan()) {
            setVisibleOrGone(barcodeScannerImg , true);
            barcodeScannerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScannerHelper scannerHelper = new ScannerHelper(getActivity());
                    Intent intent = scannerHelper.createScanIntent();
                    if (intent == null) {
                        scannerHelper.showInstallDialog();
                    } else {
                        startActivityForResult(intent, 153);
                    }
                }
            });
        }else {
            setVisibleOrGone(barcodeScannerImg , false);
        }

        // The PLU field is shown only for Serbia and Kosovo
        final Country country = AppSettings.getCountry();
        // For every other country the PLU field is hidden.
        if (country != Country.SERBIA && country != Country.KOSOVO) {
            setVisibilityById(view, R.id.plu_layout , View.GONE);
        }


        // The watchers are added later in onResume, so nothing written during setup triggered a
        // recalculation.
        updatingFields = false;

        return view;
    }

    /**
     * Paired with onResume: each watcher is attached only while the fragment is resumed, and
     * re-adding on every resume never stacks duplicates.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ( getView() == null )
            return;
        ((EditText)getView().findViewById(R.id.price)).removeTextChangedListener(priceWatcher);
        ((EditText)getView().findViewById(R.id.priceWithTax)).removeTextChangedListener(priceWithTaxWatcher);

       ((EditText)getView().findViewById(R.id.priceCommission)).removeTextChangedListener(commissionWatcher);
        ((EditText)getView().findViewById(R.id.priceFee)).removeTextChangedListener(feeWatcher);
    }

    /**
     * Runs after view state restoration and after writeToView, so the text filled or restored
     * before this point does not start a recalculation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ( getView() == null )
            return;
        ((EditText)getView().findViewById(R.id.price)).addTextChangedListener(priceWatcher);
        ((EditText)getView().findViewById(R.id.priceWithTax)).addTextChangedListener(priceWithTaxWatcher);
        ((EditText)getView().findViewById(R.id.priceCommission)).addTextChangedListener(commissionWatcher);
        ((EditText)getView().findViewById(R.id.priceFee)).addTextChangedListener(feeWatcher);
    }

    /**
     * Saves the four spinner ids and the name length. An unselected spinner stores nothing, and
     * the restore path then reads 0 for it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Long categoryId = readSpinnerItemId(getView(), R.id.spinnerProductCategory, ProductCategory.class);
        final Long measureId = readSpinnerItemId(getView(), R.id.spinnerMeasure, Measure.class);
        final Long taxGroupId = readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
        final Long itemTypeId = readSpinnerItemId(getView(), R.id.spinnerProductType, ItemType.class);
        int productNameLenth = 0;
        if ((readNonEmptyTextFromView(getView(), R.id.name)) != null) {
            productNameLenth = readNonEmptyTextFromView(getView(), R.id.name).length();
        }

        if (categoryId != null) {
            outState.putLong("spinner_category", categoryId);
        }
        if (measureId != null) {
            outState.putLong("spinner_measure", measureId);
        }
        if (taxGroupId != null) {
            outState.putLong("spinner_taxgroup", taxGroupId);
        }
        if (itemTypeId != null) {
            outState.putLong("spinner_type", itemTypeId);
        }

        // Saves the name length so the restore path can show the length info again without reading
        // the field.
        outState.putInt("name lenthg", productNameLenth);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getEntityKey() {
        // Matches the key saveEntity puts into its FormState.
        return "product_id";
    }

    /**
     * Checks the form in a fixed order and returns false with a toast at the first failure. The
     * PLU generation at the end runs only when every check passes.
     */
    @Override
    protected boolean isSaveable() {
        String name = readNonEmptyTextFromView(getView(), R.id.name);
        if ( isBlank(name) ) {
            showShortToastById(R.string.toast_name_required);
            return false;
        } else if ( name.length() > maxNameLength ) {
            showShortToastById(R.string.toast_name_product_too_long);
            return false;
        }
        // A product found under this name that is not the edited entity object blocks saving.
        Product product = Product.findByName(name);
        if ( product != null && product != entity ) {
            showShortToastById(R.string.toast_name_product_already_used);
            return false;
        }

        // Code, UPC and note are optional. Only non-blank values are checked against their limits.
        if(!isBlank(readNonEmptyTextFromView(getView(), R.id.code))){
            if ( readNonEmptyTextFromView(getView(), R.id.code).length() > maxCodeLength ) {
                showShortToastById(R.string.toast_product_code_too_long);
                return false;
            }
        }

        if(!isBlank(readNonEmptyTextFromView(getView(), R.id.upc ))){
            if ( readNonEmptyTextFromView(getView(), R.id.upc ).length() > maxUpcLength ) {
                showShortToastById(R.string.toast_product_upc_code_too_long);
                return false;
            }
        }

        if(!isBlank(readNonEmptyTextFromView(getView(), R.id.productNote ))){
            if ( readNonEmptyTextFromView(getView(), R.id.productNote ).length() > maxNoteLength ) {
                showShortToastById(R.string.toast_product_note_too_long);
                return false;
            }
        }

        // Stays ZERO outside Kosovo fiscal mode, so the later fee comparisons always pass there.
        Money priceFee = Money.ZERO;
        // In Kosovo fiscal mode the fee is required, must parse, and must not be negative.
        if(AppSettings.isKosovoFiscalOnly()){
            if ( isBlank(readNonEmptyTextFromView(getView(), R.id.priceFee)) ) {
                showShortToastById(R.string.toast_return_fee_required);
                return false;
            } else {
                try {
                    priceFee = readNumberOrThrow(getView(), R.id.priceFee );
                } catch (Exception ex) {
                    showShortToastById(R.string.toast_return_fee_not_valid);
                    return false;
                }
            if (priceFee.isLessThan(Money.ZERO)) {
                    showShortToastById(R.string.toast_return_fee_not_valid2);
                    return false;
                }
            }

        }

        // Stays null unless commission sales are on and the field holds text, and then the later
        // commission check is skipped.
        Money comission = null;
        if(AppSettings.isCommissionSales() && !isBlank(readNonEmptyTextFromView(getView(), R.id.priceCommission ))){
             if  (AppSettings.isCommissionSales()){
                try {
                    comission = readNumberOrThrow(getView(), R.id.priceCommission );
                } catch (Exception ex) {
                    showShortToastById(R.string.toast_commision_price_not_valid);
                    return false;
                }
                if (comission.isLessThan(Money.ZERO)) {
                    showShortToastById(R.string.toast_commision_price_not_valid2);
                    return false;
                }

                // A commission excludes a positive fee. This can only fail in Kosovo fiscal mode,
                // since the fee is ZERO everywhere else.
                if (priceFee.isGreaterThan( Money.ZERO)) {
                    showShortToastById(R.string.toast_commision_price_not_valid3);
                    return false;
                }
            }else {
                showShortToastById(R.string.toast_commision_price_warning);
                return false;
            }
        }

        if ( isBlank(readNonEmptyTextFromView(getView(), R.id.price)) ) {
            showShortToastById(R.string.toast_price_required);
            return false;
        }

        Money price = null;
        try {
            price = readNumberOrThrow(getView(), R.id.price );
        } catch (Exception ex) {
            showShortToastById(R.string.toast_price_not_valid);
            return false;
        }

        if ( price.isLessThan(Money.ZERO)) {
            showShortToastById(R.string.toast_price_not_valid2);
            return false;
        }

        // A zero price is allowed only with no type, a non-positive type id, or a type whose
        // isSpecial() is true.
        if ( price.isEqualTo(Money.ZERO)) {
            Long itemType = ViewUtils.readSpinnerItemId(getView(), R.id.spinnerProductType, ItemType.class);
            boolean nullItemType = ( itemType == null || itemType <= 0 || ItemType.findById(itemType).isSpecial() );
            if ( !nullItemType ) {
                showShortToastById(R.string.toast_price_cannot_be_zero);
                return false;
            }
        }

        if ( isBlank(readNonEmptyTextFromView(getView(), R.id.priceWithTax)) ) {
            showShortToastById(R.string.toast_price_with_tax_required);
            return false;
        }

        Money priceWithTax = null;
        try {
            priceWithTax = readNumberOrThrow(getView(), R.id.priceWithTax );
        } catch (Exception ex) {
            showShortToastById(R.string.toast_price_with_tax_not_valid);
            return false;
        }

        if ( priceWithTax.isLessThan(Money.ZERO)) {
            showShortToastById(R.string.toast_price_with_tax_not_valid2);
            return false;
        }

        // Example: price 1.00 with fee 2.00 is rejected.
        if ( priceFee.isGreaterThan(price)) {
            showShortToastById(R.string.toast_return_fee_not_valid3);
            return false;
        }


        // Example: price 12.00 with price-with-tax 10.00 is rejected.
        if ( price.isGreaterThan(priceWithTax)) {
            showShortToastById(R.string.toast_price_not_valid3);
            return false;
        }

        // Example: price-with-tax 12.00 with commission 15.00 is rejected.
        if (comission !=null && priceWithTax.isLessThan(comission)) {
            showShortToastById(R.string.toast_commision_price_not_valid4);
            return false;
        }



        // Measure, category, tax group and product type must all be selected, checked in that
        // order.
        if ( readSpinnerItemId(getView(), R.id.spinnerMeasure, Measure.class) == null ) {
            showShortToastById(R.string.toast_measurment_unit_required);
            return false;
        }
        if ( readSpinnerItemId(getView(), R.id.spinnerProductCategory, ProductCategory.class)    == null ) {
            showShortToastById(R.string.toast_category_required);
            return false;
        }
        if ( readSpinnerItemId(getView(), R.id.spinnerTaxGroup, TaxGroup.class) == null ) {
            showShortToastById(R.string.toast_tax_group_required);
            return false;
        }
        if ( readSpinnerItemId(getView(), R.id.spinnerProductType, ItemType.class) == null ) {
            showLongCharSequenceToast("Product type is required.");
            return false;
        }

        final Spinner productTypeSpinner = (Spinner) getView().findViewById(R.id.spinnerProductType);
        // Countable types may carry parts, while other types must have none.
        final boolean countable = ((ItemType) productTypeSpinner.getSelectedItem()).isCountable();
        final int partCount = getPartCount(getView());
        if ( countable ) {
            if ( this.entity != null && this.entity.entityId != null) {
                // A saved product that already appears as a child in any set row cannot itself
                // become compound.
                String sql = "SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p";
                String[] args = {this.entity.entityId+""};
                Integer count = DbQuery.queryInteger(sql, args);
                if ( count != null && count > 0 ) {
                    showShortToastById(R.string.toast_product_regulation_warning);
                    return false;
                }
            }
            // At least one part row is required unless the type is paid by weight.
            if ( partCount == 0 && !((ItemType) productTypeSpinner.getSelectedItem()).isPaidByWeight() ) {
                showShortToastById(R.string.toast_product_regulation_warning2);
                return false;
            }
            Product childProduct;
            for ( ProductSetItem part : this.readParts(getView()) ) {
                // Every part needs a quantity above zero, and the toast names the offending child
                // product.
                if ( part.quantity == null || part.quantity.isLessThan(Money.ZERO) || part.quantity.isEqualTo(Money.ZERO) ) {
                    childProduct = Product.findById(part.childProductId);
                    showLongCharSequenceToast(getString(R.string.toast_product_regulation_warning4, childProduct.name));
                    return false;
                }
            }
        } else if ( partCount > 0 ) {
            showShortToastById(R.string.toast_product_regulation_warning3);
            return false;
        }

        // For Serbia and Kosovo, MissingPluGenerator runs as the last step before the form is
        // reported as saveable.
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            MissingPluGenerator missingPluGenerator = new MissingPluGenerator();
            missingPluGenerator.generateMissingPlus();
        }


        return true;
    }
}
