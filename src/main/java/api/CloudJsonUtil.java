/*
 * Turns local entity records into JSON for the cloud by swapping local database ids for the uids
 * of the entities they point to, and separately builds a device description for site registration.
 * putNestedList serializes each entity with toJson, passes the object through replaceIdsWithUids
 * and collects it into an array. It also appends each entity to an upload queue owned by the
 * caller. replaceIdsWithUids edits the object in place, so it has to run after toJson and before
 * the object is sent. buildSiteInfo does not use the other two; it reads only the caller's flags,
 * the license state and Android build constants.
 */
package api;

import android.os.Build;

import eu.ralsaren.pantheonra.R;

import app.entity.CloudEntity;
import app.entity.Measure;
import app.entity.Product;
import app.entity.CompanyUnit;
import app.entity.TaxGroup;
import app.entity.Tax;
import app.entity.ProductCategory;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.User;
import app.entity.UserGroup;
import app.entity.PosDeviceEntity;
import app.entity.CashJournal;
import app.entity.Invoice3;
import app.entity.Picture;
import app.entity.ItemType;
import app.entity.DocTypeEntity;
import app.entity.CurrencyEntity;
import app.entity.PostCodeEntity;
import app.entity.CountryEntity;
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.MoveItemEntity;
import app.entity.Inventory;
import app.entity.InventoryItem;
import app.entity.Stock;
import app.entity.PosDeviceEnuEntity;
import app.entity.CashDeposit;

import error.AppException;

