/*
 * Implements the command interface with an execute method that does no work and never calls the
 * responder.
 */
package eu.ralsaren.pantheonra.view.order.command;

import eu.ralsaren.pantheonra.command.Icommand;
import eu.ralsaren.pantheonra.command.IcommandResponder;
import app.model.Entity;

public class MakeInvoiceCmd implements Icommand {

    @Override
    public void execute(IcommandResponder responder, Entity model) {


    }
}
