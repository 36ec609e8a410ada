package eu.ralsaren.pantheonra.view;

/**
 * Interface to achieve the view's logic that depends on its state (additional information containing in (GET) URL)
 */
public interface IStatefullView {

    /**
     * Method to take an action depending on the view's state (additional information containing in (GET) URL))
     * @param action string
     */
    void gotoState(String action);
}
