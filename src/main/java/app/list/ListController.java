/*
 * Drives a product picker: a category list or spinner chooses which products a RecyclerView shows,
 * and a debounced text watcher replaces them with search results. The category choices are built
 * once in the constructor. Mode 0 uses the sellable-product and used-category queries, while any
 * other mode uses the for-sale ones plus a "frequent" choice. The entries list is owned here and
 * shared by reference with the EntryAdapter, so loadEntries and searchEntries refill it in place
 * and then notify the adapter. Both the spinner adapter and the list adapter must exist before a
 * selection or search runs.
 */
package app.list;

import eu.ralsaren.pantheonra.enums.Thumbnails;
import app.config.AppSettings;


import app.model.ItemCategoryEntity;
import app.model.Product;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.tables.productsearch.ProductSearchFragment;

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

import java.util.ArrayList;

public class ListController {
	/**
	 * Set to null by release. Every use checks for null, including the delayed search, so a search
	 * still pending after release does nothing.
	 */
	private ProductSearchFragment callback;
	private ArrayList<ListEntry> entries;
	private ArrayAdapter<ItemCategoryEntity> spinnerAdapter;
	private Thumbnails viewMode = AppSettings.getThumbnails();
	/**
	 * Read from the warehouse low-indicator setting and passed to EntryAdapter as its showBadges
	 * flag. Both settings are read once, when the controller is built.
	 */
	private boolean showThumbs = AppSettings.isWarehouseIndicateLow();
	private int mode;
	private EntryAdapter adapter;
	private ArrayList<ItemCategoryEntity> choices;
	private Context context = PantheonRAApplication.getContext();

	public ListController(ProductSearchFragment c, int mode) {
		this.mode = mode;
		callback = c;
		loadChoices();
		entries = new ArrayList<>();
	}

	private String resolveString(int resource) {
		return context.getString(resource);
	}

	/**
	 * Choice rowIds: -1 is "frequent", 0 is "all", and any other value is a category. In mode 1
	 * with frequent products, "frequent" sits at 0 and "all" at 1. Otherwise "all" goes after the
	 * first category. If choices is empty at that point, "all" goes at 0.
	 */
	private void loadChoices() {
		if (mode == 0) {
			choices = ItemCategoryEntity.findUsedInItems();
		} else {
			choices = ItemCategoryEntity.findForSale();
			ArrayList<Product> frequentProducts = Product.listFrequent();
			if (frequentProducts.size() > 0) {
				ItemCategoryEntity frequentChoice = new ItemCategoryEntity();
				frequentChoice.name = resolveString(R.string.frequent);
				frequentChoice.rowId = -1L;
				choices.add(0, frequentChoice);
			}
		}
		ItemCategoryEntity allChoice = new ItemCategoryEntity();
		allChoice.name = resolveString(R.string.all);
		allChoice.rowId = 0L;
		// Example in mode 0 with categories [A, B]: Math.min(1, 2) is 1, giving [A, all, B].
		choices.add(Math.min(1, choices.size()), allChoice);
	}

	private ArrayList<ListEntry> wrapEntries(ArrayList<Product> items) {
		ArrayList<ListEntry> entries = new ArrayList<>();
		for (Product item : items) {
			entries.add(new ListEntry(item));
		}
		return entries;
	}

	public void selectPosition(int position) {
		if (callback != null) {
			// When the watcher later finds the "noSearch" tag, it clears the tag instead of
			// running a search.
			callback.setSearch("noSearch", "");
			callback.hideKeyboard();
		}
		loadEntries(spinnerAdapter.getItem(position).rowId);
		adapter.notifyDataSetChanged();
	}

	public void release() {
		callback = null;
	}

	public ArrayAdapter<ItemCategoryEntity> createAdapter(Context context) {
		spinnerAdapter = new ArrayAdapter<>(context, R.layout.sidelist_item,
				R.id.label, choices);
		return spinnerAdapter;
	}

