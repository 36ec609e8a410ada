/*
 * Shows products for an invoice picker in a grid or a list, filtered by a category chosen from a
 * list or a spinner, or by search text typed with a short delay. Every load goes through
 * ProductsAsync. doInBackground picks a query from a category id string and optional search text.
 * onPostExecute either refills the shared product adapter or, when the single result's UPC equals
 * the search text, posts an InvoiceProductAddEvent and clears the field. Tapping a product posts
 * the same event with its default quantity. The search field's tag is shared state: category
 * handlers set it to noSearch so that the text reset they cause starts no search of its own.
 */
package eu.ralsaren.pantheonra.view.internaldocument;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.util.Format;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.view.internaldocument.event.InvoiceProductAddEvent;
import eu.ralsaren.pantheonra.view.register.adapter.ProductAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Display a list of products in a category, or search for a product.
 */
public class ProductBrowseFragmentNew extends Fragment {


    /**
     * All the product categories.
     */
    private ArrayList<ProductCategory> categories;
    /**
     * the frequently used products
     */
    private ArrayList<Product> frequentProducts = Product.queryProductsForSaleFrequent();
    /**
     * All products in the currently selected category with the appropriate filter
     */
    private ArrayList<Product> _products = new ArrayList<>();

    /**
     * Keys for the saved search text and the id of the checked category, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_SEARCH_TEXT = "searchText";
    private static final String STATE_CHECKED_CATEGORY = "categoryId";
    /**
     * The product type for purchases
     */
    public final static int PRODUCT_TYPE_INPUT = 0;

    /**
     * The product type for sales
     */
    public final static int PRODUCT_TYPE_OUTPUT = 1;
    /**
     * Argument key written by getInstance and read in onCreateView; a missing value reads as 0,
     * which is PRODUCT_TYPE_INPUT.
     */
    public static final String PRODUCT_TYPE = "product_type";
    /*
     * The delay time for search query
     */
    private static final int DELAY_MS = 200;

    /**
     * Only some of these views exist in a given layout, so the category list, spinner and clear
     * icon are each null-checked before use.
     */
    private Spinner vCategorySpinner;
    private ListView vCategoryList;
    private GridView vProductGrid;
    private ListView vProductList;
    /**
     * Created on the first UPC match, reused after that, and released in onDestroy.
     */
    private ToneGenerator beep;

    private EditText vSearchText;
    private ImageView vClear;
    /**
     * The adapter for the currently displayed list of products.
     */
    private ProductAdapter mProductAdapter;
    private ArrayAdapter<ProductCategory> mCategoryAdapter;

    /**
     * The type of the invoice as one of the PRODUCT_TYPE_ constants
     */
    private int productType;

    /**
     * Kept so openCloseCategories can size the category panel from the fragment's current width.
     */
    private View rootView;

    public static ProductBrowseFragmentNew getInstance(int productType) {
        ProductBrowseFragmentNew f = new ProductBrowseFragmentNew();

        Bundle b = new Bundle();
        b.putInt(PRODUCT_TYPE, productType);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invoice_browse, container, false);

        // The type picks the category queries here and the product queries in doInBackground.
        productType = getArguments().getInt(PRODUCT_TYPE);

        if (productType == PRODUCT_TYPE_INPUT) {
            categories = ProductCategory.queryCategoryForPurchase();
        } else {
            categories = ProductCategory.queryCategoryForSale();
        }

        // Pseudo-categories that doInBackground recognises by id: -1 lists everything or searches,
        // and -2 returns the frequent products; with frequent products present the list starts
        // [frequent(-2), all(-1), real categories…].
        final ProductCategory allCategories = new ProductCategory();
        allCategories.name = getString(R.string.label_show_all_categories);
        allCategories.id = -1L;

        if (frequentProducts.size() != 0) {
            final ProductCategory mfu = new ProductCategory();
            mfu.name = getString(R.string.label_frequently_used_products);
            mfu.id = -2L;
            categories.add(0, mfu);
            categories.add(1, allCategories);
        } else {
            categories.add(0, allCategories);
        }

