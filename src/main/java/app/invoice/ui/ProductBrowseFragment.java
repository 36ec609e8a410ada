/*
 * Lists products for picking, filtered by category or by search text, and announces a pick over
 * EventBus as a Pair of the product and its default quantity. Every query runs through
 * ProductSearchTask. Its result either replaces the adapter contents or, when a single product's
 * UPC code equals the search text, is posted as a pick at once. Category rows carry synthetic ids,
 * -2 for frequently used and -1 for all products, which doInBackground maps to its own queries.
 * searchWatcher debounces typing, and a noSearch tag on the search field keeps the text clearing
 * done by a category pick from starting a second search.
 */
package app.invoice.ui;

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

import app.entity.Product;
import app.entity.ProductCategory;
import app.enums.ViewMode;
import app.holder.Pair;
import app.settings.AppSettings;
import task.BackgroundTask;
import app.ui.adapter.ProductAdapter;
import app.util.FormatUtil;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment for browsing products.
 *
 */
public class ProductBrowseFragment extends Fragment {

	private ArrayList<ProductCategory> categories;
	private ArrayAdapter<ProductCategory> categoryAdapter;
	private ProductAdapter productAdapter;
	private ListView productList;
	private GridView productGrid;
	private ListView categoryList;
	private ImageView clearButton;
	private Spinner categorySpinner;
	private EditText searchEdit;
	private View rootView;
	/**
	 * Loaded once when the fragment object is built. It decides whether the frequently used entry
	 * appears, and it is returned as is for category -2.
	 */
	private ArrayList<Product> frequentProducts = Product.findFrequent();
	private ArrayList<Product> displayedProducts = new ArrayList<>();
	/**
	 * Set from the product_type argument in onCreateView; 1 selects the for-sale queries and 0 the
	 * available ones.
	 */
	private int productType;
	private ToneGenerator toneGenerator;
	
	private TextWatcher searchWatcher = new TextWatcher() {

        // Each text change cancels the pending search and posts a new one 200 ms later, so only
        // the last change in a burst of typing runs a query.
        Handler handler = new Handler();
        Runnable r = null;
        
        @Override
        public void afterTextChanged(Editable store) {
        	
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
        		int afterCount) {}

        @Override
        public void onTextChanged(final CharSequence s, int start, final int before, final int count) {
            // skip empty change notifications
            if (start == 0 && before == 0 && count == 0) {
                // A pending run would only consume the tag that is cleared here.
                if (r != null && "noSearch".equals(searchEdit.getTag()))
                    handler.removeCallbacks(r);
                // A 0,0,0 change arrives, for example, when empty text is set on an already empty
                // field. Clearing the tag here keeps a noSearch set just before from suppressing
                // the next real search.
                searchEdit.setTag(null);
                return;
            }
            if (r != null)
                handler.removeCallbacks(r);
            r = new Runnable() {
                @Override
                public void run() {
					updateClearButton();
                    // After a category pick cleared non-empty text, the tag is still set, so this
                    // run only removes it and the category results are not replaced. Typed text
                    // always searches across all categories, id -1.
                    if ("noSearch".equals(searchEdit.getTag())) {
                    	searchEdit.setTag(null);
                    } else if (x() != null) {
                    	new ProductSearchTask(x(), "getFragments").executeTask("-1", searchEdit.getText().toString());
                    }
                }
            };
            handler.postDelayed(r, 200);
        }
	};

