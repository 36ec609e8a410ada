/*
 * Fragment base that, in onStart, adds a help icon to the view's button_panel when a help URL is
 * set; tapping it opens that URL through the HelpFactory from AppSettings. setHelpUrl stores the
 * URL already resolved by that service. applyNavigationBarPadding is a separate helper that sets a
 * view's bottom padding to the system navigation bar height on API 35 and above.
 */
package app.ui2;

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

import app.config.AppSettings;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.R;

public class HelpFragment extends Fragment implements HelpUrlTarget {

    private HelpFactory services;
    private String helpUrl;
    private TextView helpButton;
    /**
     * Sits before the help button in the panel; it is created along with each new button.
     */
    private Space spacer;

    public HelpFragment() {
        services = AppSettings.getFiscalService();
    }

    @Override
    public void onStart() {

        super.onStart();
        ViewGroup buttonPanel = null;
        if (getView() != null) {
            buttonPanel = (ViewGroup) getView().findViewById(R.id.button_panel);
        }

        // The button is added only when the current panel does not already hold it, so repeated
        // onStart calls do not add a second button. setHelpUrl must run before onStart for the
        // button to appear.
        if (buttonPanel != null && helpUrl != null
                && (helpButton == null || helpButton.getParent() != buttonPanel)) {

            helpButton = new TextView(getActivity());
            Drawable helpIcon = ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_info_outline_gray_24dp);
            helpButton.setCompoundDrawablesWithIntrinsicBounds(helpIcon, null, null, null);
            spacer = new Space(getActivity());
            // With zero size and weight 100, the spacer takes the free space of a LinearLayout
            // panel and pushes the button to the end.
            LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(0, 0);
            buttonPanelParams.weight = 100;
            spacer.setLayoutParams(buttonPanelParams);
            buttonPanel.addView(spacer);
            buttonPanel.addView(helpButton);
            // The listener reads helpUrl when the button is clicked, so a later setHelpUrl changes
            // the target without adding a new button.
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    services.startHelp(helpUrl, getActivity());
                }
            });
        }
    }

    @Override
    public void setHelpUrl(String helpUrl) {
        // Passes the raw value, including null, straight to getHelpUrl and keeps the resolved
        // result.
        this.helpUrl = services.getHelpUrl(helpUrl);
    }

    public void applyNavigationBarPadding(View content) {

        // On API 35 and above, pad the bottom by the navigation bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && content != null) {
            // Get the system navigation bar height
            int navigationBarHeightResId = getResources().getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android"
            );

            // Stays 0 when the system dimension is not found, and that 0 still replaces any
            // existing bottom padding.
            int dynamicBottomPadding = 0;
            if (navigationBarHeightResId > 0) {
                dynamicBottomPadding = getResources().getDimensionPixelSize(navigationBarHeightResId);
            }

            if (content instanceof ScrollView) {
                // Pad the first child of the ScrollView
            View scrollViewContent = ((ScrollView) content).getChildAt(0);
            if (scrollViewContent != null) {
                    // Sets the bottom padding instead of adding to it, so repeated calls do not
                    // grow it; left, top and right padding are kept. A ScrollView with no child is
                    // left unchanged.
                    scrollViewContent.setPadding(
                            scrollViewContent.getPaddingLeft(),
                            scrollViewContent.getPaddingTop(),
                            scrollViewContent.getPaddingRight(),
                            dynamicBottomPadding
                    );
                }
            } else {
                // Otherwise pad the content view itself
                content.setPadding(
                        content.getPaddingLeft(),
                        content.getPaddingTop(),
                        content.getPaddingRight(),
                        dynamicBottomPadding
                );
            }
        }
    }
}
