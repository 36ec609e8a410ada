/*
 * Mutable row model pairing a payment type with its default and enabled flags, changed in place by
 * the list adapter.
 */
package eu.ralsaren.pantheonra.view.config.paymentTypes;

import eu.ralsaren.pantheonra.entity.PaymentType;

public class SelectablePaymentTypePM {
    public PaymentType paymentType;
    public boolean isDefault;
    public boolean isEnabled;
}
