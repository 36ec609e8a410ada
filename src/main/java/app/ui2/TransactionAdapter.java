/*
 * Fills rows for a list of UserEntity items, showing each item's toString() in the label TextView
 * of the given row layout.
 */
package app.ui2;

import app.model.UserEntity;
import eu.ralsaren.pantheonra.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<UserEntity> {

    private int layoutRes;
    private LayoutInflater inflater;

    public TransactionAdapter(Context context, int layoutRes, List<UserEntity> objects) {
        super(context, layoutRes, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflates a row only when there is no recycled view. The ViewHolder stored in the view's
        // tag avoids a findViewById call for each row, so layoutRes must contain R.id.label.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserEntity entry = getItem(position);
        holder.label.setText(entry.toString());
        return convertView;
    }

    /**
     * Caches the label view of one row so a recycled row can reuse it.
     */
    static class ViewHolder {
        TextView label;
    }
}
