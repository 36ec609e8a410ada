/*
 * Master/detail screen for products: lists them in pages, searches them with a short delay after
 * typing, and imports products from a CSV file. Typing, the search callback and scrolling each
 * start a LoadProductsTask, which appends rows to the base class's shared items list, refreshes
 * the adapter and shows the current product in the detail fragment. The flags loading and
 * allLoaded, set by the task and read by onScroll, stop overlapping loads and stop paging once a
 * load adds nothing. Importing runs menu item 17, then the file picker, then onActivityResult
 * reading the lines, then a confirm dialog tagged "csv_dialog", then onConfirm adding the import
 * fragment.
 */
package eu.ralsaren.pantheonra.view.product;

import app.model.Entity;
import app.model.Product;

import app.product.ui.ProductCsvLoadFragment;
import app.product.ui.ProductDetailFragment;

import app.util.CsvUtil;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.mode.Permission;
import app.mode.SessionManager;

import error.AppException;
import eu.ralsaren.pantheonra.Settings;

import app.view.DetailFragment;
import app.view.MasterActivity;

import task.BackgroundTask;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends MasterActivity<Product> implements AbsListView.OnScrollListener, FullDialogListener
    {
        /**
         * Pairs the startActivityForResult call in openCsvPicker with the branch in
         * onActivityResult that handles its result.
         */
        private static final int REQUEST_CSV_PICKER=7001;

        public static Permission entityType = Permission.PRODUCT;
        /**
         * Lines of the last picked CSV file, or null when reading failed; onConfirm copies them
         * into the import fragment's arguments.
         */
        List<String> csvLines;
        private String filePath="";
        /**
         * Row limit for loads started by onSearchTextChanged; after recreation it becomes the
         * saved row count, so with 60 rows shown the first reload asks for 60 instead of 25.
         */
        int pageSize=25;
        /**
         * True from onTaskStart until showResults finishes, so onScroll cannot start a second page
         * while one is in flight.
         */
        private boolean loading=false;
        /**
         * Set when a finished load added no rows; onTaskStart clears it again, so any new load
         * re-enables paging.
         */
        private boolean allLoaded=false;

        /**
         * Debounces typing: each change cancels the search still waiting and schedules a new one
         * 200 ms later, so quickly typing three letters issues one load, for the final text.
         */
        private TextWatcher searchWatcher2 = new TextWatcher()
        {
            Handler handler = new Handler();
            Runnable pendingSearch=null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if ((start==0)&&(before==0)&&(count==0))
                {// no change reported -> skip search
                    return;
                }
                if (pendingSearch!=null)
                {
                    handler.removeCallbacks(pendingSearch);
                }
                pendingSearch=new Runnable()
                {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run()
                    {
                        updateClearButton();
                        // Clearing first makes items.size() zero, so the offset passed next is
                        // always "0" and a new search starts from the first page of 25.
                        items.clear();
                        new LoadProductsTask(ProductActivity.this).start(searchField.getText().toString(),String.valueOf(25),String.valueOf(items.size()));
                    }
                };
                handler.postDelayed(pendingSearch,200);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        private void openCsvPicker()
        {
            Intent intent = new Intent(this, FilePickerActivity.class);
            String path = FileUtil.getInitialDirectory();
            // Falls back to the app's external files directory when FileUtil has no starting
            // directory; if both are null, no "file_path" extra is sent at all.
            if ((path==null)&&(PantheonRAApplication.getContext().getExternalFilesDir(null)!=null))
            {
                path = PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
            }
            if (path!=null) intent.putExtra("file_path",path);
            intent.putExtra("show_hidden_files",false);
            intent.putExtra("title", getString(R.string.dialog_csv_picker_title));
            ArrayList<String> exts = new ArrayList<>();
            exts.add(".csv");
            // Only files ending in .csv are offered by the picker.
            intent.putExtra("accepted_file_extensions",exts);
            this.startActivityForResult(intent, REQUEST_CSV_PICKER);
        }

        @Override
        public Product findEntity(Long id)
        {
            // A null id means the screen is creating a new product rather than opening a stored
            // one.
            if (id==null) return createEntity();
            else return Product.loadById(id);
        }

        @Override
        public Product createEntity()
        {
            Product res = new Product();
            // New products get a fresh uid and start out active and for sale.
            res.productUid = Format.getNewUid();
            res.active=true;
            res.forSale=true;
            return res;
        }

        @Override
        public void onEntityUpdated(Product item)
        {
        }

        @Override
        public void onOtherChosen(DialogFragment dialog)
        {

        }

        @Override
        protected String getEntityIdKey()
        {
            return "product_id";
        }

        @Override
        public DetailFragment<Product> getDetailFragment(boolean create)
        {
            // Looks the fragment up by tag so a recreated activity reuses the existing one instead
            // of stacking a second; a new one is only made when create is true.
            ProductDetailFragment detailFragment = (ProductDetailFragment) getFragmentManager().findFragmentByTag("detail_fragment");
            if ((detailFragment == null) && create)
            {// create it if the context allows it
                detailFragment = new ProductDetailFragment();
                this.getFragmentManager().beginTransaction().replace(R.id.detail_panel, detailFragment, "detail_fragment").commit();
            }
            return detailFragment;
        }

        @Override
        protected Permission getDatabase()
        {
            return entityType;
        }

        @Override
        protected boolean canCreate()
        {
            // Creating needs both the PRODUCT permission and a master device; the same check
            // decides whether the CSV menu item appears.
            return SessionManager.hasPermission(Permission.PRODUCT)&&Settings.isMasterDevice();
        }

        @Override
        public void onConfirm(DialogFragment dialog)
        {
            if (dialog.getTag().equals("csv_dialog"))
            {
                ProductCsvLoadFragment res=(ProductCsvLoadFragment) this.getFragmentManager().findFragmentByTag("CSV_FRAG");
                // If an import fragment already exists, for example after a second confirm, no
                // second import is started. The lines travel as a String array in its arguments,
                // and it cannot be cancelled.
                if (res==null)
                {
                    Bundle bdl = new Bundle();
                    bdl.putStringArray("lines",csvLines.toArray(new String[csvLines.size()]));
                    res = new ProductCsvLoadFragment();
                    res.setArguments(bdl);
                    res.setCancelable(false);
                    this.getFragmentManager().beginTransaction().add(res,"CSV_FRAG").commit();
                }
            }
        }

        @Override
        public void onCancelled(DialogFragment dialog)
        {
        }

        @Override
        public void onSearchTextChanged(String query)
        {
            // Starts from offset "0" with pageSize as the limit; showResults appends, since this
            // path does not clear items itself.
            new LoadProductsTask(ProductActivity.this).start(query,String.valueOf(pageSize),"0");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode,resultCode,data);
            // Only the CSV picker's request code is handled here, and only a RESULT_OK result
            // reads the file.
            if (requestCode==REQUEST_CSV_PICKER)
            {
                if (resultCode==Activity.RESULT_OK)
                {// file selected
                    filePath=data.getStringExtra("file_path");
                    try
                    {
                        // The file is read as UTF-8; on AppException its message is shown, and the
                        // null lines then also bring up the invalid-file message below.
                        csvLines = CsvUtil.readCsvFile(filePath,"utf8");
                    }
                    catch (AppException ex)
                    {
                        csvLines = null;
                        ViewHelper.showShortMessage(ex.getLocalizedMessage());
                    }
                    if (csvLines!=null)
                    {
                        String title = filePath+" "+getString(R.string.text_contains);
                        ConfirmDialogFragment d = ConfirmDialogFragment.newInstance(getString(R.string.dialog_csv_title),title);
                        d.show(ProductActivity.this.getFragmentManager(),"csv_dialog");
                    }
                    else
                    {
                        ViewHelper.showLongMessageCopy(getString(R.string.csv_file_invalid));
                    }
                }
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            if (savedInstanceState!=null)
            {
                // getInt yields 0 when the key is missing, and the > 0 check then keeps the
                // default of 25; this runs before super.onCreate, so pageSize is set before the
                // base class sets up.
                int savedLimit = savedInstanceState.getInt("state_limit");
                if (savedLimit>0) pageSize = savedLimit;
            }
            super.onCreate(savedInstanceState);
            // Registers this activity for scroll events, which drive paging, and swaps the base
            // class's search watcher for the debounced one above.
            listView.setOnScrollListener(this);
            searchWatcher = searchWatcher2;
            // The adapter wraps the shared items list itself, so adding to items plus
            // notifyDataSetChanged is enough to update the list view.
            adapter = new ProductAdapter(this,R.layout.custom_list_item,items);
            listView.setAdapter((ProductAdapter)adapter);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            super.onCreateOptionsMenu(menu);
            if (canCreate())
            {// only allow creation if user has enough permissions
                // Item id 17 is matched in onOptionsItemSelected to open the CSV picker.
                menu.add(0,17,3,R.string.action_product_load_csv).setIcon(R.drawable.ic_new_red_36dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            switch (item.getItemId())
            {
                case 17:
                    openCsvPicker();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @SuppressWarnings("unchecked")
        private class LoadProductsTask extends BackgroundTask<String,Void,ArrayList<Product>>
        {
            /**
             * Row count when the task started; showResults compares against it to detect that
             * nothing was added.
             */
            int previousCount;
            public LoadProductsTask(Activity a)
            {
                super(a);
            }

            @Override
            protected void onTaskStart()
            {
                super.onTaskStart();
                loading=true;
                previousCount=items.size();
                allLoaded=false;
            }

            @Override
            protected ArrayList<Product> queryItems(String... params)
            {
                // Parameters are query, limit and offset, in that order. With a query, the whole
                // visible match list is returned, ignoring the limit, but only while it has more
                // matches than the offset. For example, 30 matches at offset 0 returns all 30,
                // while the next scroll at offset 30 returns null and adds nothing.
                if ((params!=null) && (params[0]!=null) && !params[0].isEmpty())
                {
                    if ((params[2]!=null) && !params[2].isEmpty() && (Product.searchVisible(params[0]).size()>Long.valueOf(params[2])))
                    {
                        return Product.searchVisible(params[0]);
                    }
                    return null;
                }
                // Without a query, one page is fetched using the given limit and offset, for
                // example limit 25 and offset 50 on the third scroll load.
                if ((params!=null) && (params[1]!=null) && !params[1].isEmpty() && (params[2]!=null) && !params[2].isEmpty() )
                {
                    return Product.listVisiblePage(Long.valueOf(params[1]),Long.valueOf(params[2]));
                }

                // Without a usable limit and offset, every product is listed.
                return Product.listItems();

            }

            @Override
            protected void showResults(ArrayList<Product> res)
            {
                super.showResults(res);
                // Results are appended, never replacing what items already holds.
                if (res!=null) items.addAll(res);
                // Puts a new, unsaved product back into the list so a reload does not drop it.
                if (creatingNew)
                {
                    items.add(current);
                    creatingNew=false;
                }
                // The adapter refresh is posted to the UI thread because list views may only be
                // changed there.
                ProductActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });
                // Reselects the current product and reopens it in the detail panel, making the
                // fragment if needed.
                setActivatedPosition(adapter.getPosition(current));
                if (current!=null)
                {
                    getDetailFragment(true).setEntity(current,false,false);
                }
                loading=false;
                // No growth means the data source is exhausted, which turns off scroll paging
                // until the next load starts.
                if (previousCount==items.size()) allLoaded=true;

            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState)
        {
            // Saves how many rows were loaded, so onCreate can reload that many at once.
            outState.putInt("state_limit",items.size());
            super.onSaveInstanceState(outState);
        }
        @Override
        public void onScrollStateChanged (AbsListView  view, int scrollState)
        {
        }

        /**
         * This method must be used for pagination
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Loads the next page of 25 when the last row is visible, at least 25 rows exist, no
            // load is running, data remains and the current product is either none or already
            // saved (rowId set). For example, with 25 rows, first visible 15 and 10 visible, 15 +
            // 10 >= 25 triggers a load at offset 25.
            Entity selected = current;
            if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount >= 25) &&!loading&&!allLoaded&&((selected==null)||(((Product) selected).rowId!=null)))
            {
                new LoadProductsTask(ProductActivity.this).start(searchField.getText().toString(),String.valueOf(25),String.valueOf(items.size()));
            }
        }


        private static class ProductAdapter extends ArrayAdapter<Product>
        {
            private LayoutInflater inflater;
            private int rowLayout;

            public ProductAdapter(Context context, int rowLayout,
                                  List<Product> items)
            {
                super(context, rowLayout, items);
                inflater = LayoutInflater.from(context);
                this.rowLayout=rowLayout;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ViewHolder holder;
                View row=convertView;
                // An out-of-range position returns the recycled view unchanged, which may be null.
                if ((position<0)||(position>=getCount())) return row;

                // Inflates and caches the name view only for new rows; recycled rows reuse the
                // holder kept in their tag.
                if (row==null)
                {
                    row = inflater.inflate(rowLayout, parent, false);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) row.findViewById(R.id.element_name);
                    row.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) row.getTag();
                }

                Product val = getItem(position);
                if (val!=null)
                {
                    holder.nameView.setText(val.toString());
                    // The background is set in both cases, so a recycled row never keeps the
                    // previous product's active state.
                    if (val.active) row.setBackgroundResource(R.drawable.custom_activated_background);
                    else row.setBackgroundResource(R.drawable.custom_background);
                }
                return row;
            }

            static class ViewHolder
            {
                TextView nameView;

            }
        }

    }
