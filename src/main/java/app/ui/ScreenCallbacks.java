package app.ui;

/**
 * Provides methods to react to user's decisions.
 */
public interface ScreenCallbacks {

    /**
     * Notifies that the user has performed some action successfully.
     */
    void onConfirm();

    /**
     * Notifies that the action was cancelled.
     */
    void onCancel();
}
