/*
 * Stores a single invoice line in the tRA_MoveItem table and moves it between SQLite cursors,
 * content values and JSON for cloud sync. One private pair, loadData and saveData, handles every
 * field; the cursor path includes the row id and sync status, and the JSON path leaves both out.
 * Saving chooses a sync status from the parent invoice's type and its delivered or paid flag.
 * Deleting walks outward: any order link is removed and the order's delivered amounts are
 * recalculated, then the row goes, and deleteFromInvoice finally recalculates the invoice totals.
 * Discount helpers turn a percentage into a factor and pass it to the billing calculations.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of tRA_MoveItem keyed by invoice_item_id, which also serves as a JSON payload for cloud
 * sync; money and quantity values are BDecimal, and ids are boxed so they can be null.
 */
public class InvoiceItem extends SyncableEntity implements IJsonifiable {

    public static final String ID = "invoice_item_id";
    public static final String TABLE = "tRA_MoveItem";
    /**
     * Kept in memory only: loadData and saveData never read or write it, so it does not survive a
     * save and reload.
     */
    public boolean scale_locked;

    /**
     * Both delivery amounts start at zero and, like scale_locked, are neither stored nor compared
     * in equals.
     */
    public BDecimal quantity_delivered = new BDecimal(0);
    public BDecimal quantityToBeDelivered = new BDecimal(0);

    public String invoice_item_uid;
    public Long invoice_id;
    public Long product_id;
    public Long tax_group_id;
    public String product_name;
    /**
     * These stay null until loaded or set by invoiceItemFromProduct, which leaves quantity unset;
     * the discount and percentage helpers below dereference discount_factor and
     * original_price_with_tax, so those two must be set first.
     */
    public BDecimal quantity, original_price, original_price_fee, original_price_with_tax, original_price_commission, price, price_with_tax, total_price_with_tax, discount_factor;
    /**
     * Holds the item's tax rates as one comma-separated string, each rate formatted by
     * Format.PERCENTAGE_REDUCED, as built in invoiceItemFromProduct.
     */
    public String tax_factor;
    public String measure_ref;
    public BDecimal anPrice;
    public String acNote;

    public InvoiceItem() {
        super();
    }

    //copy constructor
    public InvoiceItem(InvoiceItem i) {
        // The copy points at the same BDecimal objects as the source, since it assigns references.
        // The row id, scale_locked and both delivery amounts are not copied, so they keep their
        // initial values.
        this.invoice_item_uid = i.invoice_item_uid;
        this.invoice_id = i.invoice_id;
        this.product_id = i.product_id;
        this.tax_group_id = i.tax_group_id;
        this.product_name = i.product_name;
        this.quantity = i.quantity;
        this.original_price = i.original_price;
        this.original_price_fee = i.original_price_fee;
        this.original_price_with_tax = i.original_price_with_tax;
        this.original_price_commission = i.original_price_commission;
        this.price = i.price;
        this.price_with_tax = i.price_with_tax;
        this.total_price_with_tax = i.total_price_with_tax;
        this.discount_factor = i.discount_factor;
        this.tax_factor = i.tax_factor;
        this.measure_ref = i.measure_ref;
        this.anPrice = i.anPrice;
        this.acNote = i.acNote;
        this.sync_status = i.sync_status;
    }

    static public InvoiceItem get(long invoice_item_id) {
        // Looks the row up by its numeric primary key through the shared SyncableEntity helper.
        return _get(TABLE, ID, InvoiceItem.class, invoice_item_id);
    }

    @Override
    public InvoiceItem get(String uid) {
        // The uid is bound as a parameter and the first matching row is returned. This is an
        // instance method, so it is called on any InvoiceItem to fetch another one.
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_item_uid = ?";
        return (InvoiceItem) _queryFirst(TABLE, ID, InvoiceItem.class, sql, new String[]{uid});
    }

