package eu.ralsaren.pantheonra.view.warehouse.inventory;

/**
 * Sent when an InventoryItem was updated.
 */
public class InventoryItemUpdatedEvent {
}
