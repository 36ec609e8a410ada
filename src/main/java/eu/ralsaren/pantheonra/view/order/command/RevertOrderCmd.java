package eu.ralsaren.pantheonra.view.order.command;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.command.CommandResult;
import eu.ralsaren.pantheonra.command.CommandType;
import eu.ralsaren.pantheonra.command.Icommand;
import eu.ralsaren.pantheonra.command.IcommandResponder;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;

public class RevertOrderCmd implements Icommand{
    private static String LOG = "RevertOrderCmd";

    @Override
    public void execute(IcommandResponder responder, Entity model) {
        int updated =0;
        // The model must be an Invoice. Each of its items gives back its delivered quantity to the
        // order item linked to it.
        Invoice _m = (Invoice)model;
        for(InvoiceItem invoiceItem: _m.getInvoiceItems()) {
            OrderItem orderItem = OrderItemLink.queryOrderItemByInvoiceItemId(invoiceItem.id);
            if(orderItem != null && orderItem.quantity_delivered != null) {
                orderItem.quantity_delivered = orderItem.quantity_delivered.subtract(invoiceItem.quantity);
                // Delivered quantity is clamped at zero. For example, 2 delivered minus 5 invoiced
                // gives -3, which is stored as 0.
                if(orderItem.quantity_delivered.below(BDecimal.ZERO)){
                    orderItem.quantity_delivered = BDecimal.ZERO;
                }
                orderItem.saveAndCommit();
            }
            // This counts every invoice item, including ones with no linked order item or no
            // delivered quantity. Success therefore only needs the invoice to have at least one
            // item.
            updated ++;
        }
        // With a null responder the order items are still saved; only the notification is skipped.
        if(responder !=null) {
            if (updated != 0) {
                responder.onCommandSuccess(new CommandResult(CommandType.REVERT_INVOICE, true, updated));
            } else {
                responder.onCommandFault(new CommandResult(CommandType.REVERT_INVOICE, false, 0));
            }
        }
    }
}