    /**
     * Every ContainerUtil getter gets the current field value as its first argument. The third
     * argument is true for product_name, original_price_commission, tax_factor, measure_ref,
     * anPrice and acNote, and false for the rest. If a getter throws, the fields assigned before
     * it keep their new values.
     */
    private void loadData(ContainerUtil cu, boolean withId, boolean allowSync) throws PantheonError {
        if (withId) {
            this.id = cu.getLong(this.id, ID, false);
        }
        this.invoice_item_uid = cu.getString(this.invoice_item_uid, "invoice_item_uid", false);
        this.invoice_id = cu.getLong(this.invoice_id, "invoice_id", false);
        this.product_id = cu.getLong(this.product_id, "product_id", false);
        this.tax_group_id = cu.getLong(this.tax_group_id, "tax_group_id", false);
        this.product_name = cu.getString(this.product_name, "product_name", true);
        this.quantity = cu.getBDecimal(this.quantity, "quantity", false);
        this.original_price = cu.getBDecimal(this.original_price, "original_price", false);
        this.original_price_fee = cu.getBDecimal(this.original_price_fee, "original_price_fee", false);
        this.original_price_with_tax = cu.getBDecimal(this.original_price_with_tax, "original_price_with_tax", false);
        this.original_price_commission = cu.getBDecimal(this.original_price_commission, "original_price_commission", true);
        this.price = cu.getBDecimal(this.price, "price", false);
        this.price_with_tax = cu.getBDecimal(this.price_with_tax, "price_with_tax", false);
        this.total_price_with_tax = cu.getBDecimal(this.total_price_with_tax, "total_price_with_tax", false);
        this.discount_factor = cu.getBDecimal(this.discount_factor, "discount_factor", false);
        this.tax_factor = cu.getString(this.tax_factor, "tax_factor", true);
        this.measure_ref = cu.getString(this.measure_ref, "measure_ref", true);
        this.anPrice = cu.getBDecimal(this.anPrice, "anPrice", true);
        this.acNote = cu.getString(this.acNote, "acNote", true);
        if (allowSync) {
            // The status is read with a null current value and turned into an enum with
            // SyncStatus.fromCode; this runs only on the cursor path, never from JSON.
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the same keys that loadData reads, so a container written here can be read back by
     * loadData with the same withId and allowSync flags.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean allowSync) throws JSONException {
        if (withId) {
            cu.put(ID, this.id);
        }
        cu.put("invoice_item_uid", this.invoice_item_uid);
        cu.put("invoice_id", this.invoice_id);
        cu.put("product_id", this.product_id);
        cu.put("tax_group_id", this.tax_group_id);
        cu.put("product_name", this.product_name);
        cu.put("quantity", this.quantity);
        cu.put("original_price", this.original_price);
        cu.put("original_price_fee", this.original_price_fee);
        cu.put("original_price_with_tax", this.original_price_with_tax);
        cu.put("original_price_commission", this.original_price_commission);
        cu.put("price", this.price);
        cu.put("price_with_tax", this.price_with_tax);
        cu.put("total_price_with_tax", this.total_price_with_tax);
        cu.put("discount_factor", this.discount_factor);
        cu.put("tax_factor", this.tax_factor);
        cu.put("measure_ref", this.measure_ref);
        cu.put("anPrice", this.anPrice);
        cu.put("acNote", this.acNote);
        if (allowSync) {
            cu.put("sync_status", this.sync_status);
        }
        return cu;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            // Loads the id and sync status as well. A PantheonError is logged rather than thrown,
            // so the caller may get a partly filled item.
            this.loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean withRelations) {
        try {
            // allowSync is always true here, so content values carry sync_status. withRelations is
            // ignored because an invoice item has no child records.
            this.saveData(cu, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            // Loads without id or sync status, so the local primary key and sync state are never
            // taken from the cloud. A failure is rethrown as a PantheonError that carries the
            // inner message.
            this.loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            // Builds a JSON object without the local id or sync_status; a JSONException from a put
            // becomes PantheonError with error_cloud_entity_save.
            this.saveData(cu, false, false);

            return cu.getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void markSent() {
        this.baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        // Loads the parent invoice to choose the status. Incoming invoices and returns count as
        // final once delivered, INVOICE and VKR once paid. Example: an INVOICE with is_paid true
        // is saved READY; an unpaid one is saved WORK.
        Invoice i = Invoice.get(invoice_id);
        if (
                (i.invoice_type == InvoiceType.INCOMING_INVOICE && i.is_delivered) ||
                        (i.invoice_type == InvoiceType.INCOMING_RETURN && i.is_delivered) ||
                        (i.invoice_type == InvoiceType.INVOICE && i.is_paid) ||
                        (i.invoice_type == InvoiceType.VKR && i.is_paid)
                ) {
            this.save(SyncStatus.READY);
        } else {
            this.save(SyncStatus.WORK);
        }
    }

    public void save(SyncStatus status) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);
        // With a null status the values from putContentValues are written unchanged. Otherwise any
        // "syncStatus" key is dropped and sync_status is set to the SQL form of the given status.
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        this._save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        // Items stored from JSON are marked SENT, since their content already matches the cloud
        // copy.
        this.save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }


    public void deleteCascade() {
        // The link must be read before anything is deleted, because the order is found through
        // link.order_item_id. The link is deleted before recalculateDeliveredForAllItems, so the
        // recalculation no longer sees this item.
        OrderItemLink link = OrderItemLink.queryByInvoiceItemId(this.id);
        if (link != null) {
            Order parent_order = Order.get(OrderItem.get(link.order_item_id).order_id);
            link.delete();
            parent_order.recalculateDeliveredForAllItems();
        }
        // The invoice item row is deleted only after the order side has been updated.
        this.delete();
    }

    public void deleteFromInvoice() {
        Invoice parentInvoice = Invoice.get(this.invoice_id);
        // Removing from the list goes through equals, which compares every persisted field plus
        // super.equals. The invoice is then recalculated from the list without this item after the
        // rows are gone.
        parentInvoice.getInvoiceItems().remove(this);
        this.deleteCascade();
        IBillingCalculations calc = BillingFactory.getBillingCalculations();
        calc.recalculateInvoice(parentInvoice, true);
    }

    static public ArrayList<InvoiceItem> query() {
        String sql = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, InvoiceItem.class, sql, null);
    }

    static public ArrayList<InvoiceItem> queryBySyncStatus(SyncStatus status) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // Status is converted with Format.sqlEnum so it matches the stored form written by
        // save(SyncStatus).
        return _queryAll(TABLE, ID, InvoiceItem.class, sql, new String[]{Format.sqlEnum(status)});
    }

