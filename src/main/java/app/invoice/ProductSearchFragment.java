/*
 * Lets the user pick a product by category, free-text search or barcode, and passes the choice to
 * the host activity through DocumentListener. A category pick, a debounced keystroke, the Enter
 * key or a scan result all reach startSearch, which runs a ProductSearchTask on a new thread. The
 * task posts one of three things to the default EventBus: a product list, a matched ParsedBarcode,
 * or the not-found code 90001. Subscribers on the main thread then refill the adapter, select the
 * product or show a message. The fields searchTask and exactMatch are set when a search starts and
 * read when its result arrives. The fragment expects the product_type argument that newInstance
 * sets, and it stays registered with EventBus from onCreate to onDestroy.
 */
package app.invoice;

import eu.ralsaren.pantheonra.enums.Thumbnails;
import app.config.AppSettings;

import app.model.Entity;
import app.model.Product;
import app.model.ItemCategoryEntity;


import app.ui.adapter.ProductAdapter;

import app.util.ParsedBarcode;
import app.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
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
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import app.ui2.FragmentListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Search screen to find a product
 */
public class ProductSearchFragment extends Fragment {

	private View rootView;
	private ProductAdapter productAdapter;
	private ArrayAdapter<ItemCategoryEntity> categoryAdapter;
	private ListView categoryList;
	private Spinner categorySpinner;
	private EditText searchField;
	private ImageView clearButton;

	/**
	 * List given to productAdapter at creation; results reach the screen through the adapter's
	 * clear and addAll.
	 */
	private ArrayList<Product> products = new ArrayList<>();
	/**
	 * Product kind from the arguments: 0 and 1 load categories from the store, and other values
	 * start with none. It is also passed to every search as the task's mode.
	 */
	private int productType;
	private ArrayList<ItemCategoryEntity> categories;
	private DocumentListener listener;
	/**
	 * Created on the first beep and released in onDestroy.
	 */
	private ToneGenerator toneGenerator;
	/**
	 * The most recently started task; productLoadEvent compares each posted list with its result
	 * to drop lists from older searches.
	 */
	private ProductSearchTask searchTask;

	/**
	 * If the scanned barcode matches its product, inform the main activity
	 * @return - If a product was selected
	 */
	private boolean selectBarcodeProduct(final ParsedBarcode barcode) {

		if (barcode == null) { return false; }

		if (barcode.value == null || Format.isEmpty(barcode.value)) { return false; }
		// The product found by the lookup sits in format, and the scanned value must equal its
		// trimmed UPC or its trimmed product code. Because && binds tighter than ||, a null format
		// or a mismatch on both codes rejects. Example: value "4001" with upcCode " 4001" passes.
		if (  barcode.format == null
		   ||(barcode.format.upcCode == null || !barcode.format.upcCode.trim().equals(barcode.value))
		   && (barcode.format.productCode == null || !barcode.format.productCode.trim().equals(barcode.value))) {
			return false;
		}

		// With no listener nothing is sent and no beep plays, but true is still returned.
		if (listener != null) {
			listener.onDocumentReady(barcode);

			try {
				// Errors from creating or playing the tone are swallowed, so they cannot change
				// the result.
				if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			} catch (Throwable ignore) {}
		}
		return true;
	}

	/**
	 * Set by startSearch and read by selectExactMatch when the result arrives; it is true only for
	 * searches started by the Enter key.
	 */
	private boolean exactMatch = false;

