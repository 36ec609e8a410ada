/*
 * Persists a sales or purchase order to the tRA_Order table and carries its lines, totals and sync
 * state. Fields are moved in and out of cursors, bundles, JSON and ContentValues through one pair
 * of keyed read/write routines, so each key appears once per direction. Lines are loaded lazily
 * into a cached list that adding, updating, delivery checks and closing all work on. Adding or
 * changing a line saves it and then notifies the billing strategy from BillingFactory. A local
 * save marks the row READY, while sync marks it SENT, which findBySyncStatus then filters on.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.OrderType;
import error.AppException;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;
import app.money.OrderNumber;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing cover the persisted fields plus whatever the superclass compares; the
 * cached item list and customer key are left out.
 */
public class Order extends SyncableEntity implements Entity2{
    public OrderType orderType;
    public Long orderNum;
    public String acKey;
    public Long currencyId;
    public Long docTypeId;
    public String acDept;
    public String orderRef;
    public String orderUid;
    /**
     * The four totals, the discount factor and the FX rate start as zero Money rather than null,
     * so a fresh order can be written before any amount is set.
     */
    public Money totalAmount = new Money(0);
    public Money totalAmountFee = new Money(0);
    public Money totalTax = new Money(0);
    public Money totalAmountWithTax = new Money(0);
    public Long partnerId;
    public Long prsn3Id;
    public Long userId;
    public Long warehouseId;
    public Long clerkId;
    public Money discountFactor = new Money(0);
    public String note;
    public Long companyUnitId;
    public Long deviceId;
    public Date orderUts;
    public Date deliveryUts;
    public Date paymentUts; // payment
    public boolean isInPdv;
    public Money anFxRate = new Money(0);
    /**
     * Lazy cache of this order's lines; it stays null until getItems fills it, and closeAllItems
     * and updateItem read it directly.
     */
    private ArrayList<OrderItem> orderItems;
    /**
     * Cached result of buildCustomerKey or assignCustomerKey; once set, buildCustomerKey returns
     * it without recomputing from the ids.
     */
    private OrderNumber customerKey;

    public Order() {

    }

    private boolean consolidatePositions() {
        return AppSettings.isConsolidatePosition();
    }

    /**
     * Fills the fields from any keyed container (cursor, bundle or JSON). The keys must match
     * those in writeFields exactly, or a field silently fails to round-trip. includePK controls
     * whether order_id is read into rowId; includeSyncStatus controls whether the sync_status
     * string is parsed through SyncStatus.fromString.
     */
    private void readFields(ContainerUtil reader, boolean includePK, boolean includeSyncStatus) throws AppException {
        if (includePK) {
            rowId = reader.getLong(rowId, "order_id", false);
        }
        orderUid = reader.getString(orderUid, "order_uid", false);
        orderRef = reader.getString(orderRef, "order_ref", true);
        partnerId = reader.getLong(partnerId, "partner_id", true);
        prsn3Id = reader.getLong(prsn3Id, "prsn3_id", true);
        warehouseId = reader.getLong(warehouseId, "warehouse_id", false);
        userId = reader.getLong(userId, "user_id", false);
        clerkId = reader.getLong(clerkId, "clerk_id", false);
        companyUnitId = reader.getLong(companyUnitId, "company_unit_id", false);
        deviceId = reader.getLong(deviceId, "device_id", false);
        orderNum = reader.getLong(orderNum, "order_num", true);
        orderType = reader.getOrderType(orderType, "order_type", false);
        orderUts = reader.getDate(orderUts, "order_uts", false);
        deliveryUts = reader.getDate(deliveryUts, "delivery_uts", true);
        paymentUts = reader.getDate(paymentUts, "payment_uts", true);
        isInPdv = reader.getBoolean(isInPdv, "is_in_pdv");
        totalAmount = reader.getBDecimal(totalAmount,"total_amount", true);
        totalAmountFee = reader.getBDecimal(totalAmountFee,"total_amount_fee", true);
        totalTax = reader.getBDecimal(totalTax,"total_tax", true);
        totalAmountWithTax =reader.getBDecimal(totalAmountWithTax, "total_amount_with_tax", true);
        discountFactor =reader.getBDecimal(discountFactor, "discount_factor", true);
        note = reader.getString(note, "note", true);
        docTypeId = reader.getLong(docTypeId, "anDocTypeId", true);
        acDept = reader.getString(acDept, "acDept", true);
        currencyId = reader.getLong(currencyId, "anCurrencyId", true);
        anFxRate = reader.getBDecimal(anFxRate,"anFxRate", true);
        acKey = reader.getString(acKey, "acKey", true);
        if (includeSyncStatus) {
            syncStatus = SyncStatus.fromString(reader.getString(null, "sync_status", false));
        }
    }

