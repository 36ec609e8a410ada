/*
 * Renders InventoryItem rows into list_inventory_items views, reusing recycled rows through a
 * ViewHolder stored as the view tag. getView always fills the name and unit, and writes the row
 * number and the four Money quantities only when the layout provides those TextViews, formatting
 * each through formatNumber.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import app.money.Money;
import app.model.InventoryItem;

import java.util.List;

public class InventoryItemListAdapter extends ArrayAdapter<InventoryItem> {

    private LayoutInflater mInflater;

    /**
     * Same layout as the one passed to super; getView inflates it itself, so the holder lookups
     * below depend on this layout's ids.
     */
    private int resource = R.layout.list_inventory_items;

    public InventoryItemListAdapter(Context context, List<InventoryItem> objects) {
        super(context, R.layout.list_inventory_items, objects);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // lookups are cached once; otherwise the holder tagged onto that row earlier is reused.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);

            holder = new ViewHolder();

            holder.itemNumber = (TextView) view.findViewById(R.id.itemNumber);
            holder.itemName = (TextView) view.findViewById(R.id.itemName);
            holder.itemUnit = (TextView) view.findViewById(R.id.itemUnit);
            holder.itemQtyStock = (TextView) view.findViewById(R.id.itemQuantityStock);
            holder.itemQty = (TextView) view.findViewById(R.id.itemQuantity);
            holder.itemsurplus = (TextView) view.findViewById(R.id.itemSurplus);
            holder.itemdeficit = (TextView) view.findViewById(R.id.itemDeficit);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        InventoryItem item = getItem(position);

        // itemName and itemUnit are not null-checked, so the layout must contain those ids, while
        // the number and quantity views are optional.
        if (item != null) {
            holder.itemName.setText(item.productName);
            holder.itemUnit.setText(item.measureName);
            if (holder.itemNumber != null)
                holder.itemNumber.setText(String.valueOf(position + 1));
            if (holder.itemQtyStock != null)
                holder.itemQtyStock.setText(formatNumber(item.quantityStock));
            if (holder.itemQty != null)
                holder.itemQty.setText(formatNumber(item.quantity));
            if (holder.itemsurplus != null)
                holder.itemsurplus.setText(formatNumber(item.surplus));
            if (holder.itemdeficit != null)
                holder.itemdeficit.setText(formatNumber(item.deficit));
        }

        return view;
    }

    static class ViewHolder {
        TextView itemName;
        TextView itemUnit;
        TextView itemNumber;
        TextView itemQtyStock;
        TextView itemQty;
        TextView itemsurplus;
        TextView itemdeficit;
    }

    /**
     * A null quantity gives an empty string, so the cell is left blank instead of showing text.
     */
    private String formatNumber(Money number) {
        return number != null ? number.stripTrailingZeros().toPlainString() : "";
    }
}
