/*
 * Binds invoice item rows in a list using the ViewHolder pattern, so rows that scroll off screen
 * are reused instead of inflated again. Each row shows the name, the unit price with or without
 * tax depending on a setting, the quantity, the discount percent, the total with tax and the note.
 * The note is shown either as text or as a small indicator, depending on what the layout provides.
 * When markStock is on and the stock setting is enabled, each row asks WarehouseBLL for its
 * product's status on the item's invoice and shows a warning marker when stock is short.
 */
package eu.ralsaren.pantheonra.view.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.util.Format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * InvoiceItem list adapter
 */
public class InvoiceItemAdapter extends ArrayAdapter<InvoiceItem> {

    private int resource;
    private LayoutInflater mInflater;
    /**
     * Uses grouping and up to three decimals with no trailing zeros. With an English-style default
     * locale, 1234.5 shows as 1,234.5 and 2 shows as 2.
     */
    private NumberFormat mQuantityFormat = new DecimalFormat("#,###.###");
    private boolean mMarkStock;

    /**
     * markStock turns on the per-row stock marker, which also needs AppSettings.isAlwaysEnabled().
     */
    public InvoiceItemAdapter(Context _context, int _resource, List<InvoiceItem> _objects ,boolean markStock) {
        super(_context, _resource, _objects);
        resource = _resource;
        mMarkStock=markStock;
        mInflater = LayoutInflater.from(_context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The view IDs are looked up only once per inflated view and stored in the holder, which
        // is kept in the view's tag for later reuse.
        if (convertView == null) {
            // Inflate new view
            convertView = mInflater.inflate(resource, parent, false);
            // Initialize new view holder
            holder = new ViewHolder();
            holder.negativeStock=convertView.findViewById(R.id.negativeStock);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.price_per_item = (TextView) convertView.findViewById(R.id.price_per_item);
            holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.discount = (TextView) convertView.findViewById(R.id.discount);
            holder.price_with_tax = (TextView) convertView.findViewById(R.id.price_with_tax);
            holder.note = (TextView) convertView.findViewById(R.id.note);
            convertView.setTag(holder);
        }
        else {
            // View already inflated reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // Get item
        InvoiceItem ii = this.getItem(position);
        // Set data
        holder.negativeStock.setVisibility(View.INVISIBLE);
        holder.name.setText(ii.product_name);
        // When prices are entered without tax, the net price is shown on a red background as a
        // visual cue. Otherwise the gross unit price is shown.
        if(AppSettings.isInputPriceWithoutTax()) {
            holder.price_per_item.setBackgroundResource(R.color.pantheon_red);
            holder.price_per_item.setText(Format.localCurrency(ii.original_price));
        } else {
            holder.price_per_item.setText(Format.localCurrency(ii.original_price_with_tax));
        }
        holder.quantity.setText(mQuantityFormat.format(ii.quantity));
        holder.discount.setText(mQuantityFormat.format(ii.getDiscountPercentage()) + "%");
        holder.price_with_tax.setText(Format.localCurrency(ii.total_price_with_tax));

        // Layouts with a note TextView show the note text, and layouts with a noteNotification
        // view only toggle that indicator. A null or empty note counts as no note in both cases.
        if(holder.note != null) {
            if(ii.acNote != null && !ii.acNote.equals("")) {
                holder.note.setText(ii.acNote);
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.note.setVisibility(View.GONE);
            }
        }
        else if(convertView.findViewById(R.id.noteNotification) != null){
            if(ii.acNote != null && !ii.acNote.equals("")) {
                convertView.findViewById(R.id.noteNotification).setVisibility(View.VISIBLE);
            }else {
                convertView.findViewById(R.id.noteNotification).setVisibility(View.GONE);
            }
        }

        // The marker was already hidden for every row above, so a reused row only shows it again
        // when its own status is NOT_ENOUGH_STOCK.
        if(mMarkStock && AppSettings.isAlwaysEnabled()) {
            Product product = Product.get(ii.product_id);
            Invoice invoice = Invoice.get(ii.invoice_id);
            // A zero extra quantity asks for the status of the product as the invoice already
            // stands. The product and invoice are fetched again each time a row is bound.
            WarehouseBLL.WarehouseStatus status = WarehouseBLL.checkProductInvoice(product, BDecimal.ZERO,invoice);


            if (status == WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK) {
                holder.negativeStock.setVisibility(View.VISIBLE);

            } else if (status == WarehouseBLL.WarehouseStatus.MINIMUM_REACHED) {

            }

        }

        return convertView;
    }

    /**
     * ViewHolder pattern
     */
    static class ViewHolder {
        View negativeStock;
        TextView name;
        TextView quantity;
        TextView discount;
        TextView price_per_item;
        TextView price_with_tax;
        /**
         * Null when the row layout has no note TextView.
         */
        TextView note;
    }
}
