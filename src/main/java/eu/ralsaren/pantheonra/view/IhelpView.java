/*
 * Accepts a help page as a URL fragment or string resource id.
 */
package eu.ralsaren.pantheonra.view;

public interface IhelpView {
    void setHelpURL(String helpURL);
    void setHelpURL(int resourceId);
}
