/*
 * ArrayList of entities whose helpers take a plain Entity and cast it to the element type, so
 * callers holding base-class references can add or remove items.
 */
package eu.ralsaren.pantheonra.entity;

import java.util.ArrayList;

public class EntityList<Ent extends Entity> extends ArrayList<Ent> {
    private static final long serialVersionUID = -6838583640761634152L;

    public EntityList() {
    }

    @SuppressWarnings("unchecked")
    public void addEntity(Entity pcEntity) {
        // The cast is unchecked and erased, so a wrong type is not caught here but only where the
        // element is later read as Ent.
        Ent e = (Ent) pcEntity;
        this.add(e);
    }

    @SuppressWarnings("unchecked")
    public void removeEntity(Entity pcEntity) {
        Ent e = (Ent) pcEntity;
        this.remove(e);
    }

    public void removeEntity(final int pcPosition) {
        // Removes by position, not by equality.
        this.remove(pcPosition);
    }

}
