/*
 * ArrayList of entities whose addEntity adds any Entity through an unchecked cast.
 */
package app.model;

import java.util.ArrayList;

public class EntityList<Ent extends Entity> extends ArrayList<Ent> {

    public void addEntity(Entity entity) {
        super.add((Ent) entity);
    }
}
