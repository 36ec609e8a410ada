package eu.ralsaren.pantheonra.view.tables.list;

import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

/**
 * Controller for the Table list, which connects the list items with the list view.
 *
 */
public class TableListController {

    private ArrayList<TableListItem> items = new ArrayList<TableListItem>();
    private TableRecyclerViewAdapter adapter;

    /**
     * Constructor that initializes the list with the queried tables.
     */
    public TableListController() {
        // Items must be loaded before the adapter is built, because the adapter receives this same
        // list instance.
        loadItems();
        adapter = new TableRecyclerViewAdapter(items);
    }

    /**
     * Retrieves the tables from the database and adds them to the TableListItem items array.
     */
    private void loadItems() {
        // An empty result leaves the list empty and is not an error.
        ArrayList<Table> tables = Table.queryAll();

        for (Table t : tables) {
            items.add(new TableListItem(t));
        }
    }

    /**
     * Return the resource adapter thats binds the data of the items with the list view in the user
     * interface.
     *
     * @return adapter <TableRecyclerViewAdapter>
     */
    public TableRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * returns the items to be showed on the list.
     *
     * @return ArrayList <TableListItem>
     */
    public ArrayList<TableListItem> getTableListItems() {
        // Returns the live list that the adapter shows, not a copy.
        return items;

    }

    /**
     * Create a new Table on the database and adds the new table to the list.
     */
    public void createNewTable(String tableName) {

        Table table = new Table();
        // The table is created with a fresh UUID and assigned to the logged-in user. A current
        // user must exist, or this dereference fails.
        table.table_uid = Format.getNewUUid();
        table.table_name = tableName;
        table.user_id = Login.getCurrentUser().id;
        // The table is saved before it is added to the list, so the list only shows stored tables.
        table.saveAndCommit();

        items.add(new TableListItem(table));
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the list by clearing the loaded items and loading the tables again.
     */
    public void refreshList() {
        // The list is cleared and refilled rather than replaced, so the adapter keeps pointing at
        // the same instance.
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
    }
}