	/**
	 * If exactly one product is selected, inform the main activity
	 * @return - If a product was selected
	 */
	private boolean selectExactMatch(final ArrayList<Product> result) {

		if (result == null) { return false; }

		// Enter-key search: the first product whose trimmed UPC equals the trimmed text is sent,
		// with no beep. If none matches or there is no listener, false makes the caller show the
		// list.
		if (exactMatch && result.size() > 0 && searchField != null && searchField.getText() != null && !Format.isEmpty(searchField.getText().toString())) {

			final String upc = searchField.getText().toString().trim();
			for (Product product : result) {
				if (product.upcCode != null && product.upcCode.trim().equals(upc)) {
					if (listener != null) {
						listener.onDocumentChanged(product);
						return true;
					}
				}
			}

			return false;

		} else {

			// Typed or scanned search: only a single result whose trimmed UPC equals the trimmed
			// text is taken, with a beep. Example: text "12345" returning one product with UPC
			// "12345" is selected, while two results are shown as a list.
			if (result.size() == 1 && searchField != null && searchField.getText() != null && !Format.isEmpty(searchField.getText().toString())) {
				if (result.get(0) != null && result.get(0).upcCode != null) {
					final String upc = searchField.getText().toString().trim();
					if (result.get(0).upcCode.trim().equals(upc)) {
						if (listener != null) {
							listener.onDocumentChanged(result.get(0));

							try {
								if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
								toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
							} catch (Throwable ignore) {}
						}
						// True even with no listener, so the caller clears the field instead of
						// showing the list.
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Inform the host Activity we have something to show
	 */
	private void notifyHost() {
		// If the host does not implement FragmentListener, the close button has no effect.
		Activity activity = getActivity();
		if (activity instanceof FragmentListener) {
			((FragmentListener)activity).onFragmentChanged(this);
		}
	}

	public static ProductSearchFragment newInstance(int type) {

		ProductSearchFragment fragment = new ProductSearchFragment();
		Bundle args = new Bundle();
		// onCreate reads this key, so the fragment must be created here.
		args.putInt("product_type", type);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Start a thread to search/view results
	 * @param categoryId - Selected category to filter products
	 * @param searchString - Text or barcode to filter products
	 * @param productType - Kind of products to search
	 */
	private void startSearch(final Long categoryId, final String searchString, final int productType, boolean exactMatch) {

		// Kept in a field rather than given to the task, so a later search overwrites it; lists
		// from older searches are dropped in productLoadEvent anyway.
		this.exactMatch = exactMatch;

		// Searches are never cancelled. Each thread posts its own result, and the adapter shows
		// only the list from the latest search.
		searchTask = new ProductSearchTask(categoryId, searchString, productType);
		Thread thread = new Thread(searchTask);
		thread.start();
	}

	/**
	 * A runnable class to load the data
	 */
	private static class ProductSearchTask implements Runnable {

		Long categoryId;
		String query;
		/**
		 * Carries the fragment's productType.
		 */
		int mode;
		ParsedBarcode barcode = null;
		/**
		 * Assigned on the worker thread just before posting; productLoadEvent matches the posted
		 * list against this reference.
		 */
		ArrayList<Product> result;

		public ProductSearchTask(final Long categoryId, final String query, final int mode) {

			this.categoryId = categoryId;
			this.query = query;
			this.mode = mode;
			// Parsed in the constructor; a non-null result makes run look up the barcode instead
			// of listing products.
			this.barcode = ParsedBarcode.parse(query);
		}

		private ParsedBarcode loadBarcodeProduct() {

			// Only exactly one for-sale UPC match counts, and that product is stored as the
			// barcode's format so selectBarcodeProduct can compare its codes. Zero or several
			// matches return null, and run then posts the not-found code.
			final ArrayList<Product> products = Product.findForSaleByUpc(barcode.value);
			if (products.size() == 1) {
				barcode.format = products.get(0);
				return barcode;
			}

			return null;
		}

		private ArrayList<Product> loadProducts() {

			final ArrayList<Product> products;

			// -1: All
			// 0 : Empty Category
			// -2: Frequent
			if (categoryId != null && (categoryId > 0 || categoryId <= -2)) {
				if (categoryId == -2) {

					// In mode 2 the frequent entry lists sets of items instead.
					if (mode != 2)
						products = Product.listFrequent();
					 else
						products = Product.listSetOfItems();

				} else if (mode == 1) {
					// Mode 1 lists for-sale products by category; every other mode lists sellable
					// ones.
					products = Product.listForSaleByCategory(categoryId);
				} else {
					products = Product.listSellableByCategory(categoryId);
				}
			} else if (!TextUtils.isEmpty(query) && mode == 2) {
				products = Product.searchItems(query);
			} else if (!TextUtils.isEmpty(query) && mode == 1) {
				products = Product.searchForSale(query);
			} else if (!TextUtils.isEmpty(query) && mode == 0) {
				products = Product.searchSellable(query);
			} else {
				if (mode == 1)
					products = Product.listForSale();
				else if (mode == 2)
					products = Product.listSetOfItems();
				else
					products = Product.listSellable();
			}

			return products;
		}

		@Override
		public void run() {

			// The subscribers tell the three payload types apart by type: a product list, a
			// ParsedBarcode, or the Integer 90001.
			if (barcode == null) {
				result = loadProducts();
				EventBus.getDefault().post(result);
			} else {
				final ParsedBarcode parsedBarcode = loadBarcodeProduct();
				if (parsedBarcode != null) {
					EventBus.getDefault().post(parsedBarcode);
				} else {
					// UPC not found
					EventBus.getDefault().post(90001);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		productType = getArguments().getInt("product_type");

		// Assemble a list of categories for spinner
		if (productType == 0) {
			categories = ItemCategoryEntity.findUsedInItems();
		} else if (productType == 1) {
			categories = ItemCategoryEntity.findForSale();
		} else {
			categories = new ArrayList<ItemCategoryEntity>();
		}

		// Insert all at top of list
		ItemCategoryEntity category = new ItemCategoryEntity();
		category.name = getString(R.string.all_categories);
		category.rowId = -1L;

		// All Category filter
		if (productType == 2) {
			category = new ItemCategoryEntity();
			category.name = getString(R.string.lbl_no_category);
			category.rowId = 0L;
			categories.add(0, category);
		} else {

			// Add frequent purchase list to restrict selection
			if (AppSettings.isShowMostFrequent()) {
				ItemCategoryEntity frequent = new ItemCategoryEntity();
				frequent.name = getString(R.string.lbl_most_frequent);
				frequent.rowId = -2L;
				categories.add(0, frequent);

				categories.add(1, category);
			} else {
				categories.add(0, category);
			}
		}

		productAdapter = new ProductAdapter(getActivity(), R.layout.item_product_row, products, AppSettings.getThumbnails(), AppSettings.isWarehouseIndicateLow());
		// Serves the category list; onCreateView replaces it when the layout has a spinner
		// instead.
		categoryAdapter = new ArrayAdapter<ItemCategoryEntity>(getActivity(), R.layout.item_category_row, R.id.section_name, categories);

		// Registered before onCreateView starts the first search, so its result has a subscriber.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_product_search, container, false);

		final ListView productList = (ListView) rootView.findViewById(R.id.detailList);
		final GridView productGrid = (GridView) rootView.findViewById(R.id.iconGrid);
		categoryList = (ListView) rootView.findViewById(R.id.categoryList);
		categorySpinner = (Spinner) rootView.findViewById(R.id.categorySpinner);
		searchField = (EditText) rootView.findViewById(R.id.searchFilter);
		clearButton = (ImageView) rootView.findViewById(R.id.search_clear);

		// Grid or List view
		if (AppSettings.getThumbnails() == Thumbnails.ICONS) {

			productGrid.setAdapter(productAdapter);
			productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> ListViewobject, View v, int position, long id) {

					// Send selected product
					final Product product = productAdapter.getItem(position);
					// Clicks skip the UPC checks and send the product directly.
					if (listener != null)
						listener.onDocumentChanged(product);
				}
			});
			productList.setVisibility(View.GONE);
			productGrid.setVisibility(View.VISIBLE);

		} else {
			productList.setAdapter(productAdapter);
			productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listViewobject, View v, int position, long id) {

					// Send selected product
					final Product product = productAdapter.getItem(position);
					if (listener != null)
						listener.onDocumentChanged(product);
				}
			});

			productList.setVisibility(View.VISIBLE);
			productGrid.setVisibility(View.GONE);
		}

		// Category list or spinner
		if (categoryList != null) {

			categoryList.setAdapter(categoryAdapter);

			// Single choice lets search and onSaveInstanceState read getCheckedItemPosition.
			categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listViewobject, View v, int position, long id) {
					onCategoryPicked(position);
				}
			});

		} else if (categorySpinner != null) {

			// Rebuilt with spinner row layouts over the same categories list, so positions match
			// the list variant.
			categoryAdapter = new ArrayAdapter<ItemCategoryEntity>(getActivity(), R.layout.item_category_spinner_row, categories);
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(categoryAdapter);

			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> spinnerViewObject, View v, int position, long id) {
					onCategoryPicked(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		// Load default or last active category on load, except on restore
		Long categoryId = -1L;
		if (savedInstanceState != null) {

			// Setting the text here starts no search, because the watcher is attached only in
			// onResume; startSearch below uses the restored text.
			searchField.setText(savedInstanceState.getString("searchText"));
		}

		// Clear search filter
		if (clearButton != null) {

			// Runs after the restore so the button reflects the restored text.
			updateClearButton();

			clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clearing fires the watcher, which after its delay searches the current
					// category.
					searchField.setText("");
					final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchField, 0);
				}
			});
		}

		// Order of precedence: saved state, then type 2, then a non-empty frequent list, then the
		// remembered category, then the default entry.
		if (savedInstanceState != null && savedInstanceState.containsKey("categoryId")) {

			// Restore a category item-search activity
			final Entity category = ItemCategoryEntity.findById(savedInstanceState.getLong("categoryId"));
			if (category != null) {
				if (categoryList != null) {
					categoryList.setSelection(((ArrayAdapter) categoryAdapter).getPosition(category));
				} else if (categorySpinner != null) {
					categorySpinner.setSelection(((ArrayAdapter) categoryAdapter).getPosition(category), false);
				}

				categoryId = category.rowId;
			}

		} else if (productType == 2) {

			// Inventory Set Search selects the first option
			selectFirst();

		} else if (AppSettings.isShowMostFrequent() && Product.listFrequent().size() > 0) {

			// Reset Selection
			resetSelection();
			categoryId = -2L;

		} else if (AppSettings.getLastSelectedCategoryUid() != null) {

			// Load the last selected category if they want to return to the last category
			final Entity category = new ItemCategoryEntity().get(AppSettings.getLastSelectedCategoryUid());
			if (category != null) {

				if (categoryList != null)
					categoryList.setItemChecked(((ArrayAdapter) categoryAdapter).getPosition(category), true);
				else if (categorySpinner != null)
					categorySpinner.setSelection(((ArrayAdapter) categoryAdapter).getPosition(category), false);

				categoryId = category.rowId;
			}

		} else {
			// Set Default Category option
			selectDefaultCategory();
		}

		// loadProducts checks the category before the text, so a positive or -2 id here lists that
		// category even when text was restored.
		startSearch(categoryId, searchField.getText().toString(), productType, false);

       	// Notify Activity
       	final Button completeButton = (Button) rootView.findViewById(R.id.close);
       	completeButton.setOnClickListener(new View.OnClickListener() {

   			@Override
   			public void onClick(View v) {
   				notifyHost();
   			}
   		});

       	// Side Menu Toggle
       	final Button fullScreenButton = (Button) rootView.findViewById(R.id.toggle);
       	if (fullScreenButton != null) {

	       	fullScreenButton.setOnClickListener(new View.OnClickListener() {

	   			@Override
	   			public void onClick(View v) {
	   				toggleSidePanel();
	   			}
	   		});
       	}

       	// Setup Scan Button
       	final ImageView scanButton = (ImageView) rootView.findViewById(R.id.search_scan);
       	// The scan button shows only when software or composed scanning is enabled, and camera
       	// permission is requested up front if it is missing.
       	if (AppSettings.isSoftwareBarcodeScan() || AppSettings.isComposedBarcodeScan()) {

       		ViewHelper.setVisible(scanButton, true);

       		if (!PermissionUtil.hasCameraPermission())
				PermissionUtil.requestCameraPermission(getActivity());

       		scanButton.setOnClickListener(new View.OnClickListener() {

       			@Override
	   			public void onClick(View v) {

       				final Intent intent = new Intent(getActivity().getApplicationContext(), BarcodeScannerStarter.class);
           		    // 153 is the request code that onActivityResult checks.
           		    startActivityForResult(intent, 153);
	   			}
	   		});

       	} else {

       		ViewHelper.setVisible(scanButton, false);
       	}

		return rootView;
	}

	private void toggleSidePanel() {

		final View panel = getActivity().findViewById(R.id.activityLayout);
		// Any non-zero width counts as open and shrinks to 0; a zero width grows to half the
		// fragment's width. Example: with the fragment 1200 px wide, a 600 px panel animates from
		// 600 to 0 over 250 ms.
		final boolean isCollapsed = panel.getLayoutParams().width != 0;
		final int startingWidth;
		final int endingWidth;

		final int halfWidth = rootView.getWidth() / 2;
		if (isCollapsed) {
			// Starts from half the fragment width, not from the panel's actual width.
			startingWidth = halfWidth;
			endingWidth = 0;
		} else {
			startingWidth = 0;
			endingWidth = halfWidth;
		}

		ValueAnimator anim = ValueAnimator.ofInt(startingWidth, endingWidth);
		anim.setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {

		        final Integer value = (Integer) valueAnimator.getAnimatedValue();
		        // Each frame writes into the existing layout params and asks for a new layout.
		        panel.getLayoutParams().width = value.intValue();
		        panel.requestLayout();
		    }
		});
		anim.start();
	}

	/**
	 * Start a new search based on a list item
	 * @param position - Selected list position
	 */
	private void onCategoryPicked(int position) {

		// The tag turns the watcher's search for the cleared text into a no-op, since this method
		// starts its own search; search removes the tag when it sees it together with empty text.
		searchField.setTag("noSearch");
		searchField.setText("");

		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		if (getView() != null) {
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		final ItemCategoryEntity category = categoryAdapter.getItem(position);
		if (category != null) {

			// Don't remember a frequent purchase list
			if (!AppSettings.isShowMostFrequent())
				AppSettings.setLastSelectedCategoryUid(category.categoryUid, true);

			startSearch(category.rowId, null, productType, false);
		} else {
			// A null item searches with no category, which loadProducts handles the same as -1.
			startSearch(null, null, productType, false);
		}
	}

	/**
	 * Start a new search on text changed
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		// Bound to the looper of the thread that constructs the fragment.
		Handler handler = new Handler();
		Runnable pendingRunnable = null;

		// On Action
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Changes with all three values zero are ignored, such as setting empty text on an
			// already empty field.
			if (start != 0 || before != 0 || count != 0) {
				// Each edit cancels the pending search and schedules a new one 200 ms later, so
				// typing "abc" quickly runs one search, for "abc".
				if (pendingRunnable != null)
					handler.removeCallbacks(pendingRunnable);

				pendingRunnable = new Runnable() {
					@Override
					public void run() {
						runSearch();
					}
				};
				handler.postDelayed(pendingRunnable, 200);
			}
		}

		// Don't care
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override public void afterTextChanged(Editable s) { }
	};

	/**
	 * Execute the search without requiring an exact match
	 */
	private void runSearch() {
		search(false);
	}

	private void search(boolean exact) {

		updateClearButton();

		// Uses up the flag set by onCategoryPicked instead of searching a second time.
		if ("noSearch".equals(searchField.getTag()) && TextUtils.isEmpty(searchField.getText().toString())) {
			searchField.setTag(null);
		} else if (TextUtils.isEmpty(searchField.getText().toString())) {

			if (categoryList != null) {
				int position = categoryList.getCheckedItemPosition();
				// With no checked row (-1), the first entry is used.
				if (position < 0) { position = 0; }

				final ItemCategoryEntity category = (ItemCategoryEntity) categoryList.getAdapter().getItem(position);

				startSearch(category.rowId, null, productType, exact);

			} else if (categorySpinner != null) {

				final ItemCategoryEntity category = (ItemCategoryEntity) categorySpinner.getSelectedItem();
				startSearch(category.rowId, null, productType, exact);
			}

		} else {
			// Text searches always pass -1 so loadProducts reaches the text branches; the category
			// selection is ignored.
			startSearch(-1L, searchField.getText().toString(), productType, exact);
		}
	}

	private void updateClearButton() {

		if (clearButton == null) { return; }

		if (searchField.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Select the "All" option, which follows the frequent purchase list if shown
	 */
	private void selectDefaultCategory() {

		if (categoryList != null) {
			// Index 1 is "all" when the frequent entry takes index 0, following onCreate's
			// ordering.
			categoryList.setItemChecked(AppSettings.isShowMostFrequent() ? 1 : 0, true);
		} else if (categorySpinner != null) {
			categorySpinner.setSelection(AppSettings.isShowMostFrequent() ? 1 : 0);
		}
	}

	/**
	 * Choose the first option
	 */
	private void selectFirst() {

		if (categoryList != null) {
			// For type 2, index 0 is the "no category" entry.
			categoryList.setItemChecked(0, true);
		} else if (categorySpinner != null) {
			categorySpinner.setSelection(0);
		}
	}

	/**
	 * Reset to the default first option
	 */
	private void resetSelection() {

		if (categoryList != null) {
			// Called only when the frequent list is used, so index 0 is its entry.
			categoryList.setItemChecked(0, true);
		} else if (categorySpinner != null) {
			categorySpinner.setSelection(0);
		}
	}

	/**
     * Process the response of the barcode scanning activity.
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The scanner may return either extra, and only the first path clears the no-search tag.
		// Both run a non-exact search, which becomes a barcode lookup when the text parses as one.
		if (requestCode == 153 && resultCode == Activity.RESULT_OK && data.hasExtra("SCAN_RESULT")) {
			searchField.setText(data.getStringExtra("SCAN_RESULT"));
			searchField.setTag(null); /* clear no search */
			runSearch();
		} else if (requestCode == 153 && resultCode == Activity.RESULT_OK && data.hasExtra("SCANNED_BARCODE")) {
			final String barcode = data.getStringExtra("SCANNED_BARCODE");
			searchField.setText(barcode);
			runSearch();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			// The host must implement DocumentListener or attaching fails.
			listener = (DocumentListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DocumentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Callbacks check for null, so results that arrive after detach send nothing.
		listener = null;
	}

	@Override
	public void onPause() {

		super.onPause();

		// The watcher is attached only while resumed, so text set while paused starts no search.
		searchField.removeTextChangedListener(searchWatcher);
	}

	@Override
	public void onResume() {

		super.onResume();

		searchField.addTextChangedListener(searchWatcher);

		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		if (getView() != null) {
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		searchField.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View view, int keyCode, KeyEvent event) {

		        // Enter on key-down runs an exact-match search; returning true consumes the key.
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

		            search(true);
		            return true;
		        }
		        return false;
		    }
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		ItemCategoryEntity category = null;
		// Saves -1 when nothing is chosen; onCreateView looks the saved id up again on restore.
		if (categoryList != null && categoryList.getCheckedItemPosition() >= 0) {
			category = categoryAdapter.getItem(categoryList.getCheckedItemPosition());
		} else if (categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0){
			category = categoryAdapter.getItem(categorySpinner.getSelectedItemPosition());
		}

		if (category == null) {
			outState.putLong("categoryId", 				 -1);
		} else {
			outState.putLong("categoryId", category.rowId);
		}

		outState.putString("searchText", searchField.getText().toString());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Pairs with the register call in onCreate; results posted after this are no longer
		// delivered here.
		EventBus.getDefault().unregister(this);

		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * An item product has loaded
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void productFromBarcodeLoadEvent(ParsedBarcode barcode) {

		if (barcode != null) {
			selectBarcodeProduct(barcode);
			// Cleared whether or not selectBarcodeProduct accepted the product.
			searchField.setText("");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void productFromBarcodeLoadEventNotFound(final Integer status) {

		// Every Integer posted on the bus reaches this method; only 90001, which the task posts
		// for an unknown UPC, is handled.
		if (status == 90001) {
			ViewHelper.showShortMessage(getActivity().getString(R.string.msg_item_not_found));
			searchField.setText("");
		}
	}

	/**
	 * A product list has loaded
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void productLoadEvent(ArrayList<Product> products) {

		// Lists from searches superseded by a newer one are dropped.
		if (searchTask != null && products != searchTask.result) { return; }

		// A matched product is sent instead of shown; otherwise the list replaces the adapter
		// contents.
		if (!selectExactMatch(products)) {

			productAdapter.clear();
			productAdapter.addAll(products);
			productAdapter.notifyDataSetChanged();

			if (searchField != null)
				searchField.requestFocus();
		} else {
			if (searchField != null) {
				// Clearing the field lets the watcher, after its delay, reload the current
				// category's list.
				searchField.setText("");
				searchField.requestFocus();

				updateClearButton();
			}
		}
	}
}
