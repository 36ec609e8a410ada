package eu.ralsaren.pantheonra.view;

import eu.ralsaren.pantheonra.entity.Entity;

/**
 * Iface for listening to events concerning specific entity item
 */
public interface IItemListener {
    /**
     * Regular Item changed event
     *
     * @param item changed {@link Entity} item
     */
    void itemChanged(Entity item);
}
