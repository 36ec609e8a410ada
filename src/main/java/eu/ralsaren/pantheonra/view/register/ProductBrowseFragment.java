/*
 * Lets the user pick products by category, by text search or by barcode, and passes each chosen
 * product to the host activity's listener. onCreate builds the category list, putting synthetic
 * entries at its head. onCreateView wires up the product list or grid and chooses a starting
 * category. Every load goes through loadProducts, which runs a ProductFetcher on a new thread. The
 * fetcher posts its result to EventBus as a product list, a composite-barcode product or a
 * not-found code. Subscribers on the main thread then refill the adapter, or add a product
 * directly when the search text equals its UPC.
 */
package eu.ralsaren.pantheonra.view.register;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.util.CompositeBarCodeProduct;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.IfragmentSwitcher;
import eu.ralsaren.pantheonra.view.register.adapter.ProductAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for showing categories and products lists.
 */
public class ProductBrowseFragment extends Fragment {

    /**
     * Argument key holding the product type; getInstance stores it and onCreate reads it to choose
     * which category and product queries to use.
     */
    public static final String PRODUCT_TYPE = "product_type";
    public static final int PRODUCT_TYPE_INPUT = 0;
    public static final int PRODUCT_TYPE_OUTPUT = 1;
    public static final int PRODUCT_TYPE_CASH_RECEIPT = 2;
    /**
     * Ids for the synthetic categories at the head of the list. Real categories are expected to
     * have ids above CR_CATEGORY_ID, so fetchProducts can tell them apart: -1 and 0 fall through
     * to the search or full-list queries, and -2 or lower selects frequent products.
     */
    public static final long ALL_CATEGORY_ID = -1L;
    public static final long MFU_CATEGORY_ID = -2L;
    public static final long CR_CATEGORY_ID = 0L;

    private static final String STATE_CHECKED_CATEGORY = "categoryId";
    private static final String STATE_SEARCH_TEXT = "searchText";
    /**
     * Debounce delay for typing: a search runs only after 200 ms pass with no further change.
     */
    private static final int DELAY_MS = 200;

    private IProductAddListener mListener;
    private ProductAdapter mProductAdapter;
    private ArrayAdapter<ProductCategory> mCategoryAdapter;
    private Spinner vCategorySpinner;
    private ListView vCategoryList;
    private int productType;
    private EditText vSearchText;
    private ImageView vClear;
    private ArrayList<ProductCategory> productCategories;
    private ArrayList<Product> _products = new ArrayList<>();
    /**
     * Set by loadProducts when a load is requested and read by addFromUpcCode when a product list
     * arrives. It selects either the Enter-key rule (any UPC match) or the typing rule (exactly
     * one result).
     */
    private boolean isExactMatch = false;
    /**
     * Created on first use for the confirmation beep and released in onDestroy.
     */
    private ToneGenerator toneGenerator;
    public static final int REQUEST_CODE_BARCODE_PRODUCT_SCAN = 153;
    /**
     * Posted to the bus as an Integer when a composite barcode matches no single product. The
     * not-found subscriber checks the value because any Integer event reaches it.
     */
    public static final int PRODUCT_NOT_FOUND_EVENT = 90001;
    private View v;

