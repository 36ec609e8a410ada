/*
 * Callback an activity implements to receive the tax-rate fetch result.
 */
package eu.ralsaren.pantheonra.businesslogic.taxrates;

public interface IFetchTaxRates {
	public void afterTaxRateFetch(String errorMessage);
}
