/*
 * Contract for an activity that confirms with the user and then closes.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

public interface IcloseableActivity {
    public void confirmAndClose();
}
