/*
 * Shows a product search screen whose category list or spinner, product recycler, search box and
 * clear button are all wired to one ListController built from the product type argument.
 * onCreateView binds whichever category widgets the inflated layout has, restores the saved search
 * text and category, and then starts either a text search or a category selection. The
 * controller's search watcher is attached only between onResume and onPause, so text changes while
 * paused are not passed to it. Other code drives the search box through setSearch and
 * setSearchTag, and the close button posts a removal request on the default EventBus.
 */
package eu.ralsaren.pantheonra.view.tables.productsearch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.tables.events.RequestRemoveFragmentEvent;
import app.list.ListController;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment for searching products by text or by category.
 * Use the {@link ProductSearchFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class ProductSearchFragment extends Fragment {

    //Arguments
    private static final String ARG_PRODUCT_TYPE = "product_type";

    //UI
    private Spinner categorySpinner;
    /**
     * Either this list or the spinner above may be absent from the inflated layout, so each is
     * null-checked before use; when both exist, saving and restoring use the list.
     */
    private ListView categoryList;
    private EditText searchText;
    /**
     * May be null when the layout has no clear icon; setClearButtonVisibility then returns at
     * once.
     */
    private ImageView clearSearch;

    //Values
    public static final int PRODUCT_TYPE_INPUT = 0;
    /**
     * Values passed to newInstance; onCreate falls back to 0, the same as PRODUCT_TYPE_INPUT, when
     * there are no arguments.
     */
    public static final int PRODUCT_TYPE_OUTPUT = 1;

    //State information
    public static final String STATE_SEARCH_TEXT = "state_search_text";
    /**
     * The category is saved as an item id rather than a position, and onCreateView maps it back
     * through positionOf; the search text is saved only when it is non-empty.
     */
    public static final String STATE_SELECTED_CATEGORY = "state_selected_category";

    //Controller
    private ListController productSearchController;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductSearchFragment.
     */
    public static ProductSearchFragment newInstance(final int productType) {
        // The product type goes into the argument bundle, which is kept when the system recreates
        // the fragment through the empty constructor.
        ProductSearchFragment fragment = new ProductSearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PRODUCT_TYPE, productType);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 0 (PRODUCT_TYPE_INPUT) when the fragment has no arguments.
        int productType = 0;

        if (getArguments() != null) {
            productType = getArguments().getInt(ARG_PRODUCT_TYPE);
        }

        // Created in onCreate rather than onCreateView, so it outlives view recreation of this
        // instance; onDestroy releases it.
        productSearchController = new ListController(this, productType);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_search, container, false);

        categorySpinner = (Spinner) view.findViewById(R.id.spinnerProductCategory);
        categoryList = (ListView) view.findViewById(R.id.listViewCategories);
        RecyclerView productList = (RecyclerView) view.findViewById(R.id.list);
        searchText = (EditText) view.findViewById(R.id.editTextSearch);
        clearSearch = (ImageView) view.findViewById(R.id.imageViewCancel);

        // Only widgets present in this layout are bound to the controller.
        if (categoryList != null) {
            productSearchController.bindListView(categoryList);
        }
        if (categorySpinner != null) {
            productSearchController.bindSpinner(categorySpinner);
        }
        // No null check here, so every layout for this fragment must contain the recycler with id
        // list.
        productSearchController.setupRecycler(getContext(), productList);

        // Holds the restored text, so the choice further down between a text search and a category
        // selection can use it.
        String search = null;
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(STATE_SEARCH_TEXT)) {
            search = savedInstanceState.getString(STATE_SEARCH_TEXT);
            setSearch("noSearch", search);
        }

        if (clearSearch != null) {
            productSearchController.bindClearButton(clearSearch);
        }

        // Stays 0, the first category, when nothing was saved.
        int categoryPosition = 0;
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(STATE_SELECTED_CATEGORY)) {
            // The saved value is an item id, so it is turned back into a position before the
            // widget is selected.
            categoryPosition = productSearchController.positionOf(
                    savedInstanceState.getLong(STATE_SELECTED_CATEGORY));
            if (categoryList != null) {
                categoryList.setSelection(categoryPosition);
            } else if (categorySpinner != null) {
                // The false argument selects without animating.
                categorySpinner.setSelection(categoryPosition, false);
            }
        }

        // TextUtils.isEmpty treats both null and "" as empty. For example, a restored "tea" runs
        // searchEntries("tea") and skips the category selection; with no saved text,
        // selectPosition(categoryPosition) runs.
        if (TextUtils.isEmpty(search)) {
            productSearchController.selectPosition(categoryPosition);
        } else {
            productSearchController.searchEntries(search);
        }

        Button btOpenCategory = (Button) view.findViewById(R.id.button_open_categories);
        // The open-categories button is optional in the layout.
        if (btOpenCategory != null) {
            btOpenCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCloseCategories();
                }
            });
        }

        // Used without a null check, so every layout must contain closeButton.
        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // removeTextChangedListener in onPause matches by instance, so getSearchWatcher must
        // return the same watcher object on each call.
        searchText.addTextChangedListener(productSearchController.getSearchWatcher());

        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        searchText.removeTextChangedListener(productSearchController.getSearchWatcher());
    }

    private void close() {
        // Only posts a request; the subscriber to RequestRemoveFragmentEvent does the removal.
        EventBus.getDefault().post(new RequestRemoveFragmentEvent(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the controller's creation in onCreate.
        productSearchController.release();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // An empty box writes no key, so on restore the category selection is used instead of a
        // search.
        if (!TextUtils.isEmpty(searchText.getText().toString())) {
            outState.putString(STATE_SEARCH_TEXT, searchText.getText().toString());
        }
        // Both getCheckedItemPosition and getSelectedItemPosition return -1 when nothing is
        // chosen, and then no category is saved.
        if (categoryList != null && categoryList.getCheckedItemPosition() >= 0) {
            outState.putLong(STATE_SELECTED_CATEGORY,
                    productSearchController.getItemId(
                            categoryList.getCheckedItemPosition()));
        } else if (categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0) {
            outState.putLong(STATE_SELECTED_CATEGORY,
                    productSearchController.getItemId(
                            categorySpinner.getSelectedItemPosition()));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing until the view exists. The tag is set before the text so a watcher fired by
     * setText can read it through getSearchTextTag. Equal text is not set again, which avoids
     * firing the watcher for no change; the tag is then left as it is, as no watcher run would
     * consume it.
     */
    public void setSearch(String tag, String search) {
        if (getView() != null) {
            if (!searchText.getText().toString().equals(search)) {
                searchText.setTag(tag);
                searchText.setText(search);
            }
        }
    }

    /**
     * Changes only the tag, not the text, and does nothing before the view exists.
     */
    public void setSearchTag(String tag) {
        if (getView() != null) {
            searchText.setTag(tag);
        }
    }

    /**
     * Get the tag of the search text box.
     *
     * @return The tag or null if it's not set.
     */
    public String getSearchTextTag() {
        // Any tag object is returned through toString.
        return ((searchText.getTag() != null) ? searchText.getTag().toString() : null);
    }

    /**
     * Get the text in the search input text view.
     * @return the text as a String.
     */
    public String getSearchTextText() {
        return searchText.getText().toString();
    }

    /**
     * Hide the soft keyboard if is open.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A window token is only available once the view exists.
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Sets the visibility of the clear button depending on the number of the characters in the
     * search view box.
     */
    public void setClearButtonVisibility() {
        if (clearSearch == null) {
            return;
        }

        // One typed character, such as "a", shows the icon; an empty box makes it INVISIBLE, which
        // keeps its layout space instead of collapsing it as GONE would.
        if (searchText.getText().length() > 0) {
            clearSearch.setVisibility(View.VISIBLE);
        } else {
            clearSearch.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles the category panel by animating its width between 0 and half the fragment's width
     * over 250 ms; for example, an 800 px wide fragment opens the panel from 0 to 400 px.
     */
    private void openCloseCategories() {
        if (getView() != null) {
            final View layout = getView().findViewById(R.id.categoryView);
            boolean isOpened = false;
            // Any non-zero width counts as open, including a mid-animation value, so a second tap
            // during opening animates from the full half width back to 0.
            if (layout.getLayoutParams().width != 0) {
                isOpened = true;
            }
            int width = getView().getWidth();
            int newSize = width / 2;
            ValueAnimator anim;
            if (isOpened) {
                anim = ValueAnimator.ofInt(newSize, 0);
            } else {
                anim = ValueAnimator.ofInt(0, newSize);
            }
            anim.setDuration(250);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    layout.getLayoutParams().width = value;
                    // Changing the layout params alone does not relayout the view, so each frame
                    // requests a layout.
                    layout.requestLayout();
                }
            });

            anim.start();
        }
    }

}
