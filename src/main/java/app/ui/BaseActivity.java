package app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppSettings;

import error.LocaleManager;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.util.view.AutoResizeTextView;

import help.HelpLinks;

import navigation.NavigationHelper;

/**
 * Basic class with common features for all Activities.
 * It establishes the help item in the options menu,
 * applies the title to the action bar and
 * manages the home action (back action to the
 * parent Activity). 
 */
public abstract class BaseActivity extends AppCompatActivity implements HelpUrlAware {

    private String helpUrl;
    private Class parentClass = null;
    private HelpLinks helper = AppSettings.getInstance();
    private Boolean backPressEnabled = false;

    public BaseActivity() {
        // This runs during construction, so the locale is applied before onCreate and any resource
        // lookup in this class.
        LocaleManager.applyLocale(this);
    }


    /**
     * Apply the title to the action bar as a custom view if the room in the action bar is small,
     * depending on the orientation and on the size of the menu.
     * @param menu options menu where the title will be displayed.
     */
    private void applyActionBarTitle(Menu menu) {
        ActionBar actionBar = getSupportActionBar();

        // The title is cast to String, so any other non-null type would throw ClassCastException.
        if (actionBar != null && actionBar.m()!=null) {
            String title = (String) actionBar.m();
            // && binds tighter than ||, so this is three alternatives. For example, a 5-character
            // title with 3 menu items on a tablet in portrait qualifies, and any title over 4
            // characters qualifies once the menu holds 4 items.
            if (isTablet() && isPortrait() && ((title.length()>= 5 && menu.size() > 2)||((title.length()> 12 && menu.size() != 0))) || (isTablet() && !isPortrait()) && (title.length()>12 && menu.size() > 2)|| (menu.size()>=4 && title.length()>4)) {
                setupTitleText(title, actionBar, true);
            }
        }
    }

    /**
     * Method that checks the {@code tablet} boolean resource.
     *
     * @return true if the {@code tablet} boolean resource is false.
     */
    public boolean isTablet() {
        Resources res = getResources();
        boolean tablet = res.getBoolean(R.bool.tablet);
        return !tablet;
    }

    /**
     * Method that check if the device is in portrait mode or not.
     *
     * @return true if the device is in portrait mode and false if it is landscape.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Sets the resource for the help contents when a help URL is already set.
     * It allows to use directly a resource ID.
     * @param resource ID of the help contents URL
     */
    public void setHelpUrlRes(int resource) {
        // The resource is used only when a URL is already set, for example from the intent extra.
        // Otherwise the call does nothing.
        if (helpUrl != null) {
            helpUrl = helper.getHelpUrl(resource);
        }
    }

    /**
     * Set whether the home button acts as the back button.
     *
     * @param enabled true if the home button must perform the back action.
     */
    public void setBackPressEnabled(boolean enabled) { backPressEnabled = enabled; }


    /**
     * Set the parent class redirection so whenever the back arrow is pressed, this allows to
     * redirect directly to a specified Activity.
     * @param c Class bearing the Activity to which the back action must go.
     */
    public void setParentClass(Class c) {
        parentClass = c;
    }

    /**
     * Method that establishes the title of the activity.
     *
     * @param titleResource  id of the title to be applied to the action bar.
     * @param actionBar bar of options.
     */
    public void setupTitleResource(int titleResource, ActionBar actionBar){
        TextView titleView = new AutoResizeTextView(this);
        titleView.setText(getString(titleResource));
        titleView.setAllCaps(true);
        actionBar.y(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(titleView);
        // In this branch the text is also written to the view with ID title_action_bar,
        // upper-cased by hand. The cast requires that view to be an AutoResizeTextView.
        if(!isPortrait() || !isTablet()){
            actionBar.u(R.layout.action_bar_w_logo);
            TextView titleViewLandscape = (AutoResizeTextView) findViewById(R.id.title_action_bar);
            titleViewLandscape.setText((getString(titleResource).toUpperCase()));
        }
        actionBar.A(true);
        actionBar.x(true);
    }

    /**
     * Method that establishes the title name of the activity.
     *
     * @param titleName  name to be displayed in actionbar.
     * @param actionBar bar of options.
     * @param isAll If we have to put or not the text in caps
     */
    public void setupTitleText(String titleName, ActionBar actionBar, boolean isAll){

        TextView titleView = new AutoResizeTextView(this);
        titleView.setText(titleName);
        if(isAll) {
            titleView.setAllCaps(true);
        }
        actionBar.y(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(titleView);
        if(!isPortrait() || !isTablet()){
            actionBar.u(R.layout.action_bar_w_logo);
            AutoResizeTextView titleViewLandscape = (AutoResizeTextView) findViewById(R.id.title_action_bar);
            if (isAll ) {
                // String.toUpperCase() uses the default locale, not the view's caps
                // transformation.
                titleViewLandscape.setText((titleName.toUpperCase()));
            }else{
                titleViewLandscape.setText(titleName);
            }
        }
        actionBar.A(true);
        actionBar.x(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.x(true);
            actionBar.A(true);
            actionBar.z(true);
        }

        // The extra may be absent. setHelpUrl ignores null, so helpUrl stays null and no help item
        // is added.
        String url = getIntent().getStringExtra("helpURL");
        setHelpUrl(url);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ID 22 is matched in onOptionsItemSelected. The item is only added when a help URL was
        // resolved.
        if (helpUrl != null) {
            menu.add(0, 22, 9, R.string.menu_help)
                    .setIcon(R.drawable.ic_help_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // applyActionBarTitle runs after the help item is added, so menu.size() counts it.
        super.onCreateOptionsMenu(menu);

        applyActionBarTitle(menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 22) {
            helper.showHelp(helpUrl, this);
            return true;
        } else if (itemId == android.R.id.home) {
            // Branches are tried in order, so backPressEnabled takes precedence over parentClass,
            // and finish() is the last resort.
            if(backPressEnabled) {
                onBackPressed();
            } else if (!isTablet() && getParent() != null) {
                NavigationHelper.navigateUp(this);
            } else if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                // This clears the activities above an existing instance of parentClass in the
                // task, so going back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
            // The keyboard is kept hidden after every home action, including finish().
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setHelpUrl(String helpUrl) {
        // A null URL is ignored and any previously resolved helpUrl is kept.
        if (helpUrl != null) {
            this.helpUrl = helper.resolveHelpUrl(helpUrl);
        }
    }


}
