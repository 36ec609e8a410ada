/*
 * Lists scanned-document rows from maps of string columns through SimpleAdapter, and adds a tap
 * action to each row's is_scanned icon. On a tap, the adapter finds the row's list position from
 * the view hierarchy, reads its column0 as an invoice id, and opens the scan detail screen for the
 * exchange package linked to that invoice, if one exists.
 */
package app.bill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;

import app.entity.ExchangePackageEntity;
import app.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;

public class ScannedDocumentAdapter extends SimpleAdapter {
    ArrayList<HashMap<String, String>> items;
    Context context;

    public ScannedDocumentAdapter(Context context,
                                  ArrayList<HashMap<String, String>> items, int resource,
                                  String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter binds the text columns; only the icon's listener is added here, and it is
        // re-set on each call, including for recycled views.
        View view = super.getView(position, convertView, parent);
        final ImageView button = (ImageView) view.findViewById(R.id.is_scanned);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon's parent is taken as the row and the row's parent as the ListView.
                    // The position is looked up at tap time instead of captured, because a
                    // recycled view may now show a different row.
                    View eraseLayout = (View) view.getParent();
                    ListView listView = (ListView) eraseLayout.getParent();
                    int position = listView.getPositionForView(eraseLayout);

                    // column0 must hold an integer string, since Integer.valueOf throws on
                    // anything else. When no package is found for that invoice, the tap does
                    // nothing.
                    Entity entity = ExchangePackageEntity.findByInvoiceId(
                            Integer.valueOf(items.get(position).get("column0")));
                    if (entity != null)
                        DocumentScanDetailActivity.start(context, false, entity.entityId);
                }
            });
        }

        return view;
    }
}
