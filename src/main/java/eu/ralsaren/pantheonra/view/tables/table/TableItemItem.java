/*
 * Wraps one stored TableItem row of a table for display and editing. It looks up the Product once
 * at construction, formats price, amount and quantity as strings, and writes quantity changes
 * straight back with saveAndCommit. The open quantity is not stored but derived each time:
 * total_quantity minus everything already sold for the same product on the table's related
 * invoices, minus the partial quantity.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.util.Format;

import java.util.List;

public class TableItemItem {

    private TableItem tableItem;
    /**
     * Fetched once in the constructor; getPriceDecimal and both quantity methods read this cached
     * copy.
     */
    private Product product;

    public TableItemItem(TableItem tableItem) {
        this.tableItem = tableItem;
        product = Product.get(tableItem.product_id);
    }

    public Long getProductId() {
        return tableItem.product_id;
    }

    public Long getTableItemId() {
        return tableItem.id;
    }

    public String getProductName() {
        Product product = Product.get(tableItem.product_id);
        return product != null ? product.name : null;
    }

    public String getAmount() {
        return Format.localCurrency(getAmountDecimal());
    }

    public String getPrice() {
        return Format.localCurrency(getPriceDecimal());
    }

    public String getQuantity() {
        return getQuantityDecimal().roundI().toPlainString();
    }

    /**
     * Price with tax times the open quantity, e.g. 2.50 × 3 = 7.50; each call rescans the invoices
     * through getQuantityDecimal.
     */
    public BDecimal getAmountDecimal() {
        return getPriceDecimal().multiply(getQuantityDecimal());
    }

    public BDecimal getPriceDecimal() {
        return product.price_with_tax;
    }

    /**
     * Sums the quantities of every invoice item with this product across all invoices related to
     * the table. It subtracts that sum and the partial quantity (null counted as zero) from
     * total_quantity, e.g. total 5, sold 2, partial 1 gives 2.
     */
    public BDecimal getQuantityDecimal() {
        long productId = product.id;

        BDecimal soldQty = BDecimal.ZERO;
        List<Invoice> invoices = Table.get(tableItem.table_id).getRelatedInvoices();
        for (Invoice i : invoices) {
            for (InvoiceItem ii : i.getInvoiceItems()) {
                if (ii.product_id.equals(productId)) {
                    soldQty = soldQty.add(ii.quantity);
                }
            }
        }

        return tableItem.total_quantity.subtract(soldQty).subtract(tableItem.partial_quantity != null ? tableItem.partial_quantity : BDecimal.ZERO);
    }
    /**
     * Same sum as getQuantityDecimal but leaves the partial quantity in, e.g. total 5, sold 2
     * gives 3.
     */
    public BDecimal getQuantityDecimalwithoutPartial() {
        long productId = product.id;

        BDecimal soldQty = BDecimal.ZERO;
        List<Invoice> invoices = Table.get(tableItem.table_id).getRelatedInvoices();
        for (Invoice i : invoices) {
            for (InvoiceItem ii : i.getInvoiceItems()) {
                if (ii.product_id.equals(productId)) {
                    soldQty = soldQty.add(ii.quantity);
                }
            }
        }

        return tableItem.total_quantity.subtract(soldQty);
    }

    /**
     * The stored total includes quantities already sold on invoices, so callers pass open plus
     * sold, not just open.
     */
    public void setQuantity(BDecimal quantity) {
        tableItem.total_quantity = quantity;
        tableItem.saveAndCommit();
    }

    public void addQuantity(BDecimal quantity) {
        tableItem.total_quantity = tableItem.total_quantity.add(quantity);
        tableItem.saveAndCommit();
    }
    public void addPartialQuantity(BDecimal quantity) {
        tableItem.partial_quantity = (tableItem.partial_quantity == null ? BDecimal.ZERO : tableItem.partial_quantity).add(quantity);
        tableItem.saveAndCommit();
    }

    public void setPartialQuantity(BDecimal quantity) {
        tableItem.partial_quantity = quantity;
        tableItem.saveAndCommit();
    }
    /**
     * Floors the result at zero, e.g. partial 1 minus 3 stores 0; unlike addPartialQuantity, this
     * needs partial_quantity to be non-null.
     */
    public void subtractPartialQantity(BDecimal quantity){
        tableItem.partial_quantity=tableItem.partial_quantity.subtract(quantity);

        if (tableItem.partial_quantity.below(0)){
            tableItem.partial_quantity=BDecimal.ZERO;
        }
        tableItem.saveAndCommit();
    }
    public BDecimal getPartialQuantity(){
        return tableItem.partial_quantity;
    }

}