import app.mode.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudJsonUtil {
    /**
     * Serializes list into a JSON array stored under tag in obj, with ids rewritten to uids, and
     * appends each entity to upqueue in list order so the caller can track what was included. An
     * empty list leaves obj without the tag, so the receiver sees a missing key rather than an
     * empty array, and nothing is added to upqueue. If toJson or an id lookup throws partway,
     * upqueue already holds the entities processed before the failure, while obj has received no
     * array.
     */
    public static <T extends CloudEntity> void putNestedList(JSONObject obj, ArrayList<CloudEntity> upqueue, String tag, ArrayList<T> list) throws AppException, JSONException {
        JSONArray array = new JSONArray();
        for (T entity : list) {
            // toJson supplies local ids; the call below rewrites them to uids inside this same
            // object before it is added to the array.
            JSONObject jsonObject = entity.toJson();
            replaceIdsWithUids(jsonObject);
            array.put(jsonObject);
            upqueue.add(entity);
        }
        if (array.length() > 0) {
            obj.putOpt(tag, array);
        }
    }

    // replaces local id fields with the uid fields of the referenced entities
    public static void replaceIdsWithUids(JSONObject res) throws JSONException {
        // Uid entries are gathered here and written only after the loop, because putting new keys
        // into res while its key iterator is active would change the set being iterated. Each
        // matched id key is removed through the iterator itself for the same reason.
        Map<String, Object> extraFields = new HashMap<>();
        Iterator<String> keyIt = res.keys();
        while (keyIt.hasNext()) {
            String k = keyIt.next();
            // Only non-null values under these exact key names are rewritten; an id key holding
            // JSON null stays as it is, and unlisted keys pass through untouched. For example,
            // {"product_id": 7, "quantity": 2} becomes {"quantity": 2, "product_uid": uid of
            // product 7}.
            if (k.equals("measure_id") && !res.isNull(k)) {
                Measure measure = Measure.findById(res.getLong(k));
                extraFields.put("measure_uid", measure.uid);
                keyIt.remove();
            } else if (k.equals("product_id") && !res.isNull(k)) {
                Product product = Product.findById(res.getLong(k));
                extraFields.put("product_uid", product.uid);
                keyIt.remove();
            } else if (k.equals("company_unit_id") && !res.isNull(k)) {
                CompanyUnit unit = CompanyUnit.findById(res.getLong(k));
                extraFields.put("company_unit_uid", unit.uid);
                keyIt.remove();
            } else if (k.equals("tax_group_id") && !res.isNull(k)) {
                TaxGroup taxGroup = TaxGroup.findById(res.getLong(k));
                extraFields.put("tax_group_uid", taxGroup.uid);
                keyIt.remove();
            } else if (k.equals("tax_id") && !res.isNull(k)) {
                Tax tax = Tax.findById(res.getLong(k));
                extraFields.put("tax_uid", tax.uid);
                keyIt.remove();
            } else if (k.equals("product_category_id") && !res.isNull(k)) {
                ProductCategory productCategory = ProductCategory.findById(res.getLong(k));
                extraFields.put("product_category_uid", productCategory.uid);
                keyIt.remove();
            } else if (k.equals("warehouse_id") && !res.isNull(k)) {
                // Warehouses are looked up as partners, so warehouse_uid carries a partner uid,
                // just as partner_id and prsn3_id do below.
                PartnerEntity partner = PartnerEntity.findById(res.getLong(k));
                extraFields.put("warehouse_uid", partner.partnerUid);
                keyIt.remove();
            } else if (k.equals("child_product_id") && !res.isNull(k)) {
                Product product = Product.findById(res.getLong(k));
                extraFields.put("child_product_uid", product.uid);
                keyIt.remove();
            } else if (k.equals("partner_id") && !res.isNull(k)) {
                PartnerEntity partner = PartnerEntity.findById(res.getLong(k));
                extraFields.put("partner_uid", partner.partnerUid);
                keyIt.remove();
            } else if (k.equals("payment_type_id") && !res.isNull(k)) {
                PaymentType paymentType = PaymentType.findById(res.getLong(k));
                extraFields.put("payment_type_uid", paymentType.uid);
                keyIt.remove();
            } else if (k.equals("user_id") && !res.isNull(k)) {
                // user_id, parent_user_id, child_user_id and clerk_id all resolve through User and
                // emit its userUid under the matching uid key name.
                User user = User.findById(res.getLong(k));
                extraFields.put("user_uid", user.userUid);
                keyIt.remove();
            } else if (k.equals("parent_user_id") && !res.isNull(k)) {
                User user = User.findById(res.getLong(k));
                extraFields.put("parent_user_uid", user.userUid);
                keyIt.remove();
            } else if (k.equals("child_user_id") && !res.isNull(k)) {
                User user = User.findById(res.getLong(k));
                extraFields.put("child_user_uid", user.userUid);
                keyIt.remove();
            } else if (k.equals("group_id") && !res.isNull(k)) {
                UserGroup group = UserGroup.findById(res.getLong(k));
                extraFields.put("group_uid", group.uid);
                keyIt.remove();
            } else if (k.equals("journal_id") && !res.isNull(k)) {
                CashJournal journal = CashJournal.findById(res.getLong(k));
                extraFields.put("journal_uid", journal.uid);
                keyIt.remove();
            } else if (k.equals("device_id") && !res.isNull(k)) {
                // Resolved with findByDeviceId rather than findById, and the emitted value comes
                // from deviceUid instead of a uid field.
                PosDeviceEntity device = PosDeviceEntity.findByDeviceId(res.getLong(k));
                extraFields.put("device_uid", device.deviceUid);
                keyIt.remove();
            } else if (k.equals("invoice_id") && !res.isNull(k)) {
                Invoice3 invoice = Invoice3.findById(res.getLong(k));
                extraFields.put("invoice_uid", invoice.uid);
                keyIt.remove();
            } else if (k.equals("canceled_by_invoice_id") && !res.isNull(k)) {
                Invoice3 invoice = Invoice3.findById(res.getLong(k));
                extraFields.put("canceled_by_invoice_uid", invoice.uid);
                keyIt.remove();
            } else if (k.equals("picture_id") && !res.isNull(k)) {
                Picture picture = Picture.findPictureById(res.getLong(k));
                extraFields.put("picture_uid", picture.uid);
                keyIt.remove();
            } else if (k.equals("setItemType_id") && !res.isNull(k)) {
                ItemType itemType = ItemType.findById(res.getLong(k));
                extraFields.put("setItemType_uid", itemType.uid);
                keyIt.remove();
            } else if (k.equals("anDocTypeId") && !res.isNull(k)) {
                DocTypeEntity docType = DocTypeEntity.findById((res.getLong(k)));
                extraFields.put("acDocTypeUid", docType.docTypeUid);
                keyIt.remove();
            } else if (k.equals("anCurrencyId") && !res.isNull(k)) {
                CurrencyEntity currency = CurrencyEntity.findById(res.getLong(k));
                extraFields.put("acCurrencyUid", currency.currencyUid);
                keyIt.remove();
            } else if (k.equals("anPostId") && !res.isNull(k)) {
                PostCodeEntity postCode = PostCodeEntity.findById(res.getLong(k));
                extraFields.put("acPostUid", postCode.acPostUid);
                keyIt.remove();
            } else if (k.equals("anCountryId") && !res.isNull(k)) {
                CountryEntity countryEntity = CountryEntity.findById(res.getLong(k));
                extraFields.put("acCountryUid", countryEntity.countryUid);
                keyIt.remove();
            } else if (k.equals("clerk_id") && !res.isNull(k)) {
                User user = User.findById(res.getLong(k));
                extraFields.put("clerk_uid", user.userUid);
                keyIt.remove();
            } else if (k.equals("order_id") && !res.isNull(k)) {
                Order order = Order.findById(res.getLong(k));
                extraFields.put("order_uid", order.orderUid);
                keyIt.remove();
            } else if (k.equals("order_item_id") && !res.isNull(k)) {
                OrderItemEntity orderItemEntity = OrderItemEntity.findById(res.getLong(k));
                extraFields.put("order_item_uid", orderItemEntity.orderItemUid);
                keyIt.remove();
            } else if (k.equals("invoice_item_id") && !res.isNull(k)) {
                MoveItemEntity invoiceItem = MoveItemEntity.findById(res.getLong(k));
                extraFields.put("invoice_item_uid", invoiceItem.uid);
                keyIt.remove();
            } else if (k.equals("prsn3_id") && !res.isNull(k)) {
                PartnerEntity partner = PartnerEntity.findById(res.getLong(k));
                extraFields.put("prsn3_uid", partner.partnerUid);
                keyIt.remove();
            } else if (k.equals("inventory_id") && !res.isNull(k)) {
                Inventory inventory = Inventory.findById(res.getLong(k));
                extraFields.put("inventory_uid", inventory.uid);
                keyIt.remove();
            } else if (k.equals("inventory_item_id") && !res.isNull(k)) {
                InventoryItem inventoryItem =
                        InventoryItem.findById(res.getLong(k));
                extraFields.put("inventory_item_uid", inventoryItem.inventoryItemUid);
                keyIt.remove();
            } else if (k.equals("warehouse_item_id") && !res.isNull(k)) {
                Stock stock = Stock.findById(res.getLong(k));
                extraFields.put("warehouse_item_uid", stock.uid);
                keyIt.remove();
            } else if (k.equals("enu_device_id") && !res.isNull(k)) {
                PosDeviceEnuEntity posDeviceEnuEntity = PosDeviceEnuEntity.findById(res.getLong(k));
                extraFields.put("enu_device_uid", posDeviceEnuEntity.enuDeviceUid);
                keyIt.remove();
            } else if (k.equals("cash_deposit_id") && !res.isNull(k)) {
                CashDeposit cashDeposit = CashDeposit.findById(res.getLong(k));
                extraFields.put("cash_deposit_uid", cashDeposit.uid);
                keyIt.remove();
            }
        }
        // Uid keys are added last and overwrite any key of the same name that res already
        // contained.
        for (Map.Entry<String, Object> entry : extraFields.entrySet()) {
            res.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns a JSON description of this site and device, made of the caller's registration flags
     * plus Android build properties. Any JSONException from put is wrapped in an AppException
     * carrying the cloud JSON creation error resource, so callers only handle AppException.
     */
    public static JSONObject buildSiteInfo(String siteIdentifier, String deviceCode, boolean multisite, boolean autoOpenFree, boolean autoOpenDemo, boolean deleteDemoData) throws AppException {
        JSONObject siteInfo = new JSONObject();
        try {
            siteInfo.put("site_identifier", siteIdentifier);
            siteInfo.put("device_code", deviceCode);
            siteInfo.put("multisite", multisite);
            siteInfo.put("auto_open_free", autoOpenFree);
            siteInfo.put("auto_open_demo", autoOpenDemo);
            siteInfo.put("build_board", Build.BOARD);
            siteInfo.put("build_bootloader", Build.BOOTLOADER);
            siteInfo.put("build_brand", Build.BRAND);
            // Build.SUPPORTED_ABIS exists from API level 21 on, so older devices send the single
            // build_cpu_abi string instead; the receiver gets exactly one of the two keys.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                siteInfo.put("build_cpu_abi", Build.CPU_ABI);
            } else {

                siteInfo.put("build_supported_abis", new JSONArray(Build.SUPPORTED_ABIS));
            }
            siteInfo.put("build_device", Build.DEVICE);
            siteInfo.put("build_display", Build.DISPLAY);
            siteInfo.put("build_fingerprint", Build.FINGERPRINT);
            siteInfo.put("build_hardware", Build.HARDWARE);
            siteInfo.put("build_host", Build.HOST);
            siteInfo.put("build_id", Build.ID);
            siteInfo.put("build_manufacturer", Build.MANUFACTURER);
            siteInfo.put("build_model", Build.MODEL);
            siteInfo.put("build_product", Build.PRODUCT);
            siteInfo.put("build_serial", Build.SERIAL);
            siteInfo.put("build_user", Build.USER);
            siteInfo.put("build_radio_version", Build.getRadioVersion());
            siteInfo.put("build_version_codename", Build.VERSION.CODENAME);
            siteInfo.put("build_version_incremental", Build.VERSION.INCREMENTAL);
            siteInfo.put("build_version_release", Build.VERSION.RELEASE);
            // The SDK level and build time are converted to strings before being put, unlike the
            // boolean flags above.
            siteInfo.put("build_version_sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));
            siteInfo.put("build_time", String.valueOf(Build.TIME));
            siteInfo.put("build_os_version", System.getProperty("os.version"));
            // delete_demo_data is added only when the caller requests it and the license manager
            // enables demo deletion; otherwise the key is absent rather than false.
            if (deleteDemoData && LicenseManager.isDemoDeleteEnabled()) {
                siteInfo.put("delete_demo_data", true);
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_creating_json, e);
        }
        return siteInfo;
    }
}
