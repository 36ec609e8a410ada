/*
 * Shows the help screen with two buttons. One opens the user-guide address from resources in
 * whatever app handles ACTION_VIEW. The other goes back through the host's navigateBack when the
 * host is a HostActivity, and finishes any other host activity outright.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.host.HostActivity;

import eu.ralsaren.pantheonra.R;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_help, container, false);

        view.findViewById(R.id.button_reference).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String support = getString(R.string.url_user_guide);

                // ACTION_VIEW with a parsed Uri lets the system pick the viewer; startActivity
                // throws ActivityNotFoundException if none is installed.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(support));
                startActivity(browser);
            }
        });

        view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                // Only a HostActivity host gets in-app back navigation; any other activity is
                // closed.
                if (activity instanceof HostActivity) {
                    ((HostActivity) activity).navigateBack();
                } else {
                    activity.finish();
                }
            }
        });

        return view;
    }
}
