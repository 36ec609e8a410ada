/*
 * Plain data holder that IFiscalizationPrinter.downloadProduct returns for one printer product.
 */
package eu.ralsaren.pantheonra.fiscalization;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;

public class PrinterProduct {

	public int plu;
	public String name;
	public String taxCode;
	public BDecimal price;

}
