/*
 * Hosts the table list screen: launch() starts it with a plain intent, and onCreate inflates the
 * layout and places one TableListFragment into table_list_container.
 */
package eu.ralsaren.pantheonra.view.tables.list;

import tables.TableListFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

import app.ui2.BaseActivity;

public class TableListActivity extends BaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, TableListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_table_list);

        // The fragment is looked up by tag first because the fragment manager restores it after
        // recreation, and adding another would put a duplicate in the container.
        TableListFragment tableListFragment = (TableListFragment) getSupportFragmentManager().findFragmentByTag("tag_table_list");
        if (tableListFragment == null) {
            tableListFragment = TableListFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.table_list_container, tableListFragment, "tag_table_list")
                    .commit();
        }
    }
}