        // The adapter is backed by _products; onPostExecute clears and refills it, so _products
        // always holds the last result shown.
        mProductAdapter = new ProductAdapter(this.getActivity(), R.layout.list_item_invoice_product,
                _products, AppSettings.getThumbnails(), AppSettings.isWarehouseIndicateLow());
        mCategoryAdapter = new ArrayAdapter<ProductCategory>(this.getActivity(), R.layout.s2_right_list_item, R.id.text1, categories);

        vProductList = (ListView) rootView.findViewById(R.id.listViewProducts);
        vProductGrid = (GridView) rootView.findViewById(R.id.gridViewProducts);

        // With ICONS the grid is used and the list is hidden; any other setting uses the list and
        // hides the grid.
        if (AppSettings.getThumbnails() == Thumbnails.ICONS) {
            vProductGrid.setAdapter(mProductAdapter);
            vProductGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product product = mProductAdapter.getItem(position);
                    EventBus.getDefault().post(new InvoiceProductAddEvent(product, product.default_quantity));
                }
            });
            vProductList.setVisibility(View.GONE);
            vProductGrid.setVisibility(View.VISIBLE);
        } else {
            vProductList.setAdapter(mProductAdapter);
            vProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product product = mProductAdapter.getItem(position);
                    EventBus.getDefault().post(new InvoiceProductAddEvent(product, product.default_quantity));
                }
            });

            vProductList.setVisibility(View.VISIBLE);
            vProductGrid.setVisibility(View.GONE);
        }

        vCategoryList = (ListView) rootView.findViewById(R.id.listViewCategories);
        // Present only in layouts with a category list; the spinner below covers the other
        // layouts.
        if (vCategoryList != null) {
            vCategoryList.setAdapter(mCategoryAdapter);
            vCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            vCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is set before clearing, so the delayed search that the clear
                    // schedules is skipped; if the field was already empty, onTextChanged drops
                    // the tag at once instead.
                    vSearchText.setTag(noSearch);
                    vSearchText.setText("");

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getView() != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }

                    ProductCategory category = mCategoryAdapter.getItem(position);
                    // Only the category id is passed, so doInBackground returns that category's
                    // products, or all of them for -1.
                    ProductsAsync async = new ProductsAsync(ProductBrowseFragmentNew.this.getActivity(), "getFragments");
                    async.execute(new String[]{category.id.toString()});

                }
            });
        }


        vCategorySpinner = (Spinner) rootView.findViewById(R.id.spinnerProductCategory);
        if (vCategorySpinner != null) {

            // The spinner gets its own adapter over the same categories list, so its positions
            // match mCategoryAdapter, which the listener uses for lookup.
            ArrayAdapter<ProductCategory> dataAdapter = new ArrayAdapter<ProductCategory>(this.getActivity(),
                    android.R.layout.simple_spinner_item, categories);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            vCategorySpinner.setAdapter(dataAdapter);

            vCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    vSearchText.setTag(noSearch);
                    vSearchText.setText("");

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getView() != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }

                    ProductCategory category = mCategoryAdapter.getItem(position);
                    ProductsAsync async = new ProductsAsync(ProductBrowseFragmentNew.this.getActivity(), "getFragments");
                    async.execute(new String[]{category.id.toString()});

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }

            });
        }

        // Restored text is set before the watcher is attached in onResume, so it starts no delayed
        // search; the initial load below passes the text instead.
        vSearchText = (EditText) rootView.findViewById(R.id.editTextSearch);
        if (savedInstanceState != null) {
            vSearchText.setText(savedInstanceState.getString(STATE_SEARCH_TEXT));
        }

        vClear = (ImageView) rootView.findViewById(R.id.imageViewCancel);
        if (vClear != null) {
            setClearButtonVisibility();
            vClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing fires the watcher, which after DELAY_MS searches with empty text
                    // and so reloads the full listing for the product type.
                    vSearchText.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vSearchText, 0);
                }
            });
        }

        // Defaults to -1, which loads everything, or search results when restored text is
        // non-empty.
        String sCategory = "-1";
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CHECKED_CATEGORY)) {
            ProductCategory pc = ProductCategory.get(savedInstanceState.getLong(STATE_CHECKED_CATEGORY));
            if (pc != null) {
                if (vCategoryList != null) {
                    vCategoryList.setSelection(mCategoryAdapter.getPosition(pc));
                } else if (vCategorySpinner != null) {
                    vCategorySpinner.setSelection(mCategoryAdapter.getPosition(pc));
                }

                sCategory = pc.id.toString();
            }
        }

        ProductsAsync async = new ProductsAsync(getActivity(), "getFragments");
        // The search text is used only when the category is -1 or 0; with a restored real category
        // it is ignored.
        async.execute(new String[]{sCategory, vSearchText.getText().toString()});

        Button b = (Button) rootView.findViewById(R.id.closeButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        b = (Button) rootView.findViewById(R.id.button_open_categories);

        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCloseCategories();
                }
            });
        }
        return rootView;
    }

    /**
     * Hides the parent container rather than removing the fragment, so its state and views are
     * kept.
     */
    private void close() {
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_SEARCH_TEXT, vSearchText.getText().toString());
        // The checked row of the category list takes precedence; the spinner's selection is saved
        // only when no list exists.
        if (vCategoryList != null && vCategoryList.getCheckedItemPosition() >= 0) {
            outState.putLong(STATE_CHECKED_CATEGORY, mCategoryAdapter.getItem(vCategoryList.getCheckedItemPosition()).id);
        } else if (vCategorySpinner != null && vCategorySpinner.getSelectedItemPosition() >= 0) {
            outState.putLong(STATE_CHECKED_CATEGORY, mCategoryAdapter.getItem(vCategorySpinner.getSelectedItemPosition()).id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is attached only while resumed and removed in onPause, so text changes made
        // while paused trigger no search.
        vSearchText.addTextChangedListener(searchTextWatcher);
        // When this fragment resumes, make sure the keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        vSearchText.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (beep != null) {
            beep.release();
            beep = null;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space so the search field does not shift as text
     * appears.
     */
    private void setClearButtonVisibility() {
        if (vClear == null) {
            return;
        }
        if (vSearchText.getText().length() > 0) {
            vClear.setVisibility(View.VISIBLE);
        } else {
            vClear.setVisibility(View.INVISIBLE);
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        // A debounce: each change cancels the pending runnable and posts a new one DELAY_MS later,
        // so typing "abc" quickly runs one search for "abc" 200 ms after the last key.
        Handler handler = new Handler();
        Runnable delayedAction = null;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A change that replaces nothing with nothing, such as clearing a field that is
            // already empty, schedules no search, and a pending delayed search is left as it is.
            // With none pending, the skip tag set by the category handlers is dropped here.
            if (start == 0 && before == 0 && count == 0) {
                if (delayedAction == null) {
                    vSearchText.setTag(null);
                }
                return;
            }

            if (delayedAction != null) {
                handler.removeCallbacks(delayedAction);
            }

            delayedAction = new Runnable() {
                public void run() {
                    // Cleared first so that later calls to onTextChanged see that no search is
                    // pending.
                    delayedAction = null;
                    setClearButtonVisibility();

                    // The skip tag consumes exactly one scheduled run and is then dropped.
                    if (noSearch.equals(vSearchText.getTag())) {
                        vSearchText.setTag(null);
                    } else if (getActivity() != null) {
                        ProductsAsync async = new ProductsAsync(getActivity(), "getFragments");
                        // Searches always use category "-1", so results span all categories
                        // whatever category is selected; empty text gives the full listing.
                        async.execute(new String[]{"-1", vSearchText.getText().toString()});
                    }
                }

            };

            handler.postDelayed(delayedAction, DELAY_MS);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Tag on the search field indicating that the next text change should not trigger a search.
     */
    private static final String noSearch = "noSearch";

    /**
     * An AsyncTask for retrieving a list of products by category.
     */
    private class ProductsAsync extends BackgroundTask<String, Void, ArrayList<Product>> {

        public ProductsAsync(Activity activity, String fragmentTag) {
            super(activity, fragmentTag);
        }

        @Override
        protected void onPostExecute(ArrayList<Product> result) {
            super.onPostExecute(result);
            // On a UPC match the product goes straight to the invoice and the list keeps its
            // previous contents.
            if (!addFromUpcCode(result)) {
                mProductAdapter.clear();
                mProductAdapter.addAll(result);
                mProductAdapter.notifyDataSetChanged();
                vSearchText.requestFocus();
            } else {
                // Clearing the field schedules a delayed search with empty text, which then
                // reloads the full listing.
                vSearchText.setText("");
                vSearchText.requestFocus();
                setClearButtonVisibility();
            }
        }

        @Override
        protected ArrayList<Product> doInBackground(String... params) {
            // An id that does not parse falls back to -1, the all-products case.
            long categoryId = -1L;
            try {
                categoryId = Long.parseLong(params[0]);
            } catch (NumberFormatException e) {
            }

            // Ids 0 and -1 both mean no category: non-empty search text runs the search for the
            // product type, otherwise every product of that type is listed.
            if (categoryId == 0 || categoryId == -1) {
                if (params.length > 1 && params[1] != null && !params[1].isEmpty() &&
                        productType == PRODUCT_TYPE_OUTPUT) {
                    return Product.queryProductsForSaleSearch(params[1]);
                } else if (params.length > 1 && params[1] != null && !params[1].isEmpty() &&
                        productType == PRODUCT_TYPE_INPUT) {
                    return Product.queryProductsForPurchaseSearch(params[1]);
                } else {
                    return (productType == PRODUCT_TYPE_OUTPUT) ? Product.queryProductsForSale() : Product.queryProductsForPurchase();
                }
            } else if (categoryId == -2L) {
                // Returns the list queried when the fragment was constructed, not a fresh query.
                return frequentProducts;
            } else {


                // Any other id is treated as a real category id for the current product type.
                return (productType == PRODUCT_TYPE_OUTPUT) ? Product.queryProductsForSaleFromCategory(categoryId) : Product.queryProductsForPurchaseFromCategory(categoryId);
            }
        }

    }

    /**
     * Given a list of products found that match some search text, check to see if
     * one just happens to match the currently set UPC code.  If so, add it to the
     * invoice.
     *
     * @param itemsToCheck: list of "found" items returned from a search
     * @return true if one matches the current UPC code, false otherwise
     */
    private boolean addFromUpcCode(ArrayList<Product> itemsToCheck) {
        // A null result is passed on to the adapter path in onPostExecute.
        if (itemsToCheck == null) {
            return false;
        }

        // Only an exact single result counts; more hits, or empty search text, always show the
        // list instead.
        if (itemsToCheck.size() == 1 && vSearchText != null &&
                vSearchText.getText() != null &&
                !Format.isEmpty(vSearchText.getText().toString())) {
            String searched = vSearchText.getText().toString().trim();
            // Both sides are trimmed, so a product whose UPC is " 12345 " matches the typed text
            // "12345 ".
            if (itemsToCheck.get(0) != null && itemsToCheck.get(0).upc_code != null &&
                    itemsToCheck.get(0).upc_code.trim().equals(searched)) {
                Product product = itemsToCheck.get(0);
                EventBus.getDefault().post(new InvoiceProductAddEvent(product, product.default_quantity));
                try {
                    // Failures here only lose the sound; the product has already been posted to
                    // the invoice.
                    if (beep == null) beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    beep.startTone(24);
                } catch (Throwable t) {
                    // failures while playing the confirmation tone are ignored
                }

                // True tells onPostExecute to clear the search field instead of showing the
                // result.
                return true;
            }
        }
        return false;
    }

    private void openCloseCategories() {
        // The panel is looked up in the hosting activity, not in rootView.
        final View layout = getActivity().findViewById(R.id.categoryView);

        // A width of 0 means the panel is closed, and any other width means open.
        boolean isOpened = layout.getLayoutParams().width != 0;
        int width = rootView.getWidth();
        // The open width is half the fragment's width; with a root 800 px wide the panel animates
        // from 0 to 400 px, or back from 400 to 0, over 250 ms.
        int newSize = width / 2;
        ValueAnimator va;
        if (isOpened) {
            va = ValueAnimator.ofInt(newSize, 0);
        } else {
            va = ValueAnimator.ofInt(0, newSize);
        }
        int mDuration = 250; //in millis
        va.setDuration(mDuration);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Setting the width on each frame and requesting layout makes the panel grow or
                // shrink smoothly.
                layout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                layout.requestLayout();
            }
        });
        va.start();
    }


}
