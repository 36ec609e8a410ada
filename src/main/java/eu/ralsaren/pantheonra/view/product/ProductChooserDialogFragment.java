/*
 * Shows a searchable list of products in a dialog, passes the tapped product to the target
 * fragment through ProductSelectionListener, then dismisses. AsyncLoadProduct runs a load when the
 * view is created, when the search text changes and when the list is scrolled to its end. Each
 * load replaces mList with the query result minus composite products and the ids given in
 * unselectableIds. mLoading and mNoMoreItems, set around each load, keep scrolling from starting
 * overlapping or fruitless loads. The search text and the list size are saved in the instance
 * state and used for the first load after recreation.
 */
package eu.ralsaren.pantheonra.view.product;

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
import eu.ralsaren.pantheonra.entity.Product;
import task.BackgroundTask;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductChooserDialogFragment extends DialogFragment implements AbsListView.OnScrollListener {

    /*-----------*/
    /* Listener  */
    /*-----------*/

    public interface ProductSelectionListener {
        void productSelected(Product p);
    }

    /*-----------*/
    /* Constants */
    /*-----------*/

    private static final int MAX_ITEM_COUNT = 25;

    private static final String STATE_SEARCH_TEXT = "search_text";
    private static final String STATE_LIMIT = "state_limit";

    /*--------*/
    /* Fields */
    /*--------*/

    private ArrayList<Product> mList;
    private ArrayAdapter<Product> mAdapter;
    private EditText mSearchText;
    private ImageView mClear;
    private ListView mListView;
    private ProductSelectionListener mListener;

    /**
     * Product ids that may not be picked; they are removed from every load result.
     */
    private long[] mUnselectableIds;
    /**
     * True between onPreExecute and onPostExecute of a load, so onScroll starts no second load
     * meanwhile.
     */
    private boolean mLoading = false;
    /**
     * Set when a load leaves the list size unchanged and cleared at the start of the next load.
     */
    private boolean mNoMoreItems = false;

    /*---------------------*/
    /* Listener, Callbacks */
    /*---------------------*/

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Three zeros mean no characters were replaced, so no reload is needed.
            if (start == 0 && before == 0 && count == 0) {
                // nothing changed
                return;
            }
            // The clear icon is visible only while there is search text.
            if (mSearchText.getText().length() > 0) {
                mClear.setVisibility(View.VISIBLE);
            } else {
                mClear.setVisibility(View.INVISIBLE);
            }
            // Each text change starts a new load with the current text.
            AsyncLoadProduct async = new AsyncLoadProduct(getActivity(), "productLoading");
            async.execute(
                    mSearchText.getText().toString(),
                    String.valueOf(MAX_ITEM_COUNT),
                    String.valueOf(mList.size()));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /*---------*/
    /* Factory */
    /*---------*/

    public static ProductChooserDialogFragment getInstance(Fragment targetFragment,
                                                           String title, long[] unselectableIds) {
        // The title and excluded ids travel in the arguments so they survive recreation; the
        // target fragment receives the selection.
        ProductChooserDialogFragment f = new ProductChooserDialogFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putLongArray("unselectableIds", unselectableIds);
        f.setArguments(b);
        f.setTargetFragment(targetFragment, 0);
        return f;
    }

    /*------------*/
    /* onCreate.. */
    /*------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance always stores this key.
        if (getArguments().containsKey("unselectableIds")) {
            mUnselectableIds = getArguments().getLongArray("unselectableIds");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The target fragment set in getInstance must implement ProductSelectionListener;
            // otherwise a ClassCastException with a clearer message is thrown.
            mListener = (ProductSelectionListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement ProductSelectionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_search,
                container, false);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mList = new ArrayList<>();

        // The adapter wraps mList itself, so list changes show after notifyDataSetChanged.
        mAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, mList);

        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        String searchText = "";
        int limit = MAX_ITEM_COUNT;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_SEARCH_TEXT)) {
                searchText = savedInstanceState.getString(STATE_SEARCH_TEXT);
            }
            // Bundle.getInt returns 0 when the key is missing; 0 keeps the default.
            int savedLimit = savedInstanceState.getInt(STATE_LIMIT);
            if (savedLimit > 0) limit = savedLimit;
        }

        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int position, long id) {
                        onItemSelected((Product) mList.get(position));
                    }
                });

        mSearchText = (EditText) rootView.findViewById(R.id.editTextSearch);
        mSearchText.setText(searchText);
        mClear = (ImageView) rootView.findViewById(R.id.imageViewCancel);
        mClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While resumed this fires the watcher, which hides the icon and reloads the
                // unfiltered list.
                mSearchText.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Brings the keyboard up for typing a new search.
                imm.showSoftInput(mSearchText, 0);
            }
        });

        AsyncLoadProduct async = new AsyncLoadProduct(getActivity(), "productLoading");
        // The first load uses the restored search text, with the limit being the restored list
        // size or MAX_ITEM_COUNT.
        async.execute(
                searchText,
                String.valueOf(limit),
                String.valueOf(0));

        String title = getArguments().getString("title");
        getDialog().setTitle(title);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current list size is saved as the limit, so a recreated dialog asks for as many rows
        // as were shown.
        outState.putInt(STATE_LIMIT, mList.size());
        outState.putString(STATE_SEARCH_TEXT, mSearchText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is attached only while resumed, so the setText in onCreateView starts no
        // extra load.
        mSearchText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSearchText.removeTextChangedListener(searchTextWatcher);
    }

    /*--------------------*/
    /* on Item selected.. */
    /*--------------------*/

    private void onItemSelected(Product product) {
        // Reports the choice, then closes the dialog.
        mListener.productSelected(product);
        dismiss();
    }

    /*--------------*/
    /* Listener cbs */
    /*--------------*/

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True once the last visible row reaches the end: first 20, 5 visible and 25 in total give
        // 25 >= 25.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        // A list under MAX_ITEM_COUNT rows, a load in progress, or a previous load that added
        // nothing each suppress the request.
        if (loadMore && totalItemCount >= MAX_ITEM_COUNT && !mLoading && !mNoMoreItems) {
            AsyncLoadProduct async = new AsyncLoadProduct(getActivity(), "productLoading");
            async.execute(
                    mSearchText.getText().toString(),
                    String.valueOf(MAX_ITEM_COUNT),
                    String.valueOf(mList.size()));
        }
    }

    /*-------------*/
    /* Loader task */
    /*-------------*/

    private class AsyncLoadProduct extends
            BackgroundTask<String, Void, ArrayList<Product>> {

        /**
         * List size when this load started, compared after it finishes to detect that nothing was
         * added.
         */
        int mItemsBefore;

        public AsyncLoadProduct(Activity activity, String fragmentTag) {
            super(activity, fragmentTag);
        }

        @Override
        protected ArrayList<Product> doInBackground(String... params) {
            ArrayList<Product> list = null;
            // Empty or missing search text queries all products; otherwise Product.querySearch
            // runs with the text.
            if (params == null || params[0] == null || params[0].isEmpty()) {
                list = Product.query();
            } else {
                list = Product.querySearch(params[0]);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoading = true;
            mItemsBefore = mList.size();
            // A new load may bring more rows again, so the end-of-list flag is cleared.
            mNoMoreItems = false;
        }

        @Override
        protected void onPostExecute(ArrayList<Product> result) {
            super.onPostExecute(result);
            // The result replaces the list rather than being appended; a null result leaves the
            // list empty.
            mList.clear();
            if (result != null) {
                // Remove composite and unselectable products
                for (Iterator<Product> iter = result.iterator(); iter
                        .hasNext(); ) {
                    Product p = (Product) iter.next();
                    // Composite products are dropped without checking the id list.
                    boolean remove = p.is_composite;
                    if (!remove) {
                        for (long id : mUnselectableIds) {
                            if (p.id.equals(id)) {
                                remove = true;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        iter.remove();
                    }
                }
                mList.addAll(result);
            }
            mAdapter.notifyDataSetChanged();
            mLoading = false;

            // Example: 25 rows before and 25 after filtering set mNoMoreItems, so scrolling stops
            // asking until another load starts.
            if (mItemsBefore == mList.size()) {
                mNoMoreItems = true;
            }
        }
    }
}
