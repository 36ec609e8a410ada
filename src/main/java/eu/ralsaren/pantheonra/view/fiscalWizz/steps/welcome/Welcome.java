/*
 * Inflates the fiscal wizard's welcome screen and wires up its two controls. The help link builds
 * an ACTION_VIEW intent from a URL held in string resources. The close button hands closing to the
 * host activity when that activity implements IcloseableActivity, so the host can confirm first.
 * Any other host is finished at once.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.welcome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;

public class Welcome extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_welcome, container, false);

        View btnInfo = rootView.findViewById(R.id.fiscallwizz_help_link);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.fiscalwizz_backoffice_url);
                // ACTION_VIEW with a parsed URI leaves it to the system to pick an app that can
                // open the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof IcloseableActivity) {
                    ((IcloseableActivity) activity).confirmAndClose();
                } else {
                    activity.finish();
                }
            }
        });

        return rootView;
    }
}