    private TextWatcher searchTextWatcher = new TextWatcher() {
        Handler handler = new Handler();
        Runnable delayedAction = null;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Calling setText("") on a field that is already empty reports start, before and count
            // all as 0; this returns so that such a call does not start a search.
            if (start == 0 && before == 0 && count == 0)
                return;
            // Each edit cancels the pending search and schedules a new one. Typing "abc" quickly
            // therefore runs one search for "abc", not three.
            if (delayedAction != null)
                handler.removeCallbacks(delayedAction);
            delayedAction = new Runnable() {
                @Override
                public void run() {
                    searchTextChanged();
                }
            };
            handler.postDelayed(delayedAction, DELAY_MS);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Factory that stores the product type in the arguments. onCreate reads it back with
     * getArguments(), so a fragment created without these arguments fails there.
     */
    public static ProductBrowseFragment getInstance(int productType) {
        ProductBrowseFragment fragment = new ProductBrowseFragment();
        Bundle args = new Bundle();
        args.putInt(PRODUCT_TYPE, productType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IProductAddListener; any other host fails at attach
        // time with a message naming it.
        try {
            mListener = (IProductAddListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IProductAddListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_invoice_browse, container, false);
        ListView vProductList = (ListView) v.findViewById(R.id.listViewProducts);
        GridView vProductGrid = (GridView) v.findViewById(R.id.gridViewProducts);
        vCategoryList = (ListView) v.findViewById(R.id.listViewCategories);
        vCategorySpinner = (Spinner) v.findViewById(R.id.spinnerProductCategory);
        vSearchText = (EditText) v.findViewById(R.id.editTextSearch);
        vClear = (ImageView) v.findViewById(R.id.imageViewCancel);

        // The ICONS thumbnail setting shows the grid and hides the list; any other setting does
        // the reverse. Both views share mProductAdapter and add the tapped product the same way.
        if (AppSettings.getThumbnails() == Thumbnails.ICONS) {
            vProductGrid.setAdapter(mProductAdapter);
            vProductGrid.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Product product = mProductAdapter.getItem(position);
                            if (mListener != null) {
                                mListener.productAdd(product);

                            }
                        }
                    }
            );
            vProductList.setVisibility(View.GONE);
            vProductGrid.setVisibility(View.VISIBLE);
        } else {
            vProductList.setAdapter(mProductAdapter);
            vProductList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Product product = mProductAdapter.getItem(position);
                            if (mListener != null)
                                mListener.productAdd(product);
                        }
                    }
            );
            vProductList.setVisibility(View.VISIBLE);
            vProductGrid.setVisibility(View.GONE);
        }

        // Tablet layouts have a category list and others a spinner. For the spinner, the adapter
        // built in onCreate is replaced by one using the spinner item layout, over the same
        // productCategories list.
        if (vCategoryList != null) {
            vCategoryList.setAdapter(mCategoryAdapter);
            vCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            vCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    productCategorySelected(position);
                }
            });
        } else if (vCategorySpinner != null) {
            mCategoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, productCategories);
            mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            vCategorySpinner.setAdapter(mCategoryAdapter);
            vCategorySpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            productCategorySelected(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    }
            );
        }

        // The saved text is restored here, before onResume attaches the watcher, so it starts no
        // debounced search. It is used instead by the loadProducts call below.
        if (savedInstanceState != null) vSearchText.setText(savedInstanceState.getString(STATE_SEARCH_TEXT));
        if (vClear != null) {
            setClearButtonVisibility();
            vClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vSearchText.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vSearchText, 0);
                }
            });
        }

        // The starting category is chosen in this order: saved state, then the cash receipt entry,
        // then frequent products (only if enabled and there are some), then the last chosen
        // category, then All. In the cash receipt case categoryId stays ALL_CATEGORY_ID, which
        // fetchProducts turns into the full cash receipt query.
        Long categoryId = ALL_CATEGORY_ID;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CHECKED_CATEGORY)) {
            ProductCategory pc = ProductCategory.get(savedInstanceState.getLong(STATE_CHECKED_CATEGORY));
            if (pc != null) {
                if (vCategoryList != null) {
                    vCategoryList.setSelection(mCategoryAdapter.getPosition(pc));
                } else if (vCategorySpinner != null) {
                    vCategorySpinner.setSelection(mCategoryAdapter.getPosition(pc), false);
                }
                categoryId = pc.id;
            }
        } else if (productType == PRODUCT_TYPE_CASH_RECEIPT) {
            setListSelectionCashReceipt();
        } else if (AppSettings.isShowMostFrequent() && Product.queryProductsForSaleFrequent().size() > 0) {
            setListSelectionMfu();
            categoryId = MFU_CATEGORY_ID;
        } else if (AppSettings.getLastSelectedCategoryUid() != null) {
            ProductCategory pc = new ProductCategory().get(AppSettings.getLastSelectedCategoryUid());
            if (pc != null) {
                if (vCategoryList != null) {
                    vCategoryList.setItemChecked(mCategoryAdapter.getPosition(pc), true);
                } else if (vCategorySpinner != null) {
                    vCategorySpinner.setSelection(mCategoryAdapter.getPosition(pc), false);
                }
                categoryId = pc.id;
            }
        } else {
            setListSelectionAllItems();
        }

        loadProducts(categoryId, vSearchText.getText().toString(), productType, false);
        Button b = (Button) v.findViewById(R.id.closeButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        b = (Button) v.findViewById(R.id.button_open_categories);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCloseCategories();
                }
            });
        }

        // The scan button is shown only when software or composed barcode scanning is on. Camera
        // permission is requested once here if missing, and the scan result comes back in
        // onActivityResult.
        ImageView barcodeButton = (ImageView) v.findViewById(R.id.barcodeScanProduct);
        if(AppSettings.isSoftwareBarcodeScan() || AppSettings.isComposedBarcodeScan()) {
            ViewUtil.setVisibility(barcodeButton, true);
            if(!PermissionUtil.hasCameraPermission()) {
                PermissionUtil.requestCameraPermission(getActivity());
            }
            barcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),BarcodeScannerStarter.class);
                    startActivityForResult(intent, REQUEST_CODE_BARCODE_PRODUCT_SCAN);
                }
            });
        } else
            ViewUtil.setVisibility(barcodeButton, false);
        return v;
    }

    /**
     * All sits at position 1 when the frequent-products entry takes position 0, otherwise at
     * position 0, matching the order built in onCreate.
     */
    private void setListSelectionAllItems() {
        if (vCategoryList != null) {
            vCategoryList.setItemChecked(AppSettings.isShowMostFrequent() ? 1 : 0, true);
        } else if (vCategorySpinner != null) {
            vCategorySpinner.setSelection(AppSettings.isShowMostFrequent() ? 1 : 0);
        }
    }

    private void setListSelectionMfu() {
        if (vCategoryList != null) {
            vCategoryList.setItemChecked(0, true);
        } else if (vCategorySpinner != null) {
            vCategorySpinner.setSelection(0);
        }
    }

    private void setListSelectionCashReceipt() {
        if (vCategoryList != null) {
            vCategoryList.setItemChecked(0, true);
        } else if (vCategorySpinner != null) {
            vCategorySpinner.setSelection(0);
        }
    }

    /**
     * The "noSearch" tag lets the debounced callback, fired by clearing the text, skip its reload,
     * because this method already loads the category. The last category is remembered only when
     * frequent products are off. A null category loads with a null id, which gives the full list
     * for the type.
     */
    private void productCategorySelected(int position) {
        vSearchText.setTag("noSearch");
        vSearchText.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        ProductCategory category = mCategoryAdapter.getItem(position);
        if (category != null) {
            if (!AppSettings.isShowMostFrequent())
                AppSettings.setLastSelectedCategoryUid(category.product_category_uid, true);
            loadProducts(category.id, null, productType, false);
        } else {
            loadProducts(null, null, productType, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the input and output types query real categories. Any other type starts with an
        // empty list, so the cash receipt type gets just its single synthetic entry.
        productType = getArguments().getInt(PRODUCT_TYPE);
        if (productType == PRODUCT_TYPE_INPUT)
            productCategories = ProductCategory.queryCategoryForPurchase();
        else if (productType == PRODUCT_TYPE_OUTPUT)
            productCategories = ProductCategory.queryCategoryForSale();
        else
            productCategories = new ArrayList<>();

        ProductCategory allCategories = new ProductCategory();
        allCategories.name = getString(R.string.label_show_all_categories);
        allCategories.id = ALL_CATEGORY_ID;
        // The resulting head of the list is [frequent, All, ...] when frequent products are on,
        // [All, ...] when they are off, and [cash receipt] for the cash receipt type.
        if (productType != PRODUCT_TYPE_CASH_RECEIPT) {
            if (AppSettings.isShowMostFrequent()) {
                ProductCategory mfu = new ProductCategory();
                mfu.name = getString(R.string.label_frequently_used_products);
                mfu.id = MFU_CATEGORY_ID;
                productCategories.add(0, mfu);
                productCategories.add(1, allCategories);
            } else {
                productCategories.add(0, allCategories);
            }
        } else {
            ProductCategory cashReceipt = new ProductCategory();
            cashReceipt.name = getString(R.string.title_cash_receipt);
            cashReceipt.id = CR_CATEGORY_ID;
            productCategories.add(0, cashReceipt);
        }

        mProductAdapter = new ProductAdapter(getActivity(),
                R.layout.list_item_invoice_product,
                _products,
                AppSettings.getThumbnails(),
                AppSettings.isWarehouseIndicateLow());

        mCategoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.s2_right_list_item, R.id.text1, productCategories);

        // The fragment registers on the bus from creation until onDestroy, so fetch results are
        // delivered to the subscriber methods below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void close() {
        Activity activity = getActivity();
        if (activity instanceof IfragmentSwitcher) {
            ((IfragmentSwitcher) activity).removeFragment(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ProductCategory cat = null;
        if (vCategoryList != null && vCategoryList.getCheckedItemPosition() >= 0) {
            cat = mCategoryAdapter.getItem(vCategoryList.getCheckedItemPosition());
        } else if (vCategorySpinner != null && vCategorySpinner.getSelectedItemPosition() >= 0) {
            cat = mCategoryAdapter.getItem(vCategorySpinner.getSelectedItemPosition());
        }
        // Stores -1 when no category is checked or selected. The search text is stored as well, so
        // onCreateView can restore both.
        outState.putLong(STATE_CHECKED_CATEGORY, (cat == null ? -1 : cat.id));
        outState.putString(STATE_SEARCH_TEXT, vSearchText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is attached only while the fragment is resumed. onPause removes it, so
        // repeated resumes do not stack copies.
        vSearchText.addTextChangedListener(searchTextWatcher);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Pressing Enter searches at once, without the debounce, in exact mode. In that mode
        // addFromUpcCode adds the first product whose UPC equals the text, even when the search
        // returns several.
        vSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform search
                    searchTextChanged(true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        vSearchText.removeTextChangedListener(searchTextWatcher);
    }

    /**
     * Each call starts its own thread, and results arrive in the order the threads finish.
     */
    private void loadProducts(Long categoryId, String searchText, int productType, boolean isExactSearch) {
        isExactMatch = isExactSearch;
        (new Thread(new ProductFetcher(categoryId, searchText, productType))).start();
    }

    /**
     * Static, so it holds no reference to the fragment. It reports back only through EventBus,
     * which dispatches by event type to the matching subscriber.
     */
    private static class ProductFetcher implements Runnable {

        Long categoryId;
        String searchText;
        int productType;
        boolean isExactSearch;
        CompositeBarCodeProduct productFromBarcode;

        public ProductFetcher(Long categoryId, String searchText, int productType) {
            this.categoryId = categoryId;
            this.searchText = searchText;
            this.productType = productType;
            // This runs on the calling thread. A non-null result sends run() down the barcode path
            // instead of the list queries.
            productFromBarcode = CompositeBarCodeProduct.checkCompositeBarCodeProduct(searchText);
        }

        @Override
        public void run() {
            if(productFromBarcode == null) {
                ArrayList<Product> products = fetchProducts();
                EventBus.getDefault().post(products);
            } else {
                CompositeBarCodeProduct product = fetchProductFromBarcode();
                if(product != null) {
                    EventBus.getDefault().post(product);
                } else {
                    EventBus.getDefault().post(PRODUCT_NOT_FOUND_EVENT);
                }
            }
        }

        private ArrayList<Product> fetchProducts() {
            // Only real category ids (above 0) and the frequent-products id take the category
            // branch. For example, a search arrives with -1, so it falls through to the search
            // queries, and any search text is ignored for real categories.
            if (categoryId != null && (categoryId > CR_CATEGORY_ID || categoryId <= MFU_CATEGORY_ID)) {
                if (categoryId == MFU_CATEGORY_ID) {
                    if (productType != PRODUCT_TYPE_CASH_RECEIPT) {
                        return Product.queryProductsForSaleFrequent();
                    } else {
                        return Product.queryProductsForCashReceipt();
                    }

                } else {
                    if (productType == PRODUCT_TYPE_OUTPUT) {
                        return Product.queryProductsForSaleFromCategory(categoryId);
                    } else {
                        return Product.queryProductsForPurchaseFromCategory(categoryId);
                    }
                }
            } else if (!TextUtils.isEmpty(searchText) && productType == PRODUCT_TYPE_CASH_RECEIPT) {
                return Product.queryProductsForCashReceipt(searchText);

            } else if (!TextUtils.isEmpty(searchText) && productType == PRODUCT_TYPE_OUTPUT) {
                return Product.queryProductsForSaleSearch(searchText);

            } else if (!TextUtils.isEmpty(searchText) && productType == PRODUCT_TYPE_INPUT) {
                return Product.queryProductsForPurchaseSearch(searchText);
            } else {
                // With no usable category and no search text, the full list for the product type
                // is loaded; any type other than output or cash receipt is treated as purchase.
                if (productType == PRODUCT_TYPE_OUTPUT) {
                    return Product.queryProductsForSale();
                } else if (productType == PRODUCT_TYPE_CASH_RECEIPT) {
                    return Product.queryProductsForCashReceipt();
                } else {
                    return Product.queryProductsForPurchase();
                }
            }
        }

        private CompositeBarCodeProduct fetchProductFromBarcode() {
            // The barcode counts as found only when the EAN search returns exactly one product;
            // zero or several matches give null and a not-found event.
            ArrayList<Product> products = Product.queryProductsForSaleSearchEAN(productFromBarcode.searchText);
            if( products.size() == 1) {
                productFromBarcode.product = products.get(0);
                return productFromBarcode;
            }
            return null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productLoadEvent(ArrayList<Product> products) {
        // When a product was added straight from its UPC, the field is cleared. Because the text
        // was not empty, the watcher then reloads the current category after the debounce delay.
        if (!addFromUpcCode(products)) {
            mProductAdapter.clear();
            mProductAdapter.addAll(products);
            mProductAdapter.notifyDataSetChanged();
            if (vSearchText != null)
                vSearchText.requestFocus();
        } else {
            if (vSearchText != null) {
                vSearchText.setText("");
                vSearchText.requestFocus();
                setClearButtonVisibility();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void productFromBarcodeLoadEvent(CompositeBarCodeProduct product) {
        // The composite product is handed on only if its product's UPC or code equals the scanned
        // text. The field is cleared either way.
        if(product != null) {
            addFromUpcCode(product);
            vSearchText.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void productFromBarcodeLoadEventNotFound(Integer event_code) {
        if(event_code == PRODUCT_NOT_FOUND_EVENT) {
            ViewUtil.toast(getActivity().getString(R.string.error_product_doesnt_exist));
            vSearchText.setText("");
        }
    }

    private void searchTextChanged() {
        searchTextChanged(false);
    }

    private void searchTextChanged(boolean isExactSearch) {
        setClearButtonVisibility();
        // A tagged, empty field means productCategorySelected has already loaded. The tag is
        // cleared and nothing is reloaded. If the field was already empty when a category was
        // picked, no text event fires, so the tag stays until the next empty search.
        if ("noSearch".equals(vSearchText.getTag()) && TextUtils.isEmpty(vSearchText.getText().toString())) {
            vSearchText.setTag(null);
        } else {
            String st = vSearchText.getText().toString();
            // With empty text, the checked category is reloaded, falling back to position 0 when
            // nothing is checked. Any text searches across categories by passing ALL_CATEGORY_ID.
            if (TextUtils.isEmpty(st)) {
                if (vCategoryList != null) {
                    int itemPos = vCategoryList.getCheckedItemPosition();
                    if (itemPos < 0) itemPos = 0;
                    ProductCategory cat = (ProductCategory) vCategoryList.getAdapter().getItem(itemPos);
                    loadProducts(cat.id, null, productType, isExactSearch);
                } else if (vCategorySpinner != null) {
                    loadProducts(((ProductCategory) vCategorySpinner.getSelectedItem()).id, null, productType, isExactSearch);
                }
            } else {
                loadProducts(ALL_CATEGORY_ID, vSearchText.getText().toString(), productType, isExactSearch);
            }
        }
    }

    private void setClearButtonVisibility() {
        if (vClear == null) {
            return;
        }
        // INVISIBLE keeps the button's space in the layout, so the search field does not shift
        // while typing.
        if (vSearchText.getText().length() > 0)
            vClear.setVisibility(View.VISIBLE);
        else
            vClear.setVisibility(View.INVISIBLE);
    }

    /**
     * Exact mode adds the first product whose trimmed UPC equals the trimmed text, and returns
     * true only if a listener took it. Otherwise a single result with a matching UPC is added and
     * beeps, and returns true even with no listener. For example, typing "590123" with one result
     * whose UPC is "590123" adds it and clears the field.
     */
    private boolean addFromUpcCode(ArrayList<Product> list) {
        if (list == null) {
            return false;
        }
        if (isExactMatch && list.size() > 0
                && vSearchText != null && vSearchText.getText() != null && !Format.isEmpty(vSearchText.getText().toString())) {
            String searched = vSearchText.getText().toString().trim();
            for (Product product : list) {
                if (product.upc_code != null && product.upc_code.trim().equals(searched)) {
                    if (mListener != null) {
                        mListener.productAdd(product);
                        return true;
                    }
                }
            }
        } else if (list.size() == 1 && vSearchText != null
                && vSearchText.getText() != null && !Format.isEmpty(vSearchText.getText().toString())) {
            String searched = vSearchText.getText().toString().trim();
            if (list.get(0) != null && list.get(0).upc_code != null
                    && list.get(0).upc_code.trim().equals(searched)) {
                if (mListener != null) {
                    mListener.productAdd(list.get(0));
                    try {
                        // Sound is only a confirmation, so any failure to create or play the tone
                        // is swallowed and does not undo the add.
                        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    } catch (Throwable t) {

                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean addFromUpcCode(CompositeBarCodeProduct product) {
        if (product == null) {
            return false;
        }
        // Matches on either the UPC or the product code. Only the product's field is trimmed;
        // searchText is compared as it is.
        if (product.searchText != null && !Format.isEmpty(product.searchText) &&
                ((product.product != null && product.product.upc_code != null && product.product.upc_code.trim().equals(product.searchText)) ||
                        (product.product != null && product.product.code != null && product.product.code.trim().equals(product.searchText)))) {

            if (mListener != null) {
                mListener.compositeBarCodeProductAdd(product);
                try {
                    if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                } catch (Throwable t) {

                }
            }
            return true;
        }
        return false;
    }

    /**
     * A non-zero width on categoryView means the panel is open. It animates between 0 and half the
     * fragment's width over 250 ms, so an 800 px root opens the panel to 400 px.
     */
    private void openCloseCategories() {
        final View layout = getActivity().findViewById(R.id.categoryView);
        int width = layout.getLayoutParams().width;
        boolean isOpened = width != 0 ? true : false;
        int newSize = v.getWidth() / 2;
        ValueAnimator va;
        if (isOpened) {
            va = ValueAnimator.ofInt(newSize, 0);
        } else {
            va = ValueAnimator.ofInt(0, newSize);
        }
        int mDuration = 250;
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                layout.requestLayout();
            }
        });
        va.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The watcher is attached only between onResume and onPause, so the search is started
        // directly here rather than relying on the text change. Clearing the tag stops a leftover
        // "noSearch" from swallowing it.
        if (requestCode == REQUEST_CODE_BARCODE_PRODUCT_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("SCAN_RESULT")) {
                    vSearchText.setText(data.getStringExtra("SCAN_RESULT"));
                    vSearchText.setTag(null);
                    searchTextChanged();
                }
            }
        }

        // A second scanner result key is handled the same way. If both keys are present, both
        // blocks run and the last text set wins.
        if(requestCode == REQUEST_CODE_BARCODE_PRODUCT_SCAN && resultCode == Activity.RESULT_OK && data.hasExtra("SCANNED_BARCODE")) {
            String scannedBarcode = data.getStringExtra("SCANNED_BARCODE");
            vSearchText.setText(scannedBarcode);
            searchTextChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
