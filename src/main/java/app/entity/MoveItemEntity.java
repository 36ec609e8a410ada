/*
 * Models one invoice line stored in tRA_MoveItem under invoice_item_id, built from a Product
 * through fromProduct, from a database cursor, or from JSON. readFields and writeFields hold the
 * single column-to-field mapping that loadFromCursor, fromJson, toJson and putToContainer share,
 * and they differ only in whether the id and sync status are included. Saving goes through
 * setSyncStatus, and save picks the status from the parent invoice's type and its paid or
 * delivered flag. Discount input is clamped here and handed to the policy calculator. Removing an
 * item from an invoice deletes any order item link before the invoice is recalculated.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.BillingException;
import app.money.Money;
import app.money.PolicyFactory;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted fields are repeated in readFields, writeFields, the copy constructor, equals and
 * hashCode, so a new column must be added to all five to round-trip and compare correctly.
 */
public class MoveItemEntity extends SyncableEntity implements Entity2 {

	public String uid;

	public Long invoiceId;

	public Long productId;

	public Long taxGroupId;

	public String productName;

	public Money quantity;

	public Money originalPrice;

	public Money originalPriceFee;

	public Money originalPriceWithTax;

	public Money originalPriceCommission;

	public Money price;

	public Money priceWithTax;

	public Money totalPriceWithTax;

	/**
	 * A fraction, not a percentage: updatePrice hands the calculator the percentage divided by 100
	 * (25 becomes 0.25), and getDiscountRatio multiplies by 100 to get the percentage back.
	 */
	public Money discountFactor;

	/**
	 * Comma-separated tax rates of the tax group, each formatted with FormatUtil.rateFormat;
	 * fromProduct leaves it null when the product has no tax group.
	 */
	public String taxFactor;

	public String measureRef;

	public Money anPrice;

	/**
	 * Stored under the acNote key rather than a note column.
	 */
	public String note;

	//Helpers
	public Money subtotal = new Money(0);
	/**
	 * discountTotal and modified, like subtotal above, live only in memory: writeFields does not
	 * store them, and equals, hashCode and the copy constructor ignore them.
	 */
	public Money discountTotal = new Money(0);
	public boolean modified;

	public static MoveItemEntity findById(long id) {
		return Entity.findById("tRA_MoveItem", "invoice_item_id", 
				MoveItemEntity.class, id);
	}

	/**
	 * Builds an unsaved item priced from the product, with original and current prices equal, a
	 * zero discount and a fresh uid; quantity, invoiceId and totalPriceWithTax are left null for
	 * the caller to set.
	 */
	public static MoveItemEntity fromProduct(Product product) {
		MoveItemEntity item = new MoveItemEntity();
		item.uid = FormatUtil.newUid();
		item.originalPrice = product.price;
		item.originalPriceFee = product.priceFee;
		item.originalPriceWithTax = product.priceWithTax;
		item.originalPriceCommission = product.priceCommission;
		item.price = product.price;
		item.priceWithTax = product.priceWithTax;
		item.productId =  product.entityId;
		item.productName = product.name;
		item.taxGroupId = product.taxGroupId;
		item.anPrice = product.anPrice;

		//Tax factor depends on newly copied taxGroupId value
		if (item.taxGroupId != null) {
			// Starts from an empty string so the first rate is appended without a leading comma; a
			// tax group with no taxes therefore yields an empty string rather than null.
			item.taxFactor = "";
			ArrayList<Tax> instances = Tax.findByTaxGroup(item.taxGroupId);
			for (Tax tax: instances) {
				// With two taxes the loop produces "r1,r2", where each r is rateFormat's text for
				// one factor.
				if (item.taxFactor.length() > 0) item.taxFactor += ",";
				item.taxFactor += FormatUtil.rateFormat.format(tax.factor);
			}
		}
		// The measure lookup result is dereferenced directly, so the product's measureId must
		// refer to an existing measure.
		item.measureRef = Measure.findById(product.measureId).ref;
		item.discountFactor = Money.ZERO;
		item.note = product.note;
		return item;
	}

