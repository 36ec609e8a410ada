/*
 * Dialog that lets the user pick one product from a searchable list. The pick goes to the target
 * fragment, which must implement ProductSelectionListener, and the dialog then closes. Each search
 * runs a ProductSearchTask that lists all items or searches by text, then replaces the list
 * contents after dropping composite products and the caller's unselectable ids. Scrolling to the
 * end of a list of at least 25 entries starts another task, unless one is running or the last one
 * left the size unchanged; the loading and allLoaded flags gate this. The search text and list
 * size are saved and restored when the dialog is recreated.
 */
package app.product.ui;

import eu.ralsaren.pantheonra.R;
import app.model.Product;

import task.BackgroundTask;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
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

import java.util.ArrayList;
import java.util.Iterator;

public class ProductSelectionDialog extends DialogFragment implements AbsListView.OnScrollListener {
  /**
   * The title and unselectable ids go into the arguments, and the target fragment is stored with
   * request code 0 so onAttach can find the listener.
   */
  public static ProductSelectionDialog newInstance(Fragment targetFragment, String title,
      long[] unselectableIds) {
    ProductSelectionDialog frag = new ProductSelectionDialog();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putLongArray("unselectableIds", unselectableIds);
    frag.setArguments(args);

    frag.setTargetFragment(targetFragment, 0);
    return frag;
  }

  public interface ProductSelectionListener {
    void onProductSelected(Product item);
  }

  private ProductSelectionListener listener;

  private ArrayList<Product> products;
  private ArrayAdapter<Product> adapter;
  private ListView listView;
  private EditText searchEdit;
  private ImageView clearButton;
  /**
   * These are row ids the caller wants hidden, copied from the arguments in onCreate.
   */
  private long[] unselectableIds;
  
  /**
   * loading is true while a task runs. allLoaded is set when a task leaves the list size
   * unchanged. Together they decide whether onScroll may start another task.
   */
  private boolean loading = false, allLoaded = false;

  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // A callback that reports no change at all is ignored. Any other edit updates the clear
      // button and starts a new search.
      if (start == 0 && before == 0 && count == 0) {
        return;
      }

      if (searchEdit.getText().length() > 0) {
        clearButton.setVisibility(View.VISIBLE);
      } else {
        clearButton.setVisibility(View.INVISIBLE);
      }
      new ProductSearchTask(getActivity(), "productLoading").execute(
          searchEdit.getText().toString(), String.valueOf(25),
          String.valueOf(products.size()));
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }
  };

  /**
   * The listener comes from onAttach. The dialog closes right after delivering the pick.
   */
  private void pickProduct(Product item) {
    listener.onProductSelected(item);
    dismiss();
  }

  @Override
  public void onAttach(android.app.Activity activity) {
    super.onAttach(activity);

    try {
      // A target that does not implement the interface fails here, with a message naming it.
      listener = (ProductSelectionListener) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(getTargetFragment().toString()
          + " must implement ProductSelectionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments().containsKey("unselectableIds")) {
      unselectableIds = getArguments().getLongArray("unselectableIds");
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.view_selection_product, container, false);
    listView = (ListView) view.findViewById(R.id.product_selection_listview);
    // This list backs the adapter. Tasks change it in place and then call notifyDataSetChanged.
    products = new ArrayList<Product>();
    adapter =
        new ArrayAdapter<Product>(getActivity(), android.R.layout.simple_list_item_1,
            android.R.id.text1, products);

    listView.setAdapter(adapter);
    listView.setOnScrollListener(this);

    String searchText = "";
    int limit = 25;
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("search_text")) {
        searchText = savedInstanceState.getString("search_text");
      }
      // The restored limit is the product count saved in onSaveInstanceState. A count of 0 (an
      // empty list, or the key absent) keeps the default.
      int savedLimit = savedInstanceState.getInt("state_limit");
      if (savedLimit > 0) limit = savedLimit;
    }

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pickProduct(products.get(position));
      }
    });

    searchEdit = (EditText) view.findViewById(R.id.product_selection_search);
    // The watcher is attached only in onResume, so setting the restored text here does not start a
    // second search.
    searchEdit.setText(searchText);

    clearButton = (ImageView) view.findViewById(R.id.product_selection_search_clear);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the text fires the watcher, which hides the clear button and reloads the full
        // list. The keyboard is then shown for new input.
        searchEdit.setText("");

        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
      }
    });

    // The first load uses the restored text and limit, starting at offset 0.
    new ProductSearchTask(getActivity(), "productLoading").execute(searchText, String.valueOf(limit),
        String.valueOf(0));

    String title = getArguments().getString("title");
    getDialog().setTitle(title);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The watcher is removed while paused, so text changes made then start no search.
    searchEdit.removeTextChangedListener(searchWatcher);
  }

  @Override
  public void onResume() {
    super.onResume();
    searchEdit.addTextChangedListener(searchWatcher);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The current list size is saved as the limit, so a recreated dialog asks for as many rows as
    // were shown.
    outState.putInt("state_limit", products.size());
    outState.putString("search_text", searchEdit.getText().toString());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // For example, with 25 items, the first visible at 18 and 7 visible, 18 + 7 >= 25, so a load
    // starts. A list of fewer than 25 items never triggers one.
    if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 25
        && !loading && !allLoaded) {
      new ProductSearchTask(getActivity(), "productLoading").execute(searchEdit.getText().toString(),
          String.valueOf(25), String.valueOf(products.size()));
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {}


  private class ProductSearchTask extends BackgroundTask<String, Void, ArrayList<Product>> {
    int sizeBefore;

    public ProductSearchTask(Activity activity, String view) {
      super(activity, view);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loading = true;
      // The size before loading is recorded so onPostExecute can tell whether this task added
      // anything.
      sizeBefore = products.size();
      allLoaded = false;
    }

    @Override
    protected ArrayList<Product> doInBackground(String... params) {
      // A null or empty search text lists all items; any other text searches by that text.
      return (params == null || params[0] == null || params[0].isEmpty()) ? Product.listItems()
          : Product.searchVisible(params[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<Product> items) {
      super.onPostExecute(items);

      // The result replaces the list rather than appending to it.
      products.clear();

      if (items != null) {
        // Drop composite products and those the caller marked as unselectable
        Iterator<Product> it = items.iterator();
        while (it.hasNext()) {
          Product item = it.next();
          boolean remove = item.composite;
          if (!remove) {
            for (long id : unselectableIds) {
              // The long id is boxed to a Long, so equals compares the numeric value.
              if (item.rowId.equals(id)) {
                remove = true;
                break;
              }
            }
          }
          if (remove) {
            it.remove();
          }
        }

        products.addAll(items);
      }

      adapter.notifyDataSetChanged();
      loading = false;
      // A result with the same filtered count as before sets allLoaded. For example, 30 rows
      // before and 30 after stops scroll loading until the next task resets the flag.
      if (sizeBefore == products.size()) {
        allLoaded = true;
      }      
    }
  }

}
