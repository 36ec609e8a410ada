package eu.ralsaren.pantheonra.view.tables.productsearch;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.util.recycleview.DividerItemDecoration;

import java.util.ArrayList;

/**
 * Controller class for the Product Search List and Categories.
 *
 */
public class ProductSearchController {

    /**
     * Tag marking a search-field change made by the app, so the text watcher does not run a search
     * for it.
     */
    public static final String TAG_NO_SEARCH = "noSearch";

    /**
     * Adapter used to attach the products to the list view.
     */
    private ProductRecyclerViewAdapter productAdapter;
    private ArrayAdapter<ProductCategory> categoryAdapter;

    /**
     * {@link ProductSearchFragment} to connect to view (see MVC)
     */
    private ProductSearchFragment listener;

    /**
     * List of Product List Items to attach to the Adapter.
     */
    private ArrayList<ProductListItem> products;

    /**
     * List of Product Categories queried from the database declared at instance level.
     */
    private ArrayList<ProductCategory> categories;

    /**
     * Application context declared at instance level.
     */
    private Context context;


    /**
     * Product type: 0 for purchase, 1 for sale.
     */
    private int productType;

    /**
     * Read once at construction. The adapter layout and the low-stock marking keep these values
     * even if the configuration changes later.
     */
    private Thumbnails thumbnails;
    private boolean indicateLowStorage;

    public ProductSearchController(ProductSearchFragment listener, int productType) {

        this.thumbnails = AppSettings.getThumbnails();
        this.indicateLowStorage = AppSettings.isWarehouseIndicateLow();
        this.context = PantheonRAApplication.getContext();
        this.productType = productType;
        this.listener = listener;
        loadCategories();

        // This list instance is never replaced. The product adapter is bound to it, so loads clear
        // and refill it.
        products = new ArrayList<ProductListItem>();
    }

    /**
     * Load categories for purchase or sale, depending on the product type.
     */
    private void loadCategories() {
        // Any type other than 0 loads sale categories.
        if (productType == 0) {
            categories = ProductCategory.queryCategoryForPurchase();
        } else {
            categories = ProductCategory.queryCategoryForSale();

            // The frequently-used category is added only for sale and only when such products
            // exist. It always goes first.
            if(Product.queryProductsForSaleFrequent().size() > 0) {
                // add most frequently used as extra category
                ProductCategory mfu = new ProductCategory();
                mfu.name = getString(R.string.label_frequently_used_products);
                mfu.id = CATEGORY_MFU;
                // add most used as separate category
                categories.add(0, mfu);
            }
        }

        // add show all as separate category
        ProductCategory allCategories = new ProductCategory();
        // Resulting order: sale with frequent products gives [frequent, all, cat1, …], purchase
        // gives [cat1, all, cat2, …], and no categories gives [all].
        allCategories.name = getString(R.string.label_show_all_categories);
        allCategories.id = CATEGORY_ALL;
        // add as second entry, or as the only one when there are no categories
        categories.add(Math.min(1, categories.size()), allCategories);

    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Category id for showing all products.
     */
    public static final long CATEGORY_ALL = 0L;

    /**
     * Category id for the frequently used products for sale.
     */
    public static final long CATEGORY_MFU = -1;

    /**
     * Adapter of the Products attached to the product list view.
     *
     * @return productAdapter references to the non static array productAdapter.
     */
    public RecyclerView.Adapter getProductAdapter() {
        if (productAdapter == null){
            productAdapter = new ProductRecyclerViewAdapter(products, thumbnails == Thumbnails.ICONS ? R.layout.list_item_invoice_product_icon : R.layout.list_item_invoice_product, indicateLowStorage);
        }
        return productAdapter;
    }

    /**
     * Adapter to attach to the list view.
     *
     * @param context (Context)
     * @return categoryAdapter <ArrayAdapter> (ProductCategories)
     */
    public ArrayAdapter<ProductCategory> getCategoriesAdapter(Context context) {
        categoryAdapter = new ArrayAdapter<ProductCategory>(
                context,
                R.layout.s2_right_list_item,
                R.id.text1,
                categories
        );
        return categoryAdapter;
    }

    /**
     * Adapter to attach to the ui view spinner.
     *
     * @param context (Context)
     * @return categoryAdapter <ArrayAdapter> (ProductCategories)
     */
    public ArrayAdapter<ProductCategory> getCategoriesSpinnerAdapter(Context context) {

        categoryAdapter = new ArrayAdapter<ProductCategory>(
                context,
                android.R.layout.simple_spinner_item,
                categories
        );
        return categoryAdapter;
    }

    /**
     * When a category is clicked, clean the searched text and bring the categories Adapter to be
     * attached to the product list view.
     *
     * @param position <int>
     */
    public void categoryClicked(int position) {
        // reset search
        if(listener!=null) {
            listener.setSearch(TAG_NO_SEARCH, "");
            listener.hideKeyboard();
        }
        ProductCategory category = categoryAdapter.getItem(position);
        loadProductsByCategory(category.id);
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the Products to product list items.
     *
     * @param products <ArrayList> (Products)
     */
    private ArrayList<ProductListItem> mapProductsToListItem(ArrayList<Product> products) {
        ArrayList<ProductListItem> items = new ArrayList<ProductListItem>();

        for (Product p : products) {
            items.add(new ProductListItem(p));
        }

        return items;
    }

    /**
     * Allows the user to load products into the product list view based on a text search.
     *
     * @param search <String> text searched.
     */
    public void loadProductsBySearch(String search) {
        products.clear();
        // A type other than 0 or 1 leaves the list empty.
        if (productType == 1) {
            products.addAll(mapProductsToListItem(Product.queryProductsForSaleSearch(search)));
        } else if (productType == 0) {
            products.addAll(mapProductsToListItem(Product.queryProductsForPurchaseSearch(search)));
        }
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Allows the user to load products into the product list view based on a category.
     *
     * @param categoryId <long> Product Category id.
     */
    public void loadProductsByCategory(long categoryId) {
        // The all checks come first, so category id 0 is never queried as a real category. A type
        // other than 0 or 1 with a real category leaves the list empty.
        products.clear();

        if (categoryId == CATEGORY_ALL && productType == 1) {
            products.addAll(mapProductsToListItem(Product.queryProductsForSale()));
        } else if (categoryId == CATEGORY_ALL && productType == 0) {
            products.addAll(mapProductsToListItem(Product.queryProductsForPurchase()));
        } else if (categoryId == CATEGORY_MFU) {
            products.addAll(mapProductsToListItem(Product.queryProductsForSaleFrequent()));
        } else if (productType == 1) {
            products.addAll(mapProductsToListItem(Product.queryProductsForSaleFromCategory(categoryId)));
        } else if (productType == 0){
            products.addAll(mapProductsToListItem(Product.queryProductsForPurchaseFromCategory(categoryId)));
        }
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the category list adapter in single choice mode and loads the products of the
     * clicked category.
     *
     * @param categoryList ListView<ProductCategory>
     */
    public void setCategoryList(ListView categoryList) {
        categoryList.setAdapter(getCategoriesAdapter(categoryList.getContext()));
        categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    categoryClicked(position);

                                                }
                                            }
        );
    }

    /**
     * @param categorySpinner Spinner<ProductCategory>
     */
    public void setCategorySpinner(Spinner categorySpinner) {

        // Spinner Drop down elements
        // Creating adapter for spinner
        ArrayAdapter<ProductCategory> dataAdapter = getCategoriesSpinnerAdapter(categorySpinner.getContext());

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        categorySpinner.setAdapter(dataAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                categoryClicked(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Sets the adapter of the products with a preference defined in the configuration settings of the
     * APP.
     *
     * @param context (Context)
     * @param recyclerView RecyclerView<ProductListItem>
     */
    public void setProductAdapter(Context context, RecyclerView recyclerView) {

        Thumbnails thumbnails = AppSettings.getThumbnails();

        if (thumbnails == null) {
            thumbnails = Thumbnails.LIST;
        }

        switch (thumbnails) {
            case LIST:
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                break;
            case THUMB:
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                break;
            case ICONS:
                // Icon mode shows a grid of three columns. All other modes use a vertical list.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                break;
            default:
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                break;
        }

        // Each call adds one more divider decoration to the view.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.list_divider_horizontal_white));

        recyclerView.setAdapter(getProductAdapter());
    }

    /**
     * Releases the reference to the <ProductSearchFragment>
     */
    public void destroy() {
        // Afterwards, all callbacks skip fragment calls because they check for null.
        listener = null;
    }

    /**
     * The position refers to the category adapter created last.
     */
    public long getSelectedCategoryId(int position) {
        return categoryAdapter.getItem(position).id;
    }

    /**
     * Attached the remove functionality onto the clear button on the UI view.
     *
     * @param clearSearch <ImageView>
     */
    public void setClearButton(ImageView clearSearch) {

        if(listener!= null) {
            listener.setClearButtonVisibility();
        }

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    // Clearing with no tag lets the watcher search with the empty text.
                    listener.setSearch("", null);
                    listener.hideKeyboard();
                }
            }
        });
    }