	// Copy constructor
	public MoveItemEntity(MoveItemEntity orig) {
		// Copies every persisted field and the sync status, but not entityId or the helper fields;
		// Money values are shared by reference, not duplicated, and subtotal and discountTotal
		// start again at zero.
		this.uid = orig.uid;
		this.invoiceId = orig.invoiceId;
		this.productId = orig.productId;
		this.taxGroupId = orig.taxGroupId;
		this.productName = orig.productName;
		this.quantity = orig.quantity;
		this.originalPrice = orig.originalPrice;
		this.originalPriceFee = orig.originalPriceFee;
		this.originalPriceWithTax = orig.originalPriceWithTax;
		this.originalPriceCommission = orig.originalPriceCommission;
		this.price = orig.price;
		this.priceWithTax = orig.priceWithTax;
		this.totalPriceWithTax = orig.totalPriceWithTax;
		this.discountFactor = orig.discountFactor;
		this.taxFactor = orig.taxFactor;
		this.measureRef = orig.measureRef;
		this.anPrice = orig.anPrice;
		this.note = orig.note;
		this.syncStatus = orig.syncStatus;
	}

	/** Empty constructor */
	public MoveItemEntity() {

	}

	/**
	 * The flags let cursor loads take the row id and sync status, while JSON loads leave both
	 * fields as they were.
	 */
	private void readFields(ParamContainer cursor, boolean readId, boolean readSyncStatus) throws AppException {
		if (readId) {
			this.entityId = cursor.getLong(this.entityId, "invoice_item_id", false);
		}
		this.uid = cursor.getString(this.uid, "invoice_item_uid", false);
		this.invoiceId = cursor.getLong(this.invoiceId, "invoice_id", false);
		this.productId = cursor.getLong(this.productId, "product_id", false);
		this.taxGroupId = cursor.getLong(this.taxGroupId, "tax_group_id", false);
		this.productName = cursor.getString(this.productName, "product_name", true);
		this.quantity = cursor.getDecimal(this.quantity, "quantity", false);
		this.originalPrice = cursor.getDecimal(this.originalPrice, "original_price", false);
		this.originalPriceFee = cursor.getDecimal(this.originalPriceFee, "original_price_fee", false);
		this.originalPriceWithTax = cursor.getDecimal(this.originalPriceWithTax, "original_price_with_tax", false);
		this.originalPriceCommission = cursor.getDecimal(
				this.originalPriceCommission, 
				"original_price_commission", 
				true);
		this.price = cursor.getDecimal(this.price, "price", false);
		this.priceWithTax = cursor.getDecimal(this.priceWithTax, "price_with_tax", false);
		this.totalPriceWithTax = cursor.getDecimal(this.totalPriceWithTax, "total_price_with_tax", false);
		this.discountFactor = cursor.getDecimal(this.discountFactor, "discount_factor", false);
		this.taxFactor = cursor.getString(this.taxFactor, "tax_factor", true);
		this.measureRef = cursor.getString(this.measureRef, "measure_ref", true);
		this.anPrice = cursor.getDecimal(this.anPrice, "anPrice", true);
		this.note = cursor.getString(this.note, "acNote", true);
		if (readSyncStatus) {
			// Read with no fallback value and mapped from its stored code by SyncStatus.fromCode.
			this.syncStatus = SyncStatus.fromCode(cursor.getString(null, "sync_status", false));
		}
	}

	/**
	 * Retrieves all items of the invoice
	 */
	public static ArrayList<MoveItemEntity> listByInvoice(long invoiceId) {
		// Unlike findByUid, the id is concatenated into the SQL text rather than bound, which is
		// why the argument array is null.
		String id = String.valueOf(invoiceId);
		return Entity.queryList("tRA_MoveItem", "invoice_item_id", MoveItemEntity.class, "SELECT * FROM tRA_MoveItem" + 
				" WHERE invoice_id = " + id, null);
	}

