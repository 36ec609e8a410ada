package app.ui;

/**
 * Provides a standard method to configure the Help contents to Activities.
 */
public interface HelpUrlAware {

    /**
     * The URL of the contents to help the user within the current screen.
     * @param url URL of the help contents
     */
    void setHelpUrl(String url);
}
