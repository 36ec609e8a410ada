/*
 * Contract through which a host hands its current Invoice to attached fragments.
 */
package eu.ralsaren.pantheonra.view.internaldocument;

import eu.ralsaren.pantheonra.entity.Invoice;

public interface IInvoiceProvider {
    Invoice getInvoice();
}
