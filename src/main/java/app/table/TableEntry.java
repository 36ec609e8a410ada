package app.table;

import app.entity.Invoice3;
import app.entity.MoveItemEntity;
import app.entity.Product;
import app.entity.TableEntity;
import app.entity.TableItemEntity;
import app.money.Money;
import app.util.FormatUtil;

/**
 * Wraps one stored table row. Every setter and adder saves the row at once, so callers need no
 * separate save step.
 */
public class TableEntry {
    private Product product;
    private TableItemEntity row;

    public TableEntry(TableItemEntity tableItem) {
        this.row = tableItem;
        // The product is read once. getPrice and both quantity methods rely on it, while getName
        // looks it up again on each call and returns null when it is missing.
        this.product = Product.findById(this.row.productId);
    }

    public void addDiscount(Money amount) {
        // A null partial quantity counts as zero.
        Money current = row.partialQuantity != null ? row.partialQuantity : Money.ZERO;
        row.partialQuantity = current.add(amount);
        row.saveInTransaction();
    }

    public void addTotal(Money amount) {
        row.totalQuantity = row.totalQuantity.add(amount);

        row.saveInTransaction();
    }

    public String getAmountText() {
        return FormatUtil.formatAmount(getAmount());
    }

    /**
     * Only the remaining quantity is priced. Example: a price of 2.50 with 2 remaining gives 5.00.
     */
    public Money getAmount() {
        return getPrice().multiply(getRemainingQuantity());
    }

    public String getPriceText() {
        return FormatUtil.formatAmount(getPrice());
    }

    public Money getPrice() {
        return this.product.priceWithTax;
    }

    public Long getProductId() {
        return row.productId;
    }

    public String getName() {
        Product product = Product.findById(row.productId);
        return product != null ? product.name : null;
    }

    public String getQuantityText() {
        return getRemainingQuantity().roundToPolicyScale().toPlainString();
    }

    /**
     * Ordered, minus what this table's invoices already hold for the product, minus partial.
     * Example: total 5, invoiced 2, partial 1 leaves 2.
     */
    public Money getRemainingQuantity() {
        long productId = this.product.entityId;

        Money invoiced = Money.ZERO;
        TableEntity tableEntity = TableEntity.findById(row.tableId);
        for (Invoice3 invoice3 : tableEntity.getInvoices()) {
            for (MoveItemEntity invoiceItem : invoice3.getItems()) {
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
     * Like getRemainingQuantity, but partial is not subtracted. Example: total 5 with 2 invoiced
     * gives 3.
     */
    public Money getFreeQuantity() {
        long productId = this.product.entityId;

        Money invoiced = Money.ZERO;
        TableEntity tableEntity = TableEntity.findById(row.tableId);
        for (Invoice3 invoice3 : tableEntity.getInvoices()) {
            for (MoveItemEntity invoiceItem : invoice3.getItems()) {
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
        // Floored at zero. Example: partial 1 minus 3 stores 0.
        if (row.partialQuantity.isLessThanInt(0)) {
            row.partialQuantity = Money.ZERO;
        }
        row.saveInTransaction();

    }
}
