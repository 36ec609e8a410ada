package app.navigation;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.NavUtils;

/**
 * Up navigation for screens without a help target: goes to the parent activity declared in the
 * manifest (reusing it when it is already in the task), or just closes the screen when none is
 * declared.
 */
public final class Navigator {

    private Navigator() {
    }

    public static void navigateUp(Activity activity) {
        Intent upIntent = NavUtils.getParentActivityName(activity) != null
                ? NavUtils.getParentActivityIntent(activity) : null;
        if (upIntent != null) {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(activity, upIntent);
        } else {
            activity.finish();
        }
    }
}
