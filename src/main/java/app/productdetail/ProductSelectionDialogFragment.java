/*
 * Lets the user pick one product from a searchable list and hands it to the target fragment, which
 * must implement ProductSelectionListener. Each load runs in a ProductSearchTask: a non-empty
 * query goes to Product.searchVisible and an empty one to Product.findAll. The result replaces the
 * list after composite products and the ids passed as unselectable are removed. Typing in the
 * search field, or scrolling to the end of a list of at least 25 rows, starts a new task. The
 * loading and endReached flags gate the scroll trigger. The search text is saved across recreation
 * and used for the first load.
 */
package app.productdetail;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import eu.ralsaren.pantheonra.R;

import app.entity.Product;

import task.BackgroundTask;

import java.util.ArrayList;
import java.util.Iterator;

/** Choose a product fragment alert dialog. */
public class ProductSelectionDialogFragment extends DialogFragment implements AbsListView.OnScrollListener {

	/**
	 * Implemented by the target fragment; onAttach casts the target to it, and a chosen product
	 * goes through it before the dialog closes.
	 */
	public interface ProductSelectionListener {
		public void onProductSelected(Product product);
	}

	private EditText searchField;
	private ImageView clearButton;

	private ListView listView;
	private ArrayList<Product> items;
	private ArrayAdapter<Product> adapter;

	private long[] unselectableIds;
	private ProductSelectionListener listener;

	private boolean loading = false;
	private boolean endReached = false;

	/**
	 * The excluded ids travel in the arguments, and the target is set with request code 0 so that
	 * onAttach can find the listener.
	 */
	public static ProductSelectionDialogFragment newInstance(Fragment commanFragment, String title,
			long[] unselectableIds) {
		ProductSelectionDialogFragment fragment = new ProductSelectionDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putLongArray("unselectableIds", unselectableIds);
		fragment.setArguments(args);
		fragment.setTargetFragment(commanFragment, 0);
		return fragment;
	}

	private void onProductChosen(Product product) {
		listener.onProductSelected(product);
		dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (ProductSelectionListener) getTargetFragment();
		} catch (ClassCastException e) {
			// Rethrows with a message naming the target, so wrong wiring fails when the dialog
			// attaches rather than when a product is picked.
			throw new ClassCastException(getTargetFragment().toString() + " must implement ProductSelectionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments().containsKey("unselectableIds"))
			unselectableIds = getArguments().getLongArray("unselectableIds");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_search, container, false);

		listView = (ListView) rootView.findViewById(R.id.listView);
		items = new ArrayList<Product>();
		adapter = new ArrayAdapter<Product>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1,
				items);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);

		String searchText = "";
		int limit = 25;

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("search_text")) {
				searchText = savedInstanceState.getString("search_text");
			}

			int savedLimit = savedInstanceState.getInt("state_limit");
			// A saved limit of 0, from an empty list, keeps the default of 25.
			if (savedLimit > 0) limit = savedLimit;
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onProductChosen(items.get(position));
			}
		});

		// Search and adapter setup.
		searchField = (EditText) rootView.findViewById(R.id.editTextSearch);
		searchField.setText(searchText);
		clearButton = (ImageView) rootView.findViewById(R.id.imageViewCancel);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchField.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchField, 0);
			}
		});

		// The first load starts at offset 0 with the restored search text.
		new ProductSearchTask(this.getActivity(), "productLoading").execute(searchText, String.valueOf(limit),
				String.valueOf(0));

		String title = getArguments().getString("title");
		getDialog().setTitle(title);
		return rootView;
	}

	/**
	 * Added in onResume and removed in onPause, so the setText in onCreateView, which runs before
	 * resume, does not start a second search.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reacts only to real edits; a call with start, before and count all zero changes
			// nothing.
			if (start != 0 || before != 0 || count != 0) {
				if (searchField.getText().length() > 0) {
					// The clear button is shown only while the field holds text.
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}

				new ProductSearchTask(getActivity(), "productLoading").execute(searchField.getText().toString(),
						String.valueOf(25), String.valueOf(items.size()));
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		searchField.removeTextChangedListener(searchWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		searchField.addTextChangedListener(searchWatcher);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current row count is saved as the limit, so a restored dialog asks for at least as
		// many rows.
		outState.putInt("state_limit", items.size());
		outState.putString("search_text", searchField.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True once the last visible row reaches the end of the adapter.
		boolean yes = (firstVisibleItem + visibleItemCount) >= totalItemCount;

		// The 25-row minimum keeps short lists from paging, loading stops overlapping tasks, and
		// endReached stops paging after a load that added nothing.
		if (yes && totalItemCount >= 25 && !loading && !endReached) {
			new ProductSearchTask(getActivity(), "productLoading").execute(searchField.getText().toString(),
					String.valueOf(25), String.valueOf(items.size()));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private class ProductSearchTask extends BackgroundTask<String, Void, ArrayList<Product>> {

		int previousCount;

		public ProductSearchTask(Activity activity, String logTag) {
			super(activity, logTag);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
			// The size before this load is recorded so onPostExecute can tell whether the load
			// brought anything new; endReached is cleared so each new task starts hopeful.
			previousCount = items.size();
			endReached = false;
		}

		@Override
		protected ArrayList<Product> doInBackground(String... params) {
			if (params != null && params[0] != null && !params[0].isEmpty()) {
				return Product.searchVisible(params[0]);
			} else {
				return Product.findAll();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Product> result) {
			super.onPostExecute(result);
			// Results replace the list instead of being appended to it.
			items.clear();
			if (result != null) {
				Iterator<Product> iterator = result.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();
					boolean remove = product.composite; // always remove
													// composite products

					if (!remove) {
						for (long id : unselectableIds) {
							// The primitive id is boxed to a Long for equals, so the comparison is
							// by value.
							if (product.entityId.equals(id)) {
								remove = true;
								break;
							}
						}
					}

					if (remove) {
						// also removed if its id is excluded
						iterator.remove();
					}
				}

				items.addAll(result);
			}

			adapter.notifyDataSetChanged();
			loading = false;
			// For example, a list of 30 rows that reloads to 30 rows sets endReached, and
			// scrolling starts no more tasks until a text change starts one, which clears the
			// flag.
			if (previousCount == items.size()) {
				endReached = true;
			}
		}

	}
}
