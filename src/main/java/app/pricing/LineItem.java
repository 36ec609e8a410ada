package app.pricing;

import app.money.Money;
import app.table.TableEntry;
import eu.ralsaren.pantheonra.util.Format;

/**
 * A simple container object for one line.
 * 
 */
public class LineItem {
  
  /**
   * Line number.
   */
  public Long number;
  
  /**
   * Description.
   */
  public String description;
  
  /**
   * Quantity.
   */
  public Money quantity;
  
  /**
   * Unit price.
   */
  public Money unitPrice;
  
  /**
   * Tax rate.
   */
  public TableEntry taxRate;

  /**
   * Computed on each call from quantity times unit price and returned formatted, not stored. A
   * null quantity throws here.
   */
  public String total() {
    return Format.localCurrency(quantity.multiply(unitPrice));
  }
  
  public String unitPriceText() {
    return Format.localCurrency(unitPrice);
  }
  
  public String quantityText() {
    return Format.localCurrency(quantity);
  }
}