    static public ArrayList<InvoiceItem> queryInvoiceItemsForInvoice(long invoiceId) {
        // The numeric id is placed directly into the SQL text, with no bound arguments.
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = " + String.valueOf(invoiceId);
        return _queryAll(TABLE, ID, InvoiceItem.class, sql, null);
    }

    /**
     * Returns the item uids for all invoices whose invoice_uid is in the list, joining through
     * tRA_Move, where the invoice uid lives. Example: two uids build SELECT invoice_item_uid FROM
     * tRA_MoveItem WHERE invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uid IN
     * (?,?)).
     */
    static public ArrayList<String> queryUidsByInvoiceUids(ArrayList<String> invoiceUids) {
        ArrayList<String> uids = new ArrayList<String>();

        // A null or empty list returns an empty result at once, which also avoids building an
        // empty IN () clause.
        if (invoiceUids == null || invoiceUids.isEmpty()) {
            return uids;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("invoice_item_uid");
        sql.append(" FROM ");
        sql.append(TABLE);
        StringBuilder filter = new StringBuilder();

        filter.append(" ");
        filter.append("invoice_id");
        filter.append(" IN (SELECT ");
        filter.append("invoice_id");
        filter.append(" FROM ");
        filter.append("tRA_Move");
        filter.append(" WHERE ");
        filter.append("invoice_uid");
        filter.append(" IN (");
        // invoice uids are bound as query arguments
        String[] args = new String[invoiceUids.size()];
        for (int i = 0; i < invoiceUids.size(); i++) {
            // One placeholder is added per uid, separated by commas, so the placeholders and args
            // stay the same length.
            if (i > 0) filter.append(",");
            filter.append("?");
            args[i] = String.valueOf(invoiceUids.get(i));
        }
        filter.append("))");

        if (filter.length() > 0) {
            sql.append(" WHERE ");
            sql.append(filter);
        }

        DbSession se = DbSession.getSession();
        SQLiteDatabase db = se.soloDb();
        // Runs on the session's solo database connection with the uids as bound arguments.
        Cursor c = db.rawQuery(sql.toString(), args);
        try {
            for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow("invoice_item_uid"));
                uids.add(id);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            c.close();
        }
        return uids;
    }

