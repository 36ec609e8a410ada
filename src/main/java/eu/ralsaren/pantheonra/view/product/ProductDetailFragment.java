/*
 * Lets a user view and edit one product: writeToView fills the form from the Product, text
 * watchers and the tax-group spinner keep net price, price with tax, return fee and commission
 * consistent, validate checks the input, and save writes the form back and stores the product with
 * its parts. While a watcher or writeToView is setting fields, the shared flag mStopCalculations
 * blocks the other watchers. The composite parts list is made of rows in layoutParts, each tagged
 * with its ProductPart. Rows are added from the product chooser dialog or an activity result, and
 * readFromViewProductParts reads them back for validate, isDirty and save. The picture and the
 * barcode come from other activities and return through onActivityResult. Saving only happens with
 * the PRODUCT permission on the master device.
 */
package eu.ralsaren.pantheonra.view.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import app.enums.Country;
import eu.ralsaren.pantheonra.fiscalization.PLUUtils;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.OnItemSelectedListenerWrapper;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import app.dialog.FullDialogListener;
import app.dialog.ConfirmDialogFragment;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;
import eu.ralsaren.pantheonra.view.imageChooser.ImageHelper;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;

public class ProductDetailFragment extends DetailFragment<Product>
        implements ProductChooserDialogFragment.ProductSelectionListener, FullDialogListener {

    /**
     * Tag for every Log call in this fragment.
     */
    public static final String LOG = "ProductDetailFragment";

    /**
     * Fragment tag of the delete-picture confirmation; onConfirm compares the dialog's tag with it
     * to decide whether to delete.
     */
    public static final String TAG_DELETE_PICTURE = "TagDeletePicture";
    private static final String TAG_SELECT_PRODUCT = "selectProduct";
    /**
     * Request codes for the activities started here; onActivityResult switches on them, so they
     * must stay distinct from each other.
     */
    private static final int CHOOSE_PRODUCT_PART_REQUEST = 101;
    private static final int CHOOSE_IMAGE = 201;
    public static final int REQUEST_CODE_BARCODE_PRODUCT_SCAN = 153;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView when the fragment is
     * recreated.
     */
    private static final String STATE_SPINNER_TAX_GROUP = "spinner_taxgroup";
    private static final String STATE_SPINNER_MEASURE = "spinner_measure";
    private static final String STATE_SPINNER_CATEGORY = "spinner_category";
    private static final String STATE_SPINNER_TYPE = "spinner_type";
    private static final String STATE_NAME_LENGTH = "name lenthg";
    /**
     * Shared by all instances; the static block below fixes '.' as the decimal separator and ','
     * as grouping, whatever the device locale. readBDecimalFromCharsequence uses it as its second
     * parsing attempt.
     */
    private static DecimalFormat defaultBDFormat = new DecimalFormat();

    /**
     * Maximum lengths that validate checks name, code, UPC and note against.
     */
    private static int NAME_LENGTH = 200;
    private static int CODE_LENGTH = 20;
    private static int UPC_CODE_LENGTH = 20;
    private static int NOTE_LENGTH = 512;

    /**
     * Re-entrancy guard: each price watcher writes into another price field, which fires that
     * field's watcher. While this is true, every watcher and the tax listener return without
     * recalculating, so the fields do not keep updating each other.
     */
    private boolean mStopCalculations = false;
    /**
     * Set by writeToView just before it fills the tax spinner, so the selection event caused by
     * filling it does not recompute the price with tax.
     */
    private boolean mSkipNextTaxGroupCalc = false;
    /**
     * False until the user touches the tax spinner or one selection event has passed. While it is
     * false, the tax listener only re-arms itself and does not recalculate.
     */
    private boolean mSpinnerTaxClickable = false;
    private IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();
    /**
     * Reference to this fragment, used by the Handler lambda in onCreateView to reach the activity
     * once it runs.
     */
    private ProductDetailFragment ownFragment;
    private Activity hostActivity;
    /**
     * Root view from the last onCreateView; writeToViewFromCsv writes into it directly.
     */
    private View tmpView;

    static {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        defaultBDFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Opens the product chooser for a new part. Already-used products are passed as unselectable
     * ids, so the same child cannot be added twice and a product cannot be its own part.
     */
    private void openAddPartsDialog(View rootView) {
        // When the host activity was started for a result, adding parts is refused with a toast.
        if (getActivity().getCallingActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.toast_compound_item_warning), Toast.LENGTH_SHORT).show();
        } else {
            // Collects the child product id of each part row currently shown. The row tags are
            // used rather than the entity, so rows added or removed but not yet saved are counted.
            ArrayList<Long> usedIds = new ArrayList<>();
            ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.layoutParts);
            for (int i = 0; i < vg.getChildCount(); i++) {
                Object o = vg.getChildAt(i).getTag();
                if (o != null && o instanceof ProductPart) {
                    usedIds.add(((ProductPart) o).child_product_id);
                }
            }
            // A new product has no id yet; there is nothing to exclude for it.
            if (((Product) mEntity).id != null) {
                usedIds.add(((Product) mEntity).id);
            }
            // Unboxes into the primitive array that the dialog factory takes.
            long[] unselectableIds = new long[usedIds.size()];
            int i = 0;

            for (Long l : usedIds) {
                unselectableIds[i++] = l;
            }

            ProductChooserDialogFragment f;
            f = ProductChooserDialogFragment.getInstance(this, getActivity().getString(R.string.title_choose_product), unselectableIds);
            f.show(getFragmentManager(), TAG_SELECT_PRODUCT);
        }
    }

    public ProductDetailFragment() {
    }

    /**
     * Watches the net price field: it recomputes the price with tax and warns when the typed
     * amount is very large.
     */
    private TextWatcher priceTextWatcher = new TextWatcher() {

        // Removes both separators before comparing with 999999.99, so the decimal digits count as
        // whole digits. For example, "10000.00" becomes 1000000, which is above the limit, while
        // "1000.00" becomes 100000 and gives no prompt.
        public void afterTextChanged(Editable s) {
            //show character/digit prompt when appropriate
            EditText priceValue = (EditText) getView().findViewById(R.id.price);

            String priceValueStr = priceValue.getText().toString();
            if (!TextUtils.isEmpty(priceValueStr)) {
                priceValueStr = priceValueStr.replace(",", "").replace(".", "");
                BDecimal priceParse = new BDecimal(priceValueStr);

                BDecimal highestPrice = new BDecimal("999999.99");

                if (priceParse.above(highestPrice)) {
                    showPromptForPriceValue();
                }

            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // Computes the price with tax from the new net price, the return fee and the commission
        // with the selected tax group. An empty net price clears the price with tax, and with no
        // tax group it is set to "0".
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!mStopCalculations) {
                // The flag is set before any setText here and reset in finally, so the
                // priceWithTax watcher stays silent during this update even if the calculation
                // throws.
                mStopCalculations = true;
                try {
                    if (getView() != null) {
                        EditText priceWithTaxView = (EditText) getView().findViewById(R.id.priceWithTax);
                        if (!Format.isEmpty(s.toString())) {
                            final Long taxGroupId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                            try {
                                if (taxGroupId != null) {
                                    BDecimal price = readBDecimalFromCharsequence(s);
                                    BDecimal fee = readSafeBDecimal(R.id.priceFee);
                                    BDecimal priceCommission = ViewUtil.getBDecimal(getView(), R.id.priceCommission);
                                    BDecimal priceWithTax = billingCalculations.calculatePriceWithTax(taxGroupId, price, fee, priceCommission);
                                    priceWithTaxView.setText(Format.localCurrency(priceWithTax));
                                } else {
                                    priceWithTaxView.setText("0");
                                }
                            } catch (NumberFormatException e) {
                                priceWithTaxView.setText("");
                            }
                        } else {
                            priceWithTaxView.setText("");
                        }
                    }
                } finally {
                    mStopCalculations = false;
                }
            }
        }
    };

    /**
     * Reverse direction: the user edits the price with tax and the net price is derived from it.
     */
    private TextWatcher priceWithTaxTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!mStopCalculations) {
                mStopCalculations = true;
                try {
                    if (getView() != null) {
                        EditText priceView = (EditText) getView().findViewById(R.id.price);
                        if (!Format.isEmpty(s.toString())) {
                            final Long taxGroupId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                            try {
                                if (taxGroupId != null) {
                                    BDecimal priceWithTax = readBDecimalFromCharsequence(s);
                                    BDecimal fee = readSafeBDecimal(R.id.priceFee);
                                    BDecimal priceCommission = ViewUtil.getBDecimal(getView(), R.id.priceCommission);
                                    // Net price from the gross, with the fee and commission taken
                                    // into account. A negative result, for example when the fee is
                                    // larger than the gross, is shown as an empty price instead of
                                    // a negative one.
                                    BDecimal price = billingCalculations.calculatePrice(taxGroupId, priceWithTax, fee, priceCommission);
                                    if (price.below(0)) {
                                        priceView.setText("");
                                    } else {
                                        priceView.setText(Format.localCurrency(price));
                                    }
                                } else {
                                    priceView.setText("0");
                                }
                            } catch (NumberFormatException e) {
                                priceView.setText("");
                            }
                        } else {
                            priceView.setText("");
                        }
                    }
                } finally {
                    mStopCalculations = false;
                }
            }
        }
    };

    /**
     * Recomputes the net price when the commission changes. The price with tax stays fixed and the
     * price is derived from it. Unlike the other watchers there is no empty check on the input, so
     * an emptied field passes null as the commission.
     */
    private TextWatcher priceCommissionTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!mStopCalculations) {
                mStopCalculations = true;
                try {
                    if (getView() != null) {
                        EditText priceView = (EditText) getView().findViewById(R.id.price);
                        final Long taxGroupId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                        try {
                            if (taxGroupId != null) {
                                BDecimal priceCommission = readBDecimalFromCharsequence(s);
                                BDecimal fee = readSafeBDecimal(R.id.priceFee);
                                // readSafeBDecimal turns an empty price with tax into zero, so the
                                // calculation does not get a null gross.
                                BDecimal priceWithTax = readSafeBDecimal(R.id.priceWithTax);
                                BDecimal price = billingCalculations.calculatePrice(taxGroupId, priceWithTax, fee, priceCommission);
                                if (price.below(0)) {
                                    priceView.setText("");
                                } else {
                                    priceView.setText(Format.localCurrency(price));
                                }
                            } else {
                                priceView.setText("0");
                            }
                        } catch (NumberFormatException e) {
                            priceView.setText("");
                        }
                    }
                } finally {
                    mStopCalculations = false;
                }
            }
        }
    };

    /**
     * Watches the return fee field. It recomputes the price with tax from the current net price
     * plus the new fee.
     */
    private TextWatcher priceRefundableTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!mStopCalculations) {
                mStopCalculations = true;
                try {
                    if (getView() != null) {
                        EditText priceWithTaxView = (EditText) getView().findViewById(R.id.priceWithTax);
                        EditText priceView = (EditText) getView().findViewById(R.id.price);
                        // Without either the fee or a net price there is nothing to add up, so the
                        // price with tax is cleared.
                        if (Format.isEmpty(s.toString()) || Format.isEmpty(priceView.getText().toString())) {
                            priceWithTaxView.setText("");
                        } else {
                            final Long taxGroupId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                            try {
                                if (taxGroupId != null) {
                                    BDecimal price = readSafeBDecimal(R.id.price);
                                    BDecimal fee = readBDecimalFromCharsequence(s);
                                    BDecimal priceCommission = ViewUtil.getBDecimal(getView(), R.id.priceCommission);
                                    BDecimal priceWithTax = billingCalculations.calculatePriceWithTax(taxGroupId, price, fee, priceCommission);
                                    priceWithTaxView.setText(Format.localCurrency(priceWithTax));
                                } else {
                                    priceWithTaxView.setText("0");
                                }
                            } catch (NumberFormatException e) {
                                priceWithTaxView.setText("");
                            }
                        }
                    }
                } finally {
                    mStopCalculations = false;
                }
            }
        }
    };

    /**
     * Recomputes the price with tax when the user picks a different tax group; the net price, fee
     * and commission stay as they are.
     */
    private OnItemSelectedListener taxSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selection events that the code triggers (filling the spinner in writeToView or on
            // recreation) land in the else branch. That branch clears the skip flag and marks the
            // spinner clickable, so only the next event recalculates.
            if (!mSkipNextTaxGroupCalc && mSpinnerTaxClickable) {
                if (!mStopCalculations) {
                    mStopCalculations = true;
                    try {
                        if (getView() != null) {
                            EditText priceWithTaxView = (EditText) getView().findViewById(R.id.priceWithTax);
                            final Long taxGroupId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
                            if (taxGroupId != null) {
                                BDecimal price = readSafeBDecimal(R.id.price);
                                BDecimal fee = readSafeBDecimal(R.id.priceFee);
                                BDecimal priceCommission = ViewUtil.getBDecimal(getView(), R.id.priceCommission);
                                BDecimal priceWithTax = billingCalculations.calculatePriceWithTax(taxGroupId, price, fee, priceCommission);
                                // Leaves an empty price-with-tax field empty when the result is
                                // zero, instead of filling it with "0".
                                if (!(Format.isEmpty(priceWithTaxView.getText().toString()) && priceWithTax.same(0))) {
                                    priceWithTaxView.setText(Format.localCurrency(priceWithTax));
                                }
                            }
                        }
                    } finally {
                        mStopCalculations = false;
                    }
                }
            } else {
                mSkipNextTaxGroupCalc = false;
                mSpinnerTaxClickable = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the form. All four price watchers are attached later in onResume, so filling the
        // fields here does not start any calculation.
        View rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);
        tmpView = rootView;

        //block calculations until all views are set
        mStopCalculations = true;

        // The entity to edit comes from the host listener; every later read and write goes through
        // mEntity.
        mEntity = (Product) mListener.getEntity();
        ownFragment = this;
        hostActivity = ownFragment.getActivity();

        // Without camera permission this screen is not used: it requests the permission and posts
        // a back press. The posted block runs after this method returns, and only while the
        // activity still exists and is not finishing.
        if (!PermissionUtil.hasCameraPermission()) {
            PermissionUtil.requestCameraPermission(ownFragment.getActivity());
            new Handler(Looper.getMainLooper()).post(()->{
                if (ownFragment.getActivity() != null && !ownFragment.getActivity().isFinishing())
                    ownFragment.getActivity().onBackPressed();
            });
        }

        // A fresh start fills everything from the entity. After recreation the fields keep their
        // own restored state, and only the picture and the four spinners are rebuilt from the
        // saved ids.
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
            mStopCalculations = true;
            // Kept clear after writeToView, so the first tax selection after display only re-arms
            // the listener and does not recompute the stored priceWithTax.
            mSpinnerTaxClickable = false;
        } else {
            setPicture(rootView);
            // Bundle.getLong returns 0 for a key that was not saved (onSaveInstanceState skips
            // null selections), so 0 is the id that is looked up in that case.
            ViewUtil.setSpinnerEntity(rootView, R.id.spinnerTaxGroup, getActivity(), TaxGroup.queryActive(), TaxGroup.get(savedInstanceState.getLong(STATE_SPINNER_TAX_GROUP)));
            ViewUtil.setSpinnerEntity(rootView, R.id.spinnerMeasure, getActivity(), Measure.query(), Measure.get(savedInstanceState.getLong(STATE_SPINNER_MEASURE)));
            ViewUtil.setSpinnerEntity(rootView, R.id.spinnerProductCategory, getActivity(), ProductCategory.query(), ProductCategory.get(savedInstanceState.getLong(STATE_SPINNER_CATEGORY)));
            ViewUtil.setSpinnerEntity(rootView, R.id.spinnerProductType, getActivity(), ItemType.query(), ItemType.get(savedInstanceState.getLong(STATE_SPINNER_TYPE)));

            // Shows the long-name hint again when the saved name was over 30 characters, the same
            // limit writeToView uses.
            if (AppSettings.isKosovoNonB2b() && savedInstanceState.getInt(STATE_NAME_LENGTH) > 30) {
                ViewUtil.setVisibility(rootView, R.id.name_info, View.VISIBLE);
            }
        }

        Spinner tax = (Spinner) rootView.findViewById(R.id.spinnerTaxGroup);
        tax.setOnItemSelectedListener(taxSelectedListener);
        // A touch means the user is about to choose a tax group, so the next selection must
        // recalculate. Returning false lets the spinner still handle the touch and open normally.
        tax.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSpinnerTaxClickable = true;
                return false;
            }
        });

        Spinner type = (Spinner) rootView.findViewById(R.id.spinnerProductType);
        // Switching the item type enables or disables the parts list and shows or hides the
        // minimum stock field.
        type.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ItemType type = (ItemType) parent.getItemAtPosition(position);
                enableCompoundItems(type.isComposite(), getView());
                showMinimumStock(type, getView());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }, type.getSelectedItemPosition()));

        ImageButton add = (ImageButton) rootView.findViewById(R.id.addPart);
        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openAddPartsDialog(getView());
            }
        });

        // A tap opens the image chooser, passing the current picture's file (if the product has
        // one) so it can be shown there. The result comes back under CHOOSE_IMAGE.
        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri path = null;
                if (((Product) mEntity).getPicture() != null) {
                    File f = new File(FileUtil.getPicturesDir(), ((Product) mEntity).getPicture().path);
                    path = Uri.fromFile(f);
                }
                startActivityForResult(ImageChooserActivity.getIntent(getActivity().getApplicationContext(), path, true), CHOOSE_IMAGE);
            }
        });

        // A long press asks to confirm deleting the picture. Returning true consumes the event so
        // the tap handler does not also run.
        image.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ConfirmDialogFragment f = ConfirmDialogFragment.newInstance("Product",
                        "Delete picture?");
                // The dialog reports back to this fragment through the FullDialogListener methods
                // below, where its tag selects the action.
                f.setTargetFragment(ProductDetailFragment.this, 1001);
                f.show(getFragmentManager(), TAG_DELETE_PICTURE);

                return true;
            }
        });

        // Commission fields only exist in commission-sales mode; readFromView then stores null and
        // validate skips them.
        if (!AppSettings.isCommissionSales()) {
            rootView.findViewById(R.id.priceCommissionView).setVisibility(View.GONE);
            rootView.findViewById(R.id.priceCommission).setVisibility(View.GONE);
        }

        // The return fee is Croatia-only; outside Croatia readFromView stores zero and validate
        // treats the fee as zero.
        if(!AppSettings.isCroatia()) {
            ViewUtil.setVisibility(rootView, R.id.layoutPriceFee, View.GONE);
        }

        // Initial visibility of the minimum stock field for whatever type the spinner shows at
        // this point.
        showMinimumStock((ItemType) type.getSelectedItem(), rootView);

        // Without company VAT the net price cannot be typed; it is filled only by the
        // price-with-tax watcher.
        if (!AppSettings.isCompanyVat()) {
            rootView.findViewById(R.id.price).setEnabled(false);
        }

        // Without permission or off the master device the whole form is read-only; save makes the
        // same check and stores nothing.
        if (!Login.hasPermission(Permission.PRODUCT) || !Settings.isMasterDevice()) {
            ViewUtil.deepEnabled(rootView, false);
        }

        Switch isScale = (Switch) rootView.findViewById(R.id.isScale);

        // A scale product takes its quantity from weighing, so the default quantity field is
        // hidden while the switch is on.
        isScale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDefaultQuantity(!isChecked, getView());
            }
        });

        ImageView barcodeButton = (ImageView) rootView.findViewById(R.id.barcodeScanProduct);
        if (AppSettings.isSoftwareBarcodeScan()) {
            ViewUtil.setVisibility(barcodeButton, true);

            barcodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), BarcodeScannerStarter.class);
                    startActivityForResult(intent, REQUEST_CODE_BARCODE_PRODUCT_SCAN);
                }
            });
        } else {
            ViewUtil.setVisibility(barcodeButton, false);
        }

        // PLU numbers are used only for Serbia and Kosovo; validate generates missing ones for the
        // same two countries.
        if (AppSettings.getCountry() != Country.SERBIA && AppSettings.getCountry() != Country.KOSOVO) {
            ViewUtil.setVisibility(rootView, R.id.plu_layout, View.GONE);
        }

        // From here on user edits may trigger calculations again.
        mStopCalculations = false;

        return rootView;
    }

    /**
     * Watchers are attached only while the fragment is resumed and removed again in onPause.
     * addTextChangedListener adds another copy each time it is called, so without the removal
     * every resume would add one more copy of each watcher.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            EditText p = (EditText) getView().findViewById(R.id.price);
            p.addTextChangedListener(priceTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceWithTax);
            p.addTextChangedListener(priceWithTaxTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceCommission);
            p.addTextChangedListener(priceCommissionTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceFee);
            p.addTextChangedListener(priceRefundableTextWatcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            EditText p = (EditText) getView().findViewById(R.id.price);
            p.removeTextChangedListener(priceTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceWithTax);
            p.removeTextChangedListener(priceWithTaxTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceCommission);
            p.removeTextChangedListener(priceCommissionTextWatcher);

            p = (EditText) getView().findViewById(R.id.priceFee);
            p.removeTextChangedListener(priceRefundableTextWatcher);
        }
    }

    /**
     * Saves the four spinner selections as ids and the name length. Null selections are left out,
     * so on restore their keys read as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Long pc = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerProductCategory, ProductCategory.class);
        Long m = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerMeasure, Measure.class);
        Long tg = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class);
        Long ty = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerProductType, ItemType.class);
        int info = 0;
        if (ViewUtil.getText(getView(), R.id.name) != null) {
            info = ViewUtil.getText(getView(), R.id.name).length();
        }

        if (pc != null) {
            outState.putLong(STATE_SPINNER_CATEGORY, pc);
        }
        if (m != null) {
            outState.putLong(STATE_SPINNER_MEASURE, m);
        }
        if (tg != null) {
            outState.putLong(STATE_SPINNER_TAX_GROUP, tg);
        }
        if (ty != null) {
            outState.putLong(STATE_SPINNER_TYPE, ty);
        }
        outState.putInt(STATE_NAME_LENGTH, info);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns an undo token that records the product's id once the save has succeeded. Without
     * permission it returns a token with no entity and nothing is stored.
     */
    @Override
    protected UndoToken save() {
        if (mEntity == null) {
            return null;
        }

        UndoToken undoToken;

        if (Login.hasPermission(Permission.PRODUCT) && Settings.isMasterDevice()) {

            // The token is created from mEntity before readFromView copies the form into it.
            undoToken = new UndoToken(mEntity, true, false);

            readFromView(mEntity, getView());

            // Parts are read from the rows before the transaction opens, so the transaction only
            // covers the two database writes.
            ArrayList<ProductPart> productParts = readFromViewProductParts(getView());

            // The product and its parts are written in one DbSession: success is reached only if
            // both saves return, and end runs in finally either way.
            DbSession.begin();

            try {
                mEntity.save();

                ((Product) mEntity).setAndSaveProductParts(productParts);
                DbSession.success();
            } finally {
                DbSession.end();
            }

            // Captured after the save, so a new product already has the id it was just given.
            undoToken.captureId("product_id", ((Product) mEntity).id);


            if (mListener != null) {
                mListener.onEntitySaved(mEntity);
            }

        } else {
            //no permission to save
            undoToken = new UndoToken(null, false, false);
        }

        return undoToken;
    }

    /**
     * Rebuilds the parts rows from the product's stored parts, removing any rows shown before.
     */
    private void writeToViewPart(Product product, View view) {
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);
        vg.removeAllViews();

        for (ProductPart p : product.getProductParts()) {
            showPart(p, vg);
        }
    }

    /**
     * Builds a copy of each row's ProductPart with the measure and quantity currently in that row,
     * and replaces the row's tag with that copy. Because of this, save, isDirty and validate all
     * see the edited values. A child with any other tag is logged and skipped.
     */
    private ArrayList<ProductPart> readFromViewProductParts(View view) {
        ArrayList<ProductPart> parts = new ArrayList<>();
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);

        for (int i = 0; i < vg.getChildCount(); i++) {
            Object o = vg.getChildAt(i).getTag();
            if (o != null && o instanceof ProductPart) {
                ProductPart pp = new ProductPart((ProductPart) o);
                pp.measure_id = ViewUtil.getSpinnerEntityId(vg.getChildAt(i), R.id.measure, Measure.class);
                pp.quantity = ViewUtil.getBDecimal(vg.getChildAt(i), R.id.quantity);
                parts.add(pp);
                vg.getChildAt(i).setTag(pp);
            } else {
                Log.error(LOG, "Unexpected product part tag " + o);
            }
        }

        return parts;
    }

    /**
     * Number of part rows. validate uses it to decide whether the item type's composite rule is
     * met.
     */
    private int readFromViewCompositeCount(View view) {
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.layoutParts);
        return vg.getChildCount();
    }

    /**
     * Enables or disables every control in the parts list, nested ones included, and shows or
     * hides its label. INVISIBLE keeps the label's space in the layout.
     */
    private void enableCompoundItems(boolean enable, View v) {
        disableEnableControls(enable, (LinearLayout) v.findViewById(R.id.layoutParts));
        if (enable) {
            v.findViewById(R.id.layoutPartsLabel).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.layoutPartsLabel).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recurses into nested groups, so controls inside each part row (quantity, measure, remove
     * button) are switched as well.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Show part sub recipe in layout ie. container
     *
     * @param part      Part model
     * @param viewGroup Container of parts
     */
    private void showPart(final ProductPart part, ViewGroup viewGroup) {
        // When the part has no measure yet, it takes the child product's own measure. The measure
        // spinner only offers measures that share that measure's unit.
        Product product = Product.get(part.child_product_id);
        if (part.measure_id == null) {
            part.measure_id = product.measure_id;
        }
        Measure me = Measure.get(part.measure_id);
        ArrayList<Measure> meList = Measure.queryByUnit(me.unit);
        RelativeLayout partLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_product_part, viewGroup, false);
        ViewUtil.setText(partLayout, R.id.name, product.name);
        ViewUtil.setBDecimal(partLayout, R.id.quantity, part.quantity);
        ViewUtil.setSpinnerEntity(partLayout, R.id.measure, getActivity(), meList, me);

        ImageButton remove = (ImageButton) partLayout.findViewById(R.id.removePart);
        // The remove button stores its row in its tag, so the click handler can remove exactly
        // that row from its parent.
        remove.setTag(partLayout);

        remove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                View partLayout = (View) v.getTag();
                ((ViewGroup) partLayout.getParent()).removeView(partLayout);
            }
        });
        // The row's tag is the ProductPart; readFromViewProductParts and openAddPartsDialog read
        // the part back from it.
        partLayout.setTag(part);
        viewGroup.addView(partLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result data is only read when resultCode is RESULT_OK.
        switch (requestCode) {
            case CHOOSE_PRODUCT_PART_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The extra defaults to -1 when it is missing, and any negative value is
                    // treated as "no product chosen"; a real id adds a row with quantity 1.
                    Long result = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
                    if (result != null) {
                        if (getView() != null) {
                            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layoutParts);
                            ProductPart p = new ProductPart();
                            p.child_product_id = result;
                            p.product_id = ((Product) mEntity).id;
                            p.quantity = BDecimal.ONE;
                            showPart(p, layout);
                        }
                    }
                }
                break;
            case CHOOSE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    String photoPath = data.getExtras().getString("imagePath");
                    // An existing product is saved at once with its new picture. A new product
                    // only gets the picture attached and keeps it until the whole product is
                    // saved.
                    mEntity.setBitmapAndCommitPicture(ImageHelper.readAndPrepareBitmap(photoPath, 300));
                    if (((Product) mEntity).id != null) {
                        mEntity.saveAndCommit();
                    }
                    setPicture(getView());

                }
                break;
            // scan barcode
            case REQUEST_CODE_BARCODE_PRODUCT_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("SCANNED_BARCODE")) {
                        String scannedBarcode = data.getStringExtra("SCANNED_BARCODE");
                        ViewUtil.setText(getView(), R.id.upc, scannedBarcode);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooser callback. If mEntity already has a part for this child, that part object is filled
     * again; otherwise a new one is made. In both cases showPart adds a new row.
     */
    @Override
    public void productSelected(Product childProduct) {
        if (childProduct != null) {
            ProductPart p = mEntity.findPartByChildProductId(childProduct.id);
            if (p == null) {
                p = new ProductPart();
            }
            p.child_product_id = childProduct.id;
            p.product_id = ((Product) mEntity).id;
            // The quantity is this product's default_quantity, or ONE when that is null or zero.
            p.quantity = (((Product) mEntity).default_quantity == null || ((Product) mEntity).default_quantity.same(0) ? BDecimal.ONE : ((Product) mEntity).default_quantity);
            // The measure is taken from the child product, so showPart offers that product's unit
            // family.
            p.measure_id = childProduct.measure_id;
            if (getView() != null) {
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layoutParts);
                showPart(p, layout);
            }
        }
    }

    /**
     * This method is for guarding no results.
     */
    private BDecimal readSafeBDecimal(int viewId) {
        BDecimal result = ViewUtil.getBDecimal(getView(), viewId);

        if (result == null) {
            return BDecimal.ZERO;
        } else {
            return result;
        }
    }

    /**
     * Fills only the name field, from the first value, into the root view from the last
     * onCreateView.
     */
    public void writeToViewFromCsv(String[] values){
        ViewUtil.setText(tmpView, R.id.name, values[0]);
    }

    /**
     * Copies the product into the form. mStopCalculations and mSpinnerTaxClickable are set first
     * so that setting prices and spinners here triggers no recalculation. The finally block
     * re-enables calculations even if a lookup fails.
     */
    @Override
    protected void writeToView(final Product product, View view) {
        if (product == null) {
            return;
        }
        Log.debug(LOG, "writeToView start");
        mStopCalculations = true;
        mSpinnerTaxClickable = false;
        setPicture(view);
        RSItemData rsItemData = null;

        // PLU data exists only for stored products, so it is looked up by id only when there is
        // one.
        if (product.id != null) {
            rsItemData = RSItemData.queryByProduct(product.id);
        }

        try {
            ViewUtil.setText(view, R.id.name, product.name);

            // For Kosovo non-B2B, names over 30 characters get an info hint.
            if (AppSettings.isKosovoNonB2b()) {
                if (ViewUtil.getText(view, R.id.name) != null && ViewUtil.getText(view, R.id.name).length() > 30) {
                    ViewUtil.setVisibility(view, R.id.name_info, View.VISIBLE);
                }
            }

            ViewUtil.setText(view, R.id.code, product.code);

            if (rsItemData != null && rsItemData.plu != null) {
                ViewUtil.setLong(view, R.id.plu, (long) rsItemData.plu.intValue());
            }

            ViewUtil.setChecked(view, R.id.is_active, product.is_active);
            ViewUtil.setText(view, R.id.upc, product.upc_code);
            ViewUtil.setChecked(view, R.id.isForSale, product.is_for_sale);
            ViewUtil.setChecked(view, R.id.isWhole, product.is_whole);
            // All four amounts are shown formatted to two decimal places.
            ViewUtil.setBDecimalFormatedCurrency(view, R.id.price, product.price, 2);

            ViewUtil.setBDecimalFormatedCurrency(view, R.id.priceFee, product.price_fee, 2);

            ViewUtil.setBDecimalFormatedCurrency(view, R.id.priceWithTax, product.price_with_tax, 2);
            ViewUtil.setBDecimalFormatedCurrency(view, R.id.priceCommission, product.price_commission, 2);
            ViewUtil.setBDecimal(view, R.id.minStock, product.min_stock);

            ViewUtil.setLong(view, R.id.sort, product.sort);
            ViewUtil.setText(view, R.id.productNote, product.note);

            // A zero default quantity is shown as an empty field; readFromView turns an empty
            // field back into zero, so the round trip does not make the product dirty.
            if (product.default_quantity == null || product.default_quantity.same(0)) {
                ViewUtil.setBDecimal(view, R.id.defaultQuantity, null);
            } else {
                ViewUtil.setBDecimal(view, R.id.defaultQuantity, product.default_quantity);
            }

            ViewUtil.setChecked(view, R.id.isScale, product.is_scale);
            showDefaultQuantity(!product.is_scale, view);
            // The default quantity can only be edited for non-scale products, and only by someone
            // who may edit products on the master device.
            ViewUtil.setEnabled(view, R.id.defaultQuantity, !product.is_scale && Login.hasPermission(Permission.PRODUCT) && Settings.isMasterDevice());

            TaxGroup tg = null;

            if (product.tax_group_id != null) {
                tg = TaxGroup.get(product.tax_group_id);
            }

            // Set immediately before filling the tax spinner, so the resulting selection event is
            // skipped (see taxSelectedListener).
            mSkipNextTaxGroupCalc = true;
            ViewUtil.setSpinnerEntity(view, R.id.spinnerTaxGroup, getActivity(), TaxGroup.queryActive(), tg);

            Measure me = null;
            if (product.measure_id != null) {
                me = Measure.get(product.measure_id);
            }

            ViewUtil.setSpinnerEntity(view, R.id.spinnerMeasure, getActivity(), Measure.query(), me);

            ProductCategory pc = null;

            if (product.product_category_id != null) {
                pc = ProductCategory.get(product.product_category_id);
            }

            ViewUtil.setSpinnerEntity(view, R.id.spinnerProductCategory, getActivity(), ProductCategory.query(), pc);

            ItemType type = null;

            // A product without an item type leaves the type spinner's selection as null.
            ViewUtil.setSpinnerEntity(view, R.id.spinnerProductType, getActivity(), ItemType.query(),
                    product.setItemType_id != null ?
                            ItemType.get(product.setItemType_id) :
                            type);
            enableCompoundItems(product.is_composite, view);
            writeToViewPart(product, view);
        } finally {
            Log.debug(LOG, "writeToView end");
            mStopCalculations = false;
            mSkipNextTaxGroupCalc = false;
        }
    }

    /**
     * Copies the form into the given product. It is used both on mEntity before saving and on a
     * fresh Product in isDirty, so it must not have side effects beyond the product.
     */
    @Override
    protected void readFromView(Product product, View view) {
        if (product == null) {
            return;
        }
        product.name = ViewUtil.getText(view, R.id.name);
        product.code = ViewUtil.getText(view, R.id.code);
        product.is_active = ViewUtil.getChecked(view, R.id.is_active);
        product.upc_code = ViewUtil.getText(view, R.id.upc);
        if (!Format.isEmpty(product.upc_code)) {
            product.upc_code = product.upc_code.trim();
        }
        product.setItemType_id = ViewUtil.getSpinnerEntityId(view, R.id.spinnerProductType, ItemType.class);

        // The composite and warehouse-tracking flags are not separate fields on the form; both
        // come from the selected item type.
        product.is_composite = ItemType.get(product.setItemType_id).isComposite();

        product.is_for_sale = ViewUtil.getChecked(view, R.id.isForSale);

        product.is_whole = ViewUtil.getChecked(view, R.id.isWhole);
        product.is_track_warehouse = ItemType.get(product.setItemType_id).isTrackWarehouse();
        product.price = ViewUtil.getBDecimal(view, R.id.price);

        // Fields hidden for this configuration get fixed values (a zero fee, a null commission)
        // instead of whatever the hidden views contain.
        if (AppSettings.isCroatia()) {
            product.price_fee = ViewUtil.getBDecimal(view, R.id.priceFee);
        } else {
            product.price_fee = BDecimal.ZERO;
        }

        product.price_with_tax = ViewUtil.getBDecimal(view, R.id.priceWithTax);

        if (AppSettings.isCommissionSales()) {
            product.price_commission = ViewUtil.getBDecimal(view, R.id.priceCommission);
        } else {
            product.price_commission = null;
        }

        product.min_stock = ViewUtil.getBDecimal(view, R.id.minStock);
        product.tax_group_id = ViewUtil.getSpinnerEntityId(view, R.id.spinnerTaxGroup, TaxGroup.class);
        product.measure_id = ViewUtil.getSpinnerEntityId(view, R.id.spinnerMeasure, Measure.class);
        product.product_category_id = ViewUtil.getSpinnerEntityId(view, R.id.spinnerProductCategory, ProductCategory.class);
        product.default_quantity = ViewUtil.getBDecimal(view, R.id.defaultQuantity);
        if (product.default_quantity == null) {
            product.default_quantity = BDecimal.ZERO;
        }

        product.is_scale = ViewUtil.getChecked(view, R.id.isScale);

        // The picture is changed outside this form, so its id is taken from the entity. This keeps
        // isDirty from reporting the picture as an edit.
        if (mEntity != null) {
            product.picture_id = ((Product) mEntity).picture_id;
        }
        product.sort = ViewUtil.getLong(view, R.id.sort);
        product.note = ViewUtil.getText(view, R.id.productNote);
    }

    @Override
    protected boolean checkPermission() {
        return Login.hasPermission(Permission.PRODUCT) && Settings.isMasterDevice();
    }

    /**
     * A new product always counts as dirty. A stored one is compared by reading the form into a
     * fresh Product and comparing its fields, then comparing its parts.
     */
    @Override
    protected boolean isDirty() {
        if (mEntity == null) {
            Log.debug(LOG, "entity null in isDirty check? something went wrong?");
            return false;
        }
        if (((Product) mEntity).id == null) {
            Log.debug(LOG, "dirty new entity");
            return true;
        }

        Product product = new Product();
        readFromView(product, getView());
        // Id and uid are not on the form, so they are copied over; otherwise the comparison would
        // always differ on them.
        product.id = ((Product) mEntity).id;
        product.product_uid = ((Product) mEntity).product_uid;

        // A stored zero commission and a null one count as the same value. For example, with
        // commission sales off the form gives null, and a stored 0 then does not mark the product
        // dirty.
        if (((Product) mEntity).price_commission != null && ((Product) mEntity).price_commission.equals(BDecimal.ZERO)
                && product.price_commission == null) {
            product.price_commission = BDecimal.ZERO;
        } else if (((Product) mEntity).price_commission == null && product.price_commission != null
                && product.price_commission.equals(BDecimal.ZERO)) {
            product.price_commission = null;
        }

        boolean productDirty = !mEntity.equals(product);
        Log.debug(LOG, "productDirty " + productDirty + ": " + String.valueOf(mEntity));
        if (productDirty) {
            return true;
        }

        // Part comparison runs only when the product fields match. readFromViewProductParts also
        // re-tags the rows, but with the values they already show.
        ArrayList<ProductPart> productParts1 = readFromViewProductParts(getView());
        ArrayList<ProductPart> productParts2 = ((Product) mEntity).getProductParts();

        boolean partsDirty = !Product.equalProductParts(productParts1, productParts2);
        Log.debug(LOG, "partsDirty " + partsDirty + ": " + String.valueOf(mEntity));
        return partsDirty;
    }

    /**
     * Checks run in a fixed order, and the first failing one shows a toast and returns false. The
     * price rule enforced is fee <= price <= price with tax, and the commission must not exceed
     * the price with tax.
     */
    @Override
    protected boolean validate() {
        String name = ViewUtil.getText(getView(), R.id.name);

        if (Format.isEmpty(name)) {
            ViewUtil.toastError(R.string.toast_name_required);
            return false;
        }
        if (name.length() > NAME_LENGTH) {
            ViewUtil.toastError(R.string.toast_name_product_too_long);
            return false;
        }

        // The name must be unique among products; finding the edited entity itself is not a
        // conflict.
        final Product p = Product.getProductByName(name);
        if (p != null && p != mEntity) {
            ViewUtil.toastError(R.string.toast_name_product_already_used);
            return false;
        }

        if (!Format.isEmpty(ViewUtil.getText(getView(), R.id.code))) {
            if (ViewUtil.getText(getView(), R.id.code).length() > CODE_LENGTH) {
                ViewUtil.toastError(R.string.toast_product_code_too_long);
                return false;
            }
        }

        if (!Format.isEmpty(ViewUtil.getText(getView(), R.id.upc))) {
            if (ViewUtil.getText(getView(), R.id.upc).length() > UPC_CODE_LENGTH) {
                ViewUtil.toastError(R.string.toast_product_upc_code_too_long);
                return false;
            }
        }

        if (!Format.isEmpty(ViewUtil.getText(getView(), R.id.productNote))) {
            if (ViewUtil.getText(getView(), R.id.productNote).length() > NOTE_LENGTH) {
                ViewUtil.toastError(R.string.toast_product_note_too_long);
                return false;
            }
        }

        BDecimal priceFee;
        // In Croatia the return fee is required, must parse and must not be negative. Elsewhere it
        // counts as zero for the checks below.
        if (AppSettings.isCroatia()) {
            if (Format.isEmpty(ViewUtil.getText(getView(), R.id.priceFee))) {
                ViewUtil.toastError(R.string.toast_return_fee_required);
                return false;
            }
            try {
                priceFee = ViewUtil.getBDecimalWE(getView(), R.id.priceFee);
            } catch (Exception e) {
                ViewUtil.toastError(R.string.toast_return_fee_not_valid);
                return false;
            }

            if (priceFee.below(BDecimal.ZERO)) {
                ViewUtil.toastError(R.string.toast_return_fee_not_valid2);
                return false;
            }
        } else {
            priceFee = BDecimal.ZERO;
        }

        BDecimal priceCommission = null;
        if (AppSettings.isCommissionSales()) {
            if (!Format.isEmpty(ViewUtil.getText(getView(), R.id.priceCommission))) {
                if (!AppSettings.isCommissionSales()) {
                    ViewUtil.toastError(R.string.toast_commision_price_warning);
                    return false;
                }
                try {
                    priceCommission = ViewUtil.getBDecimalWE(getView(), R.id.priceCommission);
                } catch (Exception e) {
                    ViewUtil.toastError(R.string.toast_commision_price_not_valid);
                    return false;
                }

                if (priceCommission.below(BDecimal.ZERO)) {
                    ViewUtil.toastError(R.string.toast_commision_price_not_valid2);
                    return false;
                }
                // A commission entry is rejected when a positive return fee is also set.
                if (priceFee.above(BDecimal.ZERO)) {
                    ViewUtil.toastError(R.string.toast_commision_price_not_valid3);
                    return false;
                }
            }
        }

        BDecimal price;
        if (Format.isEmpty(ViewUtil.getText(getView(), R.id.price))) {
            ViewUtil.toastError(R.string.toast_price_required);
            return false;
        }
        try {
            price = ViewUtil.getBDecimal(getView(), R.id.price);
        } catch (Exception e) {
            ViewUtil.toastError(R.string.toast_price_not_valid);
            return false;
        }
        if (price.below(BDecimal.ZERO)) {
            ViewUtil.toastError(R.string.toast_price_not_valid2);
            return false;
        }

        // A zero price is allowed only for a service item type, or when no type with a positive id
        // is selected.
        if (price.same(BDecimal.ZERO)) {
            Long itemTypeId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerProductType, ItemType.class);
            if (itemTypeId != null && itemTypeId > 0) {
                ItemType itemType = ItemType.get(itemTypeId);
                if (!itemType.isService()) {
                    ViewUtil.toastError(R.string.toast_price_cannot_be_zero);
                    return false;
                }
            }
        }

        BDecimal priceWithTax;
        if (Format.isEmpty(ViewUtil.getText(getView(), R.id.priceWithTax))) {
            ViewUtil.toastError(R.string.toast_price_with_tax_required);
            return false;
        }
        try {
            priceWithTax = ViewUtil.getBDecimal(getView(), R.id.priceWithTax);
        } catch (Exception e) {
            ViewUtil.toastError(R.string.toast_price_with_tax_not_valid);
            return false;
        }
        if (priceWithTax.below(BDecimal.ZERO)) {
            ViewUtil.toastError(R.string.toast_price_with_tax_not_valid2);
            return false;
        }

        // For example, price 10, price with tax 12 and fee 11 fails here because the fee is above
        // the net price; with fee 5 it passes this check and the next one.
        if (priceFee.above(price)) {
            ViewUtil.toastError(R.string.toast_return_fee_not_valid3);
            return false;
        }

        if (price.above(priceWithTax)) {
            ViewUtil.toastError(R.string.toast_price_not_valid3);
            return false;
        }

        if (priceCommission != null && priceWithTax.below(priceCommission)) {
            ViewUtil.toastError(R.string.toast_commision_price_not_valid4);
            return false;
        }

        if (ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerMeasure, Measure.class) == null) {
            ViewUtil.toastError(R.string.toast_measurment_unit_required);
            return false;
        }
        if (ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerProductCategory, ProductCategory.class) == null) {
            ViewUtil.toastError(R.string.toast_category_required);
            return false;
        }

        if (ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerTaxGroup, TaxGroup.class) == null) {
            ViewUtil.toastError(R.string.toast_tax_group_required);
            return false;
        }

        if (ViewUtil.getSpinnerEntityId(getView(), R.id.spinnerProductType, ItemType.class) == null) {
            ViewUtil.toastError("Product type is required.");
            return false;
        }

        final Spinner type = (Spinner) getView().findViewById(R.id.spinnerProductType);
        final boolean isComposite = ((ItemType) type.getSelectedItem()).isComposite();
        final int itemCount = readFromViewCompositeCount(getView());

        // The composite rules only apply when the selected type is composite; any other type must
        // have no part rows at all.
        if (isComposite) {
            // A product already used as a part of another product cannot be composite
            if (mEntity != null && ((Product) mEntity).id != null) {
                // Counts how many product sets use this product as a child; a product that is used
                // that way may not become composite.
                Integer usageCount = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p", new String[]{"" + ((Product) mEntity).id});
                if (usageCount != null && usageCount.intValue() > 0) {
                    ViewUtil.toastError(R.string.toast_product_regulation_warning);
                    return false;
                }
            }

            // If no parts but dynamic then it is okay; otherwise nope
            if (itemCount == 0 && !((ItemType) type.getSelectedItem()).isDynamic()) {
                ViewUtil.toastError(R.string.toast_product_regulation_warning2);
                return false;
            }

            // No part may have a quantity of zero or less
            ArrayList<ProductPart> productParts1 = readFromViewProductParts(getView());
            // Shows the offending child's name in the error message.
            for (ProductPart pp : productParts1) {
                if (pp.quantity == null || pp.quantity.below(BDecimal.ZERO) || pp.quantity.same(BDecimal.ZERO)) {
                    Product product = Product.get(pp.child_product_id);
                    ViewUtil.toastError(getString(R.string.toast_product_regulation_warning4, product.name));
                    return false;
                }
            }
        } else { // A non-composite product cannot have parts
            if (itemCount > 0) {
                ViewUtil.toastError(R.string.toast_product_regulation_warning3);
                return false;
            }
        }

        // After all checks pass, missing PLU numbers are generated as a side effect before
        // validate returns true.
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {

            PLUUtils pluUtils = new PLUUtils();
            pluUtils.generateMissingPlu();
        }

        return true;
    }

    @Override
    protected String getEntityIDField() {
        return "product_id";
    }

    /**
     * Clears the image first, then shows the entity's bitmap, or the camera icon when there is
     * none.
     */
    private void setPicture(View rootView) {
        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        image.setImageBitmap(null);
        Bitmap bm = mEntity.getBitmap();
        if (bm != null) {
            image.setImageBitmap(bm);
        } else {
            image.setImageResource(R.drawable.ic_camera);
        }
    }

    private void showDefaultQuantity(boolean show, View rootView) {
        if (rootView == null) {
            return;
        }

        if (show) {
            ViewUtil.setVisibility(rootView, R.id.defaultQuantity, View.VISIBLE);
            ViewUtil.setVisibility(rootView, R.id.defaultQtyLabel, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.defaultQuantity, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.defaultQtyLabel, View.GONE);
        }
    }

    /**
     * The minimum stock field is shown only when isAlwaysEnabled is on and the item type's acType
     * is not "S".
     */
    private void showMinimumStock(ItemType itemType, View rootView) {
        if (rootView == null) {
            return;
        }

        if (!AppSettings.isAlwaysEnabled()) {
            ViewUtil.setVisibility(rootView, R.id.minStockLabel, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.minStock, View.GONE);
        } else {
            if (itemType.acType.equalsIgnoreCase("S")) {//service
                ViewUtil.setVisibility(rootView, R.id.minStockLabel, View.GONE);
                ViewUtil.setVisibility(rootView, R.id.minStock, View.GONE);
            } else {
                ViewUtil.setVisibility(rootView, R.id.minStockLabel, View.VISIBLE);
                ViewUtil.setVisibility(rootView, R.id.minStock, View.VISIBLE);
            }
        }
    }

    /**
     * Tries three parses in turn: BDecimal directly, then the shared '.'/',' format, so grouped
     * input such as "1,234.50" reads as 1234.50. DecimalFormat.parse stops at the first character
     * it cannot use. An empty sequence returns null.
     */
    private BDecimal readBDecimalFromCharsequence(final CharSequence sequence) {
        if (TextUtils.isEmpty(sequence)) {
            return null;
        }

        try {
            return new BDecimal(sequence.toString());
        } catch (NumberFormatException e) {
        }

        // With this flag, parse returns a BigDecimal, which makes the cast below valid.
        defaultBDFormat.setParseBigDecimal(true);

        try {
            return new BDecimal((BigDecimal) defaultBDFormat.parse(sequence.toString()));
        } catch (ParseException e1) {
            // do nothing, try final option
        }

        // Last attempt repeats the first parse; the text watchers catch NumberFormatException
        // around their calls to this method.
        return new BDecimal(sequence.toString());
    }

    /**
     * Clears the product's picture_id and saves the product first, and only then deletes the file
     * and the picture record, so the product never points at a deleted picture.
     */
    private void deletePicture() {
        if (mEntity.getPicture() != null) {
            Picture picture = mEntity.getPicture();
            ((Product) mEntity).picture_id = null;
            mEntity.saveAndCommit();
            FileUtil.deleteBitmap(picture.path);
            picture.deleteAndCommit();
        }
        setPicture(getView());
    }

    /**
     * Only the delete-picture dialog is handled; other dialogs and the other two callbacks do
     * nothing.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if (TAG_DELETE_PICTURE.equals(dialog.getTag())) {
            deletePicture();
        }
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    // Asks whether an unusually large price is correct.
    private void showPromptForPriceValue() {
        // "Yes" keeps the value and moves focus to the price field. "No" clears the price, and
        // through the price watcher that also clears the price with tax.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        builder.setMessage(R.string.label_number_is_correct).setPositiveButton(
                getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText desiredEditText = (EditText) getView().findViewById(R.id.price);
                        desiredEditText.requestFocus();
                    }
                }).setNegativeButton(getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        ((EditText) getView().findViewById(R.id.price)).setText("");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
