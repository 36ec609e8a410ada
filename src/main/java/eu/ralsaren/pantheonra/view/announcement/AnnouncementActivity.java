/*
 * Opens the announcement screen, whose only setup is inflating a container layout; launch is the
 * static entry point for showing it.
 */
package eu.ralsaren.pantheonra.view.announcement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

import app.ui2.BaseActivity;

public class AnnouncementActivity extends BaseActivity {

    public static boolean launch(Context context) {
        // REORDER_TO_FRONT brings an already running instance of this screen forward instead of
        // stacking another copy.
        context.startActivity(new Intent(context.getApplicationContext(), AnnouncementActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
    }
}
