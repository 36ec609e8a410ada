/*
 * Empty type that the receipt query response is parsed into.
 */
package app.fiscal2;

public class FiscalTarget
{
}
