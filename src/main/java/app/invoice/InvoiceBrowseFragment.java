/*
 * Shows the product catalogue as a list or grid, with a category selector and a search field, and
 * hands the product the user taps, scans or types an exact UPC for to the host activity. Typing is
 * debounced by 200 ms before search runs; category taps, searches and the first view creation all
 * go through startLoad. startLoad queues an exact-match flag and submits a ProductLoader to a
 * single background thread. The loader queries the Product repository and posts a product list, a
 * ScannedCode or the marker 90001 on EventBus. Main-thread subscribers take the matching flag and
 * either select a product or refill the adapter. onCreate must build the categories and register
 * on the bus before onCreateView starts the first load.
 */
package app.invoice;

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

import app.entity.Entity;
import app.entity.Product;
import app.entity.ProductCategory;
import app.enums.ViewMode;
import app.settings.AppSettings;
import app.ui.FragmentListener;
import app.ui.adapter.ProductAdapter;
import app.util.BarcodeScanner;
import app.util.FormatUtil;
import app.util.ScannedCode;
import app.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that lets the user browse the catalogue.
 */
public class InvoiceBrowseFragment extends Fragment {
    /**
     * Single adapter over products; onCreateView attaches it to whichever of the list or grid view
     * is shown.
     */
    private ProductAdapter productAdapter;
    private ArrayList<Product> products = new ArrayList<>();
    private View rootView;
    private EditText searchField;
    private ImageView clearImage;
    private ListView categoriesList;
    private Spinner categorySpinner;
    private ArrayAdapter<ProductCategory> categoryAdapter;
    private ArrayList<ProductCategory> categories;
    /**
     * Read from the "product_type" argument: 0, 1 or 2 choose the category source in onCreate and
     * are passed to every load as the search mode.
     */
    private int productType;
    /**
     * Set from the queue each time a product list arrives, and read only by selectExactMatch for
     * that result.
     */
    private boolean exactMatch = false;
    /**
     * Holds one flag per submitted load, in submit order; the barcode handlers poll it too, so
     * each result consumes exactly its own entry.
     */
    private final ArrayDeque<Boolean> pendingMatches = new ArrayDeque<>();
    /**
     * A single thread means loads never overlap and finish in the order they were started, which
     * the flag queue relies on.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily on the first successful selection and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Debounces typing: each change cancels the pending search and schedules a new one, so typing
     * "abc" quickly gives one search for "abc" 200 ms after the last key.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        // Handler is bound to the looper of the thread that constructs the fragment, so runSearch
        // runs there.
        Handler handler = new Handler();
        Runnable pendingRunnable = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A change with zero start, removed and added counts, such as setting an empty field
            // to empty, alters nothing and schedules no search.
            if (start == 0 && before == 0 && count == 0) return;
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    runSearch();
                }
            };
            handler.postDelayed(pendingRunnable, 200);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private InvoiceSelectionListener listener;

    /**
     * If exact match is valid, select it. Otherwise, only proceed
     * if there is only one element in the set, and it matches.
     *
     * @param set the set of products returned in the search.
     * @return true if an exact match was selected, or 1 product
     * returned in the search and matched.
     */
    private boolean selectExactMatch(final ArrayList<Product> set) {
        // A null result selects nothing and the caller shows nothing new.
        if (set == null) return false;
        // Without the exact-match flag or with a blank field, a product is still selected if it is
        // the only result and its trimmed UPC equals the trimmed text. For example, text " 4001 "
        // and a single product with UPC "4001" is selected and a beep plays.
        if (!exactMatch || set.size() <= 0 || searchField == null || searchField.getText() == null
                || FormatUtil.isBlank(searchField.getText().toString())) {
            if (set.size() == 1 && searchField != null &&
                    searchField.getText() != null &&
                    !FormatUtil.isBlank(searchField.getText().toString())) {
                // upc match for search
                String compare = searchField.getText().toString().trim();
                if (set.get(0) != null && set.get(0).upcCode != null &&
                        set.get(0).upcCode.trim().equals(compare)) {
                    if (listener != null) {
                        listener.onPaymentMethodSelected(set.get(0));
                        try {
                            ToneGenerator toneGen1;
                            if (toneGenerator == null)
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                            toneGen1 = toneGenerator;
                            toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP);
                        } catch (Throwable ignored) {
                        }
                    }
                    // Reports a match even when no listener is attached, so the caller clears the
                    // field either way.
                    return true;
                }
            }
            return false;
        }
        // Exact match: select the first product whose UPC equals the search text
        String compare = searchField.getText().toString().trim();
        // With the flag set, the first product in result order whose trimmed UPC equals the
        // trimmed text wins; without a listener nothing is selected and the list is shown instead.
        for (Product p: set) {
            if (p != null && p.upcCode != null && p.upcCode.trim().equals(compare)) {
                if (listener != null) {
                    listener.onPaymentMethodSelected(p);
                    return true;
                } else {
                    // we should have a listener
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Hand the scanned product to the listener if the scanned
     * code matches its UPC or product code.
     *
     * @param barcode the barcode returned
     * @return true if the code matched the product, false otherwise
     */
    private boolean selectByBarcode(ScannedCode barcode) {
        // The scanned prefix must be non-blank and equal either the loaded product's trimmed UPC
        // or, failing that, its trimmed product code.
        if (barcode == null) return false;
        if (barcode.prefix == null || FormatUtil.isBlank(barcode.prefix)) return false;

        if (barcode.format == null || barcode.format.upcCode == null ||
                !barcode.format.upcCode.trim().equals(barcode.prefix)) {
            // no upc match, try the product code
            if (barcode.format == null) return false;
            if (barcode.format.code == null) return false;
            if (!barcode.format.code.trim().equals(barcode.prefix)) return false;
        }

        if (listener != null) {
            listener.onPartnerSelected(barcode);
            try {
                ToneGenerator toneGen1;
                if (toneGenerator == null)
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                toneGen1 = toneGenerator;
                toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP);
            } catch (Throwable ignored) {
            }
        }
        // Returns true on a match even without a listener; only the callback and the beep depend
        // on one.
        return true;
    }

    /**
     * Called from the close button; hosts that do not implement FragmentListener are not notified.
     */
    private void notifyListener() {
        // Notify the activity
        Activity activity = getActivity();
        if (activity instanceof FragmentListener) {
            FragmentListener listener = (FragmentListener) activity;
            listener.onFragmentSelected(this);
        }
    }

    /**
     * Constructs a new instance of the category browse for the
     * given product type.
     *
     * @return the new instance created
     */
    public static InvoiceBrowseFragment newInstance(int productType) {
        // The argument is read back in onCreate, so it survives the fragment being recreated.
        InvoiceBrowseFragment fragment = new InvoiceBrowseFragment();
        Bundle args = new Bundle();
        args.putInt("product_type", productType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The exactMatch parameter, not the field, is queued; the field only changes when a result
     * arrives.
     */
    private void startLoad(Long categoryId, String query, int mode, boolean exactMatch) {
        // Loads run one at a time, so results arrive in start order and each handler on the main
        // thread takes the flag of its own load from the queue. A debounced search may still run
        // after onDestroy has shut the executor down; it is skipped.
        if (loadExecutor.isShutdown()) return;
        pendingMatches.add(exactMatch);
        loadExecutor.execute(new ProductLoader(categoryId, query, mode));
    }

    private void toggleCategoryPanel() {
        final View categoryView = getActivity().findViewById(R.id.categoryView);

        // The panel counts as open whenever its width is not zero.
        boolean isOpen = categoryView.getLayoutParams().width != 0;
        // The open width is half the fragment's width, for example 400 px for an 800 px root,
        // animated to or from 0 over 250 ms.
        final int viewWidth = rootView.getWidth() / 2;

        ValueAnimator anim;
        if (isOpen) {
            anim = ValueAnimator.ofInt(viewWidth, 0);
        } else {
            anim = ValueAnimator.ofInt(0, viewWidth);
        }
        anim.setDuration(250L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame writes the width into the existing layout params and asks
                // for a new layout pass.
                categoryView.getLayoutParams().width = (Integer) valueAnimator.getAnimatedValue();
                categoryView.requestLayout();
            }
        });
        anim.start();
    }

    private void selectCategory(int position) {
        // The tag marks this clearing so that the debounced search it may trigger loads nothing,
        // since a load for the category is started below.
        searchField.setTag("noSearch");
        searchField.setText("");

        // Hide the virtual keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // A missing item falls back to loading with no category, which queryProducts treats like
        // "show all".
        ProductCategory cat = categoryAdapter.getItem(position);
        if (cat != null) {
            // The last category is remembered only when the frequently used entry is not shown,
            // because that entry becomes the start category otherwise.
            if (!AppSettings.isShowMostFrequent())
                AppSettings.setLastSelectedCategoryUid(cat.uid, true);
            startLoad(cat.entityId, null, productType, false);
        } else {
            startLoad(null, null, productType, false);
        }
    }

    private void runSearch() {
        search(false);
    }

    /**
     * The match flag is true only for the Enter key, so only that path auto-selects among several
     * results.
     */
    private void search(boolean match) {
        updateClearButton();
        // Consumes the tag set by selectCategory: the tag is cleared and no load is started.
        if ("noSearch".equals(searchField.getTag()) && TextUtils.isEmpty(searchField.getText().toString())) {
            searchField.setTag(null);
        } else if (TextUtils.isEmpty(searchField.getText().toString())) {
            if (categoriesList != null) {
                int index = categoriesList.getCheckedItemPosition();
                // When nothing is checked, the first entry is used.
                if (index < 0) index = 0;
                ProductCategory cat = (ProductCategory) categoriesList.getAdapter().getItem(index);
                startLoad(cat.entityId, null, productType, match);
            } else if (categorySpinner != null) {
                ProductCategory cat = (ProductCategory) categorySpinner.getSelectedItem();
                startLoad(cat.entityId, null, productType, match);
            }
        } else {
            // Non-empty text searches across all categories with id -1 and the untrimmed text.
            startLoad(-1L, searchField.getText().toString(), productType, match);
        }
    }

    private void updateClearButton() {
        if (clearImage == null) return;
        if (searchField.getText().length() > 0)
            clearImage.setVisibility(View.VISIBLE);
        else
            clearImage.setVisibility(View.INVISIBLE);
    }

    /**
     * With the frequently used entry shown it is at position 0 and "show all" is at 1, so both
     * cases select "show all".
     */
    private void restoreCategorySelection() {
        if (categoriesList != null) {
            categoriesList.setItemChecked(AppSettings.isShowMostFrequent() ? 1 : 0, true);
        } else if (categorySpinner != null) {
            categorySpinner.setSelection(AppSettings.isShowMostFrequent() ? 1 : 0);
        }
    }

    private void selectFirstCategory() {
        if (categoriesList != null) {
            categoriesList.setItemChecked(0, true);
        } else if (categorySpinner != null) {
            categorySpinner.setSelection(0);
        }
    }

    /**
     * Position 0 is the frequently used entry when that option is on, matching the id -2 its
     * caller loads.
     */
    private void resetCategorySelection() {
        if (categoriesList != null) {
            categoriesList.setItemChecked(0, true);
        } else if (categorySpinner != null) {
            categorySpinner.setSelection(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 153 is the request code the scan button passes to startActivityForResult.
        if (requestCode == 153 &&
                resultCode == Activity.RESULT_OK &&
                intent.hasExtra("SCAN_RESULT")) {
            searchField.setText(intent.getStringExtra("SCAN_RESULT"));
            searchField.setTag(null);
            // The search runs at once instead of through the debounced watcher.
            runSearch();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement InvoiceSelectionListener; otherwise attaching fails at once with
        // a ClassCastException.
        try {
            // Instantiate the listener so we can send events to the host
            listener = (InvoiceSelectionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement IProductAddListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the categories list.
        productType = getArguments().getInt("product_type");
        // Type 0 lists categories with items, 1 those with sale items, and any other type starts
        // with no real categories.
        if (productType == 0) {
            categories = ProductCategory.findWithItems();
        } else if (productType == 1) {
            categories = ProductCategory.findWithSaleItems();
        } else {
            categories = new ArrayList<>();
        }

        // Extra entries use ids that queryProducts interprets: -1 loads all products, -2 the
        // frequent ones, and 0 (cash receipt, type 2 only) goes through the same branch as -1.
        // With the frequent option on, the list starts [frequent, show all, ...].
        ProductCategory showAll = new ProductCategory();
        showAll.label = getString(R.string.label_show_all_categories);
        showAll.entityId = -1L;
        if (productType != 2) {
            if (AppSettings.isShowMostFrequent()) {
                ProductCategory frequentItems = new ProductCategory();
                frequentItems.label = getString(R.string.label_frequently_used_products);
                frequentItems.entityId = -2L;
                categories.add(0, frequentItems);
                categories.add(1, showAll);
            } else {
                categories.add(0, showAll);
            }
        } else {
            ProductCategory cashReceipt = new ProductCategory();
            cashReceipt.label = getString(R.string.title_cash_receipt);
            cashReceipt.entityId = 0L;
            categories.add(0, cashReceipt);
        }
        productAdapter = new ProductAdapter(getActivity(), R.layout.list_item_invoice_product,
                products, AppSettings.getThumbnails(), AppSettings.isWarehouseIndicateLow());
        // Used by the category list; onCreateView replaces it with a spinner adapter over the same
        // list when the layout has a spinner.
        categoryAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.s2_right_list_item, R.id.text1, categories);

        // Registering here, before onCreateView starts the first load, gives the first result a
        // receiver.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invoice_browse, container, false);

        ListView listViewProducts = (ListView) rootView.findViewById(R.id.listViewProducts);
        GridView gridViewProducts = (GridView) rootView.findViewById(R.id.gridViewProducts);
        categoriesList = (ListView) rootView.findViewById(R.id.listViewCategories);
        categorySpinner = (Spinner) rootView.findViewById(R.id.spinnerProductCategory);
        searchField = (EditText) rootView.findViewById(R.id.editTextSearch);
        clearImage = (ImageView) rootView.findViewById(R.id.imageViewCancel);
        // Icon mode shows the grid and hides the list; both use the same adapter and send the
        // tapped product to the listener.
        if (AppSettings.getThumbnails() == ViewMode.ICONS) {
            gridViewProducts.setAdapter(productAdapter);
            gridViewProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product p = productAdapter.getItem(position);
                    if (listener != null) {
                        listener.onPaymentMethodSelected(p);
                    }
                }
            });
            listViewProducts.setVisibility(View.GONE);
            gridViewProducts.setVisibility(View.VISIBLE);
        } else {
            listViewProducts.setAdapter(productAdapter);
            listViewProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Product p = productAdapter.getItem(position);
                    if (listener != null) {
                        listener.onPaymentMethodSelected(p);
                    }
                }
            });
            listViewProducts.setVisibility(View.VISIBLE);
            gridViewProducts.setVisibility(View.GONE);
        }
        // A layout holds either the category list or the spinner, and the list is checked first.
        if (categoriesList != null) {
            categoriesList.setAdapter(categoryAdapter);
            categoriesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView,
                                        View view, int position, long l) {
                    selectCategory(position);
                }
            });
        } else if (categorySpinner != null) {
            categoryAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, categories);
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(categoryAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView,
                                           View view, int position, long l) {
                    selectCategory(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // The text is restored before onResume attaches the watcher, so it triggers no search; the
        // load below uses it instead.
        if (savedInstanceState != null)
            searchField.setText(savedInstanceState.getString("searchText"));
        if (clearImage != null) {
            updateClearButton();
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchField.setText("");
                    InputMethodManager mgr = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(searchField, 0);
                }
            });
        }
        // -1 ("show all") is loaded when none of the cases below picks a category.
        Long categoryId = -1L;
        // A saved category is looked up again by id; if it is found, it is selected and loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryId")) {
            Entity cat = ProductCategory.findById(savedInstanceState.getLong("categoryId"));
            if (cat != null) {
                if (categoriesList != null) {
                    categoriesList.setSelection(((ArrayAdapter) categoryAdapter).getPosition(cat));
                } else if (categorySpinner != null) {
                    categorySpinner.setSelection(((ArrayAdapter) categoryAdapter).getPosition(cat), false);
                }
                categoryId = cat.entityId;
            }
        } else if (productType == 2) {
            selectFirstCategory();
        } else if (AppSettings.isShowMostFrequent() && Product.findFrequent().size() > 0) {
            resetCategorySelection();
            categoryId = -2L;
        } else if (AppSettings.getLastSelectedCategoryUid() != null) {
            Entity c = new ProductCategory().findByUid(AppSettings.getLastSelectedCategoryUid());
            if (c != null) {
                if (categoriesList != null) {
                    categoriesList.setItemChecked(((ArrayAdapter) categoryAdapter).getPosition(c), true);
                } else if (categorySpinner != null) {
                    categorySpinner.setSelection(((ArrayAdapter) categoryAdapter).getPosition(c), false);
                }
                categoryId = c.entityId;
            }
        } else {
            restoreCategorySelection();
        }
        String restoredText = searchField.getText().toString();
        // Restored search text takes priority: it searches across all categories instead of
        // loading the chosen one.
        startLoad(TextUtils.isEmpty(restoredText) ? categoryId : Long.valueOf(-1L), restoredText,
                productType, false);

        Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListener();
            }
        });

        Button openCategories = (Button) rootView.findViewById(R.id.button_open_categories);
        if (openCategories != null) {
            openCategories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCategoryPanel();
                }
            });
        }

        ImageView barcodeScan = (ImageView) rootView.findViewById(R.id.barcodeScanProduct);
        // The scan button is shown only when software or composed scanning is enabled; without a
        // scanner app the intent is null and the scanner reports it.
        if (AppSettings.isSoftwareBarcodeScan() || AppSettings.isComposedBarcodeScan()) {
            ViewUtils.setVisibleOrGone(barcodeScan, true);
            barcodeScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BarcodeScanner scanner = new BarcodeScanner(getActivity());
                    Intent scanIntent = scanner.createIntent();
                    if (scanIntent == null) {
                        scanner.handleMissingScanner();
                    } else {
                        startActivityForResult(scanIntent, 153);
                    }
                }
            });
        } else {
            ViewUtils.setVisibleOrGone(barcodeScan, false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Already queued loads may still finish, but their results arrive after unregistering, and
        // later startLoad calls return early.
        loadExecutor.shutdown();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active listeners
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the watcher is detached, so text set in the meantime, such as a scan
        // result, schedules no extra search.
        searchField.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchField.addTextChangedListener(searchWatcher);
        // Close the virtual keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Enter on key down searches at once with the exact-match flag and consumes the key; other
        // keys pass through.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            search(true);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the selected category
        Entity cat = null;
        // Saves the checked category's id, or -1 when none is checked, together with the search
        // text for onCreateView.
        if (categoriesList != null && categoriesList.getCheckedItemPosition() >= 0) {
            cat = categoryAdapter.getItem(categoriesList.getCheckedItemPosition());
        } else if (categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0) {
            cat = categoryAdapter.getItem(categorySpinner.getSelectedItemPosition());
        }
        outState.putLong("categoryId", cat == null ? -1 : cat.entityId);
        outState.putString("searchText", searchField.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productFromBarcodeLoadEvent(ScannedCode scannedCode) {
        // A barcode result consumes its queued flag, which does not matter for barcode selection.
        pendingMatches.poll();
        if (scannedCode != null) {
            selectByBarcode(scannedCode);
            // Reset the search field
            searchField.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productFromBarcodeLoadEventNotFound(Integer result) {
        // 90001 is the marker ProductLoader posts when a barcode finds no single product; only
        // that value consumes a flag.
        if (result == 90001) {
            pendingMatches.poll();
            // Notify the user with a message
            ViewUtils.showShortToastText(getActivity().getString(R.string.error_product_doesnt_exist));
            searchField.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void productLoadEvent(ArrayList<Product> result) {
        // An empty queue gives null, which counts as no exact match.
        Boolean match = pendingMatches.poll();
        exactMatch = match != null && match;
        // When a product was selected the list is left as it was and the field is cleared;
        // otherwise the list is replaced by the result.
        if (!selectExactMatch(result)) {
            productAdapter.clear();
            productAdapter.addAll(result);
            productAdapter.notifyDataSetChanged();
            // move focus to search box
            if (searchField != null) {
                searchField.requestFocus();
            }
        } else {
            // Reset the search field
            if (searchField != null) {
                searchField.setText("");
                searchField.requestFocus();
                updateClearButton();
            }
        }
    }

    /**
     * Load products in background thread, I/O blocking.
     */
    private static class ProductLoader implements Runnable {

        Long categoryId;
        String query;
        int searchMode;
        ScannedCode barcode;

        public ProductLoader(Long categoryId, String query, int mode) {
            this.categoryId = categoryId;
            this.query = query;
            searchMode = mode;
            // A query that parses as a barcode makes run look up the product by UPC instead of
            // listing products.
            barcode = ScannedCode.parse(query);
        }

        /**
         * Exactly one UPC hit is attached to the code as its format; no hit or several hits give
         * null.
         */
        private ScannedCode findBarcodeProduct() {
            ArrayList<Product> result = Product.searchForSaleByUpc(barcode.prefix);
            if (result.size() == 1) {
                barcode.format = result.get(0);
                return barcode;
            }
            return null;
        }

        private ArrayList<Product> queryProducts() {
            // Load products from the repository
            if (categoryId == null || categoryId <= 0 && categoryId > -2L) {
                if (!TextUtils.isEmpty(query)
                        && searchMode == 2) {
                    return Product.searchSetItems(query);
                } else if (!TextUtils.isEmpty(query)
                        && searchMode == 1) {
                    return Product.searchForSale(query);
                } else if (!TextUtils.isEmpty(query)
                           && searchMode == 0) {
                    return Product.searchAvailable(query);
                } else if (searchMode == 1) {
                    return Product.findForSale();
                } else if (searchMode == 2) {
                    return Product.findSetItems();
                } else {
                    return Product.findAvailableItems();
                }
            } else if (categoryId == -2L) {
                if (searchMode != 2) {
                    return Product.findFrequent();
                } else {
                    return Product.findSetItems();
                }
            } else if (searchMode == 1) {
                return Product.findForSaleByCategory(categoryId);
            } else {
                return Product.findAvailableByCategory(categoryId);
            }
        }

        @Override
        public void run() {
            // Runs on the executor thread; EventBus routes by event type to productLoadEvent,
            // productFromBarcodeLoadEvent or productFromBarcodeLoadEventNotFound, all delivered on
            // the main thread.
            if (barcode == null) {
                EventBus.getDefault().post(queryProducts());
            } else {
                ScannedCode result = findBarcodeProduct();
                if (result != null) {
                    EventBus.getDefault().post(result);
                } else {
                    EventBus.getDefault().post(90001);
                }
            }
        }
    }
}
