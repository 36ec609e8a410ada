/*
 * Builds the JSON that is sent to the cloud. getRegisterParameters assembles the device
 * registration payload from the caller's flags and Android Build fields. fixUidMappings rewrites
 * an entity's local integer foreign-key fields into the matching uid strings. fillDS serializes a
 * list of entities, runs each through fixUidMappings and collects them into a dataset array.
 * Registration wraps JSON failures in PantheonError, while the other two methods let JSONException
 * propagate.
 */
package eu.ralsaren.pantheonra.cloud;

import android.os.Build;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PostCode;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import app.mode.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWriter {

	public static JSONObject getRegisterParameters(String site_identifier, String device_password, boolean multisite, boolean auto_open_free,
												   boolean auto_open_demo, boolean delete_demo) throws PantheonError {
		JSONObject json = new JSONObject();
		try {
			json.put("site_identifier", site_identifier);
			// The device_password argument is sent under the key device_code.
			json.put("device_code", device_password);
			json.put("multisite", multisite);
			json.put("auto_open_free", auto_open_free);
			json.put("auto_open_demo", auto_open_demo);
			// device information
			json.put("build_board", Build.BOARD);
			json.put("build_bootloader", Build.BOOTLOADER);
			json.put("build_brand", Build.BRAND);
			// SUPPORTED_ABIS is an array, so it is wrapped in a JSONArray instead of being put as
			// a Java array.
			json.put("build_supported_abis", new JSONArray(Build.SUPPORTED_ABIS));
			json.put("build_device", Build.DEVICE);
			json.put("build_display", Build.DISPLAY);
			json.put("build_fingerprint", Build.FINGERPRINT);
			json.put("build_hardware", Build.HARDWARE);
			json.put("build_host", Build.HOST);
			json.put("build_id", Build.ID);
			json.put("build_manufacturer", Build.MANUFACTURER);
			json.put("build_model", Build.MODEL);
			json.put("build_product", Build.PRODUCT);
			json.put("build_serial", Build.SERIAL);
			json.put("build_user", Build.USER);
			// getRadioVersion can return null, and JSONObject.put with a null value removes the
			// key, so build_radio_version may be absent.
			json.put("build_radio_version", Build.getRadioVersion());
			json.put("build_version_codename", Build.VERSION.CODENAME);
			json.put("build_version_incremental", Build.VERSION.INCREMENTAL);
			json.put("build_version_release", Build.VERSION.RELEASE);
			// SDK_INT and TIME are sent as strings, not JSON numbers; for example, SDK level 23
			// becomes "23".
			json.put("build_version_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
			json.put("build_time", String.valueOf(Build.TIME));
			json.put("build_os_version", System.getProperty("os.version"));
			// delete_demo_data is added, and only as true, when the caller asks for it and
			// LicenseManager allows it; otherwise the key is left out rather than set to false.
			if (delete_demo && LicenseManager.isDemoDeleteEnabled()) {
				json.put("delete_demo_data", true);
			}
		} catch (JSONException e) {
			// Any JSONException from the puts above is wrapped with the resource message, so
			// callers only handle PantheonError.
			throw new PantheonError(R.string.error_cloud_creating_json, e);
		}
		return json;
	}

	/**
	 * Move entity UIDs from int FK to text
	 */
	public static void fixUidMappings(JSONObject json) throws JSONException {
		// Replacements are gathered in this map and written after the loop because the key set is
		// being iterated, and adding keys to json inside the loop would change it mid-iteration.
		// Only the old id keys are removed during the loop, through the iterator.
		HashMap<String, Object> toPut = new HashMap<String, Object>();
		Iterator<?> i = json.keys();
		while (i.hasNext()) {
			// Each recognised key with a non-null value is looked up by its long id and replaced
			// by the uid key. A key holding JSON null stays as it is, and unrecognised keys pass
			// through unchanged. For example, product_id 5 with qty 2 becomes qty 2 plus
			// product_uid holding the uid of Product 5.
			String key = (String) i.next();
			if (key.equals("measure_id") && !json.isNull("measure_id")) {
				toPut.put("measure_uid", Measure.get(json.getLong(key)).measure_uid);
				i.remove();
			} else if (key.equals("product_id") && !json.isNull("product_id")) {
				toPut.put("product_uid", Product.get(json.getLong(key)).product_uid);
				i.remove();
			} else if (key.equals("company_unit_id") && !json.isNull("company_unit_id")) {
				toPut.put("company_unit_uid", CompanyUnit.get(json.getLong(key)).company_unit_uid);
				i.remove();
			} else if (key.equals("tax_group_id") && !json.isNull("tax_group_id")) {
				toPut.put("tax_group_uid", TaxGroup.get(json.getLong(key)).tax_group_uid);
				i.remove();
			} else if (key.equals("tax_id") && !json.isNull("tax_id")) {
				toPut.put("tax_uid", TaxEntity.get(json.getLong(key)).tax_uid);
				i.remove();
			} else if (key.equals("product_category_id") && !json.isNull("product_category_id")) {
				toPut.put("product_category_uid", ProductCategory.get(json.getLong(key)).product_category_uid);
				i.remove();
			}  else if (key.equals("warehouse_id") && !json.isNull("warehouse_id")) {
				toPut.put("warehouse_uid", Partner.get(json.getLong(key)).partner_uid);
				i.remove();
			} else if (key.equals("child_product_id") && !json.isNull("child_product_id")) {
				toPut.put("child_product_uid", Product.get(json.getLong(key)).product_uid);
				i.remove();
			} else if (key.equals("partner_id") && !json.isNull("partner_id")) {
				toPut.put("partner_uid", Partner.get(json.getLong(key)).partner_uid);
				i.remove();
			} else if (key.equals("payment_type_id") && !json.isNull("payment_type_id")) {
				toPut.put("payment_type_uid", PaymentType.get(json.getLong(key)).payment_type_uid);
				i.remove();
			} else if (key.equals("user_id") && !json.isNull("user_id")) {
				toPut.put("user_uid", User.get(json.getLong(key)).user_uid);
				i.remove();
			} else if (key.equals("parent_user_id") && !json.isNull("parent_user_id")) {
				toPut.put("parent_user_uid", User.get(json.getLong(key)).user_uid);
				i.remove();
			} else if (key.equals("child_user_id") && !json.isNull("child_user_id")) {
				toPut.put("child_user_uid", User.get(json.getLong(key)).user_uid);
				i.remove();
			} else if (key.equals("group_id") && !json.isNull("group_id")) {
				toPut.put("group_uid", Group.get(json.getLong(key)).group_uid);
				i.remove();
			} else if (key.equals("journal_id") && !json.isNull("journal_id")) {
				toPut.put("journal_uid", Journal.get(json.getLong(key)).journal_uid);
				i.remove();
			} else if (key.equals("device_id") && !json.isNull("device_id")) {
				toPut.put("device_uid", PosDevice.get(json.getLong(key)).device_uid);
				i.remove();
			} else if (key.equals("invoice_id") && !json.isNull("invoice_id")) {
				toPut.put("invoice_uid", Invoice.get(json.getLong(key)).invoice_uid);
				i.remove();
			} else if (key.equals("canceled_by_invoice_id") && !json.isNull("canceled_by_invoice_id")) {
				toPut.put("canceled_by_invoice_uid", Invoice.get(json.getLong(key)).invoice_uid);
				i.remove();
			} else if (key.equals("picture_id") && !json.isNull("picture_id")) {
				toPut.put("picture_uid", Picture.get(json.getLong(key)).picture_uid);
				i.remove();
			} else if (key.equals("setItemType_id") && !json.isNull("setItemType_id")) {
				toPut.put("setItemType_uid", ItemType.get(json.getLong(key)).setItemType_uid);
				i.remove();
			} else if (key.equals("anDocTypeId") && !json.isNull("anDocTypeId")) {
				toPut.put("acDocTypeUid", DocType.get(json.getLong(key)).acDocTypeUid);
				i.remove();
			} else if (key.equals("anCurrencyId") && !json.isNull("anCurrencyId")) {
				toPut.put("acCurrencyUid", Currency.get(json.getLong(key)).acCurrencyUid);
				i.remove();
			} else if (key.equals("anPostId") && !json.isNull("anPostId")) {
				toPut.put("acPostUid", PostCode.get(json.getLong(key)).acPostUid);
				i.remove();
			} else if (key.equals("anCountryId") && !json.isNull("anCountryId")) {
				toPut.put("acCountryUid", Country.get(json.getLong(key)).acCountryUid);
				i.remove();
			} else if (key.equals("clerk_id") && !json.isNull("clerk_id")) {
				toPut.put("clerk_uid", User.get(json.getLong(key)).user_uid);
				i.remove();
			} else if (key.equals("order_id") && !json.isNull("order_id")) {
				toPut.put("order_uid", Order.get(json.getLong(key)).order_uid);
				i.remove();
			} else if (key.equals("order_item_id") && !json.isNull("order_item_id")) {
				toPut.put("order_item_uid", OrderItem.get(json.getLong(key)).order_item_uid);
				i.remove();
			} else if (key.equals("invoice_item_id") && !json.isNull("invoice_item_id")) {
				toPut.put("invoice_item_uid", InvoiceItem.get(json.getLong(key)).invoice_item_uid);
				i.remove();
			} else if (key.equals("prsn3_id") && !json.isNull("prsn3_id")) {
				toPut.put("prsn3_uid", Partner.get(json.getLong(key)).partner_uid);
				i.remove();
			} else if (key.equals("inventory_id") && !json.isNull("inventory_id")) {
				toPut.put("inventory_uid", Inventory.get(json.getLong(key)).inventory_uid);
				i.remove();
			} else if (key.equals("inventory_item_id") && !json.isNull("inventory_item_id")) {
				toPut.put("inventory_item_uid", InventoryItem.get(json.getLong(key)).inventory_item_uid);
				i.remove();
			} else if (key.equals("warehouse_item_id") && !json.isNull("warehouse_item_id")) {
				toPut.put("warehouse_item_uid", WarehouseItem.get(json.getLong(key)).warehouse_item_uid);
				i.remove();
			} else if (key.equals("enu_device_id") && !json.isNull("enu_device_id")) {
				toPut.put("enu_device_uid", EnuDevice.get(json.getLong(key)).enu_device_uid);
				i.remove();
			} else if (key.equals("cash_deposit_id") && !json.isNull("cash_deposit_id")) {
				toPut.put("cash_deposit_uid", CashDeposit.get(json.getLong(key)).cash_deposit_uid);
				i.remove();
			}
		}
		// Because the collected uids are written last, an existing key of the same name, such as a
		// product_uid already in json, is overwritten by the looked-up value.
		for (Map.Entry<String, Object> entry : toPut.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Serializes every entity in list in order and converts its id fields with fixUidMappings. It
	 * adds the JSON to the array and the entity itself to entityList, in the same order, so the
	 * caller can pair the sent items with their entities.
	 */
	public static <T extends IJsonifiable> void fillDS(JSONObject ds, ArrayList<IJsonifiable> entityList, String space, ArrayList<T> list) throws PantheonError, JSONException {
		JSONArray items = new JSONArray();
		for (T i : list) {
			JSONObject json = i.putToJson();
			// Conversion happens per entity before it is added. If a lookup or putToJson throws
			// partway, the earlier entities are already in entityList while ds has not been
			// touched.
			fixUidMappings(json);
			items.put(json);
			entityList.add(i);
		}
		// An empty list leaves ds without the space key rather than putting an empty array.
		if (items.length() > 0) {
			ds.putOpt(space, items);
		}
	}
}
