/*
 * Loads the invoices related to one table into a list that its adapter wraps; reloadInvoices
 * refills that same list from the table and notifies the adapter, so the adapter's reference stays
 * valid.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Table;

import java.util.ArrayList;

public class TableInvoiceController {
    private Table table;
    private ArrayList<Invoice> items;
    private TableInvoiceRecyclerViewAdapter adapter;

    public TableInvoiceController(long tableId) {
        table = Table.get(tableId);
        items = table.getRelatedInvoices();

        adapter = new TableInvoiceRecyclerViewAdapter(items);
    }

    public TableInvoiceRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void reloadInvoices() {
        items.clear();
        items.addAll(table.getRelatedInvoices());
        adapter.notifyDataSetChanged();
    }
}
