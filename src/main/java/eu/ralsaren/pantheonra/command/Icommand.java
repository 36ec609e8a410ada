package eu.ralsaren.pantheonra.command;

import eu.ralsaren.pantheonra.entity.Entity;

/**
 * Implementations need an accessible no-argument constructor, since CommandFactory creates them
 * reflectively.
 */
public interface Icommand {
    void execute(IcommandResponder responder, Entity model);
}
