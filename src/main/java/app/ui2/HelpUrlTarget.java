/*
 * Declares setHelpUrl; BaseActivity and HelpFragment implement it to receive help URLs.
 */
package app.ui2;

public interface HelpUrlTarget {

    public void setHelpUrl(String url);
}
