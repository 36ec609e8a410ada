/*
 * Binds Inventory records to list_item_inventory rows, reusing recycled rows through a ViewHolder
 * kept in the view tag. Each row shows the reference, or the open-inventory label when ref is
 * null, the start and confirm times via Format.localDateTime, and a status view that is visible
 * only once dateConfirm is set.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import app.model.Inventory;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import java.util.List;

public class InventoryListAdapter extends ArrayAdapter<Inventory> {

	private LayoutInflater mInflater;

	private int resource = R.layout.list_item_inventory;

	public InventoryListAdapter(Context context, List<Inventory> objects) {
		super(context, R.layout.list_item_inventory, objects);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		// Recycled rows carry their holder in the tag, so findViewById runs only once per inflated
		// row.
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);

			holder = new ViewHolder();

			holder.number = (TextView) view.findViewById(R.id.number);
			holder.date_start = (TextView) view.findViewById(R.id.date_start);
			holder.date_finish = (TextView) view.findViewById(R.id.date_finish);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		Inventory inventory = getItem(position);

		if (inventory != null) {
			holder.number.setText((inventory.ref != null) ? inventory.ref : getContext().getString(R.string.label_inventory_open));
			holder.date_start.setText(Format.localDateTime(inventory.dateStart));
			holder.date_finish.setText(Format.localDateTime(inventory.dateConfirm));
			// INVISIBLE rather than GONE keeps the status view's space, so rows line up whether or
			// not the inventory is confirmed.
			ViewHelper.setVisibilityById(view, R.id.status, inventory.dateConfirm == null ? View.INVISIBLE : View.VISIBLE);
		}

		return view;
	}

	static class ViewHolder {
		TextView number;
		TextView date_start;
		TextView date_finish;
	}
}
