/*
 * Turns local model entities into JSON payloads for the cloud and builds a device description for
 * registration. appendEntities serialises each entity with toJson and passes the result through
 * replaceIdsWithUids. That call turns local numeric foreign keys into the uid of the referenced
 * record. appendEntities also collects the objects into a caller-supplied list that runs alongside
 * the JSON array. replaceIdsWithUids looks up each referenced record through its model class, so
 * it needs those records to exist locally. buildDeviceInfo does not use the other two methods and
 * reads only its arguments, Android Build fields, a system property and LicenseManager.
 */
package app.api;

import error.AppException;
import app.mode.LicenseManager;
import app.model.CashDeposit;
import app.model.Entity2;
import app.model.CompanyUnit;
import app.model.Country;
import app.model.Currency2;
import app.model.PosDevice;
import app.model.DocType;
import app.model.PosDeviceEnu;
import app.model.UserGroup;
import app.model.Inventory;
import app.model.InventoryItem;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.CashRegister;
import app.model.MeasureUnit;
import app.model.Order;
import app.model.OrderItem;
import app.model.Partner;
import app.model.PaymentType;
import app.model.Picture;
import app.model.PostCodeEntity;
import app.model.Product;
import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.model.UserEntity;
import app.model.WarehouseStock;

import android.os.Build;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPayloadHelper {

	/**
	 * Writes one key to jo that holds an array of the serialised objects, and adds each object to
	 * entities in the same order. Across several calls, entities therefore matches every array
	 * written, in sequence. If an exception is thrown, the objects handled before it stay in
	 * entities even though jo gets no array.
	 */
	public static <T extends Entity2> void appendEntities(JSONObject jo, ArrayList<Entity2> entities,
			String entityName, ArrayList<T> objects) throws AppException, JSONException {
		JSONArray array = new JSONArray();
		for (T object : objects) {
			JSONObject mainObject = object.toJson();
			// Runs on each object before it goes into the array, so the payload carries uid
			// references rather than local row ids.
			replaceIdsWithUids(mainObject);
			array.put(mainObject);
			entities.add(object);			
		}
		// An empty objects list leaves jo without this key at all, rather than with an empty
		// array.
		if (array.length() > 0) {
			jo.putOpt(entityName, array);
		}
	}
	
	/**
	 * Rewrites jo in place: each recognised id key with a non-null value is removed and replaced
	 * by its matching uid key. For example, {"product_id":7,"qty":2} becomes
	 * {"qty":2,"product_uid":<uid of product 7>}. Keys that are absent, JSON null or not listed
	 * are left as they are, so a null product_id stays as product_id. Only the top level is
	 * rewritten; nested objects and arrays are not visited.
	 */
	public static void replaceIdsWithUids(JSONObject jo) throws JSONException {
		
		// New uid keys are gathered here and written only after the key loop, so jo gains no keys
		// while its key iterator is in use. The id keys are dropped through that iterator itself.
		HashMap<String, Object> uidMap = new HashMap<String, Object>(); 
		
		// Lets replace id with appropriate uid values
		Iterator<String> i = jo.keys();
		while(i.hasNext()) {
			String itemKey = i.next();
			// If this is a measure_id give measure_uid
			if (itemKey.equals("measure_id") && !jo.isNull("measure_id")) {
				long measureId = jo.getLong(itemKey);
				MeasureUnit m = MeasureUnit.findById(measureId);
				uidMap.put("measure_uid", m.measureUid);
				i.remove();
			}
			// If this is a product_id give product_uid				
			else if (itemKey.equals("product_id") && !jo.isNull("product_id")) {
				long productId = jo.getLong(itemKey);
				Product p = Product.loadById(productId);
				uidMap.put("product_uid", p.productUid);
				i.remove();
			}
			// If this is a company_unit_id give company_unit_uid
			else if (itemKey.equals("company_unit_id") && !jo.isNull("company_unit_id")) {
				long companyUnitId = jo.getLong(itemKey);
				CompanyUnit companyUnit = CompanyUnit.findById(companyUnitId);
				uidMap.put("company_unit_uid", companyUnit.companyUnitUid);
				i.remove();
			}
			// If this is a tax_group_id give tax_group_uid
			else if (itemKey.equals("tax_group_id") && !jo.isNull("tax_group_id")) {
				long taxGroupId = jo.getLong(itemKey);
				TaxGroup taxGroup = TaxGroup.findById(taxGroupId);
				uidMap.put("tax_group_uid", taxGroup.uid);
				i.remove();
			}
			// If this is a tax_id give tax_uid
			else if (itemKey.equals("tax_id") && !jo.isNull("tax_id")) {
				long taxId = jo.getLong(itemKey);
				TaxEntity tax = TaxEntity.findById(taxId);
				uidMap.put("tax_uid", tax.taxUid);
				i.remove();
			}
			// If this is a product_category_id give product_category_uid
			else if (itemKey.equals("product_category_id") && !jo.isNull("product_category_id")) {
				long productCategoryId = jo.getLong(itemKey);
				ItemCategoryEntity pc = ItemCategoryEntity.findById(productCategoryId);
				uidMap.put("product_category_uid", pc.categoryUid);
				i.remove();
			}
			// If this is a warehouse_id give warehouse_uid
			else if (itemKey.equals("warehouse_id") && !jo.isNull("warehouse_id")) {
				long warehouseId = jo.getLong(itemKey);
				// warehouse_id is resolved through Partner.findByPartnerId, the same as partner_id
				// and prsn3_id, but the output key keeps the warehouse_ name.
				Partner w = Partner.findByPartnerId(warehouseId);
				uidMap.put("warehouse_uid", w.partnerUid);
				i.remove();
			}
			// If this is a child_product_id give child_product_uid
			else if (itemKey.equals("child_product_id") && !jo.isNull("child_product_id")) {
				long childProductId = jo.getLong(itemKey);
				Product p = Product.loadById(childProductId);
				uidMap.put("child_product_uid", p.productUid);
				i.remove();
			}
			// If this is a partner_id give partner_uid
			else if (itemKey.equals("partner_id") && !jo.isNull("partner_id")) {
				long partnerId = jo.getLong(itemKey);
				Partner p = Partner.findByPartnerId(partnerId);
				uidMap.put("partner_uid", p.partnerUid);
				i.remove();
			}
			// If this is a payment_type_id give payment_type_uid
			else if (itemKey.equals("payment_type_id") && !jo.isNull("payment_type_id")) {
				long paymentTypeId = jo.getLong(itemKey);
				PaymentType pt = PaymentType.findById(paymentTypeId);
				uidMap.put("payment_type_uid", pt.paymentTypeUid);
				i.remove();
			}
			// If this is a user_id give user_uid
			else if (itemKey.equals("user_id") && !jo.isNull("user_id")) {
				long userId = jo.getLong(itemKey);
				// user_id, parent_user_id, child_user_id and clerk_id all resolve through
				// UserEntity, and each takes that user's userUid under its own key.
				UserEntity u = UserEntity.findById(userId);
				uidMap.put("user_uid", u.userUid);
				i.remove();
			}
			// If this is a parent_user_id give parent_user_uid
			else if (itemKey.equals("parent_user_id") && !jo.isNull("parent_user_id")) {
				long parentUserId = jo.getLong(itemKey);
				UserEntity u = UserEntity.findById(parentUserId);
				uidMap.put("parent_user_uid", u.userUid);
				i.remove();
			}
			// If this is a child_user_id give child_user_uid
			else if (itemKey.equals("child_user_id") && !jo.isNull("child_user_id")) {
				long childUserId = jo.getLong(itemKey);
				UserEntity u = UserEntity.findById(childUserId);
				uidMap.put("child_user_uid", u.userUid);
				i.remove();
			}
			// If this is a group_id give group_uid
			else if (itemKey.equals("group_id") && !jo.isNull("group_id")) {
				long groupId = jo.getLong(itemKey);
				UserGroup g = UserGroup.findById(groupId);
				uidMap.put("group_uid", g.uid);
				i.remove();
			}
			// If this is a journal_id give journal_uid
			else if (itemKey.equals("journal_id") && !jo.isNull("journal_id")) {
				long journalId = jo.getLong(itemKey);
				// journal_id resolves to a CashRegister record, and that record's uid is sent as
				// journal_uid.
				CashRegister j = CashRegister.findById(journalId);
				uidMap.put("journal_uid", j.uid);
				i.remove();
			}
			// If this is a device_id give device_uid
			else if (itemKey.equals("device_id") && !jo.isNull("device_id")) {
				long deviceId = jo.getLong(itemKey);
				PosDevice d = PosDevice.findById(deviceId);
				uidMap.put("device_uid", d.deviceUid);
				i.remove();
			}
			// If this is a invoice_id give invoice_uid
			else if (itemKey.equals("invoice_id") && !jo.isNull("invoice_id")) {
				long invoiceId = jo.getLong(itemKey);
				Invoice2 in = Invoice2.findById(invoiceId);
				uidMap.put("invoice_uid", in.invoiceUid);
				i.remove();
			}
			// If this is a canceled_by_invoice_id give canceled_by_invoice_uid
			else if (itemKey.equals("canceled_by_invoice_id") && !jo.isNull("canceled_by_invoice_id")) {
				long cancelledByInvoiceId = jo.getLong(itemKey);
				Invoice2 in = Invoice2.findById(cancelledByInvoiceId);
				uidMap.put("canceled_by_invoice_uid", in.invoiceUid);
				i.remove();
			}
			// If this is a picture_id give picture_uid
			else if (itemKey.equals("picture_id") && !jo.isNull("picture_id")) {
				long pictureId = jo.getLong(itemKey);
				Picture pi = Picture.findById(pictureId);
				uidMap.put("picture_uid", pi.pictureUid);
				i.remove();
			}
			// If this is a setItemType_id give setItemType_uid
			else if (itemKey.equals("setItemType_id") && !jo.isNull("setItemType_id")) {
				long anSetItemTypeId = jo.getLong(itemKey);
				ItemType sit = ItemType.findById(anSetItemTypeId);
				uidMap.put("setItemType_uid", sit.uid);
				i.remove();
			}
			// If this is a anDocTypeId give acDocTypeUid
			else if (itemKey.equals("anDocTypeId") && !jo.isNull("anDocTypeId")) {
				long docTypeId = jo.getLong(itemKey);
				DocType docType = DocType.findById(docTypeId);
				uidMap.put("acDocTypeUid", docType.docTypeUid);
				i.remove();
			}
			// If this is a anCurrencyId give acCurrencyUid
			else if (itemKey.equals("anCurrencyId") && !jo.isNull("anCurrencyId")) {
				long currencyId = jo.getLong(itemKey);
				Currency2 currency = Currency2.findById(currencyId);
				uidMap.put("acCurrencyUid", currency.currencyUid);
				i.remove();
			}
			// If this is a anPostId give acPostUid
			else if (itemKey.equals("anPostId") && !jo.isNull("anPostId")) {
				long postId = jo.getLong(itemKey);
				PostCodeEntity post = PostCodeEntity.findById(postId);
				uidMap.put("acPostUid", post.postUid);
				i.remove();
			}
			// If this is a anCountryId give acCountryUid
			else if (itemKey.equals("anCountryId") && !jo.isNull("anCountryId")) {
				long countryId = jo.getLong(itemKey);
				Country country = Country.findById(countryId);
				uidMap.put("acCountryUid", country.countryUid);
				i.remove();
			}
			// If this is a clerk_id give clerk_uid
			else if (itemKey.equals("clerk_id") && !jo.isNull("clerk_id")) {
				long clerkId = jo.getLong(itemKey);
				UserEntity u = UserEntity.findById(clerkId);
				uidMap.put("clerk_uid", u.userUid);
				i.remove();
			}
			// If this is a order_id give order_uid
			else if (itemKey.equals("order_id") && !jo.isNull("order_id")) {
				long orderId = jo.getLong(itemKey);
				Order order = Order.findById(orderId);
				uidMap.put("order_uid", order.orderUid);
				i.remove();
			}
			// If this is a order_item_id give order_item_uid
			else if (itemKey.equals("order_item_id") && !jo.isNull("order_item_id")) {
				long orderItemId = jo.getLong(itemKey);
				OrderItem orderItem = OrderItem.findById(orderItemId);
				uidMap.put("order_item_uid", orderItem.itemUid);
				i.remove();
			}
			// If this is a invoice_item_id give invoice_item_uid
			else if (itemKey.equals("invoice_item_id") && !jo.isNull("invoice_item_id")) {
				long itemId = jo.getLong(itemKey);
				InvoiceItem invoiceItem = InvoiceItem.findById(itemId);
				uidMap.put("invoice_item_uid", invoiceItem.uid);
				i.remove();
			}
			// If this is a prsn3_id give prsn3_uid
			else if (itemKey.equals("prsn3_id") && !jo.isNull("prsn3_id")) {
				long partnerId = jo.getLong(itemKey);					
				Partner partner = Partner.findByPartnerId(partnerId);
				uidMap.put("prsn3_uid", partner.partnerUid);
				i.remove();
			}
			// If this is a inventory_id give inventory_uid
			else if (itemKey.equals("inventory_id") && !jo.isNull("inventory_id")) {
				long inventoryId = jo.getLong(itemKey);
				Inventory inventory = Inventory.findById(inventoryId);
				uidMap.put("inventory_uid", inventory.uid);
				i.remove();
			}
			// If this is a inventory_item_id give inventory_item_uid
			else if (itemKey.equals("inventory_item_id") && !jo.isNull("inventory_item_id")) {
				long itemId = jo.getLong(itemKey);
				InventoryItem inventoryItem = InventoryItem.findById(itemId);
				uidMap.put("inventory_item_uid", inventoryItem.uid);
				i.remove();
			}
			// If this is a warehouse_item_id give warehouse_item_uid
			else if (itemKey.equals("warehouse_item_id") && !jo.isNull("warehouse_item_id")) {
				long itemId = jo.getLong(itemKey);
				WarehouseStock stock = WarehouseStock.findById(itemId);
				uidMap.put("warehouse_item_uid", stock.warehouseItemUid);
				i.remove();
			}
			// If this is a enu_device_id give enu_device_uid
			else if (itemKey.equals("enu_device_id") && !jo.isNull("enu_device_id")) {
				long enuDeviceId = jo.getLong(itemKey);
				PosDeviceEnu enuDevice = PosDeviceEnu.findById(enuDeviceId);
				uidMap.put("enu_device_uid", enuDevice.enuDeviceUid);
				i.remove();
			}
			// If this is a cash_deposit_id give cash_deposit_uid
			else if (itemKey.equals("cash_deposit_id") && !jo.isNull("cash_deposit_id")) {
				long cashDepositId = jo.getLong(itemKey);
				CashDeposit cashDeposit = CashDeposit.findById(cashDepositId);
				uidMap.put("cash_deposit_uid", cashDeposit.cashDepositUid);
				i.remove();
			}
		}
		
		// Add uids to JSON
		Iterator<Map.Entry<String, Object>> it = uidMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> p = it.next();
			jo.put(p.getKey(), p.getValue());
		}
		
	}

	
    /**
     * Collects registration details: the caller's flags plus Android build and OS identifiers. The
     * SDK level and build time are sent as strings, not numbers. Any JSONException is wrapped in
     * an AppException with a registration-JSON error message, so callers only need to handle
     * AppException.
     */
    public static JSONObject buildDeviceInfo(String site_identifier, String device_code, boolean multisite, boolean autoOpenFree, boolean autoOpenDemo, boolean deleteDemoData)
            throws AppException {
        JSONObject jo = new JSONObject();
        try {

            // Build more comprehensive device information
            jo.put("site_identifier", site_identifier);
            jo.put("device_code", device_code);
            jo.put("multisite", multisite);
            jo.put("auto_open_free", autoOpenFree);
            jo.put("auto_open_demo", autoOpenDemo);
            jo.put("build_board", Build.BOARD);
            jo.put("build_bootloader", Build.BOOTLOADER);
            jo.put("build_brand", Build.BRAND);
            // SUPPORTED_ABIS is a String array, so it is wrapped in a JSONArray to be sent as a
            // JSON list.
            jo.put("build_supported_abis", new JSONArray(Build.SUPPORTED_ABIS));
            jo.put("build_device", Build.DEVICE);
            jo.put("build_display", Build.DISPLAY);
            jo.put("build_fingerprint", Build.FINGERPRINT);
            jo.put("build_hardware", Build.HARDWARE);
            jo.put("build_host", Build.HOST);
            jo.put("build_id", Build.ID);
            jo.put("build_manufacturer", Build.MANUFACTURER);
            jo.put("build_model", Build.MODEL);
            jo.put("build_product", Build.PRODUCT);
            jo.put("build_serial", Build.SERIAL);
            jo.put("build_user", Build.USER);
            jo.put("build_radio_version", Build.getRadioVersion());

            jo.put("build_version_codename", Build.VERSION.CODENAME);
            jo.put("build_version_incremental", Build.VERSION.INCREMENTAL);
            jo.put("build_version_release", Build.VERSION.RELEASE);
            jo.put("build_version_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            jo.put("build_time", String.valueOf(Build.TIME));
            jo.put("build_os_version", System.getProperty("os.version"));
            // delete_demo_data is written only when the caller asks for it and LicenseManager
            // allows it; otherwise the key is absent, never false. When deleteDemoData is false,
            // the && short-circuits and LicenseManager is not consulted.
            if (deleteDemoData && LicenseManager.isDemoDeleteEnabled()) {
                jo.put("delete_demo_data", true);
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_create_registration_json, e);
        }
        return jo;
    }

}
