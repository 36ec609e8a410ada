package tables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.model.TableEntity;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

/**
 * List of the restaurant tables (tRA_Table) hosted by TableListActivity. A click opens the table
 * in TableActivity. The list is read again on every resume, so tables changed on the table screen
 * show their current names.
 */
public class TableListFragment extends Fragment {

    private final ArrayList<TableEntity> tables = new ArrayList<>();
    private ArrayAdapter<TableEntity> adapter;

    public static TableListFragment newInstance() {
        return new TableListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Rows show TableEntity.toString(), the table name.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, tables);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TableEntity table = tables.get(position);
                if (table.rowId != null) {
                    TableActivity.launch(getActivity(), table.rowId);
                }
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        tables.clear();
        tables.addAll(TableEntity.getAll());
        adapter.notifyDataSetChanged();
    }
}
