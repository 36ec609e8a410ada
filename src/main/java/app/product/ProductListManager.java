/*
 * Runs a product picker. It builds a category list, binds it to a ListView or Spinner, fills a
 * shared list of ProductItem for the chosen category or the search text, and debounces typing
 * before searching. mode 0 uses the "available" queries; mode 1 uses the "for sale" queries and
 * may add a frequent-products category. The products list is created once and handed to
 * ProductAdapter; each load clears it, refills it in place and notifies the adapter. getAdapter or
 * setupRecyclerView must run before any load, because loads call adapter.notifyDataSetChanged. A
 * list or spinner must be bound before onCategorySelected, getItemId or findPosition use
 * spinnerAdapter.
 */
package app.product;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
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

import app.divider.DrawableDividerDecoration;
import app.entity.Product;
import app.entity.ProductCategory;
import app.enums.ViewMode;
import app.settings.AppSettings;

import java.util.ArrayList;

public class ProductListManager {
    /**
     * Both values are read once at construction. showIcons is passed to ProductAdapter as its
     * stock-flag switch.
     */
    private ViewMode viewMode = AppSettings.getThumbnails();
    private boolean showIcons = AppSettings.isWarehouseIndicateLow();

    private ArrayAdapter<ProductCategory> spinnerAdapter;
    private ArrayList<ProductCategory> categories;
    private ArrayList<ProductItem> products;
    private ProductAdapter adapter;
    /**
     * Supplies the search text, search tag and keyboard and clear-button helpers. After detach
     * every use is skipped.
     */
    private ProductSearchFragment listener;
    /**
     * Only 0 and 1 select queries; any other value loads no products and adds no frequent
     * category.
     */
    private int mode;
    private Context context = PantheonRAApplication.getContext();

    public ProductListManager(ProductSearchFragment l, int mode) {
        this.mode = mode;
        this.listener = l;
        loadCategories();
        // Created after loadCategories. The products variable inside loadCategories is a local
        // that shadows this field.
        this.products = new ArrayList<ProductItem>();
    }


    private String getLabel(int id) {
        return context.getString(id);
    }

    /**
     * Adds synthetic categories that loadProductsByCategory handles by id. In mode 1, "frequent"
     * (id -1) goes first when frequent products exist. "All" (id 0) goes at index 1, or at index 0
     * when the list is empty. Example: mode 1 gives [frequent, all, A, B].
     */
    private void loadCategories() {
        if (mode == 0) {
            categories = ProductCategory.findWithItems();
        } else {
            categories = ProductCategory.findWithSaleItems();
            ArrayList<Product> products = Product.findFrequent();
            if (products.size() > 0) {
                ProductCategory c = new ProductCategory();
                c.label = getLabel(R.string.label_frequently_used_products);
                c.entityId = -1L;

                categories.add(0, c);
            }
        }

        ProductCategory c = new ProductCategory();
        c.label = getLabel(R.string.label_show_all_categories);
        c.entityId = 0L;

        // Worked case: mode 0 with one real category A gives min(1, 1) = 1, so the list becomes
        // [A, all].
        categories.add(Math.min(1, categories.size()), c);
    }

    private ArrayList<ProductItem> toAdapterItems(ArrayList<Product> items) {
        ArrayList<ProductItem> adapterItems = new ArrayList<ProductItem>();
        for (Product item : items) {
            adapterItems.add(new ProductItem(item));
        }

        return adapterItems;
    }

    public void onCategorySelected(int position) {
        if (listener != null) {
            // The "noSearch" tag makes the pending search-watcher run consume the tag instead of
            // searching, so clearing the text does not replace the category's products.
            listener.restoreSearch("noSearch", "");
            listener.hideKeyboard();
        }
        loadProductsByCategory(spinnerAdapter.getItem(position).entityId);
        // loadProductsByCategory has already notified, so this is a second notification of the
        // same change.
        adapter.notifyDataSetChanged();
    }

    public void detach() {
        listener = null;
    }

    public ArrayAdapter<ProductCategory> createListAdapter(Context context) {
        // Both list and spinner variants assign this one field, so the adapter created last is the
        // one category lookups use. Both wrap the categories list itself.
        spinnerAdapter = new ArrayAdapter<ProductCategory>(
                context,
                R.layout.s2_right_list_item,
                R.id.text1,
                categories
        );

        return  spinnerAdapter;
    }

    public ArrayAdapter<ProductCategory> createSpinnerAdapter(Context context) {
        spinnerAdapter = new ArrayAdapter<ProductCategory>(
                context,
                android.R.layout.simple_spinner_item,
                categories
        );

        return  spinnerAdapter;
    }