    /**
     * Gets the position <int> of a Product Category based on its id.
     *
     * @param categoryId <long> Product Category id
     * @return position <int>, 0 if not found
     */
    public int getCategoryPositionById(long categoryId) {
        // Falls back to position 0, the first entry, when the category is unknown or not in the
        // current adapter.
        ProductCategory pc = ProductCategory.get(categoryId);
        if (pc != null) {
            int position = categoryAdapter.getPosition(pc);
            if (position >= 0) {
                return position;
            }
        }
        return 0;
    }

    /**
     * Text Watcher for the search text field, searching products after a short delay.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {

            // Zero-length changes at position 0 carry no edit and are ignored.
            if (start == 0 && before == 0 && count == 0) {
                return;
            }

            if (delayedAction != null) {
                handler.removeCallbacks(delayedAction);
            }

            // The runnable reads the text at run time, not the CharSequence from this callback, so
            // it sees the latest input.
            delayedAction = new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.setClearButtonVisibility();

                        // Changes made by the app carry the tag. The tag is consumed once, and the
                        // next user edit searches again.
                        if (TAG_NO_SEARCH.equals(listener.getSearchTextTag())) {
                            // app changed the search field via TAG
                            listener.setSearchTag(null);
                        } else {
                            loadProductsBySearch(listener.getSearchTextText());
                        }
                    }
                }
            };

            handler.postDelayed(delayedAction, DELAY_MS);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private static final int DELAY_MS = 200; // delay in milliseconds before task is to be executed

        // With no argument, the Handler binds to the looper of the thread that built the
        // controller. The delayed search runs on that thread.
        Handler handler = new Handler();
        Runnable delayedAction = null;
    };

    /**
     * Gets the searchTextWatcher that was declared at instance level.
     *
     * @return searchTextWatcher (TextWatcher)
     */
    public TextWatcher getSearchTextWatcher() {
        return searchTextWatcher;
    }

}
