/*
 * Holds one row of the tRA_Order table along with its lazily loaded OrderItem list. A single
 * writeFields/readFields pair, keyed by column name, moves the order's fields to and from
 * ContentValues, JSON, Bundles and Cursors. The items field stays null until getItems runs, and
 * releaseItems and updateItem read that field directly, so getItems (or addOrMergeProduct) has to
 * run before them. Delivery state lives on each item as quantity, quantityDelivered and
 * pendingDelivered, and the order-level checks only summarise those values. The item-changing
 * methods addOrMergeProduct and updateItem end by calling setFlag(this, false) on a fresh
 * calculator from PolicyFactory.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.OrderType;
import app.money.BillingException;
import app.money.Money;
import app.money.OrderNumber;
import app.money.PolicyFactory;
import app.money.StornoOperations;
import app.settings.AppSettings;
import app.util.DbValues;
import app.util.ParamContainer;
import error.AppException;
import license.LoginManager;

/**
 * entityId and syncStatus are inherited rather than declared here. The row helpers saveRow,
 * deleteFromTable and discardFromTable are called with this class's table name tRA_Order and key
 * column order_id each time.
 */
public class Order extends SyncableEntity implements Entity2 {
    /**
     * findByUid matches this value against the order_uid column, and writeFields writes it under
     * that same key.
     */
    public String orderUid;
    /**
     * createFiscalDocument sets this to the text form of the fiscal OrderNumber it obtains.
     */
    public String orderRef;
    public Long partnerId;
    public Long personId;
    public Long warehouseId;
    public Long userId;
    public Long clerkId;
    public Long companyUnitId;
    public Long deviceId;
    /**
     * getFiscalDocument can only rebuild the fiscal number when companyUnitId, deviceId and this
     * field are all non-null. createFiscalDocument fills all three for customer orders.
     */
    public Long orderNum;

    public OrderType orderType;
    public Date orderTime;
    public Date deliveryTime;
    public Date paymentTime;

    public boolean inPdv;

    /**
     * The Money totals start at zero, so an Order built in code has non-null amounts. readFields
     * passes each current value to its getter as the first argument.
     */
    public Money totalAmount = new Money(0);
    public Money totalAmountFee = new Money(0);
    public Money totalTax = new Money(0);
    public Money totalAmountWithTax = new Money(0);
    /**
     * addOrMergeProduct copies this onto each new item, using zero instead when this is null or
     * below zero.
     */
    public Money discountFactor = new Money(0);

    public String note;
    public Long docTypeId;

    public String department;
    public Long currencyId;
    public Money fxRate = new Money(0);

    public String accountingKey;

    /**
     * Null until getItems first runs; after that it is the cached list. addOrMergeProduct appends
     * to it in place, so new items are visible without reloading.
     */
    private ArrayList<OrderItem> items;

    /**
     * Cached by getFiscalDocument once built, and replaced by createFiscalDocument.
     */
    private OrderNumber fiscalDocument;


    /**
     * Adds quantity of product as a new item. If position consolidation is on and an item with the
     * same productId exists, it grows that item instead. Either way the item is saved as READY and
     * returned. With shouldTransact true, everything runs in one transaction that is marked
     * successful only after the save. An exception therefore leaves it unmarked, and
     * endTransactionIf still runs in finally.
     */
    public OrderItem addOrMergeProduct(Product product, Money quantity, boolean shouldTransact) throws BillingException {
        Log.debug("Order", "addOrMergeProduct");
        StornoOperations calculator = PolicyFactory.createCalculator();
        OrderItem position = null;
        boolean combined = false;

        DbSession.beginTransactionIf(shouldTransact);
        try {
            // Loads or creates the item list, so the merge loop and items.add below never see a
            // null items field.
            getItems();

            if (isCachingEnabled()) {
                for (OrderItem pos : items) {
                    // Only the first item with a matching productId is merged, because the loop
                    // breaks right after it.
                    if (pos.productId.equals(product.entityId)) {
                        combined = true;
                        position = pos;
                        // The calculator gets the summed quantity, for example an existing 2 plus
                        // a requested 3 gives 5. This path does not assign position.quantity
                        // itself.
                        calculator.negatePaymentRecord(position, position.quantity.add(quantity));
                        break;
                    }
                }
            }

            if (!combined) {
                position = OrderItem.fromProduct(product);

                // Links the new item to this order through the id returned by getOrCreateId.
                position.orderId = getOrCreateId();
                position.quantityDelivered = new Money("0");

                // The calculator runs before position.quantity is assigned, so it receives the
                // requested quantity only as an argument.
                calculator.negatePaymentRecord(position, quantity);

                position.quantity = quantity;

                // Examples: a null order discount or -0.1 gives the item zero, while 0.2 is copied
                // through unchanged.
                if (discountFactor == null || discountFactor.lessThan(Money.ZERO)) {
                    position.discountFactor = Money.ZERO;
                } else {
                    position.discountFactor = discountFactor;
                }

                items.add(position);
            }

            // Both the new and the merged path save the item here, inside the transaction when one
            // is open.
            position.markReady();
            DbSession.setSuccessfulIf(shouldTransact);
            // A new calculator instance is created for this call, and it still runs inside the try
            // block before endTransactionIf.
            PolicyFactory.createCalculator().setFlag(this, false);
        } finally {
            DbSession.endTransactionIf(shouldTransact);
        }

        return position;
    }


