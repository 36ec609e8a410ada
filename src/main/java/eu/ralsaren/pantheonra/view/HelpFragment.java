package eu.ralsaren.pantheonra.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

/**
 * Fragment that adds a clickable help icon to the view with id header, once a help URL is set.
 */
@SuppressLint("ValidFragment")
public class HelpFragment extends Fragment implements IhelpView {

    private TextView help;
    private String helpURL;
    private Space space;
    private HelpFactory helpFactory = AppSettings.getFiscalService();

    public HelpFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();

        ViewGroup header = null;
        if (getView() != null) {
            header = (ViewGroup) getView().findViewById(R.id.header);
        }
        // The icon is added only when the current header does not already hold it, so repeated
        // onStart calls do not add a second icon. The URL must be set before the fragment starts.
        if (header != null
                && helpURL != null
                && (help == null || help.getParent() != header)) {
            help = new TextView(getActivity());
            Drawable img = ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_help_white);
            help.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            //fix it to render on tab
            space = new Space(getActivity());
            // When header is a horizontal LinearLayout, zero width with weight 100 lets the space
            // take the free width, so the icon sits at the end.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0,
                    0);
            lp.weight = 100;
            space.setLayoutParams(lp);
            header.addView(space);
            header.addView(help);

            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    helpFactory.startHelp(helpURL, getActivity());
                }
            });
        }
    }

    public String getHelpURL() {
        return helpURL;
    }

    @Override
    public void setHelpURL(String helpURL) {
        //helpURL contains the last part of the url, we assemble the rest here
        this.helpURL = helpFactory.getHelpUrl(helpURL);
    }

    @Override
    public void setHelpURL(int resourceId){
        this.helpURL = helpFactory.getHelpUrl(resourceId);
    }



    /**
     * Applies bottom system bar padding (navigation bar height) to a scrollable view.
     * Only applies padding for Android 15+ (API 35+), where edge-to-edge is enforced.
     * Leaves the top padding untouched to preserve the toolbar spacing.
     *
     * @param rootView The ScrollView or root view that should scroll above the navigation bar
     */
    public void applyBottomSystemPadding(View rootView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && rootView != null) {
            int navBarHeight = 0;
            // If the system dimension is not found, the id is 0 and the bottom padding becomes 0.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            // Handle ScrollView by applying padding to its child
            if (rootView instanceof ScrollView) {
                View child = ((ScrollView) rootView).getChildAt(0);
                if (child != null) {
                    child.setPadding(
                        child.getPaddingLeft(),
                        child.getPaddingTop(),
                        child.getPaddingRight(),
                        navBarHeight
                    );
                }
            } else {
                // For other views, apply padding directly
                rootView.setPadding(
                    rootView.getPaddingLeft(),
                    rootView.getPaddingTop(),
                    rootView.getPaddingRight(),
                    navBarHeight
                );
            }
        }
    }
}