    public static Order findById(long id)
    {
        // Looks the row up by its order_id primary key in tRA_Order.
        return Entity.<Order>findById("tRA_Order", "order_id", Order.class, id);
    }

    public static ArrayList<Order> findAll() {
        // Newest orders come first because rows are sorted by descending id.
        return Entity.<Order>queryList("tRA_Order","order_id", Order.class,
                "SELECT * FROM tRA_Order ORDER BY order_id desc ", null);
    }

    public static ArrayList<Order> findBySyncStatus(SyncStatus syncStatus) {
        // The status is turned into SQL text with the same Format.sqlEnum that saveWithStatus uses
        // to store it, so the filter matches stored values.
        return Entity.<Order>queryList("tRA_Order","order_id", Order.class,
                "SELECT * FROM tRA_Order WHERE sync_status = ?",
                new String[] { Format.sqlEnum(syncStatus) });
    }

    /**
     * Writes the same key set that readFields reads, keyed rather than positional, so the order of
     * puts does not matter. Returns the writer it was given so callers can chain.
     */
    private ContainerUtil writeFields(ContainerUtil writer, boolean includePK, boolean includeSyncStatus) throws JSONException {
        if (includePK) {
            writer.put("order_id", rowId);
        }
        writer.put("order_ref",orderRef);
        writer.put("partner_id",partnerId);
        writer.put("prsn3_id",prsn3Id);
        writer.put("warehouse_id",warehouseId);
        writer.put("user_id",userId);
        writer.put("clerk_id",clerkId);
        writer.put("company_unit_id",companyUnitId);
        writer.put("device_id",deviceId);
        writer.put("order_num",orderNum);
        writer.put("order_type",orderType);
        writer.put("order_uts",orderUts);
        writer.put("delivery_uts",deliveryUts);
        writer.put("payment_uts", paymentUts);
        writer.put("is_in_pdv", isInPdv);
        writer.put("total_amount",totalAmount);
        writer.put("total_amount_fee",totalAmountFee);
        writer.put("total_tax",totalTax);
        writer.put("total_amount_with_tax",totalAmountWithTax);
        writer.put("discount_factor",discountFactor);
        writer.put("note",note);
        writer.put("anDocTypeId",docTypeId);
        writer.put("acDept", acDept);
        writer.put("anCurrencyId",currencyId);
        writer.put("anFxRate",anFxRate);
        writer.put("acKey",acKey);
        writer.put("order_uid", orderUid);
        if (includeSyncStatus) {
            writer.put("sync_status", syncStatus);
        }
        return writer;
    }