    /**
     * Deletes each cached item through deleteCascade, then the order row itself. It walks the
     * items field directly, so the list must already be loaded.
     */
    public void releaseItems() {
        for (OrderItem pos: items) {
            pos.deleteCascade();
        }
        deleteRow();
    }


    /**
     * Finds an order by UUID.
     */
    @Override
    public Order findByUid(String code) {
        // Returns the first row whose order_uid equals code, built as a new Order. None of this
        // instance's own fields are used.
        String selection = "SELECT * FROM tRA_Order WHERE order_uid = ?";
        String[] selectionArgs = { code };

        return EntityStore.queryFirst("tRA_Order", "order_id", Order.class, selection, selectionArgs);
    }


    /**
     * Looks up the User with id clerkId and returns its toString text; getCurrency returns the
     * same User object.
     */
    public String getCurrencyText() {
        return User.findById(clerkId).toString();
    }

    public User getCurrency() {
        return User.findById(clerkId);
    }

    /**
     * Finds the ClerkSubjectUser linked to partnerId, which getEffectiveCurrency and setPartner
     * depend on.
     */
    public ClerkSubjectUser getPartner() {
        return ClerkSubjectUser.findByPartnerId(partnerId);
    }

    /**
     * Falls back to the user from LoginManager.getOrRestoreUser when no ClerkSubjectUser matches
     * partnerId. Otherwise it returns that partner's user, looking the partner up a second time to
     * do so.
     */
    public User getEffectiveCurrency() {
        if (getPartner() == null) {
            return LoginManager.getOrRestoreUser();
        }
        return getPartner().getUser();
    }

    /**
     * An order with no entityId has no stored rows, so it gets an empty list. Otherwise items are
     * read by order id once and cached, so later changes to the stored items are not picked up by
     * this instance.
     */
    public ArrayList<OrderItem> getItems() {
        if (items == null) {
            if (entityId == null) {
                items = new ArrayList<OrderItem>();
            } else {
                items = OrderItem.findByOrderId(entityId);
            }
        }

        return items;
    }

    /**
     * Builds a new list of the items whose pendingDelivered passes isPositiveInt(0), leaving the
     * cached list untouched. hasActiveItems uses the same test but stops at the first match.
     */
    public ArrayList<OrderItem> getActiveItems() {
        ArrayList<OrderItem> existing = getItems();
        ArrayList<OrderItem> list = new ArrayList<OrderItem>();

        Iterator<OrderItem> iterator = existing.iterator();

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            if (value.pendingDelivered.isPositiveInt(0)) {
                list.add(value);
            }
        }

