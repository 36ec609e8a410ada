/*
 * Base for activities that share action-bar setup, an optional help menu entry and home-button
 * navigation. A help URL comes from the "helpURL" intent extra in onCreate or from setHelpUrl, and
 * is resolved through the HelpFactory from AppSettings. Once a URL is set, onCreateOptionsMenu
 * adds a help item that onOptionsItemSelected opens through the same service. After the menu is
 * built, setTitleIfNeeded may replace the plain title with an auto-resizing custom view, depending
 * on screen size, orientation, title length and menu size. The home button goes back, starts
 * helpTarget, finishes, or navigates up, depending on helpVisible, screen size and whether there
 * is a parent activity.
 */
package app.ui2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.LanguageUtil;
import app.navigation.Navigator;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.util.view.AutoResizeTextView;

/**
 * Subclasses that override onCreate or onCreateOptionsMenu must call super, or the help URL extra
 * and the help item are not handled.
 */
public abstract class BaseActivity extends AppCompatActivity implements HelpUrlTarget {

    /**
     * When true, the home button acts like back.
     */
    private Boolean helpVisible;
    private HelpFactory services;
    private String helpUrl;
    /**
     * If set, the home button starts this activity with CLEAR_TOP; if null, the home button
     * finishes this activity instead.
     */
    private Class helpTarget = null;

    public BaseActivity() {
        super();
        // Runs during construction, before onCreate.
        services = AppSettings.getFiscalService();
        helpVisible = false;
        LanguageUtil.updateConfig(this);
    }

    /**
     * @return true unless the small-screen resource flag is set.
     */
    public boolean isLargeScreen() {
        return !getResources().getBoolean(R.bool.smallScreen);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Replaces the URL only when one is already set; while helpUrl is null this call does nothing.
     */
    public void setHelpUrlId(int urlId) {
        if (helpUrl != null) {
            helpUrl = services.getHelpUrl(urlId);
        }
    }

    public void setHelpVisible(boolean helpVisible) {
        this.helpVisible = helpVisible;
    }

    public void setHelpTarget(Class helpTarget) {
        this.helpTarget = helpTarget;
    }

    public void setActionBarTitleRes(int text, ActionBar actionBar) {

        TextView textView = new AutoResizeTextView(this);
        textView.setText(getString(text));
        textView.setAllCaps(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);

        // On landscape or small screens, the custom view set above is replaced by the auto-sized
        // layout, and its title view is looked up through the activity's view tree.
        if (!isPortrait() || !isLargeScreen()) {
            actionBar.setCustomView(R.layout.partial_actionbar_autosized_textview);
            TextView tv = (AutoResizeTextView) findViewById(R.id.actionbar_title);
            // Uppercases the string itself instead of calling setAllCaps.
            tv.setText(getString(text).toUpperCase());
        }

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void setActionBarTitle(
            String text,
            ActionBar actionBar,
            boolean uppercase) {

        TextView textView = new AutoResizeTextView(this);
        textView.setText(text);

        if (uppercase) {
            textView.setAllCaps(true);
        }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);

        // Same switch as in setActionBarTitleRes; the uppercase flag applies to whichever view
        // ends up shown.
        if (!isPortrait() || !isLargeScreen()) {
            actionBar.setCustomView(R.layout.partial_actionbar_autosized_textview);
            AutoResizeTextView tv = findViewById(R.id.actionbar_title);
            if (uppercase) {
                tv.setText(text.toUpperCase());
            } else {
                tv.setText(text);
            }
        }

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Take the help URL from the launching intent
        String sHelpUrl = getIntent().getStringExtra("helpURL");
        // setHelpUrl ignores null, so without the extra helpUrl stays null and no help item is
        // added.
        setHelpUrl(sHelpUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 22 is the id onOptionsItemSelected matches to open help.
        if (helpUrl != null) {
            menu.add(0, 22, 9, R.string.menu_help_info)
                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu);

        // Runs after the help item and super's items are added, so menu.size() counts them.
        setTitleIfNeeded(menu);

        return true;
    }

    private void setTitleIfNeeded(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                String title = (String) actionBar.getTitle();
                // A title is replaced in three cases. On a large portrait screen it needs at least
                // 5 characters with more than 2 items, or more than 12 characters with any items.
                // On a large landscape screen it needs more than 12 characters with more than 2
                // items. On any screen it needs at least 4 items with more than 4 characters. For
                // example, a 10-character title with 3 items on a large landscape screen stays as
                // it is.
                if ((isLargeScreen() && isPortrait() && (title.length() >= 5 && menu.size() > 2 || title.length() > 12 && menu.size() != 0)) ||
                        (isLargeScreen() && !isPortrait() && title.length() > 12 && menu.size() > 2) ||
                        (menu.size() >= 4 && title.length() > 4)) {
                    setActionBarTitle(title, actionBar, true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {

            // Opens help with the resolved URL; this item exists only when helpUrl was non-null
            // while the menu was built.
            case 22:
                services.startHelp(helpUrl, this);
                break;

            case android.R.id.home:

                // helpVisible is checked first, so it overrides the screen-size and parent checks.
                if (helpVisible) {
                    onBackPressed();
                } else if (isLargeScreen() || getParent() == null) {
                    if (helpTarget != null) {
                        intent = new Intent(this, helpTarget);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                } else {
                    Navigator.navigateUp(this);
                }

                // Runs after every home branch and sets the window's soft input mode to always
                // hidden.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
     public void setHelpUrl(String helpUrl) {
        // A null argument keeps the previous URL unchanged.
        if (helpUrl != null) {
            this.helpUrl = services.getHelpUrl(helpUrl);
        }
    }
}
