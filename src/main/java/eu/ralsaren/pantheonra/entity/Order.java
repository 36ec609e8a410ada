/*
 * Holds one row of the tRA_Order table together with its order items. The items are loaded on
 * first use and kept in a cached list that the item-editing and delivery methods all work on. One
 * pair of private mappers, loadData and saveData, moves every column between the fields and a
 * ContainerUtil, so the same field list serves cursors, bundles, JSON and content values. Adding
 * or changing items goes through the billing calculations from BillingFactory and ends with
 * recalculateOrder on the whole order. Saving stamps a sync status, READY by default, which
 * queryBySyncStatus later selects on.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.businesslogic.OrderNumber;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields mirror the column names one to one. equals and hashCode cover every persisted
 * field plus the base class state, but not the cached items or order number.
 */
public class Order extends SyncableEntity implements IJsonifiable {
	
	/**
	 * Tag passed to every Log call in this class.
	 */
	public final static String LOG = "Order";
	
	/**
	 * Table and key column names shared by the static queries and by the base-class helpers _get,
	 * _queryAll, _save and _delete.
	 */
	public final static String TABLE = "tRA_Order";
	public final static String ID = "order_id";
	public final static String UID = "order_uid";
	
	/**
	 * Loads one order by its local id through the base-class lookup.
	 */
	public static Order get(long order_id) {
		return _get(TABLE, ID, Order.class, order_id);
	}
	
	public static ArrayList<Order> query() {
		// Sorting by id descending returns the highest id first.
		String sql = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc " ;
		return _queryAll(TABLE, ID, Order.class, sql, null);
	}
	
	public String order_uid;
	public String order_ref;
	public Long partner_id;
	public Long prsn3_id;
	public Long warehouse_id;
	public Long user_id;
	public Long clerk_id;
	public Long company_unit_id;
	public Long device_id;
	public Long order_num;
	public OrderType order_type;
	public Date order_uts;
	public Date delivery_uts;
	public Date payment_uts;
	public boolean is_in_pdv;
	/**
	 * Amounts start at zero, so a new order reports zero totals until recalculation fills them.
	 */
	public BDecimal total_amount = new BDecimal(0);
	public BDecimal total_amount_fee = new BDecimal(0);
	public BDecimal total_tax = new BDecimal(0);
	public BDecimal total_amount_with_tax = new BDecimal(0);
	public BDecimal discount_factor = new BDecimal(0);
	public String note;
	
	public Long anDocTypeId;
	public String acDept;
	public Long anCurrencyId;
	public BDecimal anFxRate = new BDecimal(0);
	public String acKey;
	
	/**
	 * Filled by getOrderNumber or makeOrderNumber and never stored itself; only its parts live in
	 * company_unit_id, device_id, order_num and order_ref.
	 */
	private OrderNumber orderNumber;
	/**
	 * Null until getOrderItems first runs. After that, every item method reads and changes this
	 * same list.
	 */
	private ArrayList<OrderItem> items;
	
	public ArrayList<OrderItem> getOrderItems() {
		if (items == null) {
			// An order with no id has no stored item rows yet, so it starts with an empty list
			// instead of querying.
			if (id == null) {
				items = new ArrayList<OrderItem>();
			}
			else {
				items = OrderItem.queryOrderItemsForOrder(id);
			}
		}
		return items;
	}
	/**
	 * Returns a new list holding only the items whose quantityToDeliver is above zero. For
	 * example, items with 0, 2 and 5 to deliver yield the last two. The cached list is left
	 * unchanged.
	 */
	public ArrayList<OrderItem> getOrderItemsForDelivery() {

		ArrayList<OrderItem> items = getOrderItems();
		ArrayList<OrderItem> deliver = new ArrayList<OrderItem>();
		for(OrderItem i:items){
			if(i.quantityToDeliver.above(0)) deliver.add(i);
		}
		return deliver;
	}


	/**
	 * Setting the partner also resets the clerk. clerk_id becomes the user id of the partner's
	 * first clerk, or of the logged-in user when the partner has none.
	 */
	public void setPartnerID(Long partnerID) {
		partner_id = partnerID;
		
		//odmah stavi i dobavljaca
		clerk_id = this.getDefaultClerkUser().id;
	}
	
	/**
	 * Null when no partner is set; otherwise a fresh lookup on each call.
	 */
	public Partner getPartner() {
		if(partner_id == null)
			return null;
		
		return Partner.get(partner_id);
	}
	
