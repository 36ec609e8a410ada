/*
 * Wraps a single nullable Long inventory id in a plain event object.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

public class InventoryCreatedEvent {
	public Long inventory_id;

	public InventoryCreatedEvent(Long inventory_id) {
		this.inventory_id = inventory_id;
	}
}