	/**
	 * Uses the same keys as readFields, so a container written here reads back through readFields;
	 * the flags decide whether invoice_item_id and sync_status are included.
	 */
	private ParamContainer writeFields(ParamContainer cv, boolean putId, boolean putSyncStatus) throws JSONException {
		if (putId) {
			cv.putValue("invoice_item_id", this.entityId);
		}
		cv.putValue("invoice_item_uid", this.uid);
		cv.putValue("invoice_id", this.invoiceId);
		cv.putValue("product_id", this.productId);
		cv.putValue("tax_group_id", this.taxGroupId);
		cv.putValue("product_name", this.productName);
		cv.putValue("quantity", this.quantity);
		cv.putValue("original_price", this.originalPrice);
		cv.putValue("original_price_fee", this.originalPriceFee);
		cv.putValue("original_price_with_tax", this.originalPriceWithTax);
		cv.putValue("original_price_commission", this.originalPriceCommission);
		cv.putValue("price", this.price);
		cv.putValue("price_with_tax", this.priceWithTax);
		cv.putValue("total_price_with_tax", this.totalPriceWithTax);
		cv.putValue("discount_factor", this.discountFactor);
		cv.putValue("tax_factor", this.taxFactor);
		cv.putValue("measure_ref", this.measureRef);
		cv.putValue("anPrice", this.anPrice);
		cv.putValue("acNote", this.note);
		if (putSyncStatus) {
			cv.putValue("sync_status", this.syncStatus);
		}
		return cv; 
	}

	/**
	 * Writes no fields itself: the row is stored by setSyncStatus with READY for a delivered
	 * incoming invoice or return, or a paid INVOICE or VKR, and WORK in every other case.
	 * invoiceId must refer to an existing invoice because its type and flags are read.
	 */
	@Override
	public void save() {
	    Invoice2 brInvoice = Invoice2.findById(this.invoiceId);
	    InvoiceType lType = brInvoice.type;
		if (
				(lType == InvoiceType.INCOMING_INVOICE && brInvoice.delivered) ||
				(lType == InvoiceType.INCOMING_RETURN && brInvoice.delivered) ||
				(lType == InvoiceType.INVOICE && brInvoice.paid) ||
				(lType == InvoiceType.VKR && brInvoice.paid)
		) {
			//Paid or delivered
	    	this.setSyncStatus(SyncStatus.READY);
	    } else {
		    //Pending payment or delivery
	    	this.setSyncStatus(SyncStatus.WORK);
	    }
	}

	/**
	 * Also removes the order item link and has the linked order re-sum its item amounts when a
	 * link exists; the order item and order are loaded before the link is deleted. This row is
	 * deleted last, whether or not a link was found.
	 */
	public void deleteTableLink() {
		OrderItemLinkEntity link = OrderItemLinkEntity.findByInvoiceItemId(this.entityId);
		if (link != null) {
			OrderItemEntity orderItem = OrderItemEntity.findById(link.orderItemId);
			Order order = Order.findById(orderItem.orderId);
			link.delete();
			//Update order subtotal
			order.sumItemAmounts();
		}
		this.delete();
	}

	/**
	 * Removes the item from its invoice, deletes the linked order item reference if any
	 * and recalculates the invoice
	 */
	public void removeFromInvoice() {
		// The list removal matches by equals, which compares every persisted field, so this
		// instance must still equal the copy held in the invoice's items.
		Invoice2 beInvoice = Invoice2.findById(this.invoiceId);
		beInvoice.getItems().remove(this);
		this.deleteTableLink();
		PolicyFactory.createCalculator().recalculate(beInvoice, true);
	}

	/**
	 * Looks up an item by its UID
	 */
	@Override
	public MoveItemEntity findByUid(String invoiceItemUid) {
		// Binds the uid as a query argument and returns the first match; it reads no field of
		// this, so any instance can perform the lookup.
		return Entity.queryFirst("tRA_MoveItem", "invoice_item_id", MoveItemEntity.class, 
				"SELECT * FROM tRA_MoveItem WHERE invoice_item_uid = ?", 
				new String[] {invoiceItemUid});
	}

	/**
	 * A factor of 0.15 gives 15.
	 */
	public Money getDiscountRatio() {
		return Money.ONE_HUNDRED.multiply(this.discountFactor);
	}

	/**
	 * A zero factor short-circuits to ZERO; otherwise the result is getOriginalTotal, so an
	 * original price with tax of 20 and a factor of 0.1 give 2. discountFactor must be non-null.
	 */
	public Money getDiscountAmount() {
		if (this.discountFactor.equalTo(0)) {
			//No discount
			return Money.ZERO;
		} else {
			//Discount is original price with tax times the factor
			return this.getOriginalTotal();
		}
	}

