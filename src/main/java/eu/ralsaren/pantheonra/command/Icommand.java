/*
 * Command run with a responder to report to and an entity model.
 */
package eu.ralsaren.pantheonra.command;

import app.model.Entity;

public interface Icommand {
    void execute(IcommandResponder responder, Entity model);
}
