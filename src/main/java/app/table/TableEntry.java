/*
 * Wraps one persisted TableItemEntity row with its Product and works out how much of that product
 * is still owed at the table. The ordered amount is totalQuantity; a separate partialQuantity is
 * deducted from it, and everything already on the table's invoices is subtracted by rescanning
 * those invoices on each call. Every mutator writes the row back at once with saveInTransaction.
 * The product is loaded in the constructor, and its tax-inclusive price drives the amounts shown.
 */
package app.table;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.Product;
import app.model.TableEntity;
import app.model.TableItemEntity;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;

public class TableEntry {
    private Product product;
    private TableItemEntity row;

    public TableEntry(TableItemEntity tableItem) {
        this.row = tableItem;
        this.product = Product.loadById(this.row.productId);
    }

    public void addDiscount(Money amount) {
        // A null partialQuantity counts as zero, so the first call simply stores amount.
        Money current = row.partialQuantity != null ? row.partialQuantity : Money.ZERO;
        row.partialQuantity = current.add(amount);
        row.saveInTransaction();
    }

    public void addTotal(Money amount) {
        row.totalQuantity = row.totalQuantity.add(amount);

        row.saveInTransaction();
    }

    public String getAmountText() {
        return Format.localCurrency(getAmount());
    }

    /**
     * Price times remaining quantity; for example, 2.50 with 3 remaining gives 7.50.
     */
    public Money getAmount() {
        return getPrice().multiply(getRemainingQuantity());
    }

    public String getPriceText() {
        return Format.localCurrency(getPrice());
    }

    public Money getPrice() {
        return this.product.priceWithTax;
    }

    public Long getProductId() {
        return row.productId;
    }

    public String getName() {
        Product product = Product.loadById(row.productId);
        return product != null ? product.productName : null;
    }

    public String getQuantityText() {
        return getRemainingQuantity().roundToStandardScale().toPlainString();
    }

    /**
     * Remaining is ordered minus invoiced minus partial. With totalQuantity 5, invoice items for
     * this product of 2 and 1, and partialQuantity 1, the result is 5 − 3 − 1 = 1.
     */
    public Money getRemainingQuantity() {
        long productId = this.product.rowId;

        Money invoiced = Money.ZERO;
        TableEntity tableEntity = TableEntity.findById(row.tableId);
        for (Invoice2 invoice2 : tableEntity.getInvoices()) {
            for (InvoiceItem invoiceItem : invoice2.getItems()) {
                if (invoiceItem.productId.equals(productId)) {
                    invoiced = invoiced.add(invoiceItem.quantity);
                }
            }
        }
        Money remaining = row.totalQuantity.subtract(invoiced);
        Money current = row.partialQuantity != null ? row.partialQuantity : Money.ZERO;
        return remaining.subtract(current);
    }

    /**
     * Uses the same invoice sum as getRemainingQuantity but does not deduct partialQuantity, so
     * the numbers there give 2.
     */
    public Money getFreeQuantity() {
        long productId = this.product.rowId;

        Money invoiced = Money.ZERO;
        TableEntity tableEntity = TableEntity.findById(row.tableId);
        for (Invoice2 invoice2 : tableEntity.getInvoices()) {
            for (InvoiceItem invoiceItem : invoice2.getItems()) {
                if (invoiceItem.productId.equals(productId)) {
                    invoiced = invoiced.add(invoiceItem.quantity);
                }
            }
        }
        return row.totalQuantity.subtract(invoiced);
    }

    public void setDiscount(Money discount) {
        row.partialQuantity = discount;
        row.saveInTransaction();
    }

    public void setTotal(Money quantity) {
        row.totalQuantity = quantity;
        row.saveInTransaction();
    }

    public void subtractDiscount(Money amount) {
        row.partialQuantity = row.partialQuantity.subtract(amount);
        // Clamped so that subtracting more than was added leaves zero rather than a negative
        // deduction.
        if (row.partialQuantity.lessThan(0)) {
            row.partialQuantity = Money.ZERO;
        }
        row.saveInTransaction();

    }
}