	public ArrayAdapter<ItemCategoryEntity> createSpinnerAdapter(Context context) {
		spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices);
		return spinnerAdapter;
	}

	public int positionOf(long rowId) {
		// ArrayAdapter.getPosition matches by equals, so the category found must equal the one
		// held in choices. An unknown rowId falls back to position 0, the first choice.
		ItemCategoryEntity c = ItemCategoryEntity.findById(rowId);
		if (c != null) {
			return spinnerAdapter.getPosition(c);
		}
		return 0;
	}

	public RecyclerView.Adapter getListAdapter() {
		if (adapter == null) {
			// Created once and then reused. The ICONS setting picks the grid item layout, and any
			// other setting picks the list layout.
			adapter = new EntryAdapter(entries,
					viewMode == Thumbnails.ICONS ? R.layout.grid_item
							: R.layout.list_item, showThumbs);
		}
		return adapter;
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		Handler handler = new Handler();
		Runnable pending = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A change with all-zero arguments alters nothing, so it schedules no search.
			if (start == 0 && before == 0 && count == 0) {
				return;
			}
			// debounce: only the last change within 200 ms triggers a search
			if (pending != null) {
				handler.removeCallbacks(pending);
			}
			pending = new Runnable() {
				@Override
				public void run() {
					// Runs 200 ms later on the handler's thread, when the fragment may already
					// have been released.
					if (callback == null) {
						return;
					}
					callback.setClearButtonVisibility();
					if ("noSearch".equals(callback.getSearchTextTag())) {
						callback.setSearchTag(null);
					} else {
						searchEntries(callback.getSearchTextText());
					}
				}
			};
			handler.postDelayed(pending, 200);
		}

		// other method can be ignored
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};

	public TextWatcher getSearchWatcher() {
		return searchWatcher;
	}

	public long getItemId(int position) {
		return spinnerAdapter.getItem(position).rowId;
	}

	public void loadEntries(long rowId) {

		entries.clear();
		// A rowId of 0 is "all" and -1 is "frequent"; any other rowId is a category. A mode other
		// than 0 or 1 leaves the list empty unless rowId is -1.
		if (rowId == 0 && mode == 1) {
			entries.addAll(wrapEntries(Product.listForSale()));
		} else if (rowId == 0 && mode == 0) {
			entries.addAll(wrapEntries(Product.listSellable()));
		} else if (rowId == -1) {
			entries.addAll(wrapEntries(Product.listFrequent()));
		} else if (mode == 1) {
			entries.addAll(wrapEntries(Product.listForSaleByCategory(rowId)));
		} else if (mode == 0) {
			entries.addAll(wrapEntries(Product.listSellableByCategory(rowId)));
		}
		adapter.notifyDataSetChanged();
	}

	public void searchEntries(String like) {

		entries.clear();
		// Uses the same mode split as loadEntries, so a mode other than 0 or 1 clears the list and
		// shows nothing.
		if (mode == 1) {
			entries.addAll(wrapEntries(Product.searchForSale(like)));
		} else if (mode == 0) {
			entries.addAll(wrapEntries(Product.searchSellable(like)));
		}
		adapter.notifyDataSetChanged();
	}

	public void bindListView(ListView list) {
		list.setAdapter(createAdapter(list.getContext()));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				selectPosition(position);
			}
		});
	}

	public void bindSpinner(Spinner spinner) {
		ArrayAdapter<ItemCategoryEntity> adapter = createSpinnerAdapter(spinner.getContext());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> workspaceMenu, View view,
					int position, long id) {
				selectPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> workspaceMenu) {
			}
		});
	}

	public void bindClearButton(ImageView clearButton) {
		if (callback != null) {
			callback.setClearButtonVisibility();
		}
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.setSearch("", null);
					callback.hideKeyboard();
				}
			}
		});
	}

	public void setupRecycler(Context context, RecyclerView view) {
		Thumbnails type = AppSettings.getThumbnails();
		// A null thumbnail setting falls back to LIST. ICONS uses a three-column grid, and every
		// other value uses a single column.
		if (type == null) {
			type = Thumbnails.LIST;
		}
		switch (type) {
			case LIST:
				view.setLayoutManager(new LinearLayoutManager(context));
				break;
			case THUMB:
				view.setLayoutManager(new LinearLayoutManager(context));
				break;
			case ICONS:
				view.setLayoutManager(new GridLayoutManager(context, 3));
				break;
			default:
				view.setLayoutManager(new LinearLayoutManager(context));
				break;
		}
		view.addItemDecoration(new app.divider.DividerItemDecoration(context,
				R.drawable.ic_divider));
		view.setAdapter(getListAdapter());
	}
}
