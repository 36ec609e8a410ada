/*
 * Contract for a view that saves its current state.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

public interface IpersistableView {
    public void persist();
}