    /**
     * Adds a product line or, when position consolidation is on, merges into the line that already
     * holds that product. The whole step runs in a database transaction only when inTransaction is
     * true. A BillingException from the handler skips the success mark, and the finally block
     * still ends the transaction.
     */
    public OrderItem addOrMergeProduct(Product product, Money quantity, boolean inTransaction) throws BillingException {
        Log.debug("Order", "addOrMergeProduct");
        InvoiceHandler handler = BillingFactory.createBillingStrategy();
        DbSession.beginTransactionIf(inTransaction);
        OrderItem item = null;
        try {
            // Loads the item cache so that orderItems is non-null for the loop and the add below.
            getItems();
            // when positions are consolidated, an existing line for the same product gets the quantity added
            if (consolidatePositions()) {
                for (OrderItem existing : orderItems) {
                    if (existing.productId.equals(product.rowId)) {
                        item = existing;
                        // The handler receives the summed quantity; for example, an existing
                        // quantity of 2 plus an added 3 passes 5.
                        handler.onSlipChanged(item, item.quantity.add(quantity));
                        break;
                    }
                }
            }
            if (item == null) {
                // Asking for the order's id here makes sure the order row has an id before the new
                // line referencing it is saved.
                item = OrderItem.fromDraft(product);
                item.orderId = getOrCreateId();
                item.quantityDelivered = new Money("0");
                // The handler is told about the quantity before it is stored on the item.
                handler.onSlipChanged(item, quantity);
                item.quantity = quantity;
                Money discountFactor = this.discountFactor;
                // A null or zero order discount leaves the line at exactly Money.ZERO; otherwise
                // the line takes the order's factor.
                if (discountFactor != null && !discountFactor.equalTo(Money.ZERO)) {
                    item.discountFactor = this.discountFactor;
                } else {
                    item.discountFactor = Money.ZERO;
                }
                orderItems.add(item);
            }
            item.save();
            DbSession.markTransactionSuccessfulIf(inTransaction);
            // The billing notification runs after the success mark but still inside the
            // transaction, before the finally block ends it.
            BillingFactory.createBillingStrategy().onPrinted(this, false);
        } finally {
            DbSession.endTransactionIf(inTransaction);
        }
        return item;
    }

    /**
     * An order without lines counts as not complete; otherwise every line must report delivered.
     */
    public boolean areAllItemsComplete() {
        if (getItems().size() == 0) {
            return false;
        }
        Iterator<OrderItem> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (!item.isDelivered()) return false;
        }
        return true;
    }

    /**
     * True when any line is partly delivered, or when some but not all lines are fully delivered.
     * With three lines, two delivered and none partial, the count is 2 against a size of 3, so the
     * result is true; with all three delivered, or none, it is false.
     */
    public boolean isPartiallyFulfilled() {
        int partiallyFilled = 0;
        int complete = 0;
        Iterator<OrderItem> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item.hasPartialDelivery()) {
                partiallyFilled ++;
            }
            if (item.isDelivered()) {
                complete ++;
            }
        }
        if (partiallyFilled > 0) return true;
        if (complete > 0) {
           return getItems().size() != complete;
        }
        return false;
    }

    /**
     * A line has a balance when its quantityAdded is above zero; see recalculateBalances for how
     * that value is set.
     */
    public boolean hasItemWithBalance() {
        Iterator<OrderItem> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item.quantityAdded.greaterThan(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list, so removing entries from it leaves the cached items untouched.
     */
    public ArrayList<OrderItem> getItemsWithBalance() {
        ArrayList<OrderItem> items = getItems();
        ArrayList<OrderItem> itemsWithValue = new ArrayList<>();
        Iterator<OrderItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item.quantityAdded.greaterThan(0)) {
                itemsWithValue.add(item);
            }
        }
        return itemsWithValue;
    }


/**
 * Builds the customer-facing order number from the company unit, device and sequence number plus
 * the unit reference, device number, order year and document type. It needs companyUnitId,
 * deviceId and orderNum; if any is null it returns null without caching, so a later call tries
 * again. orderUts, docTypeId and the three lookups are used without null checks.
 */
