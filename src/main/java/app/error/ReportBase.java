package app.error;

import android.app.Application;

/**
 * Holds the process's Application object. PantheonRAApplication attaches itself from its instance
 * initializer, so the object is known before the framework calls onCreate().
 */
public class ReportBase {

    private static Application application;

    public static void attach(Application app) {
        application = app;
    }

    /**
     * The attached Application, or null before attach() ran.
     */
    public static Application getApplication() {
        return application;
    }
}
