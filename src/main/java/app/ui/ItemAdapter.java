package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.model.UserEntity;

import java.util.List;

/**
 * Provides a view adapter to show items in <code>Fragment</code>s.
 * These items will be {@link app.entity.User User} objects
 * with a common text layout.
 */
 public class ItemAdapter extends ArrayAdapter<UserEntity> {

    private LayoutInflater inflater;
    private int layoutResId;

    public ItemAdapter(Context context, int layoutResId, List<UserEntity> items) {
        super(context, layoutResId, items);
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If a new view is required, create a new holder, inflate
        // the layout and refer to the existing elements.
        // Otherwise just use them
        ViewHolder holder;
        // Recycled rows carry their ViewHolder as tag, so findViewById runs only when a row is
        // inflated.
        if (convertView == null) {
            // Passing false lets the list attach the row itself, while parent still supplies
            // layout params.
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            // The layout must contain a TextView with ID text1, or label is null and setText below
            // throws.
            holder.label = (TextView) convertView.findViewById(R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        /*
         * Get the item according to position in the list and
         * updates the views with the corresponding item
         */
        UserEntity item = getItem(position);
        // The row text is whatever User.toString() returns.
        holder.label.setText(item.toString());

        return convertView;
    }

    /**
     * References to views in a list container layout.
     */
    static class ViewHolder {
        TextView label;
    }

}