    @Override
    public String toString() {
        // Produces "name:quantity", for example "Milk:2"; a null field prints as "null".
        return this.product_name + ":" + this.quantity;
    }


    /**
     * Creates a new unsaved item with a fresh uid. Current product prices are copied into both the
     * original and the working price fields. quantity and invoice_id are left null for the caller
     * to set.
     */
    static public InvoiceItem invoiceItemFromProduct(Product p) {
        InvoiceItem i = new InvoiceItem();
        i.invoice_item_uid = Format.getNewUid();

        i.original_price = p.price;
        i.original_price_fee = p.price_fee;
        i.original_price_with_tax = p.price_with_tax;
        i.original_price_commission = p.price_commission;
        i.price = p.price;
        i.price_with_tax = p.price_with_tax;
        i.product_id = p.id;
        i.product_name = p.name;
        i.tax_group_id = p.tax_group_id;
        i.anPrice = p.anPrice;
        // With no tax group, tax_factor stays null; a group with no taxes gives an empty string.
        // Two taxes give two formatted rates joined by one comma.
        if (p.tax_group_id != null) {
            i.tax_factor = "";
            for (Tax t : Tax.queryByTaxGroupId(p.tax_group_id)) {
                if (i.tax_factor.length() > 0) {
                    i.tax_factor += ",";
                }
                i.tax_factor += Format.PERCENTAGE_REDUCED.format(t.factor);
            }
        }
        // Measure.get is called even when measure_id is null, and its result is dereferenced with
        // no null check.
        Measure m = Measure.get(p.measure_id);
        i.measure_ref = m.measure_ref;
        // New items start with no discount, so getDiscountValue returns zero until a discount is
        // set.
        i.discount_factor = BDecimal.ZERO;

        i.acNote = p.note;


        return i;
    }

    public BDecimal getOriginalExemptAmount() {
        // Treats a missing fee as zero, so callers can add the result without a null check.
        return (this.original_price_fee == null) ? BDecimal.ZERO : this.original_price_fee;
    }

    public BDecimal getDiscountedPrice() {
        // The result is the tax-inclusive original price times the factor, for example 200 × 0.1 =
        // 20.
        return this.original_price_with_tax.multiply(this.discount_factor);
    }

    public BDecimal getDiscountValue() {
        // A zero factor returns zero at once.
        if (this.discount_factor.same(0)) {
            return BDecimal.ZERO;
        }
        // For example, an original price with tax of 120 and a factor of 0.25 give 30.
        return this.getDiscountedPrice();
    }

    public BDecimal getDiscountPercentage() {
        // Turns the stored factor into a percentage, for example 0.15 gives 15.
        return BDecimal.HUNDRED.multiply(this.discount_factor);
    }

