package app.product;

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

/**
 * A Fragment that allows a user to search for a product.
 * Use the {@link ProductSearchFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class ProductSearchFragment extends Fragment {
    /**
     * Created in onCreate, before any view exists, and detached in onDestroy. View setup and the
     * lifecycle callbacks all assume it is set.
     */
    private ProductListManager presenter;

    ////////////////////////
    //  UI Controls       //
    ////////////////////////
    private Spinner categorySpinner;
    private ListView categoryList;
    private EditText searchEdit;
    private ImageView clearButton;

    /**
     * Closing is requested through an event carrying this fragment, not by removing the fragment
     * here.
     */
    private void postCloseEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.CloseEvent(this));
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductSearchFragment.
     */
    public static ProductSearchFragment newInstance(int productType) {
        ProductSearchFragment fragment = new ProductSearchFragment();
        Bundle args = new Bundle();
        args.putInt("product_type", productType);
        fragment.setArguments(args);
        return fragment;
    }

    private void toggleCategoryPanel() {
        if (getView() != null) {
            final View categoryView = getView().findViewById(R.id.categoryView);
            // Any non-zero width counts as open, including a width part-way through an animation.
            boolean open = categoryView.getLayoutParams().width != 0;

            ValueAnimator anim;
            // For example, a 1080 px wide root gives a 540 px panel. Toggling at 300 px while
            // opening reads as open and animates from 540 down to 0.
            int target = getView().getWidth() / 2; // 50% width
            if(open) {
                anim = ValueAnimator.ofInt(target, 0);
            } else {
                anim = ValueAnimator.ofInt(0, target);
            }
            anim.setDuration(250);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer)valueAnimator.getAnimatedValue();
                    // Layout params are changed in place, so requestLayout is needed for each
                    // frame's width to show.
                    categoryView.getLayoutParams().width = val;
                    categoryView.requestLayout();
                }
            });
            anim.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without the key, the product type is 0.
        int productType = 0;
        if (getArguments() != null) {
            productType = getArguments().getInt("product_type");
        }
        presenter = new ProductListManager(this, productType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_product_search, container, false);

        // set up spinner over product categories
        categorySpinner = v.findViewById(R.id.spinnerProductCategory);
        // set up product category list view
        categoryList = v.findViewById(R.id.listViewCategories);
        // obtain references to RecyclerView and search EditText
        RecyclerView rvProducts = v.findViewById(R.id.list);
        searchEdit = v.findViewById(R.id.editTextSearch);
        clearButton = v.findViewById(R.id.imageViewCancel);

        if(categoryList != null) {
            presenter.bindListView(categoryList);
        }

        if(categorySpinner != null) {
            presenter.bindSpinner(categorySpinner);
        }

        presenter.setupRecyclerView(getContext(), rvProducts);

        // Stays null when nothing was saved, so the final update falls back to category selection.
        String restoredSearch = null;
        if(savedInstanceState != null && savedInstanceState.containsKey("state_search_text")) {
            // restore the saved search term
            restoredSearch = savedInstanceState.getString("state_search_text");
            // set it
            this.restoreSearch("noSearch", restoredSearch);
        }
        if(clearButton != null) {
            presenter.bindSearchButton(clearButton);
        }

        int selectedIdx = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey("state_selected_category")) {
            // retrieve saved category
            long id = savedInstanceState.getLong("state_selected_category");
            // The category is saved as an item id and mapped back to a position here.
            selectedIdx = presenter.findPosition(id);
            // set the selected index
            if(categoryList != null) {
                categoryList.setSelection(selectedIdx);
            } else if(categorySpinner != null) {
                // false selects without animating the change.
                categorySpinner.setSelection(selectedIdx, false);
            }
        }

        // finally trigger UI update
        if(TextUtils.isEmpty(restoredSearch)) {
            // A non-empty restored search takes priority over the selected category. With no saved
            // category, index 0 is used.
            presenter.onCategorySelected(selectedIdx);
        } else {
            presenter.searchProducts(restoredSearch);
        }

        // toggle the category view on button press
        Button btnHideCategories = v.findViewById(R.id.button_open_categories);
        if(btnHideCategories != null) {
            btnHideCategories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCategoryPanel();
                }
            });
        }

        // request closing through an event
        Button btnCloseProductSearch = v.findViewById(R.id.closeButton);
        btnCloseProductSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCloseEvent();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the presenter being created in onCreate.
        presenter.detach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher is attached only while resumed. Text set during view creation does not reach
        // it, and pairing with onResume keeps it from being added twice.
        searchEdit.removeTextChangedListener(presenter.getSearchWatcher());
    }

    @Override
    public void onResume() {
        super.onResume();
        searchEdit.addTextChangedListener(presenter.getSearchWatcher());
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current search term
        if(!TextUtils.isEmpty(searchEdit.getText().toString())) {
            // Empty text is not saved, so on restore the key is absent and the category path is
            // taken.
            outState.putString("state_search_text", searchEdit.getText().toString());
        }
        // save selected category
        if(categoryList != null && categoryList.getCheckedItemPosition() >= 0) {
            long id = presenter.getItemId(categoryList.getCheckedItemPosition());
            outState.putLong("state_selected_category", id);
        } else if(categorySpinner != null && categorySpinner.getSelectedItemPosition() >= 0) {
            long id = presenter.getItemId(categorySpinner.getSelectedItemPosition());
            outState.putLong("state_selected_category", id);
        }
        // delegate
        super.onSaveInstanceState(outState);
    }

    /**
     * Retrieves the tag of the search field.
     *
     * @return The current value of the search field tag, or null if no tag is set.
     */
    public String getSearchTag() {
        // Returns null when no tag is set, otherwise the tag's string form.
        return searchEdit.getTag() != null ? searchEdit.getTag().toString() : null;
    }

    /**
     * Retrieves the current search expression that the user typed into the search field.
     *
     * @return The current value of the search field.
     */
    public String getSearchText() {
        return searchEdit.getText().toString();
    }

    /**
     * Hide the soft keyboard.
     */
    public void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hiding needs a window token, so without a view nothing happens.
        if(getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Change the visibility of the clear button according to search input presence.
     *
     */
    public void updateClearButton() {
        if(clearButton == null)
            return;

        if(searchEdit.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the search field does not
            // shift.
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores a previously saved search state.
     *
     * @param restoredTag   Tag to associate with the restored search text.
     * @param restoredText  The restored text.
     */
    public void restoreSearch(String restoredTag, String restoredText) {
        if(searchEdit != null) {
            // Identical text is not set again, so the text is not replaced and text watchers are
            // not fired for no change. The tag is then left as it is, as no watcher run would
            // consume it.
            if(!searchEdit.getText().toString().equals(restoredText)) {
                // update the tag to describe the new search
                searchEdit.setTag(restoredTag);
                searchEdit.setText(restoredText);
            }
        }
    }

    /**
     * Sets a tag for the search text field.
     *
     * @param tag   Tag to associate with the search text field instance.
     */
    public void setSearchTag(String tag) {
        if(getView() != null) {
            // update the tag
            searchEdit.setTag(tag);
        }
    }
}
