/*
 * Shows the active announcements in a list and marks them as read while the view is built.
 * onCreateView loads the active announcements, sets and saves the read flag on each unread one,
 * and then hands that same list to the nested adapter. The adapter renders each row with a title,
 * a localized start date and either an alert or an info icon. Marking happens on every view
 * creation, before the user has seen any row.
 */
package eu.ralsaren.pantheonra.view.announcement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

import app.model.Announcement;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementFragment extends Fragment {

    private static class AnnouncementAdapter extends ArrayAdapter<Announcement>{

        private LayoutInflater inflater;

        /**
         * Caches the three child views so a recycled row skips repeated findViewById lookups.
         */
        static class ViewHolder {
            TextView title;
            ImageView icon;
            TextView  subtitle;
        }

        public AnnouncementAdapter(@NonNull Context context, @NonNull List<Announcement> objects) {
            super(context, R.layout.prf_list_item, objects);
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means there is no recycled row; attachToRoot is false because
            // ListView adds the row itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.prf_list_item, parent, false);
                // Set up the ViewHolder.
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.Text1);
                holder.icon = convertView.findViewById(R.id.Icon);
                holder.subtitle = convertView.findViewById(R.id.Text2);
                // Store the holder with the view.
                convertView.setTag(holder);
            } else {
                // Just retrieve the holder from the tag.
                holder = (ViewHolder)convertView.getTag();
            }

            Announcement item = getItem(position);

            // Populate views.
            holder.title.setText(item.toString());
            holder.subtitle.setText(Format.localDate(item.startDate));
            // Any type containing ALERT, for example "SYSTEM_ALERT", gets the alert icon; every
            // other type gets the info icon.
            if (item.type.contains("ALERT"))
            {
                holder.icon.setImageResource(R.drawable.ic_stat_alert);
            }
            else
            {
                holder.icon.setImageResource(R.drawable.ic_stat_info);
            }
            return convertView;
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_announcement,container,false);
        ListView lv = view.findViewById(R.id.ListView1);
        ListAdapter adapter;

        // Mark every listed announcement as read.
        ArrayList<Announcement> announcements=Announcement.findActive();
        // Only unread entries are saved, so already-read ones cause no write; the flag is set on
        // the same objects the adapter later displays.
        for(Announcement a : announcements){
            if(!a.read){
                a.read=true;
                a.save();
            }
        }

                // The adapter keeps this list, so the rows show the announcements that were just
                // marked.
                adapter = new AnnouncementAdapter(getActivity(),announcements);
                lv.setAdapter(adapter);


        return view;
    }
}
