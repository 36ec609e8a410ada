/*
 * Binds invoices to list rows that show a title, a date, the total with tax and the product names
 * of all items, one per line. getView inflates the constructor's row layout only when no recycled
 * view is offered. It caches the four text views in a holder stored as the view's tag, then fills
 * them from the invoice at that position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.model.Invoice2;

import java.text.DecimalFormat;
import java.util.List;

import eu.ralsaren.pantheonra.util.Format;

public class InvoiceListAdapter extends ArrayAdapter<Invoice2> {

    /**
     * Caches the row's text views so recycled rows skip repeated findViewById lookups; it is
     * stored with setTag and read back with getTag.
     */
    static class InvoiceListViewHolder {
        TextView nameView;
        TextView dateView;
        TextView itemsView;
        TextView priceView;
    }

    private LayoutInflater inflater;
    private int layoutResId;

    public InvoiceListAdapter(Context context, int layoutResId, List<Invoice2> invoices) {
        super(context, layoutResId, invoices);
        new DecimalFormat("#,###.###");
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvoiceListViewHolder viewHolder;

        // A recycled convertView is cast straight to this holder, which relies on every row view
        // having been inflated and tagged by this branch.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder = new InvoiceListViewHolder();

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.invoice_name);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.invoice_date);
            viewHolder.itemsView = (TextView) convertView.findViewById(R.id.items);
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.price_with_tax);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (InvoiceListViewHolder) convertView.getTag();
        }

        Invoice2 invoice = getItem(position);
        // An invoice with a receipt shows the receipt's text as its title; one without falls back
        // to the new-invoice label.
        if (invoice.getReceipt() != null) {
            viewHolder.nameView.setText(invoice.getReceipt().toString());
        }
        else {
            viewHolder.nameView.setText(R.string.menu_newInvoice);
        }

        viewHolder.dateView.setText(Format.localDate(invoice.invoiceDate));
        viewHolder.priceView.setText(Format.localCurrency(invoice.totalAmountWithTax));

        // Joins item names with newlines and no trailing one: items "Bread" and "Milk" give
        // "Bread\nMilk", and no items give an empty string.
        String productNameList = "";
        for (int i = 0; i < invoice.getItems().size(); i++) {
            productNameList += invoice.getItems().get(i).productName;
            if (i != invoice.getItems().size()-1) {
                productNameList += "\n";
            }
        }

        viewHolder.itemsView.setText(productNameList);

        return convertView;
    }

}
