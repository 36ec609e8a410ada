/*
 * Empty package-private class that declares no members.
 */
package app.invoice2;

class PaymentTypeMap
{
}