	/**
	 * Original price with tax multiplied by the discount factor
	 */
	public Money getOriginalTotal() {
		return this.originalPriceWithTax.multiply(this.discountFactor);
	}

	/**
	 * A missing fee counts as zero, so callers can do arithmetic without a null check.
	 */
	public Money getOriginalPriceFee() {
		if (this.originalPriceFee == null) {
			return Money.ZERO;
		} else {
			return this.originalPriceFee;
		}
	}

	/** 
	 * Saves the item with the given sync status
	 */
	public void setSyncStatus(SyncStatus state) {
		// Persists the whole row, not only the status: putToValues fills the columns, any
		// syncStatus entry is replaced by a sync_status column holding the state's string form,
		// and saveRow stores the result. With a null state that override is skipped.
		ContentValues cv = new ContentValues();
		this.putToValues(cv, false);
		if (state != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", FormatUtil.stateToString(state));
		}
		this.saveRow("tRA_MoveItem", "invoice_item_id", cv);
	}

	/**
	 * Applies a discount percentage, limited to the range 0 to 100
	 */
	public void updatePrice(Money value) throws BillingException {
		// Out-of-range input is clamped before dividing: -5 becomes 0 (factor 0), 150 becomes 100
		// (factor 1), and 25 reaches applyDiscount as 0.25. The item is not saved in this method.
		Money lDiscount;
		if (value.lessThan(0)) {
			value = Money.ZERO;
		} else if (value.greaterThan(100)) {
			value = Money.ONE_HUNDRED;
		}
		lDiscount = value;
				
		PolicyFactory.createCalculator().applyDiscount(this, lDiscount.dividePrecision(Money.ONE_HUNDRED));
	}