    /**
     * Clamps the input to 0–100, for example -5 becomes 0 and 120 becomes 100, then divides by
     * 100, so 25 becomes a factor of 0.25. discount_factor is not set here; the new factor goes to
     * changeDiscount, which may throw BusinessError.
     */
    public void setDiscountPercentage(BDecimal percentage) throws BusinessError {
        if (percentage.below(0)) {
            percentage = BDecimal.ZERO;
        }
        if (percentage.above(100)) {
            percentage = BDecimal.HUNDRED;
        }
        IBillingCalculations billingCalc = BillingFactory.getBillingCalculations();
        BDecimal newDF = percentage.divP(BDecimal.HUNDRED);
        billingCalc.changeDiscount(this, newDF);
    }

    public Invoice getParentInvoice(){
        // Loads the invoice again from the database on each call, so repeated calls give separate
        // objects.
        return Invoice.get(this.invoice_id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent equality is checked first; after that, every persisted field is compared with
        // null-aware equality. scale_locked and both delivery amounts are ignored.
        if (!super.equals(o)) return false;

        InvoiceItem that = (InvoiceItem) o;

        if (invoice_item_uid != null ? !invoice_item_uid.equals(that.invoice_item_uid) : that.invoice_item_uid != null)
            return false;
        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
            return false;
        if (product_id != null ? !product_id.equals(that.product_id) : that.product_id != null)
            return false;
        if (tax_group_id != null ? !tax_group_id.equals(that.tax_group_id) : that.tax_group_id != null)
            return false;
        if (product_name != null ? !product_name.equals(that.product_name) : that.product_name != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (original_price != null ? !original_price.equals(that.original_price) : that.original_price != null)
            return false;
        if (original_price_fee != null ? !original_price_fee.equals(that.original_price_fee) : that.original_price_fee != null)
            return false;
        if (original_price_with_tax != null ? !original_price_with_tax.equals(that.original_price_with_tax) : that.original_price_with_tax != null)
            return false;
        if (original_price_commission != null ? !original_price_commission.equals(that.original_price_commission) : that.original_price_commission != null)
            return false;
        if (price != null ? !price.equals(that.price) : that.price != null)
            return false;
        if (price_with_tax != null ? !price_with_tax.equals(that.price_with_tax) : that.price_with_tax != null)
            return false;
        if (discount_factor != null ? !discount_factor.equals(that.discount_factor) : that.discount_factor != null)
            return false;
        if (total_price_with_tax != null ? !total_price_with_tax.equals(that.total_price_with_tax) : that.total_price_with_tax != null)
            return false;
        if (tax_factor != null ? !tax_factor.equals(that.tax_factor) : that.tax_factor != null)
            return false;
        if (measure_ref != null ? !measure_ref.equals(that.measure_ref) : that.measure_ref != null)
            return false;
        if (anPrice != null ? !anPrice.equals(that.anPrice) : that.anPrice != null)
            return false;
        return !(acNote != null ? !acNote.equals(that.acNote) : that.acNote != null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, folded with the usual multiply-by-31 step and 0 for
        // nulls, so equal items give equal hashes.
        int result = super.hashCode();
        result = 31 * result + (invoice_item_uid != null ? invoice_item_uid.hashCode() : 0);
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (tax_group_id != null ? tax_group_id.hashCode() : 0);
        result = 31 * result + (product_name != null ? product_name.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (original_price != null ? original_price.hashCode() : 0);
        result = 31 * result + (original_price_fee != null ? original_price_fee.hashCode() : 0);
        result = 31 * result + (original_price_with_tax != null ? original_price_with_tax.hashCode() : 0);
        result = 31 * result + (original_price_commission != null ? original_price_commission.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (price_with_tax != null ? price_with_tax.hashCode() : 0);
        result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
        result = 31 * result + (total_price_with_tax != null ? total_price_with_tax.hashCode() : 0);
        result = 31 * result + (tax_factor != null ? tax_factor.hashCode() : 0);
        result = 31 * result + (measure_ref != null ? measure_ref.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (acNote != null ? acNote.hashCode() : 0);
        return result;
    }
}
