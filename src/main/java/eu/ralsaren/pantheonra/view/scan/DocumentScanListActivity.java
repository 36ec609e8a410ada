/*
 * Lists the exchange documents returned by findUnlinked and opens DocumentScanDetailActivity
 * either for a tapped one or for a newly created empty document from the Add action.
 */
package eu.ralsaren.pantheonra.view.scan;

import app.model.ExchangePackage;
import app.scan.DocumentAdapter;
import app.ui2.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class DocumentScanListActivity extends BaseActivity {

    /**
     * Local data
     */
    private ArrayList<ExchangePackage> documents = new ArrayList<ExchangePackage>();
    private ArrayAdapter adapter;

    /**
     * Views
     */
    private ListView listView;

    /**
     * Launch
     */
    public static boolean launch(Context context, String helpURL) {
        // The intent is built with the application context, but the activity is started with the
        // caller's context, and the method always reports true.
        Intent intent = new Intent(context.getApplicationContext(), DocumentScanListActivity.class);
        intent.putExtra("helpURL", helpURL);
        context.startActivity(intent);
        return true;
    }

    /**
     * Create activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_scan_list);

        // Set up the document list
        listView = (ListView) findViewById(R.id.listview);
        // The adapter shares the documents list, so onResume refills that same list and only has
        // to notify the adapter.
        adapter = new DocumentAdapter(this, documents);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExchangePackage item = (ExchangePackage) parent.getItemAtPosition(position);
                // Existing documents open without taking a new photo.
                DocumentScanDetailActivity.launch(DocumentScanListActivity.this, false, item.rowId);
            }
        });
    }

    /**
     * Create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the Add action matched in onOptionsItemSelected.
        menu.add(0, 1, 1, R.string.fields_add)
                .setIcon(R.drawable.ic_add_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Action selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // A new empty document is created first so its row id can be passed, and the
                // detail screen opens straight into taking a photo.
                ExchangePackage ep = ExchangePackage.createEmpty();
                DocumentScanDetailActivity.launch(this, true, ep.rowId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On resume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reload the documents
        documents.clear();
        // Reloading on every resume shows documents added or changed in the detail screen after
        // returning here.
        documents.addAll(ExchangePackage.findUnlinked());
        adapter.notifyDataSetChanged();
    }
}
