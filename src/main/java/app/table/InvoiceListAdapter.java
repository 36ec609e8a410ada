/*
 * Displays invoices in a RecyclerView, one row per Invoice2 with its reference, formatted date and
 * total with tax. Tapping a row posts an InvoiceOpenEvent carrying that row's invoice on the
 * default EventBus, leaving the opening to whichever subscriber is registered. The list is kept by
 * reference, so a caller that changes it must notify this adapter.
 */
package app.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Invoice2;
import eu.ralsaren.pantheonra.view.tables.events.InvoiceOpenEvent;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.R;

import java.util.List;

public class InvoiceListAdapter extends RecyclerView.Adapter<InvoiceListAdapter.InvoiceViewHolder> {

  /**
   * Shared with the caller, which refreshes it in place.
   */
  private final List<Invoice2> invoices;

  public InvoiceListAdapter(List<Invoice2> items) {
    invoices = items;
  }

  @Override
  public int getItemCount() {
    return invoices.size();
  }

  @Override
  public void onBindViewHolder(final InvoiceViewHolder holder, int position) {
    // The invoice is stored on the holder so the click listener reads whatever invoice the holder
    // shows at tap time, even after the holder is reused for another row.
    holder.invoice = invoices.get(position);

    holder.nameView.setText(holder.invoice.invoiceRef);
    holder.dateView.setText(Format.localDateTime(holder.invoice.invoiceDate));
    holder.totalView.setText(Format.localCurrency(holder.invoice.totalAmountWithTax));

    // Each bind sets a new listener, which replaces the one from the holder's earlier row.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          org.greenrobot.eventbus.EventBus.getDefault().post(new InvoiceOpenEvent(holder.invoice));
      }
    });
  }

  @Override
  public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_table_invoice, parent, false);
    return new InvoiceViewHolder(view);
  }

  public class InvoiceViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;
    public final TextView nameView;
    public final TextView dateView;
    public final TextView totalView;

    public Invoice2 invoice;

    public InvoiceViewHolder(View view) {
      super(view);

      this.itemView = view;
      this.nameView = (TextView) view.findViewById(R.id.name);
      this.dateView = (TextView) view.findViewById(R.id.date);
      this.totalView = (TextView) view.findViewById(R.id.total);
    }
  }
}
