/*
 * Contract the host activity fulfils: supply the edited invoice, add and remove items.
 */
package app.invoice;

import app.entity.Invoice3;
import app.entity.MoveItemEntity;

public interface InvoiceHost {
    Invoice3 getInvoice();
    void addItem(MoveItemEntity pickedItem);
    void removeItem(MoveItemEntity o);
}
