/*
 * Base for help launchers: subclasses map a resource id or a token to a URL, and startHelp opens
 * that URL through an ACTION_VIEW intent.
 */
package eu.ralsaren.pantheonra.view.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.model.UserEntity;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.R;

public abstract class HelpFactory {

    protected UserEntity user;

    public HelpFactory(UserEntity user) {
        this.user = user;
    }

    public void startHelp(String helpUrl, Context ctx) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));

        // resolveActivity returns null when no installed app handles the URI, so the toast
        // replaces a startActivity call that would otherwise throw.
        if (browserIntent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(browserIntent);
        } else {
            ViewHelper.showShortToast(R.string.toast_help_no_browser);
        }
    }

    public abstract String getHelpUrl(int resourceId);

    public abstract String getHelpUrl(String helpToken);
}
