/*
 * Edits one Product record in an Android detail screen. bindView copies the entity into the form,
 * populateView copies the form back, isSaveable validates it, isValid reports unsaved changes, and
 * saveEntity writes the product and its part rows in one transaction. Four TextWatchers on the
 * price, total, fee and commission fields recompute a related field through the InvoiceHandler.
 * They share the isWriting flag so that their own setText calls do not trigger each other. Part
 * rows are inflated views tagged with ProductPart objects, and the picker, collectParts and the
 * count check all read those tags. Watchers are attached in onResume, after onCreateView has bound
 * the entity, and removed in onPause.
 */
package app.product.ui;

import app.config.AppSettings;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.enums.Country;
import eu.ralsaren.pantheonra.Settings;
import app.fiscal.PluGenerator;
import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.MeasureUnit;
import app.model.Picture;
import app.model.Product;
import app.model.ProductPart;
import app.model.RsItemData;
import app.model.TaxGroup;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;
import app.mode.Permission;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ItemSelectedFilter;
import app.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import app.view.DetailFragment;
import db.DbQuery;
import db.DbSession;
import app.imaging.ImageHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a detailed view of a product.
 */
public class ProductDetailFragment extends DetailFragment<Product> implements ProductSelectionDialog.ProductSelectionListener, FullDialogListener {

    /**
     * Inflated layout stored by onCreateView; most other methods look views up through getView()
     * instead.
     */
    private View rootView;
    /**
     * One parser shared by all instances. The static block below sets its separators, and
     * parseAmount uses it only as a fallback.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat();
    /**
     * Guard shared by the four price watchers and the tax-group listener. While it is true, text
     * changes are ignored, so a field written by one watcher does not make its own watcher
     * recompute the field that started the change. bindView and onCreateView also hold it true
     * while they fill the form.
     */
    private boolean isWriting = false;
    /**
     * Set just before bindView fills the tax-group spinner, so the selection callback caused by
     * that fill is swallowed instead of recomputing the total.
     */
    private boolean skipSpinnerEvent = false;
    /**
     * Set by the spinner's touch listener and by the tax listener itself. bindView resets it to
     * false, so the first selection event after a bind is ignored even when skipSpinnerEvent is
     * already false.
     */
    private boolean userTouchedSpinner = false;
    /**
     * Reference to this fragment, assigned in onCreateView; goBack reads the activity through it.
     */
    private ProductDetailFragment self;
    private Activity activity;

    /**
     * Price calculator used by the watchers; computeDiscount derives the total field and
     * computeTotal derives the price field.
     */
    private InvoiceHandler calculator = BillingFactory.createBillingStrategy();

    static {
        // Fixes '.' as the decimal separator and ',' as the grouping separator regardless of
        // device locale, so "1,250.50" parses as 1250.50.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    private static final String TAG = "ProductDetailFragment";

    /**
     * Limits enforced in isSaveable. maxNoteLength is the limit applied to the product code field,
     * not the specification field.
     */
    private static int maxNameLength = 200;
    private static int maxNoteLength = 20;
    private static int maxBarcodeLength = 20;
    private static int maxSpecLength = 512;


    /**
     * Unlinks the picture and saves the product before the bitmap file and picture row are
     * deleted, so the product is not saved while still pointing at a removed picture. With no
     * picture it only refreshes the image view, which then shows the placeholder. Reached from
     * onConfirm after the delete-picture dialog.
     */
    private void clearPicture() {
        if (entity.getPicture() != null) {
            Picture picture = entity.getPicture();
            entity.pictureId = null;
            entity.saveInTransaction();

            FileUtil.deleteBitmap(picture.path);
            picture.deleteInTransaction();
        }
        showPicture(getView());
    }

    /**
     * Walks the subtree depth-first and sets every descendant, not only the direct children, to
     * the given enabled state.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) view);
            }
        }
    }

    /**
     * Enables or disables the part rows and shows or hides the add-part button. INVISIBLE keeps
     * the button's space so the layout does not shift when the product type changes.
     */
    private void setPartsEnabled(boolean enabled, View rootView) {
        LinearLayout parts = (LinearLayout) rootView.findViewById(R.id.linlay_content_product_parts);
        setChildrenEnabled(enabled, parts);

        if (enabled) {

            rootView.findViewById(R.id.button_new_product_part).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.button_new_product_part).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs later from a Handler post in onCreateView, so it first checks that the fragment still
     * has an activity and that the activity is not finishing.
     */
    private void goBack() {
        if (self.getActivity() != null && !self.getActivity().isFinishing()) {
            self.getActivity().onBackPressed();
        }
    }

    /**
     * Part selection is refused when this screen was started for a result, because a calling
     * activity exists. Otherwise the dialog excludes every child already shown as a row and the
     * product itself, so a product cannot be picked as its own part. An unsaved product has no
     * rowId, so only the rows are excluded. The chosen product comes back through
     * onProductSelected.
     */
    private void showProductPicker(View rootView) {
        ComponentName callingActivity = getActivity().getCallingActivity();
        if (callingActivity != null) {
            Toast.makeText(getActivity(), getString(R.string.toast_message_select_part_not_possible), Toast.LENGTH_SHORT).show();
            return;
        }

        List<Long> idsToExclude = new ArrayList<>();

        //Exclude those items already selected in the dialog
        ViewGroup parts = (ViewGroup) rootView.findViewById(R.id.linlay_content_product_parts);
        for (int i = 0; i < parts.getChildCount(); i++) {
            Object tag = parts.getChildAt(i).getTag();
            // Rows without a ProductPart tag are skipped, so only real part rows add ids.
            if (tag != null && tag instanceof ProductPart) {
                ProductPart part = (ProductPart) tag;
                idsToExclude.add(part.childProductId);
            }
        }

        //Exclude the product itself
        if (entity.rowId != null) {
            idsToExclude.add(entity.rowId);
        }

        // The dialog factory takes a primitive long array, so the boxed list is copied element by
        // element.
        long[] idsToExcludeArray = new long[idsToExclude.size()];
        int index = 0;
        for (Long id : idsToExclude) {
            idsToExcludeArray[index] = id;
            index++;
        }

        ProductSelectionDialog dialog = ProductSelectionDialog.newInstance(this, getActivity().getString(R.string.text_title_dialog_select_part), idsToExcludeArray);
        dialog.show(getFragmentManager(), "selectProduct");
    }

    /**
     * Returns null for empty text. Otherwise it first tries the Money string constructor. If that
     * throws NumberFormatException, the text is parsed with the comma-grouping format as a
     * BigDecimal; for example, "1,250.50" becomes 1250.50. DecimalFormat.parse(String) also
     * accepts a leading number and ignores trailing text. If that parse fails too, the constructor
     * call is repeated on the same text and whatever it throws goes to the caller. The watchers
     * catch NumberFormatException and clear their target field.
     */
    private Money parseAmount(CharSequence amountText) {
        if (TextUtils.isEmpty(amountText)) {
            return null;
        }
        Money amount;
        try {
            amount = new Money(amountText.toString());
        } catch (NumberFormatException e) {
            //Try with grouping commas:
            decimalFormat.setParseBigDecimal(true);
            BigDecimal bigDecimal;
            try {
                bigDecimal = (BigDecimal) decimalFormat.parse(amountText.toString());
                amount = new Money(bigDecimal);
            } catch (ParseException e1) {
                amount = new Money(amountText.toString());
            }
        }
        return amount;
    }

    /**
     * Attached to the price field in onResume. On a user edit it computes the total field as
     * computeDiscount(tax group, price, fee field, commission). An empty price clears the total.
     * With no tax group selected, the total is set to "0".
     */
    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isWriting) {
                isWriting = true;
                try {
                    // This return and the ones below still pass through finally, so isWriting is
                    // reset on every exit path.
                    if (getView() == null) return;

                    EditText priceWithTaxEditText = ((EditText) getView().findViewById(R.id.edittext_content_price_total));
                    if (Format.isEmpty(s.toString())) {
                        priceWithTaxEditText.setText("");
                        return;
                    }

                    Long taxGroupId = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
                    if (taxGroupId != null) {
                        try {
                            Money price = parseAmount(s);
                            // An empty fee counts as zero through getAmount. The commission is
                            // read directly and may therefore be null.
                            Money discount = getAmount(R.id.edittext_content_price_fee);
                            Money priceCommission = ViewHelper.readBigDecimal(getView(), R.id.edittext_content_price_commission);

                            Money priceWithTax = calculator.computeDiscount(taxGroupId, price, discount, priceCommission);

                            // isWriting is still true here, so the totalWatcher ignores this
                            // programmatic change to the total field.
                            priceWithTaxEditText.setText(Format.localCurrency(priceWithTax));
                        } catch (NumberFormatException e) {
                            priceWithTaxEditText.setText("");
                        }
                    } else {
                        priceWithTaxEditText.setText("0");
                    }
                } finally {
                    isWriting = false;
                }
            }
        }