	@Override
	public JSONObject toJson() throws AppException {
		// The JSON carries neither invoice_item_id nor sync_status, and a JSONException is
		// rethrown as an AppException with the cloud save message.
		ParamContainer cv = new ParamContainer(new JSONObject());
		try {
			this.writeFields(cv, false, false);
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
		return cv.getJson();
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		// Id and sync status keep their current values; a read failure is rewrapped with the cloud
		// load message and the original message as its argument.
		ParamContainer cursor = new ParamContainer(json);
		try {
			this.readFields(cursor, false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage()); 
		}
	}

	@Override
	public void markSent() {
		// Rewrites every column of the row with status SENT.
		this.setSyncStatus(SyncStatus.SENT);
	}

	@Override
	public void deleteSyncable() {
		this.deleteSyncableRow("tRA_MoveItem", "invoice_item_id");
	}

	/**
	 * Requires an exact class match and super.equals, then compares every persisted field with
	 * null-aware checks; the helper fields do not take part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (MoveItemEntity.class != obj.getClass()) 
			return false;
		if (!super.equals(obj)) 
			return false;
		MoveItemEntity other = (MoveItemEntity) obj;
		if (anPrice == null) {
			if (other.anPrice != null) {
				return false;
			}
		} else if (!anPrice.equals(other.anPrice)) {
			return false;
		}
		if (discountFactor == null) {
			if (other.discountFactor != null) {
				return false;
			}
		} else if (!discountFactor.equals(other.discountFactor)) {
			return false;
		}
		if (invoiceId == null) {
			if (other.invoiceId != null) {
				return false;
			}
		} else if (!invoiceId.equals(other.invoiceId)) {
			return false;
		}
		if (measureRef == null) {
			if (other.measureRef != null) {
				return false;
			}
		} else if (!measureRef.equals(other.measureRef)) {
			return false;
		}
		if (note == null) {
			if (other.note != null) {
				return false;
			}
		} else if (!note.equals(other.note)) {
			return false;
		}
		if (originalPrice == null) {
			if (other.originalPrice != null) {
				return false;
			}
		} else if (!originalPrice.equals(other.originalPrice)) {
			return false;
		}
		if (originalPriceCommission == null) {
			if (other.originalPriceCommission != null) {
				return false;
			}
		} else if (!originalPriceCommission.equals(other.originalPriceCommission)) {
			return false;
		}
		if (originalPriceFee == null) {
			if (other.originalPriceFee != null) {
				return false;
			}
		} else if (!originalPriceFee.equals(other.originalPriceFee)) {
			return false;
		}
		if (originalPriceWithTax == null) {
			if (other.originalPriceWithTax != null) {
				return false;
			}
		} else if (!originalPriceWithTax.equals(other.originalPriceWithTax)) {
			return false;
		}
		if (price == null) {
			if (other.price != null) {
				return false;
			}
		} else if (!price.equals(other.price)) {
			return false;
		}
		if (priceWithTax == null) {
			if (other.priceWithTax != null) {
				return false;
			}
		} else if (!priceWithTax.equals(other.priceWithTax)) {
			return false;
		}
		if (productId == null) {
			if (other.productId != null) {
				return false;
			}
		} else if (!productId.equals(other.productId)) {
			return false;
		}
		if (productName == null) {
			if (other.productName != null) {
				return false;
			}
		} else if (!productName.equals(other.productName)) {
			return false;
		}
		if (quantity == null) {
			if (other.quantity != null) {
				return false;
			}
		} else if (!quantity.equals(other.quantity)) {
			return false;
		}
		if (taxFactor == null) {
			if (other.taxFactor != null) {
				return false;
			}
		} else if (!taxFactor.equals(other.taxFactor)) {
			return false;
		}
		if (taxGroupId == null) {
			if (other.taxGroupId != null) {
				return false;
			}
		} else if (!taxGroupId.equals(other.taxGroupId)) {
			return false;
		}
		if (totalPriceWithTax == null) {
			if (other.totalPriceWithTax != null) {
				return false;
			}
		} else if (!totalPriceWithTax.equals(other.totalPriceWithTax)) {
			return false;
		}
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		return true;
	}

	/**
	 * Seeded with super.hashCode and built over the same fields as equals, so a field added to one
	 * must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((taxGroupId == null) ? 0 : taxGroupId.hashCode());
		result = prime * result + ((productName == null) ? 0 : productName.hashCode());
		result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		result = prime * result + ((originalPrice == null) ? 0 : originalPrice.hashCode());
		result = prime * result + ((originalPriceFee == null) ? 0 : originalPriceFee.hashCode());
		result = prime * result + ((originalPriceWithTax == null) ? 0 : originalPriceWithTax.hashCode());
		result = prime * result + ((originalPriceCommission == null) ? 0 : originalPriceCommission.hashCode());
		result = prime * result + ((price == null) ? 0 : price.hashCode());
		result = prime * result + ((priceWithTax == null) ? 0 : priceWithTax.hashCode());
		result = prime * result + ((discountFactor == null) ? 0 : discountFactor.hashCode());
		result = prime * result + ((totalPriceWithTax == null) ? 0 : totalPriceWithTax.hashCode());
		result = prime * result + ((taxFactor == null) ? 0 : taxFactor.hashCode());
		result = prime * result + ((measureRef == null) ? 0 : measureRef.hashCode());
		result = prime * result + ((anPrice == null) ? 0 : anPrice.hashCode());
		result = prime * result + ((note == null) ? 0 : note.hashCode());
		return result;
	}

	@Override
	public void delete() {
		// Removes only this row; deleteTableLink is the path that also clears an order item link.
		this.deleteRow("tRA_MoveItem", "invoice_item_id");
	}

	@Override
	public String toString() {
		// Product name and quantity joined by a colon; a null field prints as null.
		return productName + ":" + quantity;
	}

	@Override
	public void loadFromCursor(Cursor res1) {
		// Also reads the id and sync status. An AppException is logged and swallowed, so a failed
		// read leaves earlier fields set and later ones unchanged.
		ParamContainer pc = new ParamContainer(res1);
		try {
			this.readFields(pc, true, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	/**
	 * sync_status is always written, whatever putSyncStatus says, and only putId is honoured. A
	 * JSONException is logged, not thrown, so the container may be left partly filled.
	 */
	@Override
	protected void putToContainer(ParamContainer values, boolean putId,
			boolean putSyncStatus) {
		try {
			this.writeFields(values, putId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}
}
