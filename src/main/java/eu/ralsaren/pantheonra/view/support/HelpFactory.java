package eu.ralsaren.pantheonra.view.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.util.ViewUtil;

/**
 * Base for help launchers. Subclasses decide how a resource id or token maps to the URL opened by
 * startHelp.
 */
public abstract class HelpFactory {

    protected User user;

    public HelpFactory(User user) {
        this.user = user;
    }

    public void startHelp(String helpUrl, Context ctx) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));

        // Without a matching activity, startActivity would throw, so the user is shown a toast
        // instead.
        if (browserIntent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(browserIntent);
        } else {
            ViewUtil.toast(R.string.toast_help_no_browser);
        }
    }

    public abstract String getHelpUrl(int resourceId);

    public abstract String getHelpUrl(String helpToken);
}
