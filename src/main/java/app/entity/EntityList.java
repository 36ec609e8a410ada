/*
 * Typed ArrayList of entities, filled by query helpers through addEntity.
 */
package app.entity;

import java.util.ArrayList;

public class EntityList<Ent extends Entity> extends ArrayList<Ent> {

	public void addEntity(Entity entity) {
		this.add((Ent) entity);
	}
}
