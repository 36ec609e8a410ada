/*
 * Mutable holder for a single public AddressingInfo payload field.
 */
package app.model;

import app.ws.AddressingInfo;

public class PaymentHolder {
    public AddressingInfo payload;
}
