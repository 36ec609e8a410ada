package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.util.CompositeBarCodeProduct;

/**
 * Interface for listener that should add product to invoice
 */
public interface IProductAddListener {
	/**
	 * This should add product to invoice
	 * @param product product that should be added
	 */
	public void productAdd(Product product);
	
	/**
	 * This should add composite barcode product to invoice
	 * @param compositeBarCodeProduct composite barcode product that should be added
	 */
	public void compositeBarCodeProductAdd(CompositeBarCodeProduct compositeBarCodeProduct);
}
