/*
 * Contract for checking a view's validity, both overall and for the current step.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

public interface IvalidatableView {
    public boolean isValid();
    public boolean isValidStep();
}
