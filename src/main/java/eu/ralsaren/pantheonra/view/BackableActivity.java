/*
 * Base activity for screens with an Up button and an optional help menu item. onCreate turns on
 * home-as-up and reads the HELP extra, which setHelpURL expands into a full URL through
 * HelpFactory. onCreateOptionsMenu adds the help item only when that URL is set, then may replace
 * the action bar title with an auto-resizing custom view depending on title length, menu size,
 * phone or tablet, and orientation. Up navigation picks between onBackPressed, NavUtils, an
 * explicit parent class, or finish.
 */
package eu.ralsaren.pantheonra.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.view.AutoResizeTextView;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

public abstract class BackableActivity extends AppCompatActivity implements IbackableView, IhelpView {
    public static final String HELP = "helpURL";

    /**
     * Used only when Up is pressed and neither override nor NavUtils applies.
     */
    private Class parentActivity = null;
    private TextView help;
    private String helpURL;
    private Space space;
    private HelpFactory helpFactory = AppSettings.getFiscalService();

    /**
     * When true, Up behaves exactly like the back button and the other Up branches are skipped.
     */
    private Boolean overrideBackPressed = false;


    public BackableActivity()
    {
        // apply the language configuration
        LanguageUtil.updateConfig(BackableActivity.this);
    }


    public void setParentActivity(Class parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void setOverrideBackPressed(boolean overrideBackPressed) {
        this.overrideBackPressed = overrideBackPressed;
    }

    @Override
    public void setHelpURL(String helpURL) {
        // onCreate passes getStringExtra(HELP), which is null when the extra is absent; the guard
        // keeps any URL set earlier instead of clearing it.
        if (helpURL != null) {
            //helpURL contains the last part of the url, we assemble the rest here
            this.helpURL = helpFactory.getHelpUrl(helpURL);
        }
    }
    @Override
    public void setHelpURL(int resourceId) {
        // Unlike the String overload there is no guard, so each call replaces the current URL.
        this.helpURL = helpFactory.getHelpUrl(resourceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }
        // This runs before the options menu is built, so a help URL passed in the intent makes the
        // help item appear.
        setHelpURL(getIntent().getStringExtra(HELP));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (helpURL != null){
            // 22 is the id of the help menu item
            menu.add(0, 22, 9, R.string.menu_help)
                    .setIcon(R.drawable.ic_help_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The help item is added before this point, so it counts toward menu.size() in
        // setResponsiveActionBar.
        super.onCreateOptionsMenu(menu);
        setResponsiveActionBar(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Must stay equal to the item id used in onCreateOptionsMenu.
        case 22:
            //open help
            helpFactory.startHelp(helpURL, this);
            return true;

        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            if(overrideBackPressed){
                onBackPressed();
            }
            else if (!isPhone() && getParent() != null) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                if (parentActivity != null) {
                    // try with the defined one
                    Intent intent = new Intent(this, parentActivity);
                    // CLEAR_TOP reuses an existing parent instance in the task and drops the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else {
                    // if all else fails, just go back
                    finish();
                }
            }
            // Runs after each of the Up branches so the soft keyboard stays hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public boolean isPhone() {
        // Phone is the case where the tablet boolean resource is false.
        return !getResources().getBoolean(R.bool.tablet);
    }

    public boolean isPortrait() { return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;}

    private void setResponsiveActionBar(Menu mMenuOptions) {
        ActionBar ab = getSupportActionBar();
        if (ab != null && ab.getTitle() != null) {
            String abs_title = (String) ab.getTitle();

            // For example, a phone in portrait with title "Settings" (8 chars) and 3 items meets
            // the first clause and gets a custom title. "Home" (4 chars) with 3 items fails all
            // three clauses. Any device with 4 or more items and a title longer than 4 chars
            // matches the last one.
            if ((isPhone()
                   && isPortrait()
                   && ((abs_title.length() >= 5 && mMenuOptions.size() > 2)
                           || (abs_title.length() > 12 && mMenuOptions.size() != 0)))
                || (isPhone()
                   && !isPortrait()
                   && (abs_title.length() > 12 && mMenuOptions.size() > 2))
                || (mMenuOptions.size() >= 4
                   && abs_title.length() > 4)){
                setResponsiveTitle(abs_title, ab, true);
            }
        }
    }

    /**
     * The plain text view is set first; on tablets or in landscape it is replaced by the
     * action_bar_w_logo layout, whose title view is found through the activity once attached. That
     * layout gets uppercased text rather than setAllCaps.
     */
    public void setResponsiveTitle(String abs_title, ActionBar ab, boolean shouldUppercase) {
        AutoResizeTextView tv = new AutoResizeTextView(this);
        tv.setText(abs_title);
        if(shouldUppercase) tv.setAllCaps(true);
        // setDisplayOptions with a single flag clears all others, including home-as-up and logo,
        // which is why both are turned back on at the end.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(tv);
        if(!isPortrait() || !isPhone()){
            ab.setCustomView(R.layout.action_bar_w_logo);
            AutoResizeTextView textView = (AutoResizeTextView) findViewById(R.id.title_action_bar);
            if(shouldUppercase) textView.setText(abs_title.toUpperCase());
            else textView.setText(abs_title);
        }
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Same steps as the String overload, with the text read from a resource and always uppercased.
     */
    public void setResponsiveTitle(int StringId, ActionBar ab) {
        boolean shouldUppercase = true;
        AutoResizeTextView tv = new AutoResizeTextView(this);
        tv.setText(getString(StringId));
        if(shouldUppercase) tv.setAllCaps(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(tv);
        if(!isPortrait() || !isPhone()){
            ab.setCustomView(R.layout.action_bar_w_logo);
            AutoResizeTextView textView = (AutoResizeTextView) findViewById(R.id.title_action_bar);
            if(shouldUppercase) textView.setText(getString(StringId).toUpperCase());
            else textView.setText(getString(StringId));
        }
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }
}
