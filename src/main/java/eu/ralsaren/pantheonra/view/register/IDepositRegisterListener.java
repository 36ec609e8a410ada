package eu.ralsaren.pantheonra.view.register;

/**
 * UI implements this to support CashDepositRegisterTask
 *
 */
public interface IDepositRegisterListener {

    /**
     * Indicate for the fragment that things are completed now
     */
    void onPostExecute(DepositBag bag);

    /**
     * This is for UI to show dialog and indicate some progress
     * @param progressMessage message describing the current step
     */
    void updateProgress(String progressMessage);
    
}
