/*
 * Feeds a ListView from a list of string maps through SimpleAdapter's from/to binding, and adds a
 * click handler to each row's deleteEntry image. A click finds the row's index in the list, reads
 * that row's "column0" value as an invoice id, looks up the matching exchange package and, when
 * one is found, opens DocumentScanDetailActivity for its rowId.
 */
package invoice;

import app.model.Entity;
import app.model.ExchangePackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentScanAdapter extends SimpleAdapter {

	Context context;
	ArrayList<HashMap<String, String>> rows;

	public DocumentScanAdapter(Context context,
							   ArrayList<HashMap<String, String>> data, int resource, String[] from,
							   int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.rows = data;
		LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ImageView entryIcon = (ImageView) v.findViewById(R.id.deleteEntry);

		if (entryIcon != null) {
			entryIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The casts require the icon to sit directly in the row view and the row
					// directly in the ListView; the index is asked of the list itself, and a
					// non-numeric column0 makes Integer.valueOf throw NumberFormatException.
					int position = ((ListView) ((View) v.getParent()).getParent())
												  .getPositionForView((View) v.getParent());

					Entity exchangePackage = ExchangePackage.findByInvoiceId(Integer.valueOf(rows.get(position).get("column0")));

					if (exchangePackage != null) {
						DocumentScanDetailActivity.launch(context, false, exchangePackage.rowId);
					}
				}
			});
		}

		return v;
	}
}
