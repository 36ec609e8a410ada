/*
 * Single entry point for running a command by type: CommandFactory creates a fresh Icommand on
 * each call, and that command runs with the given responder and model. Creation errors are only
 * printed, so the responder then hears nothing.
 */
package eu.ralsaren.pantheonra.command;

import app.model.Entity;

public class Command {
    private static Command _instance;

    private Command() {
    }

    public static Command getInstance() {
        if (_instance == null) {
            _instance = new Command();
        }

        return _instance;
    }

    public void execute(CommandType command, IcommandResponder responder, Entity model) {
        try {
            CommandFactory.getInstance().getCommand(command).execute(responder, model);
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }

    }
}