	/**
	 * Gives an empty string rather than null when the partner is missing.
	 */
	public String getPartnerName() {
		Partner p = getPartner();
		if (p != null) {
			return getPartner().name;
		}
		else {
			return "";
		}
	}
	
	public boolean isDelivered(){
		// An order without items never counts as delivered.
		if(getOrderItems().size() == 0) return false;
		for(OrderItem i:getOrderItems()){
			if(!i.isDelivered()) return false;
		}
		return true;
	}
	
	//postavlja sve stavke orderItems da se u cjelosti isporuce
	public void setForCompleteDelivery(){
		// Sets each item's quantityToDeliver to what is still open. For example, quantity 10 with
		// 4 delivered gives 6. Items are not saved here.
		for(OrderItem i: getOrderItems()){
			i.quantityToDeliver = i.quantity.subtract(i.quantity_delivered);
		}
	}
	
	public void markDelivered() {
		// One timestamp is shared by every item's delivery_uts and by payment_uts, so isPaid turns
		// true as well. This method does not save the order itself.
		Date d = new Date();
		for (OrderItem i : getOrderItems()) {
			i.delivery_uts = d;
			i.deliverAll();
		}
		payment_uts = d;
	}
	
	/**
	 * Asks each item in turn to recompute its delivered quantity.
	 */
	public void recalculateDeliveredForAllItems(){
		BDecimal total = BDecimal.ZERO;
		for(OrderItem orderItem : getOrderItems()){
			orderItem.recalculateDelivered();
			total = total.add(orderItem.quantity_delivered);
		}
	}
	
	/**
	 * Hands partial delivery to every item in turn through deliverPartial.
	 */
	public void markPartialDelivered(){
		for (OrderItem i : getOrderItems()) {
			i.deliverPartial();
		}
	}
	
	public User getClerkUser(){
		return User.get(clerk_id);
	}
	
	public String getClerkName(){
		return User.get(clerk_id).toString();
	}
	
	public Clerk getDefaultClerk(){
		return Clerk.queryFirstByPartner(partner_id);
	}
	
	/**
	 * Falls back to the logged-in user when Clerk.queryFirstByPartner finds no clerk for the
	 * partner.
	 */
	public User getDefaultClerkUser(){
		Clerk c = this.getDefaultClerk();
		if(c == null)
			return Login.getCurrentUser();
		else
			return this.getDefaultClerk().getUser();
	}
	
	/**
	 * Paid is judged only by payment_uts being set, which markDelivered does.
	 */
	public boolean isPaid(){
		return payment_uts != null;
	}
	
	public boolean isPartiallyDelivered(){
		int numPartDelivered = 0;
		int numComplDelivered = 0;
		for(OrderItem i:getOrderItems()){
			if(i.isPartiallyDelivered()) numPartDelivered++;
			if(i.isDelivered()) numComplDelivered++;
		}
		// True when any item is partly delivered, or when some but not all items are fully
		// delivered. Example: with three items, none partial and one complete, 1 > 0 and 3 != 1,
		// so the result is true. With all three complete it is false.
		return numPartDelivered > 0 || (numComplDelivered > 0 && getOrderItems().size() != numComplDelivered);
	}
	
	/**
	 * True as soon as one item has a positive quantityToDeliver, such as after
	 * setForCompleteDelivery.
	 */
	public boolean isPreparedForPartialDelivery() {
		for(OrderItem i :getOrderItems()){
			if(i.quantityToDeliver.above(0)) return true;
		}
		return false;
		
	}
	
	/**
	 * Copies the editable values from value onto the cached item with the same id and saves that
	 * item. It then saves the order and recalculates its totals. It walks the items field
	 * directly, so getOrderItems must have run before. If no id matches, nothing is copied, but
	 * the order is still saved and recalculated.
	 */
	public void updateOrderItem(OrderItem value) {
		for (OrderItem i : items) {
			if (i.id.equals(value.id)) {
				i.quantity = value.quantity;
				i.quantity_delivered = value.quantity_delivered;
				i.price = value.price;
				i.original_price = value.original_price;
				i.original_price_with_tax = value.original_price_with_tax;
				i.original_price_commission = value.original_price_commission;
				i.original_price_fee = value.original_price_fee;
				i.total_price_with_tax = value.total_price_with_tax;
				i.price_with_tax = value.price_with_tax;
				i.discount_factor = value.discount_factor;
				i.acNote = value.acNote;
				i.quantityToDeliver = value.quantityToDeliver;
				i.save();
				
				break;
			}
		}
		saveAndCommit();
		
		BillingFactory.getBillingCalculations().recalculateOrder(this,false);

	}

