/*
 * Implemented by BackableActivity, which starts the given class on Up navigation.
 */
package eu.ralsaren.pantheonra.view;

public interface IbackableView {
    void setParentActivity(Class parentActivity);
}
