/*
 * Loads a table by id and shows its invoices through an InvoiceListAdapter. The list is refreshed
 * in place, so the adapter, which holds this same list, sees the new contents.
 */
package app.table;

import app.model.Invoice2;
import app.model.TableEntity;

import java.util.ArrayList;

public class TableInvoiceData {

  private InvoiceListAdapter adapter;
  private TableEntity table;
  private ArrayList<Invoice2> items;

  public TableInvoiceData(long tableId) {
    this.table = TableEntity.findById(tableId);
    this.items = table.getInvoices();
    this.adapter = new InvoiceListAdapter(items);
  }

  public InvoiceListAdapter getAdapter() {
    return adapter;
  }

  public void refresh() {
    // Cleared and refilled rather than replaced, because the adapter keeps a reference to this
    // list.
    items.clear();
    items.addAll(table.getInvoices());
    adapter.notifyDataSetChanged();
  }
}