    /**
     * With position consolidation on, the quantity is added to an existing line for the product;
     * otherwise a new line is always created. Example: with consolidation and a line holding 2,
     * adding 3 sets it to 5 through changeQuantityWithZeroCheck.
     */
    public OrderItem addOrMergeProduct(Product product, BDecimal quantity, boolean manageTransaction) throws BusinessError {
        Log.debug(LOG, "addOrMergeProduct");

        OrderItem item = null;
        IBillingCalculations bc = BillingFactory.getBillingCalculations();
		// Each DbSession call receives manageTransaction. end runs in finally on every path, while
		// success is reached only when nothing before it threw.
		DbSession.begin(manageTransaction);
        try {
            // Called to fill items, which the loop below and items.add rely on.
            getOrderItems();

            if (isConsolidatePositions()) {

                for (OrderItem ii : items) {
                    if (ii.product_id.equals(product.id)) {
                        item = ii;

                        bc.changeQuantityWithZeroCheck(ii, ii.quantity.add(quantity));
                        break;
                    }
                }

            }
            if (item == null) {
                item = OrderItem.orderItemFromProduct(product);
                // Uses getOrMakeId rather than id, since id is null on an order that has not been
                // saved yet.
                item.order_id = getOrMakeId();
                item.quantity_delivered = new BDecimal("0");
                bc.changeQuantityWithZeroCheck(item, quantity);
                item.quantity = quantity;
				// A new item inherits the order's discount_factor when it is set and nonzero; for
				// example, 0.1 stays 0.1. A null or zero factor gives the item ZERO.
				if(discount_factor != null && !discount_factor.same(BDecimal.ZERO)) {
					item.discount_factor = discount_factor;
				}
				else {
					item.discount_factor = BDecimal.ZERO ;
				}
                items.add(item);
            }
            // Saves the item in both branches; the merged line was only changed in memory above.
            item.save();
			DbSession.success(manageTransaction);
            // Recalculation runs after success is marked here, whereas addOrSetProduct
            // recalculates before marking success.
            BillingFactory.getBillingCalculations().recalculateOrder(this,false);
        } finally {
			DbSession.end(manageTransaction);
		}
        return item;
    }

    // Allows NULL and Zero quantity (removal)
    public OrderItem addOrSetProduct(Product product, BDecimal quantity, boolean manageTransaction) throws BusinessError {
        Log.debug(LOG, "addOrSetProduct");

        OrderItem item = null;
        IBillingCalculations bc = BillingFactory.getBillingCalculations();
		DbSession.begin(manageTransaction);
        try {
            getOrderItems();

            if (isConsolidatePositions()) {
                Iterator<OrderItem> iter = items.iterator();
                OrderItem ii;
                while (iter.hasNext()) {
                    ii = iter.next();
                    if (ii.product_id.equals(product.id)) {
                        if (quantity != null && quantity.above(0)) {
                            item = ii;
                            bc.changeQuantityWithZeroCheck(item, quantity);
                            ii.save();
                        } else {
                            // Removing through the iterator keeps the loop valid while the list
                            // shrinks; deleteCascade then removes the stored rows.
                            iter.remove();
                            ii.deleteCascade();
                        }
                        break;
                    }
                }
            }
            // With consolidation off, every positive quantity appends a new line, even if the
            // product is already present.
            if (item == null && quantity != null && quantity.above(0)) {
                item = OrderItem.orderItemFromProduct(product);
                item.order_id = getOrMakeId();
                bc.changeQuantityWithZeroCheck(item, quantity);
                item.quantity = quantity;
                item.quantity_delivered = new BDecimal(0);
				if(discount_factor != null && !discount_factor.same(BDecimal.ZERO)) {
					item.discount_factor = discount_factor;
				}
				else {
					item.discount_factor = BDecimal.ZERO ;
				}
                items.add(item);
                item.save();
            }
            // Totals are recalculated inside the session, before success is marked.
            BillingFactory.getBillingCalculations().recalculateOrder(this, false);
			DbSession.success(manageTransaction);
        } finally {
			DbSession.end(manageTransaction);
		}
        return item;
    }

    /**
     * Read from AppSettings on every call, so a change to the setting applies to the next add.
     */
    private boolean isConsolidatePositions() {
        return AppSettings.isConsolidatePosition();
    }


