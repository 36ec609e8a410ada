/*
 * A payment type with mutable default and enabled row flags.
 */
package app.paymenttypes;

import app.model.PaymentType;

public class PaymentTypeItem {

    public boolean isDefault;
    public boolean enabled;
    public PaymentType paymentType;
}