public OrderNumber buildCustomerKey() {
    if (this.customerKey != null) {
        return  this.customerKey;
    }
    OrderNumber key;
    if (companyUnitId != null && deviceId != null && orderNum != null) {
        // The year comes from orderUts in the default Calendar, so an order stamped on 31 December
        // keeps that year even if it is built later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.orderUts);
        DocType type = DocType.findById(this.docTypeId);
        CompanyUnit unit= CompanyUnit.findById(this.companyUnitId);
        PosDevice posDevice = PosDevice.findById(this.deviceId);
        key = new OrderNumber(this.companyUnitId,this.deviceId, this.orderNum, unit.companyUnitRef,
                posDevice.deviceNumber, calendar.get(Calendar.YEAR), type.docType);
        this.customerKey = key;
    } else {
        key = null;
    }
    return key;
}

    /**
     * Only customer orders are numbered. The current order number overwrites companyUnitId,
     * deviceId, orderNum and orderRef on this object. Nothing is saved here, so a caller must save
     * the order to keep them. Any other type throws a BillingException and changes nothing.
     */
    public OrderNumber assignCustomerKey() throws BillingException {
        OrderNumber key;
        if (this.orderType == OrderType.ORDER_CUSTOMER)  {
            key = OrderNumber.getCurrentOrderNumber();
            this.customerKey = key;
            this.companyUnitId = key.getCompanyId();
            this.deviceId = key.getDeviceId();
            this.orderNum = key.getValue();
            this.orderRef = key.toString();
        }else if(this.orderType == OrderType.ORDER_SUPPLIER){
            throw new BillingException("Not yet supported");
        }else throw new BillingException(R.string.invalid_order_type);
        return key;
    }

    /**
     * Reads orderItems directly, so getItems must have run first. Each line is cascade-deleted
     * before the order row itself is deleted.
     */
    public void closeAllItems() {
        Iterator<OrderItem> it = orderItems.iterator();
        while (it.hasNext()) {
            OrderItem item = it.next();
            item.deleteCascade();
        }
        this.delete();
    }
    @Override
    public Order get(String key) {
        // Looks an order up by its order_uid rather than its numeric id and returns the first
        // match.
        return Entity.<Order>queryFirst("tRA_Order", "order_id", Order.class,
                "SELECT * FROM tRA_Order WHERE order_uid = ?",
                new String[] { key });
    }

    public String getClerkAccountName() {
        UserEntity entity = UserEntity.findById(this.clerkId);
        return entity.toString();
    }

    public UserEntity getClerkAccount() {
        return UserEntity.findById(this.clerkId);
    }

    public ClerkAssignment getPartnerAccount() {
        return ClerkAssignment.findByPartnerId(this.partnerId);
    }

    /**
     * With no clerk assignment for the partner, the logged-in user stands in. Otherwise the
     * assignment's cashier is used. getPartnerAccount runs its lookup on each call, so the
     * assignment branch queries twice.
     */
    public UserEntity getPartnerBalanceAccount() {
        if (getPartnerAccount() == null) {
            return SessionManager.getCurrentUser();
        } else {
            return getPartnerAccount().findCashier();
        }
    }

    /**
     * An order with no rowId yet gets an empty list that stays cached, so lines added before the
     * first save live only in this list. After that the cache is never reloaded from the database.
     */
    public ArrayList<OrderItem> getItems() {
        if (this.orderItems == null) {
            if (this.rowId == null) {
                this.orderItems = new ArrayList<>();
            } else {
                this.orderItems = OrderItem.findByOrderId(this.rowId);
            }
        }
        return this.orderItems;
    }

    /**
     * Returns null without a query when no partner is set; getPartnerName turns that into an empty
     * string.
     */
    public Partner getPartner() {
            if (this.partnerId == null) return null;
            return Partner.findByPartnerId(this.partnerId);
    }

    public String getPartnerName() {
        if (getPartner() != null) {
            return getPartner().name;
        } else {
            return "";
        }
    }

    /**
     * Sets each line's open balance to ordered minus delivered, for example 10 ordered and 4
     * delivered gives 6. Only the in-memory lines change; nothing is saved.
     */
    public void recalculateBalances() {
        for (OrderItem orderItem : getItems()) {
            orderItem.quantityAdded = orderItem.quantity.subtract(orderItem.quantityDelivered);
        }
    }

    /**
     * Asks each line to refresh its delivered quantity.
     */
    public void computeTotal() {
        Money orderTotal = Money.ZERO;
        for (OrderItem orderItem : getItems()) {
            orderItem.updateQuantityDelivered();
            orderTotal = orderTotal.add(orderItem.quantityDelivered);
        }
    }

    /**
     * Copies the editable values from the given line onto the cached line with the same rowId and
     * saves only that one. Items are matched by rowId, so the argument must be a saved line, and
     * orderItems must already be loaded. The order is saved and billing is notified even when no
     * line matched.
     */
    public void updateItem(OrderItem orderItem) {
        for (OrderItem item : orderItems) {
            if (!item.rowId.equals(orderItem.rowId)) continue;
            item.quantity = orderItem.quantity;
            item.quantityDelivered = orderItem.quantityDelivered;
            item.price = orderItem.price;
            item.originalPrice = orderItem.originalPrice;
            item.originalPriceWithTax = orderItem.originalPriceWithTax;
            item.originalPriceCommission = orderItem.originalPriceCommission;
            item.originalPriceFee = orderItem.originalPriceFee;
            item.totalPriceWithTax = orderItem.totalPriceWithTax;
            item.priceWithTax = orderItem.priceWithTax;
            item.discountFactor = orderItem.discountFactor;
            item.note = orderItem.note;
            item.quantityAdded = orderItem.quantityAdded;
            item.save();
            break;
        }
        saveInTransaction();
        BillingFactory.createBillingStrategy().onPrinted(this, false);
    }

    /**
     * Every line gets the same timestamp, which also becomes the payment time, so they compare
     * equal. The lines' quantities are reset, and neither lines nor order are saved here.
     */
    public void stampItemsDate() {
        Date now = new Date();
        for (OrderItem item : getItems()) {
            item.deliveryTime = now;
            item.resetQuantity();
        }
        this.paymentUts = now;
    }

    public void refreshItems() {
        for (OrderItem item : getItems()) {
            item.addPendingQuantity();
        }
    }

    /**
     * The JSON form leaves out order_id and sync_status, so it carries no local row identity.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil jsonAccessor = new ContainerUtil(new JSONObject());
            writeFields(jsonAccessor, false, false);
            return jsonAccessor.getJsonObject();
        } catch (JSONException je) {
            throw new AppException(R.string.encountered_a_conversion_error, je);
        }
    }

    /**
     * Reads the same keys without the primary key or sync status, so a parsed JSON order keeps its
     * current rowId. Read failures are wrapped in a conversion AppException that carries the
     * original message.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil jsonAccessor = new ContainerUtil(json);
            readFields(jsonAccessor, false, false);
        } catch (AppException ae) {
            throw new AppException(R.string.conversion_exception, ae, ae.getMessage());
        }
    }

    @Override
    public void sync() {
        saveWithStatus(SyncStatus.SENT);
    }

    /**
     * Writes the order through an upsert keyed on order_id. With a status given, any camel-case
     * syncStatus entry is dropped and the snake-case sync_status column is set from
     * Format.sqlEnum. With null, the values go in as toContainer built them.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        upsertRow("tRA_Order", "order_id", values);
    }

    @Override
    public void save() {
        // Every ordinary save marks the row READY, which puts it back in line for the next sync,
        // while sync itself stores SENT.
        saveWithStatus(SyncStatus.READY);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_Order", "order_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_Order","order_id");
    }

    /**
     * Starts from the superclass hash and mixes in the same fields equals compares, using the
     * usual 31 multiplier. Both methods must change together, or equal orders could hash
     * differently.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (orderUid != null ? orderUid.hashCode() : 0);
        result = 31 * result + (orderRef != null ? orderRef.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (prsn3Id != null ? prsn3Id.hashCode() : 0);
        result = 31 * result + (warehouseId != null ? warehouseId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (clerkId != null ? clerkId.hashCode() : 0);
        result = 31 * result + (companyUnitId != null ? companyUnitId.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (orderNum != null ? orderNum.hashCode() : 0);
        result = 31 * result + (orderType != null ? orderType.hashCode() : 0);
        result = 31 * result + (orderUts != null ? orderUts.hashCode() : 0);
        result = 31 * result + (deliveryUts != null ? deliveryUts.hashCode() : 0);
        result = 31 * result + (paymentUts != null ? paymentUts.hashCode() : 0);
        result = 31 * result + (isInPdv ? 1 : 0);
        result = 31 * result + (totalAmount != null ? totalAmount.hashCode() : 0);
        result = 31 * result + (totalAmountFee != null ? totalAmountFee.hashCode() : 0);
        result = 31 * result + (totalTax != null ? totalTax.hashCode() : 0);
        result = 31 * result + (totalAmountWithTax != null ? totalAmountWithTax.hashCode() : 0);
        result = 31 * result + (discountFactor != null ? discountFactor.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (docTypeId != null ? docTypeId.hashCode() : 0);
        result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
        result = 31 * result + (currencyId != null ? currencyId.hashCode() : 0);
        result = 31 * result + (anFxRate != null ? anFxRate.hashCode() : 0);
        result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
        return result;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includePK) {
        try {
            readFields(new ContainerUtil(bundle), includePK, true);
        } catch (AppException ae) {
            Log.errorWithThrowable("Order", ae.getMessage(), ae);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil reader = new ContainerUtil(cursor);
        try {
            readFields(reader, true, true);
        } catch (AppException ae) {
            Log.errorWithThrowable("Order", ae.getMessage(), ae);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil writer, boolean includePK, boolean includeSyncStatus) {
        try {
            writeFields(writer, includePK, includeSyncStatus);
        } catch (JSONException je) {
            Log.errorWithThrowable("Order", je.getMessage(), je);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Order order = (Order) o;

        if (isInPdv != order.isInPdv) return false;
        if (orderUid != null ? !orderUid.equals(order.orderUid) : order.orderUid != null) return false;
        if (orderRef != null ? !orderRef.equals(order.orderRef) : order.orderRef != null) return false;
        if (partnerId != null ? !partnerId.equals(order.partnerId) : order.partnerId != null) return false;
        if (prsn3Id != null ? !prsn3Id.equals(order.prsn3Id) : order.prsn3Id != null) return false;
        if (warehouseId != null ? !warehouseId.equals(order.warehouseId) : order.warehouseId != null)
            return false;
        if (userId != null ? !userId.equals(order.userId) : order.userId != null) return false;
        if (clerkId != null ? !clerkId.equals(order.clerkId) : order.clerkId != null) return false;
        if (companyUnitId != null ? !companyUnitId.equals(order.companyUnitId) : order.companyUnitId != null)
            return false;
        if (deviceId != null ? !deviceId.equals(order.deviceId) : order.deviceId != null) return false;
        if (orderNum != null ? !orderNum.equals(order.orderNum) : order.orderNum != null) return false;
        // orderType is an enum, so a reference comparison is enough and also handles null on both
        // sides.
        if (orderType != order.orderType) return false;
        if (orderUts != null ? !orderUts.equals(order.orderUts) : order.orderUts != null) return false;
        if (deliveryUts != null ? !deliveryUts.equals(order.deliveryUts) : order.deliveryUts != null)
            return false;
        if (paymentUts != null ? !paymentUts.equals(order.paymentUts) : order.paymentUts != null)
            return false;
        if (totalAmount != null ? !totalAmount.equals(order.totalAmount) : order.totalAmount != null)
            return false;
        if (totalAmountFee != null ? !totalAmountFee.equals(order.totalAmountFee) : order.totalAmountFee != null)
            return false;
        if (totalTax != null ? !totalTax.equals(order.totalTax) : order.totalTax != null) return false;
        if (totalAmountWithTax != null ? !totalAmountWithTax.equals(order.totalAmountWithTax) : order.totalAmountWithTax != null)
            return false;
        if (discountFactor != null ? !discountFactor.equals(order.discountFactor) : order.discountFactor != null)
            return false;
        if (note != null ? !note.equals(order.note) : order.note != null) return false;
        if (docTypeId != null ? !docTypeId.equals(order.docTypeId) : order.docTypeId != null)
            return false;
        if (acDept != null ? !acDept.equals(order.acDept) : order.acDept != null) return false;
        if (currencyId != null ? !currencyId.equals(order.currencyId) : order.currencyId != null)
            return false;
        if (anFxRate != null ? !anFxRate.equals(order.anFxRate) : order.anFxRate != null) return false;
        return acKey != null ? acKey.equals(order.acKey) : order.acKey == null;

    }

    /**
     * The partner id must be set before the lookup, because getPartnerBalanceAccount reads it. The
     * clerk then becomes that partner's assigned cashier, or the current session user when the
     * partner has no assignment.
     */
    public void setPartner(Long anId) {
        this.partnerId = anId;
        UserEntity clerk = getPartnerBalanceAccount();
        this.clerkId = clerk.rowId;
    }
}
