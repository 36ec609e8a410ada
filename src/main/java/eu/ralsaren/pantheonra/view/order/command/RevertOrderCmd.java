/*
 * Reverses delivered quantities for an invoice. For each invoice item it follows the order item
 * link, subtracts the invoiced quantity from the order item's delivered quantity, floors the
 * result at zero and saves it. It then reports success or fault to the responder, with the count
 * of items processed.
 */
package eu.ralsaren.pantheonra.view.order.command;

import app.money.Money;
import eu.ralsaren.pantheonra.command.CommandResult;
import eu.ralsaren.pantheonra.command.CommandType;
import eu.ralsaren.pantheonra.command.Icommand;
import eu.ralsaren.pantheonra.command.IcommandResponder;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.OrderItem;
import app.model.OrderItemLink;

public class RevertOrderCmd implements Icommand{
    private static String LOG = "RevertOrderCmd";

    @Override
    public void execute(IcommandResponder responder, Entity model) {
        int updated =0;
        // The model must be an Invoice2; any other entity type throws ClassCastException here.
        Invoice2 _m = (Invoice2)model;
        for(InvoiceItem invoiceItem: _m.getItems()) {
            OrderItemLink link = OrderItemLink.findByInvoiceItemId(invoiceItem.rowId);
            OrderItem orderItem = link != null ? OrderItem.findById(link.orderItemId) : null;
            // Items with no link, no matching order item or a null delivered quantity are skipped
            // without saving.
            if(orderItem != null && orderItem.quantityDelivered != null) {
                orderItem.quantityDelivered = orderItem.quantityDelivered.subtract(invoiceItem.quantity);
                // Example: delivered 3 and invoiced 5 gives -2, which is stored as zero.
                if(orderItem.quantityDelivered.lessThan(Money.ZERO)){
                    orderItem.quantityDelivered = Money.ZERO;
                }
                orderItem.saveInTransaction();
            }
            // The counter grows for every invoice item, skipped or not, so the fault branch runs
            // only when the invoice has no items.
            updated ++;
        }
        // A null responder means the updates still happen but nothing is reported.
        if(responder !=null) {
            if (updated != 0) {
                responder.onCommandSuccess(new CommandResult(CommandType.REVERT_INVOICE, true, updated));
            } else {
                responder.onCommandFault(new CommandResult(CommandType.REVERT_INVOICE, false, 0));
            }
        }
    }
}
