/*
 * Three invoice kinds; the constructor receives an int but does not store it.
 */
package app.invoice2;

public enum InvoiceKind
{
    CORRECTIVE(0),
    DEBIT(1),
    CREDIT(2);

    InvoiceKind(int value) {}
}
