/*
 * Receives the tax-rate fetch outcome: null on success, otherwise an error message.
 */
package app.fiscal;

public interface TaxRatesListener {
    public void onTaxRatesFetched(String error);
}
