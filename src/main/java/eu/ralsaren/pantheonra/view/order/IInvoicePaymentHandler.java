/*
 * Callback that reports whether an invoice payment succeeded or failed.
 */
package eu.ralsaren.pantheonra.view.order;

public interface IInvoicePaymentHandler {
	public void onInvoicePaymentSucess();
	public void onInvoicePaymentFault();
}
