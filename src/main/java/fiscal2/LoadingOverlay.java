package fiscal2;

/**
 * Process-wide flag for a running certificate load: ConfigActivity shows it when it starts the
 * certificate download, FiscalPanel resets it when the certificate status is read again. The
 * progress itself is shown by the task's own progress dialog.
 */
public class LoadingOverlay {

    private static volatile boolean showing = false;

    public static void show() {
        showing = true;
    }

    public static void reset() {
        showing = false;
    }

    public static boolean isShowing() {
        return showing;
    }
}
