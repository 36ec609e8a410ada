/*
 * Pairs a product with a printer response.
 */
package eu.ralsaren.galebprinter.model;

public class GalebProductResponse {
    public GalebProduct product;
    public GalebResponse response;
}