        return list;
    }

    /**
     * Builds the OrderNumber from stored ids only when companyUnitId, deviceId and orderNum are
     * all set, then caches it. Otherwise it returns null without caching, so a later call tries
     * again. The year part comes from orderTime in the default Calendar.
     */
    public OrderNumber getFiscalDocument() {
        if (fiscalDocument == null) {
            if (companyUnitId != null && deviceId != null && orderNum != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(orderTime);
                DocTypeEntity docTypeEntity = DocTypeEntity.findById(docTypeId);
                CompanyUnit companyUnit = CompanyUnit.findById(companyUnitId);
                PosDeviceEntity entity = PosDeviceEntity.findByDeviceId(deviceId);
                // orderTime, docTypeId and the looked-up company unit, device and doc type must
                // all be present, because their fields are read here without null checks.
                fiscalDocument = new OrderNumber(companyUnitId, deviceId, orderNum, companyUnit.companyUnitRef, entity.deviceNumber, calendar.get(Calendar.YEAR), docTypeEntity.docType);
            } else {
                return null;
            }
        }

        return fiscalDocument;
    }

    /**
     * Returns null without a lookup when there is no partner id; otherwise it reads the
     * PartnerEntity by id.
     */
    public PartnerEntity getPartnerData() {
        if (partnerId == null) {
            return null;
        } else {
            return PartnerEntity.findById(partnerId);
        }
    }

    /**
     * Returns the partner's name, or an empty string without a partner. getPartnerData is called
     * twice, so PartnerEntity is looked up twice.
     */
    public String getFiscalDocumentName() {
        if (getPartnerData() != null) {
            return getPartnerData().name;
        } else {
            return "";
        }
    }

    /**
     * Returns true when the order has items and all of them are fully delivered.
     */
    public boolean areAllItemsDone() {

        /**
         * Empty order should not be treated as OK.
         */
        if (getItems().size() == 0) {
            return false;
        }

        // Stops at the first item not fully delivered. For example, with three items where the
        // second is undelivered, it returns false after two checks.
        Iterator<OrderItem> each = getItems().iterator();

        while (each.hasNext()) {
            OrderItem value = each.next();
            if (!value.isFullyDelivered()) {
                return false;
            }
        }

        return true;

    }

    /**
     * Returns true when any item is partially delivered, or when only some
     * of the items are fully delivered.
     */
    public boolean hasPartialProgress() {
        // One item can add to both counters if it reports itself as both partially and fully
        // delivered.
        int partial = 0;
        int full = 0;

        Iterator<OrderItem> each = getItems().iterator();

        while (each.hasNext()) {
            OrderItem value = each.next();
            if (value.isPartiallyDelivered()) {
                partial++;
            }
            if (value.isFullyDelivered()) {
                full++;
            }
        }

        // Examples: one full and one undelivered item gives partial 0, full 1, size 2, so true.
        // All items full, or none touched at all, gives false.
        return ((partial > 0)
                || ((full > 0) && (getItems().size() != full)));
    }

    public boolean hasActiveItems() {
        Iterator<OrderItem> iterator = getItems().iterator();

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            if (value.pendingDelivered.isPositiveInt(0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only customer orders receive a number. The current OrderNumber supplies the company id,
     * device id and value that getFiscalDocument later needs, and orderRef becomes its text.
     * Supplier orders, and any other type, throw BillingException. All changes stay in memory,
     * with saving left to the caller.
     */
    public OrderNumber createFiscalDocument() throws BillingException {
        if (orderType == OrderType.ORDER_CUSTOMER) {
            fiscalDocument = OrderNumber.getCurrentOrderNumber();

            companyUnitId = fiscalDocument.getCompanyId();
            deviceId = fiscalDocument.getDeviceId();
            orderNum = fiscalDocument.getValue();
            orderRef = fiscalDocument.toString();

            return fiscalDocument;
        } else if (orderType == OrderType.ORDER_SUPPLIER) {
            throw new BillingException("Not yet supported");
        } else {
            throw new BillingException(R.string.error_order_invalid_type);
        }
    }

    public void closeItems() {
        // One timestamp is shared, so every item's deliveryTime and the order's paymentTime hold
        // the same instant. Nothing is saved here.
        Date now = new Date();
        Iterator<OrderItem> iterator = getItems().iterator();

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            value.deliveryTime = now;
            value.resetDelivery();
        }

        paymentTime = now;
    }


    /**
     * Calls commitPending on each item in list order, without changing any order-level field.
     */
    public void updateItemsStatus() {
        Iterator<OrderItem> iterator = getItems().iterator();

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            value.commitPending();
        }
    }


    /**
     * Writes every field except order_id and sync_status, and wraps a JSONException in an
     * AppException with the cloud save message.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            JSONObject target = new JSONObject();
            ParamContainer container = new ParamContainer(target);
            writeFields(container, false, false);
            return container.getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }


    /**
     * Reads every field except the id and sync status. A failure is rethrown with the load
     * message, passing the original message as its argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ParamContainer container = new ParamContainer(json);
            readFields(container, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }



    // --------------------------------------------------------------

    /** Saves the order with the SENT sync status. */
    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    /**
     * Saves the whole order row with sync_status set to READY.
     */
    @Override
    public void markReady() {
        saveWithStatus(SyncStatus.READY);
    }

    /** Total calculation is not implemented here. */
    public void sumItemAmounts() {
        Iterator<OrderItem> iterator = getItems().iterator();

        Money result = Money.ZERO;

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            // recalculateDelivered runs before quantityDelivered is read, so the sum sees the
            // recalculated values.
            value.recalculateDelivered();
            result = result.add(value.quantityDelivered);
        }
    }

    /**
     * Fills ContentValues through putToValues. For a non-null status, it drops any syncStatus key
     * and writes the status under sync_status, converted by DbValues as findBySyncStatus does.
     * With null, the values are saved as putToValues left them.
     */
    public void saveWithStatus(SyncStatus status) {
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        if (status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", DbValues.toDbValue(status));
        }
        saveRow("tRA_Order", "order_id", cv);
    }


    @Override
    public void discard() {
        // Hands the tRA_Order table and order_id key to the inherited discardFromTable.
        discardFromTable("tRA_Order", "order_id");
    }


    public void updateItemDifferences() {
        Iterator<OrderItem> iterator = getItems().iterator();

        while (iterator.hasNext()) {
            OrderItem value = iterator.next();
            // pendingDelivered is what remains to deliver, for example quantity 5 with 2 delivered
            // gives 3.
            value.pendingDelivered = value.quantity.subtract(value.quantityDelivered);
        }
    }

    /**
     * partnerId must be set first because getEffectiveCurrency reads it. clerkId then becomes the
     * partner's user id, or the logged-in user's id when no ClerkSubjectUser matches.
     */
    public void setPartner(Long value) {
        partnerId = value;
        clerkId = getEffectiveCurrency().entityId;
    }

    /**
     * Copies the editable fields from item0 onto the cached item with the same entityId and saves
     * that item as READY. If no item matches, nothing is copied but the order is still saved. It
     * reads the items field directly, so the list must be loaded.
     */
    public void updateItem(OrderItem item0) {
        for (OrderItem item: items) {
            if (item.entityId.equals(item0.entityId)) {
                item.quantity = item0.quantity;
                item.quantityDelivered = item0.quantityDelivered;

                item.price = item0.price;

                item.originalPrice = item0.originalPrice;
                item.originalPriceWithTax = item0.originalPriceWithTax;
                item.originalPriceCommission = item0.originalPriceCommission;
                item.originalPriceFee = item0.originalPriceFee;

                item.totalPriceWithTax = item0.totalPriceWithTax;
                item.priceWithTax = item0.priceWithTax;

                item.discountFactor = item0.discountFactor;
                item.note = item0.note;

                item.pendingDelivered = item0.pendingDelivered;
                item.markReady();
                break;
            }
        }

        // Runs after the loop whether or not an item matched, followed by the calculator flag
        // reset.
        saveInTransaction();
        PolicyFactory.createCalculator().setFlag(this, false);
    }


    public static Order findById(long id) {
        // Loads the row whose order_id equals id through EntityStore.
        return EntityStore.findById("tRA_Order", "order_id", Order.class, id);
    }



    public static ArrayList<Order> findAll() {
        // Returns all orders, newest order_id first.
        String selection = "SELECT * FROM tRA_Order ORDER BY order_id desc ";
        return EntityStore.queryList("tRA_Order", "order_id", Order.class, selection, null);
    }

    public static ArrayList<Order> findBySyncStatus(SyncStatus state) {
        // The status is converted with DbValues.toDbValue, the same conversion saveWithStatus uses
        // when storing it.
        return EntityStore.queryList("tRA_Order", "order_id", Order.class, "SELECT * FROM tRA_Order WHERE sync_status = ?", new String[] { DbValues.toDbValue(state) });
    }



    @Override
    public void deleteRow() {
        // Deletes only the order row; releaseItems deletes the items before calling this.
        deleteFromTable("tRA_Order", "order_id");
    }

    @Override
    protected void writeFieldsQuietly(ParamContainer c, boolean writeId, boolean noSync ) {
        try {
            writeFields(c, writeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("Order", e.getMessage(), e);
        }
    }

    /**
     * Puts each field under its column name into c and returns c. writeId adds order_id, and
     * saveStatus adds sync_status.
     */
    private ParamContainer writeFields(ParamContainer c, boolean writeId, boolean saveStatus) throws JSONException {
        if (writeId) {
            c.put("order_id", entityId);
        }

        c.put("order_ref", orderRef);
        c.put("partner_id", partnerId);
        c.put("prsn3_id", personId);

        c.put("warehouse_id", warehouseId);
        c.put("user_id", userId);
        c.put("clerk_id", clerkId);
        c.put("company_unit_id", companyUnitId);
        c.put("device_id", deviceId);
        c.put("order_num", orderNum);

        c.put("order_type", orderType);
        c.put("order_uts", orderTime);
        c.put("delivery_uts", deliveryTime);
        c.put("payment_uts", paymentTime);

        c.put("is_in_pdv", inPdv);

        c.put("total_amount", totalAmount);
        c.put("total_amount_fee", totalAmountFee);
        c.put("total_tax", totalTax);
        c.put("total_amount_with_tax", totalAmountWithTax);
        c.put("discount_factor", discountFactor);

        c.put("note", note);

        c.put("anDocTypeId", docTypeId);
        c.put("acDept", department);
        c.put("anCurrencyId", currencyId);
        c.put("anFxRate", fxRate);
        c.put("acKey", accountingKey);

        c.put("order_uid", orderUid);

        if (saveStatus) {
            c.put("sync_status", syncStatus);
        }

        return c;
    }

    /**
     * Mirrors writeFields key for key. Each getter receives the current field value as its first
     * argument, and all except getBoolean take a flag as the last. With readStatus, the
     * sync_status text is mapped through SyncStatus.fromCode.
     */
    private void readFields(ParamContainer c, boolean readId, boolean readStatus) throws AppException {
        if (readId) {
            entityId = c.getLong(entityId, "order_id", false);
        }

        orderUid = c.getString(orderUid, "order_uid", false);
        orderRef = c.getString(orderRef, "order_ref", true);
        partnerId = c.getLong(partnerId, "partner_id", true);
        personId = c.getLong(personId, "prsn3_id", true);
        warehouseId = c.getLong(warehouseId, "warehouse_id", false);
        userId = c.getLong(userId, "user_id", false);
        clerkId = c.getLong(clerkId, "clerk_id", false);
        companyUnitId = c.getLong(companyUnitId, "company_unit_id", false);
        deviceId = c.getLong(deviceId, "device_id", false);
        orderNum = c.getLong(orderNum, "order_num", true);

        orderType = c.getOrderType(orderType, "order_type", false);

        orderTime = c.getDate(orderTime, "order_uts", false);
        deliveryTime = c.getDate(deliveryTime, "delivery_uts", true);
        paymentTime = c.getDate(paymentTime, "payment_uts", true);

        inPdv = c.getBoolean(inPdv, "is_in_pdv");

        totalAmount = c.getDecimal(totalAmount, "total_amount", true);
        totalAmountFee = c.getDecimal(totalAmountFee, "total_amount_fee", true);
        totalTax = c.getDecimal(totalTax, "total_tax", true);
        totalAmountWithTax = c.getDecimal(totalAmountWithTax, "total_amount_with_tax", true);
        discountFactor = c.getDecimal(discountFactor, "discount_factor", true);

        note = c.getString(note, "note", true);

        docTypeId = c.getLong(docTypeId, "anDocTypeId", true);
        department = c.getString(department, "acDept", true);
        currencyId = c.getLong(currencyId, "anCurrencyId", true);
        fxRate = c.getDecimal(fxRate, "anFxRate", true);
        accountingKey = c.getString(accountingKey, "acKey", true);

        if (readStatus) {
            syncStatus = SyncStatus.fromCode(c.getString(null, "sync_status", false));
        }
    }


    @Override
    public void readFromBundle(Bundle bundle, boolean readId) {
        try {
            ParamContainer c = new ParamContainer(bundle);
            readFields(c, readId, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Order", e.getMessage(), e);
        }
    }


    @Override
    public void readFromCursor(Cursor cursor) {
        ParamContainer c = new ParamContainer(cursor);

        try {
            readFields(c, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Order", e.getMessage(), e);
        }
    }

    /**
     * addOrMergeProduct checks this setting to decide whether to merge into an existing item.
     */
    private boolean isCachingEnabled() {
        return AppSettings.isConsolidatePosition();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Order.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Order order = (Order) o;

        if (inPdv != order.inPdv) return false;
        if (orderUid != null ? !orderUid.equals(order.orderUid) : order.orderUid != null)
            return false;
        if (orderRef != null ? !orderRef.equals(order.orderRef) : order.orderRef != null)
            return false;
        if (partnerId != null ? !partnerId.equals(order.partnerId) : order.partnerId != null)
            return false;
        if (personId != null ? !personId.equals(order.personId) : order.personId != null)
            return false;
        if (warehouseId != null ? !warehouseId.equals(order.warehouseId) : order.warehouseId != null)
            return false;
        if (userId != null ? !userId.equals(order.userId) : order.userId != null) return false;
        if (clerkId != null ? !clerkId.equals(order.clerkId) : order.clerkId != null) return false;
        if (companyUnitId != null ? !companyUnitId.equals(order.companyUnitId) : order.companyUnitId != null)
            return false;
        if (deviceId != null ? !deviceId.equals(order.deviceId) : order.deviceId != null)
            return false;
        if (orderNum != null ? !orderNum.equals(order.orderNum) : order.orderNum != null)
            return false;
        if (orderType != order.orderType) return false;
        if (orderTime != null ? !orderTime.equals(order.orderTime) : order.orderTime != null)
            return false;
        if (deliveryTime != null ? !deliveryTime.equals(order.deliveryTime) : order.deliveryTime != null)
            return false;
        if (paymentTime != null ? !paymentTime.equals(order.paymentTime) : order.paymentTime != null)
            return false;
        if (totalAmount != null ? !totalAmount.equals(order.totalAmount) : order.totalAmount != null)
            return false;
        if (totalAmountFee != null ? !totalAmountFee.equals(order.totalAmountFee) : order.totalAmountFee != null)
            return false;
        if (totalTax != null ? !totalTax.equals(order.totalTax) : order.totalTax != null)
            return false;
        if (totalAmountWithTax != null ? !totalAmountWithTax.equals(order.totalAmountWithTax) : order.totalAmountWithTax != null)
            return false;
        if (discountFactor != null ? !discountFactor.equals(order.discountFactor) : order.discountFactor != null)
            return false;
        if (note != null ? !note.equals(order.note) : order.note != null) return false;
        if (docTypeId != null ? !docTypeId.equals(order.docTypeId) : order.docTypeId != null)
            return false;
        if (department != null ? !department.equals(order.department) : order.department != null)
            return false;
        if (currencyId != null ? !currencyId.equals(order.currencyId) : order.currencyId != null)
            return false;
        if (fxRate != null ? !fxRate.equals(order.fxRate) : order.fxRate != null) return false;
        return !(accountingKey != null ? !accountingKey.equals(order.accountingKey) : order.accountingKey != null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (orderUid != null ? orderUid.hashCode() : 0);
        result = 31 * result + (orderRef != null ? orderRef.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (personId != null ? personId.hashCode() : 0);
        result = 31 * result + (warehouseId != null ? warehouseId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (clerkId != null ? clerkId.hashCode() : 0);
        result = 31 * result + (companyUnitId != null ? companyUnitId.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (orderNum != null ? orderNum.hashCode() : 0);
        result = 31 * result + (orderType != null ? orderType.hashCode() : 0);
        result = 31 * result + (orderTime != null ? orderTime.hashCode() : 0);
        result = 31 * result + (deliveryTime != null ? deliveryTime.hashCode() : 0);
        result = 31 * result + (paymentTime != null ? paymentTime.hashCode() : 0);
        result = 31 * result + (inPdv ? 1 : 0);
        result = 31 * result + (totalAmount != null ? totalAmount.hashCode() : 0);
        result = 31 * result + (totalAmountFee != null ? totalAmountFee.hashCode() : 0);
        result = 31 * result + (totalTax != null ? totalTax.hashCode() : 0);
        result = 31 * result + (totalAmountWithTax != null ? totalAmountWithTax.hashCode() : 0);
        result = 31 * result + (discountFactor != null ? discountFactor.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (docTypeId != null ? docTypeId.hashCode() : 0);
        result = 31 * result + (department != null ? department.hashCode() : 0);
        result = 31 * result + (currencyId != null ? currencyId.hashCode() : 0);
        result = 31 * result + (fxRate != null ? fxRate.hashCode() : 0);
        result = 31 * result + (accountingKey != null ? accountingKey.hashCode() : 0);
        return result;
    }
}
