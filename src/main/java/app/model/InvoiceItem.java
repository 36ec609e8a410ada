/*
 * Represents one line of an invoice stored in the tRA_MoveItem table, and moves it between
 * database rows, JSON objects and in-memory copies. readFields and writeFields hold the one
 * mapping between fields and column keys, and loadFromCursor, fromJson, toJson and putToContainer
 * all go through them. A new column must therefore be added to both methods and also to equals,
 * hashCode and the copy constructor. fromSource builds a new line from a Product. save picks a
 * sync status from the parent invoice's type and state before it upserts the row. Discount changes
 * and removal from an invoice go through the billing strategy from BillingFactory, which reacts to
 * the changed document.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;

import error.AppException;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbSession;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceItem extends SyncableEntity implements Entity2 {
    public Long invoiceId;
    public Long productId;
    public Long taxGroupId;
    public String uid;
    public String productName;
    /**
     * Left null by fromSource, so the caller must set it before the line is priced or saved.
     */
    public Money quantity;
    /**
     * A fraction, not a percent: getDiscountedOriginalPrice multiplies it straight into
     * originalPriceWithTax, so 0.2 means 20 %. fromSource starts it at zero.
     */
    public Money discountFactor;

    public String acNote;

    public Money originalPrice;
    public Money originalPriceFee;
    public Money originalPriceWithTax;
    public Money originalPriceCommission;
    public Money priceWithTax;
    public Money totalPriceWithTax;

    /**
     * Comma-joined list of the tax group's factors, each formatted with Format.PERCENTAGE_REDUCED
     * and built in fromSource.
     */
    public String taxFactor;
    public String measureRef;
    public Money anPrice;

    public boolean dirty;
    /**
     * paidAmount and balance start at zero and stay in memory only: readFields, writeFields,
     * equals, hashCode and the copy constructor all leave them out.
     */
    public Money paidAmount = new Money(0);

    public Money balance = new Money(0);
    public Money price;
    public InvoiceItem() {
    }

    /**
     * Loads the row whose invoice_item_id equals id, using the inherited lookup for tRA_MoveItem.
     */
    public static InvoiceItem findById(long id) {
        return findById(
                "tRA_MoveItem", "invoice_item_id",
                InvoiceItem.class, id
        );
    }

    /**
     * Builds an unsaved line from a product. The working price and priceWithTax start equal to the
     * original prices, so an undiscounted line carries the catalogue values. invoiceId, quantity
     * and rowId stay null for the caller to fill in.
     */
    public static InvoiceItem fromSource(Product src) {
        InvoiceItem result = new InvoiceItem();
        result.uid = Format.getNewUid();
        result.originalPrice = src.price;
        result.originalPriceFee = src.priceFee;
        result.originalPriceWithTax = src.priceWithTax;
        result.originalPriceCommission = src.priceCommission;
        result.price = result.originalPrice;
        result.priceWithTax = result.originalPriceWithTax;

        result.productId = src.rowId;
        result.productName = src.productName;

        result.taxGroupId = src.taxGroupId;
        result.anPrice = src.anPrice;
        // With no tax group, taxFactor stays null. Otherwise it starts empty and each tax adds a
        // comma before its value once text is present, so two taxes A and B give "A,B" with no
        // leading comma.
        if (result.taxGroupId != null) {
            result.taxFactor = "";
            ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(result.taxGroupId);
            for (TaxEntity item : taxes) {
                if (result.taxFactor.length() > 0) {
                    result.taxFactor += ",";
                }
                result.taxFactor += Format.PERCENTAGE_REDUCED.format(item.factor);
            }
        }
        // The measure unit must exist, because its measureRef is read without a null check.
        MeasureUnit unit = MeasureUnit.findById(src.measureId);
        result.measureRef = unit.measureRef;

        // A zero factor makes getDiscountAmount return zero for a new line.
        result.discountFactor = Money.ZERO;
        result.acNote = src.productNote;

        return result;
    }

    /**
     * Shared reader for cursors and JSON. loadRowId and loadSyncStatus are false for JSON input,
     * so fromJson never changes rowId or syncStatus. Fields are assigned one by one, so a failure
     * part way leaves the earlier fields updated and the later ones unchanged.
     */
    private void readFields(ContainerUtil dataAccessor, boolean loadRowId, boolean loadSyncStatus) throws AppException {
        if (loadRowId) {
            rowId = dataAccessor.getLong(rowId, "invoice_item_id", false);
        }
        uid = dataAccessor.getString(uid, "invoice_item_uid", false);
        invoiceId = dataAccessor.getLong(invoiceId, "invoice_id", false);
        productId = dataAccessor.getLong(productId, "product_id", false);
        taxGroupId = dataAccessor.getLong(taxGroupId, "tax_group_id", false);
        productName = dataAccessor.getString(productName, "product_name", true);
        quantity = dataAccessor.getBDecimal(quantity, "quantity", false);
        originalPrice = dataAccessor.getBDecimal(originalPrice, "original_price", false);
        originalPriceFee = dataAccessor.getBDecimal(originalPriceFee, "original_price_fee", false);
        originalPriceWithTax = dataAccessor.getBDecimal(originalPriceWithTax, "original_price_with_tax", false);
        originalPriceCommission = dataAccessor.getBDecimal(originalPriceCommission, "original_price_commission", true);
        price = dataAccessor.getBDecimal(price, "price", false);
        priceWithTax = dataAccessor.getBDecimal(priceWithTax, "price_with_tax", false);
        totalPriceWithTax = dataAccessor.getBDecimal(totalPriceWithTax, "total_price_with_tax", false);
        discountFactor = dataAccessor.getBDecimal(discountFactor, "discount_factor", false);
        taxFactor = dataAccessor.getString(taxFactor, "tax_factor", true);

        measureRef = dataAccessor.getString(measureRef, "measure_ref", true);
        anPrice = dataAccessor.getBDecimal(anPrice, "anPrice", true);
        acNote = dataAccessor.getString(acNote, "acNote", true);

        if (loadSyncStatus) {
            // The stored text code is turned back into the enum by SyncStatus.fromCode.
            syncStatus = SyncStatus.fromCode(dataAccessor.getString(null, "sync_status", false));
        }


    }

    /**
     * invoiceId is a long, so the concatenation can only add digits to the SQL.
     */
    public static ArrayList<InvoiceItem> findAllByInvoiceId(long invoiceId) {
        String invoiceIdStr = String.valueOf(invoiceId);
        return queryList(
                "tRA_MoveItem", "invoice_item_id",
                InvoiceItem.class, "SELECT * FROM tRA_MoveItem WHERE invoice_id = " + invoiceIdStr,
                null
        );
    }

    /**
     * Returns the uids of every item whose parent invoice has one of the given invoice uids, using
     * a subquery on tRA_Move. A null or empty list returns an empty list without touching the
     * database.
     */
    public static ArrayList<String> findItemUids(ArrayList<String> invoiceUids) {
        ArrayList<String> result = new ArrayList<>();
        if (invoiceUids == null || invoiceUids.isEmpty()) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT invoice_item_uid FROM tRA_MoveItem");
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uid IN (");
        for (int i = 0; i < invoiceUids.size(); i++) {
            if (i > 0) {
                whereBuilder.append(",");
            }
            whereBuilder.append("'");
            // Quotes are doubled so that a uid cannot end the SQL literal
            whereBuilder.append(String.valueOf(invoiceUids.get(i)).replace("'", "''"));
            whereBuilder.append("'");
        }
        whereBuilder.append("))");
        if (whereBuilder.length() > 0) {
            sb.append(" WHERE ");
            sb.append(whereBuilder);
        }
        // The uids are already embedded in the SQL, so no bind arguments are passed.
        Cursor cursor = DbSession.getSession().getDatabase().rawQuery(sb.toString(), null);
        try {
            // moveToFirst returns false for an empty result, so the loop body never runs and an
            // empty list is returned.
            boolean canContinue = cursor.moveToFirst();
            while (canContinue) {
                String itemUid = cursor.getString(cursor.getColumnIndexOrThrow("invoice_item_uid"));
                result.add(itemUid);
                canContinue = cursor.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the same keys readFields reads, so a container written here can be read back. rowId
     * and sync status are written only when their flags ask for them.
     */
    private ContainerUtil writeFields(ContainerUtil dataContainer, boolean withRowId, boolean withSyncStatus) throws JSONException {
        if (withRowId) {
            dataContainer.put("invoice_item_id", rowId);
        }
        dataContainer.put("invoice_item_uid", uid);
        dataContainer.put("invoice_id", invoiceId);
        dataContainer.put("product_id", productId);
        dataContainer.put("tax_group_id", taxGroupId);
        dataContainer.put("product_name", productName);
        dataContainer.put("quantity", quantity);
        dataContainer.put("original_price", originalPrice);
        dataContainer.put("original_price_fee", originalPriceFee);
        dataContainer.put("original_price_with_tax", originalPriceWithTax);
        dataContainer.put("original_price_commission", originalPriceCommission);
        dataContainer.put("price", price);
        dataContainer.put("price_with_tax", priceWithTax);
        dataContainer.put("total_price_with_tax", totalPriceWithTax);
        dataContainer.put("discount_factor", discountFactor);
        dataContainer.put("tax_factor", taxFactor);
        dataContainer.put("measure_ref", measureRef);
        dataContainer.put("anPrice", anPrice);
        dataContainer.put("acNote", acNote);

        if (withSyncStatus) {
            dataContainer.put("sync_status", syncStatus);
        }



        return dataContainer;
    }

    /**
     * When the line came from an order item, the link is deleted before the order total is
     * recomputed, so the new total already leaves this line out. The line's own row is deleted
     * last. The linked order item and its order must exist, as both are dereferenced without
     * checks.
     */
    public void removeFromParent() {
        // Remove from order first
        OrderItemLink itemLink = OrderItemLink.findByInvoiceItemId(rowId);
        if (itemLink != null) {
            OrderItem item = OrderItem.findById(itemLink.orderItemId);
            Order order = Order.findById(item.orderId);
            itemLink.delete();
            order.computeTotal();
        }
        delete();
    }

    /**
     * List removal uses equals, which compares every persisted field and the superclass state, so
     * this instance must match the one held in the invoice's item list. The billing strategy is
     * told after the row is gone, so any recomputation sees the invoice without the line. The
     * invoice must exist.
     */
    public void removeFromInvoice() {
        Invoice2 invoice = Invoice2.findById(invoiceId);
        invoice.getItems().remove(this);
        removeFromParent();
        BillingFactory.createBillingStrategy().onDocumentChanged(invoice, true);
    }

    /**
     * Uses a bound parameter for the uid and returns the first matching row.
     */
    @Override
    public InvoiceItem get(String uid) {
        return queryFirst(
                "tRA_MoveItem", "invoice_item_id",
                InvoiceItem.class, "SELECT * FROM tRA_MoveItem WHERE invoice_item_uid = ?",
                new String[]{uid}
        );
    }

    /**
     * Turns the fractional factor into a percentage: a factor of 0.2 gives 20.
     */
    public Money getDiscountedQuantity() {
        return Money.ONE_HUNDRED.multiply(discountFactor);
    }

    public Money getDiscountAmount() {
        // The zero check returns early, so originalPriceWithTax is read only when a discount is
        // set.
        if (discountFactor.equalTo(0)) {
            return Money.ZERO;
        }
        // Example: originalPriceWithTax 100 and factor 0.2 give 20.
        return this.getDiscountedOriginalPrice();
    }

    public Money getDiscountedOriginalPrice() {
        return originalPriceWithTax.multiply(discountFactor);
    }

    /**
     * Lets callers add the fee without a null check when the product had none.
     */
    public Money getOriginalPriceFeeOrZero() {
        return (originalPriceFee == null) ? Money.ZERO : originalPriceFee;
    }

    /**
     * Fills values from this entity, then, when a status is given, puts the sync_status column in
     * the form Format.sqlEnum produces, replacing the entity's own status. With null, the values
     * keep whatever toContainer wrote. The row is inserted or updated by invoice_item_id.
     */
    public void saveWithSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);

        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        upsertRow("tRA_MoveItem", "invoice_item_id", values);
    }

    /**
     * The input must not be null. It is clamped to 0..100 and passed as a fraction to the billing
     * strategy. For example, 25 becomes 0.25, 150 becomes 1, and -5 becomes 0.
     */
    public void setDiscountPercent(Money percentStr) throws BillingException {
        Money discountPercent = percentStr;

        if (discountPercent.lessThan(0)) {
            discountPercent = Money.ZERO;
        } else if (discountPercent.greaterThan(100)) {
            discountPercent = Money.ONE_HUNDRED;
        }
        InvoiceItem item = this;
        BillingFactory.createBillingStrategy().onItemUpdated(item, discountPercent.dividePrecision(Money.ONE_HUNDRED));
    }

    /**
     * JSON output carries neither rowId nor sync status. A JSONException is wrapped in an
     * AppException with the JSON error message.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            return writeFields(new ContainerUtil(new JSONObject()), false, false)
                    .getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_jsonexception, e);
        }
    }

    /**
     * Reading errors are rethrown with the reading-data message, keeping the cause and its text.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_readingobjectdata, e, e.getMessage());
        }
    }

    @Override
    public void sync() {
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_MoveItem", "invoice_item_id");
    }

    /**
     * Compares every persisted field after the superclass check. paidAmount, balance and dirty are
     * ignored, so two lines differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InvoiceItem that = (InvoiceItem) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (taxGroupId != null ? !taxGroupId.equals(that.taxGroupId) : that.taxGroupId != null)
            return false;
        if (productName != null ? !productName.equals(that.productName) : that.productName != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (originalPrice != null ? !originalPrice.equals(that.originalPrice) : that.originalPrice != null)
            return false;
        if (originalPriceFee != null ? !originalPriceFee.equals(that.originalPriceFee) : that.originalPriceFee != null)
            return false;
        if (originalPriceWithTax != null ? !originalPriceWithTax.equals(that.originalPriceWithTax) : that.originalPriceWithTax != null)
            return false;
        if (originalPriceCommission != null ? !originalPriceCommission.equals(that.originalPriceCommission) : that.originalPriceCommission != null)
            return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (priceWithTax != null ? !priceWithTax.equals(that.priceWithTax) : that.priceWithTax != null)
            return false;
        if (discountFactor != null ? !discountFactor.equals(that.discountFactor) : that.discountFactor != null)
            return false;
        if (totalPriceWithTax != null ? !totalPriceWithTax.equals(that.totalPriceWithTax) : that.totalPriceWithTax != null)
            return false;
        if (taxFactor != null ? !taxFactor.equals(that.taxFactor) : that.taxFactor != null)
            return false;
        if (measureRef != null ? !measureRef.equals(that.measureRef) : that.measureRef != null)
            return false;
        if (anPrice != null ? !anPrice.equals(that.anPrice) : that.anPrice != null) return false;
        return !(acNote != null ? !acNote.equals(that.acNote) : that.acNote != null);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the usual multiply-by-31 scheme.
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (taxGroupId != null ? taxGroupId.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (originalPrice != null ? originalPrice.hashCode() : 0);
        result = 31 * result + (originalPriceFee != null ? originalPriceFee.hashCode() : 0);
        result = 31 * result + (originalPriceWithTax != null ? originalPriceWithTax.hashCode() : 0);
        result = 31 * result + (originalPriceCommission != null ? originalPriceCommission.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (priceWithTax != null ? priceWithTax.hashCode() : 0);
        result = 31 * result + (discountFactor != null ? discountFactor.hashCode() : 0);
        result = 31 * result + (totalPriceWithTax != null ? totalPriceWithTax.hashCode() : 0);
        result = 31 * result + (taxFactor != null ? taxFactor.hashCode() : 0);
        result = 31 * result + (measureRef != null ? measureRef.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (acNote != null ? acNote.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_MoveItem", "invoice_item_id");
    }

    @Override
    public String toString() {
        return productName + ":" + quantity;
    }

    /**
     * Cursor reads include rowId and sync status. An AppException is logged and not thrown, so a
     * bad row yields a partly filled entity.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil accessor = new ContainerUtil(cursor);
        try {
            readFields(accessor, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * A JSONException while writing is logged, and the container keeps whatever was put before the
     * failure.
     */
    @Override
    protected void putToContainer(ContainerUtil dataContainer, boolean withRowId, boolean withSyncStatus) {
        try {
            writeFields(dataContainer, withRowId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    // Items of delivered incoming documents or paid invoices are ready for sync
    @Override
    public void save() {
        Invoice2 invoice = Invoice2.findById(invoiceId);
        InvoiceType invoiceType = invoice.invoiceType;
        // Any other invoice type, or an invoice not yet delivered or paid, leaves the line in
        // WORK. The parent invoice must exist, as its type is read without a null check.
        SyncStatus newSyncStatus = SyncStatus.WORK;
        if (invoiceType == InvoiceType.INCOMING_INVOICE && invoice.delivered ) {
            newSyncStatus = SyncStatus.READY;
        } else if (invoiceType == InvoiceType.INCOMING_RETURN && invoice.delivered) {
            newSyncStatus = SyncStatus.READY;
        } else if (invoiceType == InvoiceType.INVOICE && invoice.paid) {
            newSyncStatus = SyncStatus.READY;
        } else if (invoiceType == InvoiceType.VKR && invoice.paid) {
            newSyncStatus = SyncStatus.READY;
        }
        saveWithSyncStatus(newSyncStatus);
    }

    /**
     * Copies field references. rowId, paidAmount, balance and dirty are not copied, but uid is, so
     * the copy shares the source's uid.
     */
    public InvoiceItem(InvoiceItem src) {
        uid = src.uid;

        invoiceId = src.invoiceId;
        productId = src.productId;
        taxGroupId = src.taxGroupId;
        productName = src.productName;
        quantity = src.quantity;

        originalPrice = src.originalPrice;
        originalPriceFee = src.originalPriceFee;
        originalPriceWithTax = src.originalPriceWithTax;
        originalPriceCommission = src.originalPriceCommission;

        price = src.price;
        priceWithTax = src.priceWithTax;
        totalPriceWithTax = src.totalPriceWithTax;

        discountFactor = src.discountFactor;

        taxFactor = src.taxFactor;
        measureRef = src.measureRef;
        anPrice = src.anPrice;
        acNote = src.acNote;

        syncStatus = src.syncStatus;
    }

}