        // Runs outside the isWriting guard, so it also fires when other watchers or bindView write
        // the price. Commas are stripped before the comparison; for example, "1,000,000" becomes
        // 1000000, exceeds 999999.99, and opens the dialog. Text the Money constructor cannot
        // parse is ignored silently.
        @Override
        public void afterTextChanged(Editable s) {
            EditText priceEditText = ((EditText) getView().findViewById(R.id.edittext_content_price));
            String priceString = priceEditText.getText().toString();

            if (!android.text.TextUtils.isEmpty(priceString)) {
                priceString = priceString.replace(",", "");
                Money mPrice;
                try {
                    mPrice = new Money(priceString);
                } catch (NumberFormatException e) {
                    return;
                }


                Money maxValue = new Money("999999.99");
                if (mPrice.greaterThan(maxValue)) {
                    showInvalidPriceDialog();
                }
            }
        }
    };

    /**
     * Offers to keep editing the price. "Yes" moves focus back to the price field. "No" clears the
     * price, which in turn lets the priceWatcher clear the total.
     */
    private void showInvalidPriceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_price_too_high)
                .setPositiveButton(getString(R.string.button_text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Change focus to the price edit text
                        getView().findViewById(R.id.edittext_content_price).requestFocus();
                    }
                })
                .setNegativeButton(getString(R.string.button_text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText priceEditText = ((EditText) getView().findViewById(R.id.edittext_content_price));
                        priceEditText.setText("");
                    }
                });
        builder.create().show();
    }

    /**
     * Attached to the total field. It derives the price field as computeTotal(tax group, total,
     * fee, commission). An empty total clears the price, and a negative result also clears the
     * price instead of showing a negative number.
     */
    private TextWatcher totalWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            ;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isWriting) {
                isWriting = true;
                try {
                    if (getView() == null) return;

                    EditText priceEditText = ((EditText) getView().findViewById(R.id.edittext_content_price));
                    if (Format.isEmpty(s.toString())) {
                        priceEditText.setText("");
                        return;
                    }

                    Long taxGroupId = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
                    if (taxGroupId != null) {
                        try {
                            Money priceWithTax = parseAmount(s);
                            Money discount = getAmount(R.id.edittext_content_price_fee);
                            Money priceCommission = ViewHelper.readBigDecimal(getView(), R.id.edittext_content_price_commission);

                            Money totalPrice = calculator.computeTotal(taxGroupId, priceWithTax, discount, priceCommission);

                            // For example, when the fee and commission exceed the entered total,
                            // the computed price could go below zero, and the field is left empty.
                            if (totalPrice.lessThan(0)) {
                                priceEditText.setText("");
                            } else {
                                priceEditText.setText(Format.localCurrency(totalPrice));
                            }
                        } catch (NumberFormatException e) {
                            priceEditText.setText("");
                        }
                    } else {
                        priceEditText.setText("0");
                    }
                } finally {
                    isWriting = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            ;
        }
    };

    /**
     * Attached to the commission field in onResume. Unlike the other watchers it has no empty-text
     * early return, so an emptied commission reaches computeTotal as null from parseAmount. It
     * passes the total field, the fee field and the edited commission to computeTotal in that
     * order and writes the result to the price field, clearing it when negative.
     */
    private TextWatcher discountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            ;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isWriting) {
                isWriting = true;
                try {
                    if (getView() == null) return;

                    EditText priceEditText = ((EditText) getView().findViewById(R.id.edittext_content_price));
                    Long taxGroupId = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
                    if (taxGroupId != null) {
                        try {
                            Money discount = parseAmount(s);
                            Money priceWithTax = getAmount(R.id.edittext_content_price_fee);
                            Money price = getAmount(R.id.edittext_content_price_total);

                            Money totalPrice = calculator.computeTotal(taxGroupId, price, priceWithTax, discount);

                            if (totalPrice.lessThan(0)) {
                                priceEditText.setText("");
                            } else {
                                priceEditText.setText(Format.localCurrency(totalPrice));
                            }
                        } catch (NumberFormatException e) {
                            priceEditText.setText("");
                        }
                    } else {
                        priceEditText.setText("0");
                    }
                } finally {
                    isWriting = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            ;
        }
    };

    /**
     * Attached to the fee field in onResume. When the fee or the price is empty, the total is
     * cleared. Otherwise the total is computeDiscount(tax group, price field, edited fee,
     * commission), matching the argument order of the priceWatcher.
     */
    private TextWatcher quantityWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isWriting) {
                isWriting = true;
                try {
                    if (getView() == null) return;

                    EditText priceEditText = ((EditText) getView().findViewById(R.id.edittext_content_price_total));
                    EditText priceWithTaxEditText = ((EditText) getView().findViewById(R.id.edittext_content_price));
                    // The price is checked as text here, before getAmount would turn an empty
                    // price into zero and produce a misleading total.
                    if (Format.isEmpty(s.toString()) || Format.isEmpty(priceWithTaxEditText.getText().toString())) {
                        priceEditText.setText("");
                        return;
                    }

                    Long taxGroupId = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
                    if (taxGroupId != null) {
                        try {
                            Money price;
                            Money priceWithTax = getAmount(R.id.edittext_content_price);

                            price = parseAmount(s);

                            Money priceCommission = ViewHelper.readBigDecimal(getView(), R.id.edittext_content_price_commission);

                            Money totalPrice = calculator.computeDiscount(taxGroupId, priceWithTax, price, priceCommission);
                            priceEditText.setText(Format.localCurrency(totalPrice));
                        } catch (NumberFormatException e) {
                            priceEditText.setText("");
                        }
                    } else {
                        priceEditText.setText("0");
                    }
                } finally {
                    isWriting = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Reads a numeric field and maps a missing value to Money.ZERO, so empty optional fields enter
     * the calculations as zero.
     */
    private Money getAmount(int id) {
        Money amount = ViewHelper.readBigDecimal(getView(), id);
        return amount == null ? Money.ZERO : amount;
    }

    /**
     * Recomputes the total when the user picks another tax group. The first event after bindView
     * or a programmatic fill is swallowed, and both flags are then set so that the next event goes
     * through. For example, bindView sets skipSpinnerEvent true and userTouchedSpinner false; the
     * fill fires this method, the flags become false and true, and it returns without computing.
     */
    private AdapterView.OnItemSelectedListener taxGroupSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (skipSpinnerEvent || !userTouchedSpinner) {
                skipSpinnerEvent = false;
                userTouchedSpinner = true;
                return;
            }

            if (!isWriting) {
                isWriting = true;
                try {
                    if (getView() == null) return;

                    EditText priceWithTaxEditText = ((EditText) getView().findViewById(R.id.edittext_content_price_total));
                    Long taxGroupId = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
                    if (taxGroupId != null) {
                        Money price = getAmount(R.id.edittext_content_price);
                        Money quantity = getAmount(R.id.edittext_content_price_fee);
                        Money priceCommission = ViewHelper.readBigDecimal(getView(), R.id.edittext_content_price_commission);

                        Money priceWithTax = calculator.computeDiscount(taxGroupId, price, quantity, priceCommission);

                        // Writes unless the total is currently empty and the computed value is
                        // zero, so a blank form stays blank instead of showing 0 after a tax-group
                        // change.
                        if (!(Format.isEmpty(priceWithTaxEditText.getText().toString()) && priceWithTax.equalTo(0))) {
                            priceWithTaxEditText.setText(Format.localCurrency(priceWithTax));
                        }
                    }
                } finally {
                    isWriting = false;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Inflates one part row. The part's measure unit defaults to the child product's unit, and the
     * spinner offers only units whose unit value matches that measure. The remove button carries
     * its row as a tag and detaches it from the layout. Removing a row changes only the view;
     * stored parts change only when saveEntity calls replaceParts with the rows still present.
     */
    private void addPartRow(ProductPart part, ViewGroup parent) {
        Product product = Product.loadById(part.childProductId);
        // The passed part is modified in place, so the caller's object also receives the default
        // measure.
        if (part.measureId == null) {
            part.measureId = product.measureId;
        }
        MeasureUnit measureUnit = MeasureUnit.findById(part.measureId);
        List<MeasureUnit> units = MeasureUnit.findByUnit(measureUnit.unit);

        RelativeLayout productPartHolder = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.row_product_part, parent, false);
        ViewHelper.setTextById(productPartHolder, R.id.edittext_content_product_name, product.productName);
        ViewHelper.setNumberText(productPartHolder, R.id.edittext_content_product_part_quantity, part.quantity);
        ViewHelper.fillSpinnerFromList(productPartHolder, R.id.spinner_content_product_part_unit, getActivity(), units, measureUnit);

        ImageButton removeImageButton = (ImageButton) productPartHolder.findViewById(R.id.imagebutton_content_remove_product);
        removeImageButton.setTag(productPartHolder);
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View relLay = (View) v.getTag();
                ViewGroup linLay = (ViewGroup) relLay.getParent();
                linLay.removeView(relLay);
            }
        });

        // This tag is what collectParts, getPartCount and showProductPicker read; rows without it
        // are not treated as parts.
        productPartHolder.setTag(part);

        parent.addView(productPartHolder);
    }

    /**
     * Show or hide the default quantity field, with its label.
     */
    private void setDiscountVisible(boolean visible, View rootView) {
        // A null root is possible when this is called from the scale switch listener through
        // getView().
        if (rootView == null) return;

        if (visible) {
            ViewHelper.setVisibilityById(rootView, R.id.linlay_content_default_quantity, View.VISIBLE);
            ViewHelper.setVisibilityById(rootView, R.id.textview_content_default_quantity, View.VISIBLE);
        } else {
            ViewHelper.setVisibilityById(rootView, R.id.linlay_content_default_quantity, View.GONE);
            ViewHelper.setVisibilityById(rootView, R.id.textview_content_default_quantity, View.GONE);
        }
    }


    /**
     * Show the minimum amount fields only if enabled in the settings, and never for the "S" product type.
     */
    private void updateTaxFields(ItemType type, View rootView) {
        if (rootView == null) return;

        // The settings flag is checked first, so when it is off the product type is not consulted
        // at all.
        if (!AppSettings.isAlwaysEnabled()) {
            ViewHelper.setVisibilityById(rootView, R.id.linlay_content_minimum_amount, View.GONE);
            ViewHelper.setVisibilityById(rootView, R.id.edittext_content_minimum_amount, View.GONE);
        } else {
            if (type.type.equalsIgnoreCase("S")) {
                ViewHelper.setVisibilityById(rootView, R.id.linlay_content_minimum_amount, View.GONE);
                ViewHelper.setVisibilityById(rootView, R.id.edittext_content_minimum_amount, View.GONE);
            } else {
                ViewHelper.setVisibilityById(rootView, R.id.linlay_content_minimum_amount, View.VISIBLE);
                ViewHelper.setVisibilityById(rootView, R.id.edittext_content_minimum_amount, View.VISIBLE);
            }
        }
    }

    /**
     * Clears the previous bitmap before loading the entity's current one, and falls back to the
     * placeholder drawable when there is none.
     */
    private void showPicture(View rootView) {
        //Try to load a product icon if there is any

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageview_content_product_picture);

        imageView.setImageBitmap(null);
        Bitmap bitmap = entity.getPictureBitmap();
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.svgbringicon);
        }
    }


    /**
     * Rebuilds every row from the product's stored parts. Rows added or removed since the last
     * save are therefore replaced by the stored list.
     */
    private void refreshParts(Product product, View rootView) {
        ViewGroup productPartsLayout = (ViewGroup) rootView.findViewById(R.id.linlay_content_product_parts);
        productPartsLayout.removeAllViews();

        for (ProductPart part : product.getParts()) {
            addPartRow(part, productPartsLayout);
        }
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    /**
     * Reads the values shown in the view into the product.
     */
    @Override
    protected void populateView(Product product, View rootView) {
        if (product == null) return;

        // Used both on the live entity by saveEntity and on a fresh Product by isValid, so it must
        // not depend on the target's previous contents.
        product.productName = ViewHelper.readText(rootView, R.id.edittext_content_product_name);
        product.productCode = ViewHelper.readText(rootView, R.id.edittext_content_product_code);
        product.active = ViewHelper.isCheckedInView(rootView, R.id.checkbox_content_product_active);
        product.upcCode = ViewHelper.readText(rootView, R.id.edittext_content_product_upc);
        // Surrounding spaces are trimmed only from a non-empty barcode, so a null value stays
        // null.
        if (!Format.isEmpty(product.upcCode)) {
            product.upcCode = product.upcCode.trim();
        }

        product.setItemTypeId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_product_type, ItemType.class);
        // composite and trackWarehouse are derived from the selected item type, not from any
        // checkbox in the form.
        product.composite = ItemType.findById(product.setItemTypeId).isGoodsType();
        product.forSale = ViewHelper.isCheckedInView(rootView, R.id.checkbox_content_product_for_sale);
        product.wholesale = ViewHelper.isCheckedInView(rootView, R.id.checkbox_content_product_for_wholesale);
        product.trackWarehouse = ItemType.findById(product.setItemTypeId).isPaymentItem();
        product.price = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price);
        // Outside Croatia the fee field is hidden and stored as zero. Without commission sales the
        // commission is stored as null; isValid compensates for that difference.
        if (AppSettings.isCroatia()) {
            product.priceFee = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price_fee);
        } else {
            product.priceFee = Money.ZERO;
        }

        product.priceWithTax = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price_total);
        if (AppSettings.isCommissionSales()) {
            product.priceCommission = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price_commission);
        } else {
            product.priceCommission = null;
        }
        product.minStock = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_minimum_amount);
        product.taxGroupId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_tax_group, TaxGroup.class);
        product.measureId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_quantity_unit, MeasureUnit.class);
        product.productCategoryId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_group, ItemCategoryEntity.class);

        // The default quantity is read from and written to the same view id. An empty field is
        // stored as zero, and bindView shows zero as empty, so the two directions round-trip.
        product.defaultQuantity = ViewHelper.readBigDecimal(rootView, R.id.linlay_content_default_quantity);
        if (product.defaultQuantity == null) product.defaultQuantity = Money.ZERO;
        product.scale = ViewHelper.isCheckedInView(rootView, R.id.switch_content_product_scale);

        // The form has no picture field, so the id is copied from the entity. Without it a
        // temporary product in isValid would always differ, and a save would drop the link.
        if (entity != null) product.pictureId = entity.pictureId; //Don't lose the image
        product.sortOrder = ViewHelper.readLong(rootView, R.id.edittext_content_product_sort_order);
        product.productNote = (ViewHelper.readText(rootView, R.id.edittext_content_spec));


    }

    /**
     * Show the product in the view.
     */
    @Override
    protected void bindView(Product product, View rootView) {
        // Holds isWriting for the whole bind so that setText calls do not start recalculations.
        // The finally block resets isWriting and skipSpinnerEvent even if a lookup throws.
        if (product == null) return;

        Log.debug(TAG, "writeToView start");
        this.isWriting = true;

        //When programmatically changing the spinner, it fires the selection handler
        //only this time the new value is known so exclude it from code relevant
        //for user initiated action

        userTouchedSpinner = false;
        showPicture(rootView);

        RsItemData rsItem = null;
        // The PLU record is looked up only for a saved product; a new product has no rowId and
        // shows no PLU.
        if (product.rowId != null) {
            rsItem = RsItemData.findByProductId(product.rowId);
        }


        try {
            ViewHelper.setTextById(rootView, R.id.edittext_content_product_name, product.productName);

            if (AppSettings.isKosovoNonB2b()) {
                if (ViewHelper.readText(rootView, R.id.edittext_content_product_name) != null) {

                    if (ViewHelper.readText(rootView, R.id.edittext_content_product_name).length() > 30) {
                        ViewHelper.setVisibilityById(rootView, R.id.textview_java_product_sync_problem, 1);
                    }
                }
            }
            ViewHelper.setTextById(rootView, R.id.edittext_content_product_code, product.productCode);

            if (rsItem != null) {
                Integer plu = rsItem.plu;
                if (plu != null) {
                    ViewHelper.setLongText(rootView, R.id.edittext_content_plu, (long) plu.intValue());
                }
            }

            ViewHelper.setCheckedInView(rootView, R.id.checkbox_content_product_active, product.active);
            ViewHelper.setTextById(rootView, R.id.edittext_content_product_upc, product.upcCode);
            ViewHelper.setCheckedInView(rootView, R.id.checkbox_content_product_for_sale, product.forSale);
            ViewHelper.setCheckedInView(rootView, R.id.checkbox_content_product_for_wholesale, product.wholesale);

            ViewHelper.setNumberTextWithDigits(rootView, R.id.edittext_content_price, product.price, 2);
            ViewHelper.setNumberTextWithDigits(rootView, R.id.edittext_content_price_fee, product.priceFee, 2);
            ViewHelper.setNumberTextWithDigits(rootView, R.id.edittext_content_price_total, product.priceWithTax, 2);
            ViewHelper.setNumberTextWithDigits(rootView, R.id.edittext_content_price_commission, product.priceCommission, 2);

            ViewHelper.setNumberText(rootView, R.id.edittext_content_minimum_amount, product.minStock);
            ViewHelper.setLongText(rootView, R.id.edittext_content_product_sort_order, product.sortOrder);
            ViewHelper.setTextById(rootView, R.id.edittext_content_spec, product.productNote);

            // A zero default quantity is shown as an empty field rather than "0".
            if (product.defaultQuantity != null && !product.defaultQuantity.equalTo(0)) {
                ViewHelper.setNumberText(rootView, R.id.linlay_content_default_quantity, product.defaultQuantity);
            } else {
                ViewHelper.setNumberText(rootView, R.id.linlay_content_default_quantity, null);
            }
            ViewHelper.setCheckedInView(rootView, R.id.switch_content_product_scale, product.scale);

            // Scale products hide the default quantity. The field stays editable only for
            // non-scale products when the user has the PRODUCT permission on a master device.
            setDiscountVisible(!product.scale, rootView);

            ViewHelper.setEnabledById(rootView, R.id.linlay_content_default_quantity, !product.scale && SessionManager.hasPermission(Permission.PRODUCT) && Settings.isMasterDevice());

            Long taxGroupId = product.taxGroupId;
            TaxGroup taxGroup = taxGroupId != null ? TaxGroup.findById(taxGroupId) : null;

            // Must be set immediately before the tax-group fill, since that fill is what fires the
            // selection event this flag suppresses.
            skipSpinnerEvent = true;
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_tax_group, getActivity(), TaxGroup.findActive(), taxGroup);

            Long measureId = product.measureId;
            MeasureUnit measure = measureId != null ? MeasureUnit.findById(measureId) : null;
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_quantity_unit, getActivity(), MeasureUnit.findAll(), measure);

            Long groupId = product.productCategoryId;
            ItemCategoryEntity productCategory = groupId != null ? ItemCategoryEntity.findById(groupId) : null;
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_group, getActivity(), ItemCategoryEntity.findVisible(), productCategory);

            ItemType productType = null;
            Long itemTypeId = product.setItemTypeId;
            productType = itemTypeId != null ? ItemType.findById(itemTypeId) : productType;
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_product_type, getActivity(), ItemType.findAll(), productType);

            //Adjust fields according to product type
            setPartsEnabled(product.composite, rootView);
            refreshParts(product, rootView);
        } finally {
            Log.debug(TAG, "writeToView end");
            this.isWriting = false;
            skipSpinnerEvent = false;
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /**
     * Only the delete-picture confirmation has an effect; other dialogs confirmed with this
     * fragment as listener are ignored.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if ("TagDeletePicture".equals(dialog.getTag())) {
            clearPicture();
        }
    }

    /**
     * A product has been selected to be added as a part.
     */
    @Override
    public void onProductSelected(Product product) {
        // Adds a row for the picked product with the parent id set to the edited product, which is
        // null for an unsaved one. When the view is gone, no row is added, and because saving
        // collects rows, the selection is then not stored.
        if (product != null) {
            ProductPart part = entity.findPart(product.rowId);
            if (part == null) {
                part = new ProductPart();
            }
            part.childProductId = product.rowId;
            part.productId = entity.rowId;
            // The part quantity follows the edited product's default quantity, or ONE when that is
            // null or zero. An existing part for the same child is reused rather than duplicated in
            // the entity.
            part.quantity = entity.defaultQuantity == null || entity.defaultQuantity.equalTo(0) ? Money.ONE : entity.defaultQuantity;
            part.measureId = product.measureId;

            if (getView() != null) {
                final LinearLayout productPartsLayout = (LinearLayout) getView().findViewById(R.id.linlay_content_product_parts);
                addPartRow(part, productPartsLayout);
            }
        }
    }

    @Override
    protected boolean isNewEntity() {
        // Returns true only for a user with the PRODUCT permission on a master device; the same
        // two checks gate saveEntity and editing in onCreateView.
        return SessionManager.hasPermission(Permission.PRODUCT) && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityKey() {
        return "product_id";
    }

    /**
     * Returns true when the form holds unsaved changes. A null entity gives false and a product
     * without rowId gives true. Otherwise the form is read into a temporary product that receives
     * the entity's rowId and productUid, so equals compares only edited values. The part rows are
     * compared only when the main fields match.
     */
    @Override
    protected boolean isValid() {
        if (entity == null) {
            Log.debug(TAG, "entity null in isDirty check? something went wrong?");
            return false;
        }

        if (entity.rowId == null) {
            Log.debug(TAG, "dirty new entity");
            return true;
        }

        Product tempProduct = new Product();
        populateView(tempProduct, getView());
        tempProduct.rowId = entity.rowId;
        tempProduct.productUid = entity.productUid;

        // Treats a null commission and a zero commission as the same value in both directions. For
        // example, the entity holds ZERO while commission sales is off; populateView yields null,
        // which is set back to ZERO, so the product does not count as changed.
        if (entity.priceCommission != null && entity.priceCommission.equals(Money.ZERO) && tempProduct.priceCommission == null) {
            tempProduct.priceCommission = Money.ZERO;

        } else if (entity.priceCommission == null && tempProduct.priceCommission != null && tempProduct.priceCommission.equals(Money.ZERO)) {
            tempProduct.priceCommission = null;
        }

        //Check main
        boolean productDirty = !entity.equals(tempProduct);
        Log.debug(TAG, "productDirty " + productDirty + ": " + entity);

        if (productDirty) {
            return true;
        }

        //Check parts
        ArrayList<ProductPart> tempParts = collectParts(getView());
        ArrayList<ProductPart> parts = entity.getParts();
        boolean partsDirty = !Product.samePartLists(tempParts, parts);
        Log.debug(TAG, "partsDirty " + partsDirty + ": " + entity);


        return partsDirty;
    }

    /**
     * Copies each tagged row's part and overwrites its measure and quantity with the row's current
     * spinner and text values. The quantity is null when the field is empty, which isSaveable
     * rejects for composite types. Children without a ProductPart tag are logged and left out.
     */
    private ArrayList<ProductPart> collectParts(View rootView) {
        ArrayList<ProductPart> parts = new ArrayList<>();
        ViewGroup productPartsLayout = (ViewGroup) rootView.findViewById(R.id.linlay_content_product_parts);
        for (int i = 0; i < productPartsLayout.getChildCount(); i++) {
            Object tag = productPartsLayout.getChildAt(i).getTag();
            if (tag != null && tag instanceof ProductPart) {
                ProductPart part = new ProductPart((ProductPart) tag);

                part.measureId = ViewHelper.readSpinnerLong(productPartsLayout.getChildAt(i), R.id.spinner_content_product_part_unit, MeasureUnit.class);
                part.quantity = ViewHelper.readBigDecimal(productPartsLayout.getChildAt(i), R.id.edittext_content_product_part_quantity);

                parts.add(part);

                //Update the tag with the ProductPart object because the
                //quantity and measure unit can change even before the view is recreated.
                productPartsLayout.getChildAt(i).setTag(part);
            } else {
                Log.error(TAG, "Unexpected product part tag " + tag);
            }
        }
        return parts;
    }

    @Override
    protected app.edit.SaveResult saveEntity() {
        // Without the PRODUCT permission or off a master device, the result carries no entity and
        // nothing is written.
        if (entity == null) return null;

        app.edit.SaveResult result;
        if (!SessionManager.hasPermission(Permission.PRODUCT) || !Settings.isMasterDevice()) {
            result = new app.edit.SaveResult(null, false, false);
        } else {
            result = new app.edit.SaveResult(entity, true, false);

            // The form is copied into the entity and the rows are collected before the
            // transaction, so no view access happens inside it.
            this.populateView(entity, getView());

            ArrayList<ProductPart> parts = collectParts(getView());

            // The product save and the part replacement share one transaction. The success mark is
            // set only after both return, so an exception from either skips it before the
            // transaction ends.
            DbSession.beginTransaction2();
            try {
                entity.save(); // saved as READY

                entity.replaceParts(parts);

                DbSession.markTransactionSuccessful();
            } finally {
                DbSession.endTransaction2();
            }

            // Put after the save, so a newly created product reports the id it has just received.
            result.putId("product_id", entity.rowId);


            if (listener != null) {
                listener.onEntitySaved(entity);
            }
        }
        return result;
    }

    /**
     * Handles three request codes. 101 adds a part row for the returned product id with quantity
     * ONE, and addPartRow fills the measure. 153 places a scanned barcode in the UPC field. 201
     * loads the chosen image scaled by ImageHelper with 300 and attaches it to the product.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra yields the default -1, and any negative id is treated as no
                    // selection.
                    Long productId = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
                    if (productId != null) {
                        if (getView() != null) {
                            final LinearLayout productPartsLayout = (LinearLayout) getView().findViewById(R.id.linlay_content_product_parts);
                            ProductPart part = new ProductPart();
                            part.childProductId = productId;
                            part.productId = entity.rowId;
                            part.quantity = Money.ONE;
                            addPartRow(part, productPartsLayout);
                        }
                    }
                }
                break;
            case 153: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("SCANNED_BARCODE")) {
                        String barCode = data.getStringExtra("SCANNED_BARCODE");
                        ViewHelper.setTextById(getView(), R.id.edittext_content_product_upc, barCode);
                    }
                }
                break;
            }
            case 201: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String imagePath = extras.getString("imagePath");

                    Bitmap bitmap = ImageHelper.loadScaledBitmap(imagePath, 300);
                    entity.setPicture(bitmap);

                    // Only a saved product stores the picture immediately. A new one keeps it on
                    // the entity until saveEntity runs.
                    if (entity.rowId != null) {
                        entity.saveInTransaction();
                    }
                    showPicture(getView());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen with isWriting held true until the end, after taking the entity from
        // the listener.
        rootView = inflater.inflate(R.layout.fragment_detail_product, container, false);
        this.isWriting = true;
        entity = this.listener.getEntity();

        ProductDetailFragment detailFragment = this;

        self = detailFragment;

        activity = self.getActivity();

        //Without the permissions, request them and leave the screen
        if (PermissionUtil.hasCameraPermission() == false) {
            PermissionUtil.requestCameraPermission(self.getActivity());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> detailFragment.goBack());
        }

        // A fresh start binds the whole entity. On restore only the picture, the parts and the
        // spinners are rebuilt, and the spinner ids come from onSaveInstanceState. Bundle.getLong
        // returns 0 for a key that was never stored.
        if (savedInstanceState == null) {
            bindView(entity, rootView);
            // bindView clears isWriting in its finally block, so the flag is raised again to cover
            // the listener setup below.
            this.isWriting = true;
        } else {
            showPicture(rootView);
            refreshParts(entity, rootView);

            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_tax_group, getActivity(), TaxGroup.findActive(), TaxGroup.findById(savedInstanceState.getLong("spinner_taxgroup")));
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_quantity_unit, getActivity(), MeasureUnit.findAll(), MeasureUnit.findById(savedInstanceState.getLong("spinner_measure")));
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_group, getActivity(), ItemCategoryEntity.findVisible(), ItemCategoryEntity.findById(savedInstanceState.getLong("spinner_category")));
            ViewHelper.fillSpinnerFromList(rootView, R.id.spinner_content_product_type, getActivity(), ItemType.findAll(), ItemType.findById(savedInstanceState.getLong("spinner_type")));

            if (AppSettings.isKosovoNonB2b()) {
                // Reads the name length saved under this exact key in onSaveInstanceState. Names
                // longer than 30 characters show the sync-problem label again, matching the check
                // in bindView.
                if (savedInstanceState.getInt("name lenthg") > 30) {
                    ViewHelper.setVisibilityById(rootView, R.id.textview_java_product_sync_problem, 1);
                }
            }
        }

        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_content_tax_group);
        spinner.setOnItemSelectedListener(taxGroupSelectedListener);

        // Returning false lets the spinner handle the touch normally; this listener only records
        // that a real user interaction happened.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouchedSpinner = true;
                return false;
            }
        });

        //Trigger enabling/disabling the parts list when the type is changed
        Spinner productTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_content_product_type);
        // Changing the type re-applies the parts enabling and the minimum-amount visibility. The
        // current selection position is handed to ItemSelectedFilter together with the listener.
        productTypeSpinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ItemType type = (ItemType) adapterView.getItemAtPosition(position);
                setPartsEnabled(type.isGoodsType(), getView());

                updateTaxFields(type, getView());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, productTypeSpinner.getSelectedItemPosition()));

        ImageButton includeProductButton = (ImageButton) rootView.findViewById(R.id.imagebutton_content_include_product);
        includeProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProductPicker(getView());
            }
        });

        // A tap opens the image chooser with the current picture file, if any; the result returns
        // under request code 201.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageview_content_product_picture);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri pictureUri = null;
                if (entity.getPicture() != null) {
                    pictureUri = Uri.fromFile(new File(FileUtil.getPicturesDir(),
                            entity.getPicture().path));
                }

                Intent intent = ImageChooserActivity.createIntent(getActivity().getApplicationContext(), pictureUri == null ? null : pictureUri, true);
                startActivityForResult(intent, 201);

            }
        });

        // A long press asks for confirmation. The dialog tag "TagDeletePicture" is the value
        // onConfirm checks before clearing the picture.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("Product", "Delete picture?");
                dialog.setTargetFragment(ProductDetailFragment.this, 1001);
                dialog.show(getFragmentManager(), "TagDeletePicture");
                return true;
            }
        });

        // These visibility rules mirror populateView: without commission sales the commission is
        // stored as null, and outside Croatia the fee is stored as zero.
        if (!AppSettings.isCommissionSales()) {
            rootView.findViewById(R.id.textview_content_price_commission).setVisibility(View.GONE);
            rootView.findViewById(R.id.edittext_content_price_commission).setVisibility(View.GONE);
        }

        if (!AppSettings.isCroatia()) {
            ViewHelper.setVisibilityById(rootView, R.id.linlay_content_fee, View.GONE);
        }

        updateTaxFields((ItemType) productTypeSpinner.getSelectedItem(), rootView);


        // With the price field disabled, the price changes only through bindView or the watchers
        // on the other price fields.
        if (!AppSettings.isCompanyVat()) {

            EditText priceFeeText = (EditText) rootView.findViewById(R.id.edittext_content_price);
            priceFeeText.setEnabled(false);
        }


        // Users without the PRODUCT permission, or on a non-master device, get a read-only form;
        // saveEntity also refuses to write for them.
        if (!SessionManager.hasPermission(Permission.PRODUCT) || !Settings.isMasterDevice()) {
            ViewHelper.setEnabledTree(rootView, false);
        }

        Switch scaleSwitch = (Switch) rootView.findViewById(R.id.switch_content_product_scale);
        scaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Scale products hide the default quantity, consistent with bindView.
                setDiscountVisible(!isChecked, getView());
            }
        });

        ImageView barcodeScanBtn = (ImageView) rootView.findViewById(R.id.iv_scan_barcode);
        // The scanner button appears only when software scanning is enabled, and it returns its
        // result under request code 153.
        if (AppSettings.isSoftwareBarcodeScan()) {
            ViewHelper.setVisible(barcodeScanBtn, true);
            barcodeScanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), BarcodeScannerStarter.class);
                    startActivityForResult(intent, 153);
                }
            });

        } else {
            ViewHelper.setVisible(barcodeScanBtn, false);
        }

        // The PLU label is kept only for Serbia and Kosovo, the same countries for which
        // isSaveable generates missing PLUs.
        if (AppSettings.getCountry() != Country.SERBIA && AppSettings.getCountry() != Country.KOSOVO) {
            ViewHelper.setVisibilityById(rootView, R.id.textview_content_plu, View.GONE);
        }


        this.isWriting = false;

        return rootView;
    }

    @Override
    public void onPause() {
        // Removes exactly the watchers onResume adds, so repeated pause and resume cycles never
        // register a watcher twice on the same field.
        super.onPause();

        if (getView() != null) {

            EditText priceText = (EditText) getView().findViewById(R.id.edittext_content_price);
            priceText.removeTextChangedListener(priceWatcher);
            EditText priceWithTaxText = (EditText) getView().findViewById(R.id.edittext_content_price_total);
            priceWithTaxText.removeTextChangedListener(totalWatcher);
            EditText discountText = (EditText) getView().findViewById(R.id.edittext_content_price_commission);
            discountText.removeTextChangedListener(discountWatcher);
            EditText quantityText = (EditText) getView().findViewById(R.id.edittext_content_price_fee);
            quantityText.removeTextChangedListener(quantityWatcher);

        }
    }

    @Override
    public void onResume() {
        // Watchers are attached here, after onCreateView has bound the entity, so filling the form
        // does not trigger recalculations. Mapping: price to priceWatcher, total to totalWatcher,
        // commission to discountWatcher, fee to quantityWatcher.
        super.onResume();

        if (getView() != null) {
            EditText priceText = (EditText) getView().findViewById(R.id.edittext_content_price);
            priceText.addTextChangedListener(priceWatcher);
            EditText priceWithTaxText = (EditText) getView().findViewById(R.id.edittext_content_price_total);
            priceWithTaxText.addTextChangedListener(totalWatcher);
            EditText discountText = (EditText) getView().findViewById(R.id.edittext_content_price_commission);
            discountText.addTextChangedListener(discountWatcher);
            EditText quantityText = (EditText) getView().findViewById(R.id.edittext_content_price_fee);
            quantityText.addTextChangedListener(quantityWatcher);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null spinner ids are stored. onCreateView reads missing keys as 0 and passes
        // that to the lookups.
        Long spinnerCategory = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_group, ItemCategoryEntity.class);
        Long spinnerMeasure = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_quantity_unit, MeasureUnit.class);
        Long spinnerTaxGroup = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_tax_group, TaxGroup.class);
        Long spinnerType = ViewHelper.readSpinnerLong(getView(), R.id.spinner_content_product_type, ItemType.class);

        int nameLength = ViewHelper.readText(getView(), R.id.edittext_content_product_name) != null ? ViewHelper.readText(getView(), R.id.edittext_content_product_name).length() : 0;

        if (spinnerCategory != null) {
            outState.putLong("spinner_category", spinnerCategory);
        }
        if (spinnerMeasure != null) {
            outState.putLong("spinner_measure", spinnerMeasure);
        }
        if (spinnerTaxGroup != null) {
            outState.putLong("spinner_taxgroup", spinnerTaxGroup);
        }
        if (spinnerType != null) {
            outState.putLong("spinner_type", spinnerType);
        }
        // The name length is saved so the restore path can decide about the sync-problem label
        // without reading the name again.
        outState.putInt("name lenthg", nameLength);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isSaveable() {
        // Runs the checks in order, and the first failure shows a toast and returns false. Besides
        // validating, a successful pass for Serbia or Kosovo also generates missing PLUs.
        View rootView = getView();

        String productName = ViewHelper.readText(rootView, R.id.edittext_content_product_name);
        if (Format.isEmpty(productName)) {
            ViewHelper.showShortToastById(R.string.toast_message_name_empty);
            return false;
        }

        if (productName.length() > maxNameLength) {
            ViewHelper.showShortToastById(R.string.toast_message_name_too_long);
            return false;
        }

        // A product with the same name counts as a clash unless it is the very same object as the
        // edited entity; the comparison is by reference.
        Product productWithName = Product.findByName(productName);
        if (productWithName != null) {
            if (productWithName != entity) {
                ViewHelper.showShortToastById(R.string.toast_message_name_already_exists);
                return false;
            }
        }


        // The product code is limited by maxNoteLength, which is 20 characters.
        if (!Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_product_code))) {
            if (ViewHelper.readText(rootView, R.id.edittext_content_product_code).length() > maxNoteLength) {
                ViewHelper.showShortToastById(R.string.toast_message_long_product_code);
                return false;
            }
        }

        if (!Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_product_upc))) {
            if (ViewHelper.readText(rootView, R.id.edittext_content_product_upc).length() > maxBarcodeLength) {
                ViewHelper.showShortToastById(R.string.text_error_barcode_large);
                return false;
            }
        }

        if (!Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_spec))) {
            if (ViewHelper.readText(rootView, R.id.edittext_content_spec).length() > maxSpecLength) {
                ViewHelper.showShortToastById(R.string.toast_message_spec_length);
                return false;
            }
        }

        Money taxFee;
        // In Croatia the fee is required, must parse and must not be negative. Elsewhere it counts
        // as zero for the later comparisons.
        if (AppSettings.isCroatia()) {

            if (Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_price_fee))) {
                ViewHelper.showShortToastById(R.string.toast_message_empty_fee);
                return false;
            }

            try {
                taxFee = ViewHelper.parseBigDecimal(rootView, R.id.edittext_content_price_fee);
            } catch (Exception e) {
                ViewHelper.showShortToastById(R.string.toast_message_invalid_fee);
                return false;
            }

            if (taxFee.lessThan(Money.ZERO)) {
                ViewHelper.showShortToastById(R.string.toast_message_negative_fee);
                return false;
            }
        } else {

            taxFee = Money.ZERO;
        }

        Money discount = null;
        // The commission is checked only when commission sales is on and the field has text. It
        // must parse, must not be negative, and cannot be combined with a fee above zero.
        if (AppSettings.isCommissionSales() && !Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_price_commission))) {
            if (!AppSettings.isCommissionSales()) {
                ViewHelper.showShortToastById(R.string.toast_message_no_discount);
                return false;
            }

            try {
                discount = ViewHelper.parseBigDecimal(rootView, R.id.edittext_content_price_commission);
            } catch (Exception e) {
                ViewHelper.showShortToastById(R.string.toast_message_invalid_discount);
                return false;
            }

            if (discount.lessThan(Money.ZERO)) {
                ViewHelper.showShortToastById(R.string.toast_message_negative_discount);
                return false;
            }

            if (taxFee.greaterThan(Money.ZERO)) {
                ViewHelper.showShortToastById(R.string.toast_message_discount_and_amount);
                return false;
            }
        }

        // The price is required and must not be negative. A zero price is allowed only when the
        // selected type reports isSaleType, or when no positive type id is selected.
        if (Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_price))) {
            ViewHelper.showShortToastById(R.string.toast_message_empty_price);
            return false;
        }

        Money price;
        try {
            price = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price);
        } catch (Exception e) {
            ViewHelper.showShortToastById(R.string.toast_message_invalid_price);
            return false;
        }

        if (price.lessThan(Money.ZERO)) {
            ViewHelper.showShortToastById(R.string.toast_message_negative_price);
            return false;
        }

        if (price.equalTo(Money.ZERO)) {
            Long productTypeId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_product_type, ItemType.class);
            if (productTypeId != null && productTypeId > 0) {
                ItemType productType = ItemType.findById(productTypeId);
                if (!productType.isSaleType()) {
                    ViewHelper.showShortToastById(R.string.toast_message_price_gt_0);
                    return false;
                }
            }

        }

        // The total field is required and must not be negative before it is compared with the
        // price and the commission.
        if (Format.isEmpty(ViewHelper.readText(rootView, R.id.edittext_content_price_total))) {
            ViewHelper.showShortToastById(R.string.toast_message_empty_percent);
            return false;
        }

        Money discountPercent;
        try {
            discountPercent = ViewHelper.readBigDecimal(rootView, R.id.edittext_content_price_total);
        } catch (Exception e) {
            ViewHelper.showShortToastById(R.string.toast_message_invalid_percent);
            return false;
        }

        if (discountPercent.lessThan(Money.ZERO)) {
            ViewHelper.showShortToastById(R.string.toast_message_negative_percnet);
            return false;
        }

        // Requires fee ≤ price ≤ total and commission ≤ total. For example, a price of 10 with a
        // total of 9 is rejected, while a fee of 2, a price of 10 and a total of 12 pass.
        if (taxFee.greaterThan(price)) {
            ViewHelper.showShortToastById(R.string.toast_message_fee_and_price);
            return false;
        }

        if (price.greaterThan(discountPercent)) {
            ViewHelper.showShortToastById(R.string.toast_message_price_and_percent);
            return false;
        }


        if (discount != null && discountPercent.lessThan(discount)) {
            ViewHelper.showShortToastById(R.string.toast_message_percent_and_discount);
            return false;
        }

        // The measure unit, group, tax group and product type must each have a selection.
        Long measureUnitId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_quantity_unit, MeasureUnit.class);
        if (measureUnitId == null) {
            ViewHelper.showShortToastById(R.string.toast_message_empty_unit);
            return false;
        }

        Long groupId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_group, ItemCategoryEntity.class);
        if (groupId == null) {
            ViewHelper.showShortToastById(R.string.toast_message_empty_group);
            return false;
        }

        Long taxGroupId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_tax_group, TaxGroup.class);
        if (taxGroupId == null) {
            ViewHelper.showShortToastById(R.string.toast_message_empty_tax_group);
            return false;
        }

        Long productTypeId = ViewHelper.readSpinnerLong(rootView, R.id.spinner_content_product_type, ItemType.class);
        if (productTypeId == null) {
            ViewHelper.showShortMessageCopy("Product type is required.");
            return false;
        }

        Spinner productTypeSpinner = (Spinner) getView().findViewById(R.id.spinner_content_product_type);
        ItemType type = (ItemType) productTypeSpinner.getSelectedItem();
        // Composite rules follow the type shown in the spinner, not the entity's stored composite
        // flag.
        boolean productTypeIsComposite = type.isGoodsType();

        int numberOfProductParts = getPartCount(getView());
        if (productTypeIsComposite) {
            if (entity != null && entity.rowId != null) {
                // A saved product that already appears as a child part of other products cannot
                // become composite; the query counts rows whose child_product_id is this product's
                // id.
                Integer partOfOtherProductCount = DbQuery.queryInteger("SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p", new String[]{"" + entity.rowId});
                if (partOfOtherProductCount != null && partOfOtherProductCount > 0) {
                    ViewHelper.showShortToastById(R.string.toast_message_composite_for_bought_products);
                    return false;
                }
            }

            // A composite product needs at least one row unless its type reports isPrepaymentType,
            // and every part quantity must be present and greater than zero. The message names the
            // offending child product.
            if (numberOfProductParts == 0 && !type.isPrepaymentType()) {
                ViewHelper.showShortToastById(R.string.toast_message_composite_no_parts);
                return false;
            } else {
                List<ProductPart> parts = collectParts(getView());
                for (ProductPart part : parts) {
                    Money quantity = part.quantity;
                    if (quantity == null || quantity.lessThan(Money.ZERO) || quantity.equalTo(Money.ZERO)) {
                        Product product = Product.loadById(part.childProductId);
                        ViewHelper.showShortMessageCopy(getString(R.string.toast_message_positive_quantity, product.productName));
                        return false;
                    }
                }
            }
        } else {
            // A non-composite product must have no part rows at all.
            if (numberOfProductParts > 0) {
                ViewHelper.showShortToastById(R.string.toast_message_parts_solo_product);
                return false;
            }
        }
		
		// Runs only after every check has passed, and before saveEntity stores the product.
		if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
			PluGenerator pluGenerator = new PluGenerator();
			pluGenerator.generateMissingPlus();
		}

        return true;
    }

    /**
     * Counts every child of the parts layout, including any row without a ProductPart tag, which
     * collectParts would skip.
     */
    private int getPartCount(View rootView) {
        ViewGroup productPartsLayout = (ViewGroup) rootView.findViewById(R.id.linlay_content_product_parts);
        return productPartsLayout.getChildCount();
    }
}
