/*
 * Declares one no-argument refresh method for implementers to provide.
 */
package app.ui2;

public interface Refreshable {

    public void refresh();
}
