/*
 * Binds a list of exchange packages to list rows that show each package's document reference and
 * its creation time as a local date. Each row is inflated once and then reused through a
 * ViewHolder kept in the view tag. The view with id localChanges is hidden when a package's sync
 * status is WORK and shown for any other status.
 */
package app.scan;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.model.ExchangePackage;


import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import eu.ralsaren.pantheonra.R;

public class DocumentAdapter extends ArrayAdapter<ExchangePackage> {
    private LayoutInflater inflater;
    private int layoutRes;

    public DocumentAdapter(Context context, List<ExchangePackage> objects) {
        super(context, R.layout.scan_document_list_item, objects);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's two text views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView dateView;
    }

    {
        // Instance initializer that runs right after the super constructor call, so layoutRes is
        // set before any getView call.
        layoutRes = R.layout.scan_document_list_item;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(layoutRes, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById( R.id.documentTitle );
            viewHolder.dateView = (TextView) view.findViewById( R.id.documentDate );
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ExchangePackage item = getItem(position);
        {
            if (item != null) {
                viewHolder.titleView.setText( item.documentRef );
                viewHolder.dateView.setText( Format.localDate(item.creationTime) );
                ViewHelper.setVisibilityById(view, R.id.localChanges, item.getSyncStatus() == SyncStatus.WORK ? View.INVISIBLE : View.VISIBLE);
            }
        }

        return view;
    }
}
