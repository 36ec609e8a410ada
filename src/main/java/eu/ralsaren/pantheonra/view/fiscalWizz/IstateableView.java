/*
 * Step navigation contract: move between steps, jump by step code, and report the current
 * position.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

public interface IstateableView {
    public void movePrev();
    public void moveNext();
    public void moveLast();
    public void moveFirst();
    public boolean isFinished();
    public boolean isStarting();
    public void moveTo(int stepCode);
}