    public int findPosition(long id) {
        ProductCategory category = ProductCategory.findById(id);
        if (category != null) {
            // ArrayAdapter.getPosition returns -1 when there is no match, and max turns that into
            // 0. A match depends on ProductCategory.equals, since findById returns a separate
            // object. An unknown id also gives 0.
            return Math.max(0, spinnerAdapter.getPosition(category));
        }

        return 0;
    }

    public RecyclerView.Adapter getAdapter() {
        if (adapter == null) {
            // Created lazily and only once. ICONS uses the icon row layout; LIST and THUMB both
            // use the plain row layout.
            adapter = new ProductAdapter(products, viewMode == ViewMode.ICONS ? R.layout.list_item_invoice_product_icon : R.layout.list_item_invoice_product, showIcons);
        }
        return adapter;
    }

    public TextWatcher getSearchWatcher() {
        return searchWatcher;
    }

    public long getItemId(int position) {
        return spinnerAdapter.getItem(position).entityId;
    }

    public void loadProductsByCategory(long categoryId) {
        this.products.clear();
        // Id 0 means all products for the current mode and -1 means frequent products in either
        // mode; any other id loads that category.
        if (categoryId == 0 && this.mode == 1) {
            this.products.addAll(toAdapterItems(Product.findForSale()));
        } else if (categoryId == 0 && this.mode == 0) {
            this.products.addAll(toAdapterItems(Product.findAvailableItems()));
        } else if (categoryId == -1) {
            this.products.addAll(toAdapterItems(Product.findFrequent()));
        } else if (this.mode == 1) {
            this.products.addAll(toAdapterItems(Product.findForSaleByCategory(categoryId)));
        } else if (this.mode == 0) {
            this.products.addAll(toAdapterItems(Product.findAvailableByCategory(categoryId)));
        }

        adapter.notifyDataSetChanged();
    }

    public void searchProducts(String query) {
        this.products.clear();

        if (this.mode == 1) {
            // A mode other than 0 or 1 leaves the list empty after clearing.
            this.products.addAll(toAdapterItems(Product.searchForSale(query)));
        } else if (this.mode == 0) {
            this.products.addAll(toAdapterItems(Product.searchAvailable(query)));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Debounces typing: every change cancels the pending run and schedules a new one 200 ms later.
     * A burst of keystrokes therefore ends in one search for the final text. The Handler uses the
     * looper of the thread that creates the manager.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        private Handler handler = new Handler();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // A change with zero start, removed and added counts alters nothing, so no search is
            // scheduled.
            if (start == 0 && before == 0 && count == 0) {
                return;
            }

            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }

            runnable = new Runnable() {
                @Override
                public void run() {

                    if (listener != null) {
                        listener.updateClearButton();

                        // The tag set by category selection is consumed once here: it is reset to
                        // null and no search runs.
                        if ("noSearch".equals(listener.getSearchTag())) {
                            listener.setSearchTag(null);
                        } else {
                            // The text is read from the listener when the run fires, not from the
                            // CharSequence passed to onTextChanged.
                            searchProducts(listener.getSearchText());
                        }
                    }
                }
            };

            handler.postDelayed(runnable, 200 /*delay*/);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private Runnable runnable = null;
    };

    public void bindListView(ListView listView) {
        listView.setAdapter(createListAdapter(listView.getContext()));
        // Single-choice mode keeps the picked category highlighted; each click reloads products
        // for that position.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCategorySelected(position);
            }
        });
    }

    public void bindSpinner(Spinner spinner) {

        // The local variable shadows the field, but createSpinnerAdapter has already stored the
        // same instance there.
        ArrayAdapter<ProductCategory> spinnerAdapter = createSpinnerAdapter(spinner.getContext());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ProductListManager.this.onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void bindSearchButton(ImageView clearButton) {
        if (listener != null) {
            listener.updateClearButton();
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tag is null here, unlike in category selection, so the watcher run
                    // triggered by clearing the text does perform a search.
                    listener.restoreSearch("", null);
                    listener.hideKeyboard();
                }
            }
        });
    }

    public void setupRecyclerView(Context context, RecyclerView recyclerView) {
        // Read again at call time, so it can differ from the mode that chose the row layout in
        // getAdapter; null falls back to LIST.
        ViewMode vewMode = AppSettings.getThumbnails();
        if (vewMode == null) {
            vewMode = ViewMode.LIST;
        }

        switch (vewMode) {
            case LIST:
                recyclerView.setLayoutManager(new LinearLayoutManager(context));

                break;

            case ICONS:
                // Icon mode shows three products per row.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

                break;

            case THUMB:
                recyclerView.setLayoutManager(
                        new LinearLayoutManager(context)
                );

                break;

            default:
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }

        recyclerView.addItemDecoration(new DrawableDividerDecoration(context, R.drawable.list_divider_horizontal_white));
        // getAdapter creates the adapter if needed, which satisfies the order that loads depend
        // on.
        recyclerView.setAdapter(getAdapter());
    }
}