	/**
	 * Checking whether we can automatically add one item. This can be the case
	 * if one product has been found and its code is the same as the UPC_A code
	 * typed in the search box.
	 */
	private boolean tryAutoSelect(ArrayList<Product> prArray) {
		
		// Auto-selects only when exactly one product came back, the search text is not blank, and
		// that product's trimmed UPC code equals the trimmed text. For example, text 'abc '
		// matches upcCode 'abc'.
		if ( prArray == null) {
			return false;
		}
		if ( prArray.size() == 1) {
			if ( searchEdit != null ) {
				if ( searchEdit.getText() != null 
						&&  !  FormatUtil.isBlank(searchEdit.getText().toString()) ) {
					String searchText = searchEdit.getText().toString().trim();
					if ( prArray.get(0) != null && prArray.get(0).upcCode != null
							&& prArray.get(0).upcCode.trim().equals(searchText) ) {
						// single result and UPC code matches
						final Product product = prArray.get(0);
						// Posting the Pair makes the same pick a tap on the product does. The
						// beep's generator is created on first use and released in b1, and any
						// failure to play it is ignored.
						EventBus.getDefault().post(new Pair(product, product.defaultQuantity));
						try {
							if (toneGenerator == null) {
								toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
							}
							toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
						} catch (Throwable t) {
							// just don't do anything in case tone could not be generated
						}
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	private void hideSearchPanel() {
		// Hides the parent of the view returned by p0(), not the view itself; when p0() returns
		// null nothing happens.
		if ( p0() != null ) {
			((ViewGroup) p0().getParent()).setVisibility(View.GONE);
		}
	}
	
	public static ProductBrowseFragment newInstance(int productType) {
		// The type stored under product_type is read back in onCreateView.
		ProductBrowseFragment f = new ProductBrowseFragment();
		Bundle args = new Bundle();
		args.putInt("product_type", productType);
		f.W1(args);
		return f;
	}

	private class ProductSearchTask extends BackgroundTask<String, Void, ArrayList<Product>> {

		public ProductSearchTask(Activity a, String activityTag) {
			super(a, activityTag);
		}

		@Override
		protected ArrayList<Product> doInBackground(String... params) {
			// A value that does not parse stays -1. Example: ('-1', 'milk') with productType 0
			// runs searchAvailable('milk'), while ('12', 'milk') ignores the text and lists
			// category 12.
			long categoryId = -1;
			try {
				categoryId = Long.parseLong(params[0]);
			} catch (NumberFormatException nfe) {}
			// Ids 0 and -1 mean no specific category and fall through to the text search or the
			// full listing; -2 returns the cached frequent list.
			if (categoryId != 0 && categoryId != -1) {
				if (categoryId == -2) { // frequently used products
					return frequentProducts;
				}
				if ( productType == 1) {
					return Product.findForSaleByCategory(categoryId);
				}
				return Product.findAvailableByCategory(categoryId);
			}
			if ( params.length > 1 && params[1] != null && ! params[1].isEmpty()
					&& productType == 1) {
				return Product.searchForSale(params[1]);
			}
			if ( params.length > 1 && params[1] != null && ! params[1].isEmpty()
					&& productType == 0) {
				return Product.searchAvailable(params[1]);
			}

			// Reached with no category and no text, or with text and a productType other than 0 or
			// 1; either way the full listing runs.
			if (productType == 1) {
				return Product.findForSale();
			}
			return Product.findAvailableItems();
		}

		@Override
		protected void onPostExecute(ArrayList<Product> prArray) {
			super.onPostExecute(prArray);

			// On a miss the results replace the adapter contents. On an auto-select the text is
			// cleared instead; with searchWatcher attached, that schedules a search of empty text,
			// which brings back the full listing.
			if ( ! tryAutoSelect(prArray) ) {
				// auto select did not happen, continue normal execution
				productAdapter.clear();
				productAdapter.addAll(prArray);
				productAdapter.notifyDataSetChanged();
				searchEdit.requestFocus();
			} else {
				// product has been added to the cart; remove search text
				searchEdit.setText("");
				searchEdit.requestFocus();
				updateClearButton();
			}
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_invoice_browse, container, false);
		productType = D().getInt("product_type");
		if ( productType == 0) {
			categories = ProductCategory.findWithItems();
		} else {
			categories = ProductCategory.findWithSaleItems();
		}

		ProductCategory allCategories = new ProductCategory();
		allCategories.name = k0(R.string.label_show_all_categories);
		allCategories.entityId = -1l;

		// The synthetic entries go at the front. With frequent products present, frequent (-2)
		// comes first and all (-1) second; otherwise all (-1) sits alone at index 0.
		if (frequentProducts.size() != 0) {
			// Frequently used products available
			ProductCategory fuCategory = new ProductCategory();
			fuCategory.name = k0(R.string.label_frequently_used_products);
			fuCategory.entityId = -2l;
			categories.add(0, fuCategory);

			// Show all products option should be second in the list
			categories.add(1, allCategories);
		} else {
			// Show all products is first if no frequently used products
			categories.add(0, allCategories);
		}

		productAdapter = new ProductAdapter(x(), R.layout.list_item_invoice_product, displayedProducts,
				AppSettings.getThumbnails(), AppSettings.isWarehouseIndicateLow());
		categoryAdapter = new ArrayAdapter<ProductCategory>(x(), R.layout.s2_right_list_item,
				R.id.text1, categories);
		productList = (ListView) rootView.findViewById(R.id.listViewProducts);
		productGrid = (GridView) rootView.findViewById(R.id.gridViewProducts);
		// ICONS shows the grid and hides the list, and any other mode does the reverse. Both click
		// handlers post the same Pair that InvoiceItemsFragment.onProductAdded receives.
		if (AppSettings.getThumbnails() == ViewMode.ICONS) {
			productGrid.setAdapter(productAdapter);
			productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Product product = productAdapter.getItem(position);
					EventBus.getDefault().post(new Pair(product, product.defaultQuantity));
				}
			});
			productList.setVisibility(View.GONE);
			productGrid.setVisibility(View.VISIBLE);
		} else {
			productList.setAdapter(productAdapter);
			productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Product product = productAdapter.getItem(position);
					EventBus.getDefault().post(new Pair(product, product.defaultQuantity));
				}
			});
			productList.setVisibility(View.VISIBLE);
			productGrid.setVisibility(View.GONE);
		}
		categoryList = (ListView) rootView.findViewById(R.id.listViewCategories);
		// The layout may hold a category list, a spinner or neither, so each is wired only if
		// found.
		if (categoryList != null) {
			categoryList.setAdapter(categoryAdapter);
			categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tag is set before the text is cleared so searchWatcher skips its own
					// search and only the category task below runs. Passing just the id means no
					// search text reaches doInBackground.
					searchEdit.setTag("noSearch");
					searchEdit.setText("");
					InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (p0() != null) {
						imm.hideSoftInputFromWindow(p0().getWindowToken(), 0);
					}
					ProductCategory category = categoryAdapter.getItem(position);
					new ProductSearchTask(x(), "getFragments").executeTask(category.entityId.toString());
				}
			});
		}
		categorySpinner = (Spinner) rootView.findViewById(R.id.spinnerProductCategory);
		if (categorySpinner != null) {
			// The spinner has its own adapter over the same categories list, so a spinner position
			// also indexes categoryAdapter, which the listener below reads.
			ArrayAdapter<ProductCategory> spinnerAdapter = new ArrayAdapter<ProductCategory>(x(), android.R.layout.simple_spinner_item, categories);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(spinnerAdapter);
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					searchEdit.setTag("noSearch");
					searchEdit.setText("");
					InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (p0() != null) {
						imm.hideSoftInputFromWindow(p0().getWindowToken(), 0);
					}
					ProductCategory category = categoryAdapter.getItem(position);
					new ProductSearchTask(x(), "getFragments").executeTask(category.entityId.toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		searchEdit = (EditText) rootView.findViewById(R.id.editTextSearch);
		// Restored text only fills the field; the task at the end of this method searches with it.
		if (savedInstanceState != null) {
			// restore saved search text
			searchEdit.setText(savedInstanceState.getString("searchText"));
		}
		clearButton = (ImageView) rootView.findViewById(R.id.imageViewCancel);
		if (clearButton != null) {
			updateClearButton();
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing goes through searchWatcher when it is attached, which refreshes
					// this button and lists all products again.
					searchEdit.setText("");
					InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEdit, 0);
				}
			});
		}
		// Starts at -1, meaning all products, unless a saved category id still resolves to a
		// category.
		String selectedCategoryId = "-1";
		if (savedInstanceState != null && savedInstanceState.containsKey("categoryId")) {
			// restore previously selected category
			ProductCategory category = ProductCategory.findById(savedInstanceState.getLong("categoryId"));
			if (category != null) {
				if (categoryList != null) {
					categoryList.setSelection(categoryAdapter.getPosition(category));
				} else if (categorySpinner != null) {
					categorySpinner.setSelection(categoryAdapter.getPosition(category));
				}
				selectedCategoryId = category.entityId.toString();
			}
		}
		// Initial load with the category id and the current text; the text counts only when the id
		// is 0 or -1.
		new ProductSearchTask(x(), "getFragments").executeTask(selectedCategoryId, searchEdit.getText().toString());
		Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearchPanel();
			}
		});

		Button categoriesButton = (Button) rootView.findViewById(R.id.button_open_categories);
		if (categoriesButton != null) {
			categoriesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCategoryPanel();
				}
			});
		}
		return rootView;
	}

	private void toggleCategoryPanel() {
		final View categoryView = x().findViewById(R.id.categoryView);
		// A width of 0 means collapsed. The panel animates between 0 and half the root width over
		// 250 ms, for example 0 to 400 px for an 800 px wide root, and each frame writes the width
		// and requests layout.
		boolean isExpanded = categoryView.getLayoutParams().width != 0;
		ValueAnimator animator;
		if (isExpanded) {
			int initialWidth = rootView.getWidth() / 2;
			animator = ValueAnimator.ofInt(initialWidth, 0);
		} else {
			int finalWidth = rootView.getWidth() / 2;
			animator = ValueAnimator.ofInt(0, finalWidth);
		}
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				categoryView.getLayoutParams().width = (int) animation.getAnimatedValue();
				categoryView.requestLayout();
			}
		});
		animator.start();
	}

	private void updateClearButton() {
		if (clearButton == null) return;
		// INVISIBLE, unlike GONE, keeps the button's space in the layout.
		if (searchEdit.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void b1() {
		super.b1();
		// Removing the watcher here pairs with the add in g1, so only one registration exists and
		// each change schedules one search. The tone generator is released and set to null so that
		// tryAutoSelect creates a new one later.
		searchEdit.removeTextChangedListener(searchWatcher);
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
	
	@Override
	public void g1() {
		super.g1();
		// Attaching here and detaching in b1 means text changes start searches only between these
		// two calls.
		searchEdit.addTextChangedListener(searchWatcher);
		
		// hide soft input
		InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( p0() != null ) {
			imm.hideSoftInputFromWindow(p0().getWindowToken(), 0);
		}
	}

	@Override
	public void h1(Bundle savedInstanceState) {
		// Saves the text and, when a list row is checked or a spinner item is selected, that
		// category's id; onCreateView reads both keys back. categoryAdapter serves the spinner
		// position too, because both adapters share the categories list.
		savedInstanceState.putString("searchText", searchEdit.getText().toString());
		if (categoryList != null && categoryList.getCheckedItemPosition() >= 0) {
			savedInstanceState.putLong("categoryId", categoryAdapter.getItem(categoryList.getCheckedItemPosition()).entityId);
		} else if (categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0) {
			savedInstanceState.putLong("categoryId", categoryAdapter.getItem(categorySpinner.getSelectedItemPosition()).entityId);
		}
		super.h1(savedInstanceState);
	}
}
