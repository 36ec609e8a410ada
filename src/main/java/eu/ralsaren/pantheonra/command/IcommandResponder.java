/*
 * Callback that receives a CommandResult on failure or on success.
 */
package eu.ralsaren.pantheonra.command;

public interface IcommandResponder {
    void onCommandFault(CommandResult result);

    void onCommandSuccess(CommandResult result);
}