    /**
     * Fills the fields from any ContainerUtil source. Each getter receives the current field value
     * and the key, and most also receive a flag. The id and sync_status are read only on request,
     * while order_uid is always read.
     */
    private void loadData(ContainerUtil cu, boolean loadIds, boolean loadSyncStatus) throws PantheonError {
        if (loadIds) {
            this.id = cu.getLong(this.id, ID, false);
        }
        order_uid = cu.getString(order_uid, UID, false);
        order_ref = cu.getString(order_ref, "order_ref", true);
        partner_id = cu.getLong(partner_id, "partner_id", true);
        prsn3_id = cu.getLong(prsn3_id, "prsn3_id", true);
        warehouse_id = cu.getLong(warehouse_id, "warehouse_id", false);
        user_id = cu.getLong(user_id, "user_id", false);
        clerk_id = cu.getLong(clerk_id, "clerk_id", false);
        company_unit_id = cu.getLong(company_unit_id, "company_unit_id", false);
        device_id = cu.getLong(device_id, "device_id", false);
        order_num = cu.getLong(order_num, "order_num", true);
        order_type = cu.getOrderType(order_type, "order_type", false);
        order_uts = cu.getDate(order_uts, "order_uts", false);
        delivery_uts = cu.getDate(delivery_uts, "delivery_uts", true);
        payment_uts = cu.getDate(payment_uts, "payment_uts", true);
        is_in_pdv = cu.getBoolean(is_in_pdv, "is_in_pdv");
        total_amount = cu.getBDecimal(total_amount, "total_amount", true);
        total_amount_fee = cu.getBDecimal(total_amount_fee, "total_amount_fee", true);
        total_tax = cu.getBDecimal(total_tax, "total_tax", true);
        total_amount_with_tax = cu.getBDecimal(total_amount_with_tax, "total_amount_with_tax", true);
        discount_factor = cu.getBDecimal(discount_factor, "discount_factor", true);
        note = cu.getString(note, "note", true);
        
		anDocTypeId = cu.getLong(anDocTypeId, "anDocTypeId", true);
		acDept = cu.getString(acDept, "acDept", true);
		anCurrencyId = cu.getLong(anCurrencyId, "anCurrencyId", true);
		anFxRate = cu.getBDecimal(anFxRate, "anFxRate", true);
		acKey = cu.getString(acKey, "acKey", true);
        if (loadSyncStatus) {
            // The stored code is turned back into the enum by SyncStatus.fromCode.
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the fields under the same keys loadData reads, so anything written here can be loaded
     * back. The id and sync_status are written only on request.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean saveIds, boolean saveSyncStatus) throws JSONException {
        if (saveIds) {
            cu.put(ID, this.id);
        }
		cu.put("order_ref", order_ref);
        cu.put("partner_id", partner_id);
        cu.put("prsn3_id", prsn3_id);
        cu.put("warehouse_id", warehouse_id);
        cu.put("user_id", user_id);
        cu.put("clerk_id", clerk_id);
        cu.put("company_unit_id", company_unit_id);
        cu.put("device_id", device_id);
        cu.put("order_num", order_num);
        cu.put("order_type", order_type);
        cu.put("order_uts", order_uts);
        cu.put("delivery_uts", delivery_uts);
        cu.put("payment_uts", payment_uts);
        cu.put("is_in_pdv", is_in_pdv);
        cu.put("total_amount", total_amount);
        cu.put("total_amount_fee", total_amount_fee);
        cu.put("total_tax", total_tax);
        cu.put("total_amount_with_tax", total_amount_with_tax);
        cu.put("discount_factor", discount_factor);
        cu.put("note", note);
		cu.put("anDocTypeId", anDocTypeId);
		cu.put("acDept", acDept);
		cu.put("anCurrencyId", anCurrencyId);
		cu.put("anFxRate", anFxRate);
		cu.put("acKey", acKey);
        cu.put(UID, order_uid);
        if (saveSyncStatus) {
            cu.put("sync_status", sync_status);
        }
        return cu;
    }




	/**
	 * The JSON form carries neither the local id nor sync_status, so loading leaves both
	 * untouched. A load error is rethrown wrapped with the cloud load message.
	 */
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e,
					e.getMessage());
		}
	}

	/**
	 * Produces JSON without id and sync_status, matching what loadFromJson reads.
	 */
	public JSONObject putToJson() throws PantheonError {
		try {
			return saveData(new ContainerUtil(new JSONObject()),
					false, false).getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean saveIds, boolean isNullable) {
		try {
			saveData(values, saveIds, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	public Order get(String uid) {
		// The uid is passed as a bound parameter rather than concatenated into the SQL.
		String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
		String[] arg = new String[] { uid };
		return (Order) _queryFirst(TABLE, ID, Order.class, sql, arg);
	}

	public static ArrayList<Order> queryBySyncStatus(SyncStatus syncStatus) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		// Encoded with Format.sqlEnum, the same encoding that save writes into sync_status.
		String[] arg = new String[] { Format.sqlEnum(syncStatus) };
		return _queryAll(TABLE, ID, Order.class, sql, arg);
	}

	/**
	 * Stores the order marked SENT instead of READY, so queryBySyncStatus(READY) will not return
	 * it.
	 */
	public void saveJson() {
		save(SyncStatus.SENT);
	}

	public void save() {
		save(SyncStatus.READY);
	}
	/**
	 * A null status leaves whatever putContentValues wrote; otherwise the given status is written
	 * as its sqlEnum code.
	 */
	public void save(SyncStatus status) {
		ContentValues cv = new ContentValues();
		putContentValues(cv, false);
		if (status != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", Format.sqlEnum(status));
		}
		_save(TABLE, ID, cv);
	}

	public void delete() {
		_delete(TABLE, ID);
	}

	/**
	 * Items go first, each through its own deleteCascade, and then the order row.
	 */
	public void deleteCascade() {
		for (OrderItem i : getOrderItems()) {
			i.deleteCascade();
		}
		delete();
	}

	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	/**
	 * Cursor loads include the id and sync_status. A load error is only logged, leaving the fields
	 * read so far in place.
	 */
	public void loadFromCursor(Cursor c) {
		ContainerUtil cu = new ContainerUtil(c);
		try {
			loadData(cu, true, true);
		} catch (PantheonError pantheonError) {
			Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
		}
	}

	/**
	 * loadIds decides whether the id is taken from the bundle; sync_status is always read.
	 */
	public void loadFromBundle(Bundle values, boolean loadIds) {
		try {
			ContainerUtil cu = new ContainerUtil(values);
			loadData(cu, loadIds, true);
		} catch (PantheonError pantheonError) {
			Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
		}
	}
	
	/**
	 * Returns the cached number, or builds one when company unit, device and order number are all
	 * set. The build uses the year of order_uts, which must then be non-null, along with the
	 * unit's ref, the device number and the doc type. Otherwise it returns null without caching.
	 */
	public OrderNumber getOrderNumber() {
		if (orderNumber != null) {
			return orderNumber;
		}
		if (company_unit_id != null && device_id != null && order_num != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(order_uts);
			DocType docType = DocType.get(anDocTypeId);
			CompanyUnit cu= CompanyUnit.get(company_unit_id);
			PosDevice pos = PosDevice.get(device_id);
			orderNumber = new OrderNumber(company_unit_id, device_id, order_num, cu.company_unit_ref, pos.device_number,cal.get(Calendar.YEAR),docType.acDocType);
			return orderNumber;
		}else{
			return null;
		}
	}
	
	/**
	 * Only customer orders get a number. The next one from OrderNumber is cached and its parts are
	 * copied into company_unit_id, device_id, order_num and order_ref. Supplier and other types
	 * throw BusinessError, and nothing is saved here.
	 */
	public OrderNumber makeOrderNumber() throws BusinessError {
		if (order_type == OrderType.ORDER_CUSTOMER) {
		    orderNumber = OrderNumber.getNextOrderNumber();
			company_unit_id = orderNumber.getCompanyUnitId();
			device_id = orderNumber.getDeviceId();
			order_num = orderNumber.getNumber();
			order_ref = orderNumber.toString();
			return orderNumber;
		}
		else if (order_type == OrderType.ORDER_SUPPLIER) {
			throw new BusinessError("Not yet supported");
		}
		else {
			throw new BusinessError(R.string.error_order_invalid_type);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		Order order = (Order) o;

		if (is_in_pdv != order.is_in_pdv)
			return false;
		if (order_uid != null ? !order_uid.equals(order.order_uid)
				: order.order_uid != null)
			return false;
		if (order_ref != null ? !order_ref.equals(order.order_ref)
				: order.order_ref != null)
			return false;
		if (partner_id != null ? !partner_id.equals(order.partner_id)
				: order.partner_id != null)
			return false;
		if (prsn3_id != null ? !prsn3_id.equals(order.prsn3_id)
				: order.prsn3_id != null)
			return false;
		if (warehouse_id != null ? !warehouse_id.equals(order.warehouse_id)
				: order.warehouse_id != null)
			return false;
		if (user_id != null ? !user_id.equals(order.user_id)
				: order.user_id != null)
			return false;
		if (clerk_id != null ? !clerk_id.equals(order.clerk_id)
				: order.clerk_id != null)
			return false;
		if (company_unit_id != null ? !company_unit_id
				.equals(order.company_unit_id) : order.company_unit_id != null)
			return false;
		if (device_id != null ? !device_id.equals(order.device_id)
				: order.device_id != null)
			return false;
		if (order_num != null ? !order_num.equals(order.order_num)
				: order.order_num != null)
			return false;
		if (order_type != order.order_type)
			return false;
		if (order_uts != null ? !order_uts.equals(order.order_uts)
				: order.order_uts != null)
			return false;
		if (delivery_uts != null ? !delivery_uts.equals(order.delivery_uts)
				: order.delivery_uts != null)
			return false;
		if (payment_uts != null ? !payment_uts.equals(order.payment_uts)
				: order.payment_uts != null)
			return false;
		if (total_amount != null ? !total_amount.equals(order.total_amount)
				: order.total_amount != null)
			return false;
		if (total_amount_fee != null ? !total_amount_fee
				.equals(order.total_amount_fee)
				: order.total_amount_fee != null)
			return false;
		if (total_tax != null ? !total_tax.equals(order.total_tax)
				: order.total_tax != null)
			return false;
		if (total_amount_with_tax != null ? !total_amount_with_tax
				.equals(order.total_amount_with_tax) : order.total_amount_with_tax != null)
			return false;
		if (discount_factor != null ? !discount_factor
				.equals(order.discount_factor) : order.discount_factor != null)
			return false;
		if (note != null ? !note.equals(order.note) : order.note != null)
			return false;
		if (anDocTypeId != null ? !anDocTypeId.equals(order.anDocTypeId) : order.anDocTypeId != null)
			return false;
		if (acDept != null ? !acDept.equals(order.acDept) : order.acDept != null)
			return false;
		if (anCurrencyId != null ? !anCurrencyId.equals(order.anCurrencyId) : order.anCurrencyId != null)
			return false;
		if (anFxRate != null ? !anFxRate.equals(order.anFxRate) : order.anFxRate != null) return false;
		return acKey != null ? acKey.equals(order.acKey) : order.acKey == null;

	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals in a multiply-by-31-and-add chain, using 0 for null.
		// For example, a running result r followed by a null order_uid gives 31 * r.
		int result = super.hashCode();
		result = 31 * result + (order_uid != null ? order_uid.hashCode() : 0);
		result = 31 * result + (order_ref != null ? order_ref.hashCode() : 0);
		result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
		result = 31 * result + (prsn3_id != null ? prsn3_id.hashCode() : 0);
		result = 31 * result
				+ (warehouse_id != null ? warehouse_id.hashCode() : 0);
		result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
		result = 31 * result + (clerk_id != null ? clerk_id.hashCode() : 0);
		result = 31 * result
				+ (company_unit_id != null ? company_unit_id.hashCode() : 0);
		result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
		result = 31 * result + (order_num != null ? order_num.hashCode() : 0);
		result = 31 * result + (order_type != null ? order_type.hashCode() : 0);
		result = 31 * result + (order_uts != null ? order_uts.hashCode() : 0);
		result = 31 * result
				+ (delivery_uts != null ? delivery_uts.hashCode() : 0);
		result = 31 * result
				+ (payment_uts != null ? payment_uts.hashCode() : 0);
		result = 31 * result + (is_in_pdv ? 1 : 0);
		result = 31 * result
				+ (total_amount != null ? total_amount.hashCode() : 0);
		result = 31
				* result
				+ (total_amount_fee != null ? total_amount_fee.hashCode() : 0);
		result = 31 * result + (total_tax != null ? total_tax.hashCode() : 0);
		result = 31
				* result
				+ (total_amount_with_tax != null ? total_amount_with_tax
						.hashCode() : 0);
		result = 31
				* result
				+ (discount_factor != null ? discount_factor.hashCode() : 0);
		result = 31 * result + (note != null ? note.hashCode() : 0);
		result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
		result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
		result = 31 * result + (anCurrencyId != null ? anCurrencyId.hashCode() : 0);
		result = 31 * result + (anFxRate != null ? anFxRate.hashCode() : 0);
		result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
		return result;
	}
}
