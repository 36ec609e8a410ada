/*
 * Maps one product row of tRA_SetItem to an object and moves it between a database cursor, an
 * Android Bundle, ContentValues and cloud JSON, all through one pair of field mappers, loadData
 * and saveData, that read and write the same column names. The product's parts live in
 * tRA_SetProdSt and are cached lazily in partList. loadFromJson only stages parts in
 * jsonProductParts; saveJson must run after it to write the product row and then reconcile stored
 * parts against that staged list. Static query builders return product lists filtered by
 * visibility, activity, sale or purchase use and the PREJEMEK_TYPE item-type code, mostly with one
 * shared ORDER BY. A linked Picture is also cached and reloaded when picture_id changes.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.cloud.JsonWriter;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends SyncableEntity implements IJsonifiable {
    public static final String LOG = "Product";

    public static final String TABLE = "tRA_SetItem";
    public static final String ID = "product_id";
    public static final String UID = "product_uid";

    /**
     * Item-type code matched against tRA_SetItemType.acSetOfItem. Sale, purchase and frequency
     * lists exclude products of these types, and cash-receipt lists return only them.
     */
    public static final String PREJEMEK_TYPE = "900";

    public static final String PARTS_TABLE = "tRA_SetProdSt";

    /**
     * Looks up by numeric local id. isProductPartTrackWarehouse reaches this overload through
     * unboxing of a Long child id.
     */
    public static Product get(long id) {
        return _get(TABLE, ID, Product.class, id);
    }
    /**
     * Instance lookup by uid. It returns whatever _getByUid finds and leaves this object's fields
     * untouched, which is why loadFromJson can use throwaway instances as lookup templates.
     */
    @Override
    public Product get(String uid) {
        return _getByUid(TABLE, ID, UID, Product.class, uid);
    }

    public String product_uid;
    public Long product_category_id;
    public Long measure_id;
    public Long tax_group_id;
    public String code;
    public String name;
    public BDecimal price;
    public BDecimal price_fee;
    public BDecimal price_with_tax;
    public BDecimal price_commission;
    public BDecimal min_stock;
    public boolean is_track_warehouse;
    public boolean is_whole;
    public boolean is_composite;
    public boolean is_for_sale;
    public Long picture_id;
    /**
     * Cached Picture for picture_id. getPicture drops it when its id no longer equals picture_id,
     * so code that changes picture_id does not need to clear it.
     */
    private Picture picture;
    public String upc_code;
    public boolean is_active;
    /**
     * Starts at 1. loadData passes each field's current value into its getter, so this initializer
     * is the starting value handed in for default_quantity.
     */
    public BDecimal default_quantity = new BDecimal(1);
    public boolean is_scale;
    public Long setItemType_id;
    public BDecimal anPrice;
    /**
     * Starts true. Every visibility filter uses coalesce(is_visible, true) = true, so a NULL
     * column also counts as visible.
     */
    public boolean is_visible = true;
    public Long sort;
    public String note;

    /**
     * Lazily filled by getProductParts from PARTS_TABLE. setAndSaveProductParts clears it and
     * refills it with the list it was given, so it reflects the last reconciliation and not later
     * database changes made elsewhere.
     */
    private ArrayList<ProductPart> partList;
    /**
     * Parts staged by loadFromJson and consumed by saveJson. It stays null when the JSON has no
     * "product_parts" or it is null, and saveJson then deletes every stored part.
     */
    private ArrayList<ProductPart> jsonProductParts;

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean idIsRelationship, boolean relationIdNames) {
        try {
            saveData(values, idIsRelationship, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }


    @Override
    public void loadFromBundle(Bundle values, boolean relationIdNames) {
        try {
            loadData(new ContainerUtil(values), relationIdNames, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    /**
     * getId and getSyncStatus let the JSON path skip the local id and sync state. Each getter
     * receives the field's current value and the column name, in the same column order that
     * saveData writes.
     */
    private void loadData(ContainerUtil cu, boolean getId, boolean getSyncStatus) throws PantheonError {
        if (getId) {
            id = cu.getLong(id, ID, false);
        }
        product_uid = cu.getString(this.product_uid, UID, false);
        product_category_id = cu.getLong(this.product_category_id, "product_category_id", true);
        measure_id = cu.getLong(this.measure_id, "measure_id", false);
        tax_group_id = cu.getLong(this.tax_group_id, "tax_group_id", false);
        code = cu.getString(this.code, "code", true);
        name = cu.getString(this.name, "name", false);
        price = cu.getBDecimal(this.price, "price", false);
        price_fee = cu.getBDecimal(this.price_fee, "price_fee", false);
        price_with_tax = cu.getBDecimal(this.price_with_tax, "price_with_tax", false);
        price_commission = cu.getBDecimal(this.price_commission, "price_commission", true);
        min_stock = cu.getBDecimal(this.min_stock, "min_stock", true);
        is_track_warehouse = cu.getBoolean(this.is_track_warehouse, "is_track_warehouse");
        is_whole = cu.getBoolean(this.is_whole, "is_whole");
        is_composite = cu.getBoolean(this.is_composite, "is_composite");
        is_for_sale = cu.getBoolean(this.is_for_sale, "is_for_sale");
        picture_id = cu.getLong(this.picture_id, "picture_id", true);
        upc_code = cu.getString(this.upc_code, "upc_code", true);
        is_active = cu.getBoolean(this.is_active, "is_active");
        default_quantity = cu.getBDecimal(this.default_quantity, "default_quantity", true);
        is_scale = cu.getBoolean(this.is_scale, "is_scale");
        setItemType_id = cu.getLong(this.setItemType_id, "setItemType_id", true);
        anPrice = cu.getBDecimal(anPrice, "anPrice", true);
        is_visible = cu.getBoolean(is_visible, "is_visible");
        sort = cu.getLong(sort, "sort", true);
        note = cu.getString(note, "note", true);
        if (getSyncStatus) {
            // A missing or unknown code is converted by SyncStatus.fromCode. Nothing here checks
            // its result.
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Mirror of loadData, writing the same column names. Most booleans go through
     * Format.sqlBoolean, and sync_status goes through Format.sqlEnum. It returns the same
     * container so callers such as putToJson can pull the JSON object out of it.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean useId, boolean putSyncStatus) throws JSONException {

        if (useId) {
            cu.put(ID, id);
        }
        cu.put(UID, product_uid);
        cu.put("product_category_id", product_category_id);
        cu.put("measure_id", measure_id);
        cu.put("tax_group_id", tax_group_id);
        cu.put("code", code);
        cu.put("name", name);
        cu.put("price", price);
        cu.put("price_fee", price_fee);
        cu.put("price_with_tax", price_with_tax);
        cu.put("price_commission", price_commission);
        cu.put("min_stock", min_stock);
        cu.put("is_track_warehouse", Format.sqlBoolean(is_track_warehouse));
        cu.put("is_whole", Format.sqlBoolean(is_whole));
        cu.put("is_composite", Format.sqlBoolean(is_composite));
        cu.put("is_for_sale", Format.sqlBoolean(is_for_sale));
        cu.put("picture_id", picture_id);
        cu.put("upc_code", upc_code);
        cu.put("sync_status", Format.sqlEnum(sync_status));
        cu.put("is_active", Format.sqlBoolean(is_active));
        cu.put("default_quantity", default_quantity);
        cu.put("is_scale", Format.sqlBoolean(is_scale));
        cu.put("setItemType_id", setItemType_id);
        cu.put("anPrice", anPrice);
        cu.put("is_visible", is_visible);
        cu.put("sort", sort);
        cu.put("note", note);
        if (putSyncStatus) {
            cu.put("sync_status", sync_status);
        }

        return cu;
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {

        try {
            ContainerUtil values = new ContainerUtil(json);
            loadData(values, false, false);
        } catch (PantheonError pe) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, new Object[]{pe.getMessage()});
        }

        // Reset before parsing, so parts staged by an earlier call are never saved with this load.
        jsonProductParts = null;
        try {
            if (json.has("product_parts") && !json.isNull("product_parts")) {
                jsonProductParts = new ArrayList<>();
                JSONArray jsonParts = json.getJSONArray("product_parts");
                // Empty instances passed to JsonLoader.getByUid only so it knows which entity type
                // to look up. They are shared across all iterations.
                Product dummy = new Product();
                Measure dummyM = new Measure();
                for (int i = 0; i < jsonParts.length(); i++) {
                    JSONObject jpp = jsonParts.getJSONObject(i);
                    JsonLoader.getItem("", "child_product_uid", jpp, false);
                    JsonLoader.getItem("", "measure_uid", jpp, false);
                    // A missing quantity falls back to BDecimal.ZERO.
                    BDecimal _quantity = JsonLoader.getItem(BDecimal.ZERO, "quantity", jpp, false);

                    Product _child_product = JsonLoader.getByUid(jpp, dummy, PARTS_TABLE, "child_product_uid");
                    Measure _measure = JsonLoader.getByUid(jpp, dummyM, PARTS_TABLE, "measure_uid");
                    ProductPart productPart = null;
                    // For a product that already has a local id, an existing part with the same
                    // child product is reused. That keeps the stored part's own identity, so
                    // saving it later updates that part instead of adding a second row for the
                    // same child.
                    if (id != null) {
                        productPart = findPartByChildProductId(_child_product.id);
                    }
                    if (productPart == null) {
                        productPart = new ProductPart();
                    }
                    // id is null for a product that has never been stored. setAndSaveProductParts
                    // overwrites product_id with id again just before saving each part.
                    productPart.product_id = id;
                    productPart.child_product_id = _child_product.id;
                    productPart.measure_id = _measure.id;
                    productPart.quantity = _quantity;
                    jsonProductParts.add(productPart);
                }
            }
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, new Object[]{TABLE, e.getMessage()});
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            saveData(cu, false, false);
            JSONObject json = cu.getJsonObject();
            if (getProductParts().size() > 0) {
                try {
                    JSONArray parts = new JSONArray();
                    for (ProductPart part : getProductParts()) {
                        JSONObject p = part.putToJson();
                        JsonWriter.fixUidMappings(p);
                        parts.put(p);
                    }
                    json.put("product_parts", parts);
                } catch (JSONException e) {
                    // JSON failures while building parts get their own error message. Failures
                    // from the scalar fields fall through to the outer catch.
                    throw new PantheonError(R.string.error_cloud_creating_json, e);
                }
            }
            return json;
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void markSent() {
        // Delegates to the base class with this product's table and id column.
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        // Local edits are saved with READY status, while cloud-loaded data goes through saveJson
        // with SENT.
        save(SyncStatus.READY);
    }

    /**
     * Builds ContentValues through putContentValues without relation id names. A non-null
     * syncStatus then overrides the sync_status value, and a null one keeps whatever
     * putContentValues wrote.
     */
    public void save(SyncStatus syncStatus) {

        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus!=null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        if (product_uid==null) {
            // Only logged. _save is still called with the missing uid.
            Log.error(LOG, "Missing product_uid in product save. This will fail for sure.");
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        // A price above price_with_tax only produces a debug log line. The save goes ahead either
        // way.
        if (price.above(price_with_tax)){
            Log.debug(LOG, "price above price_with_tax");
        }
        save(SyncStatus.SENT);
        setAndSaveProductParts(jsonProductParts);
    }

    /**
     * Replaces the stored parts with productParts, matching old and new parts by child_product_id.
     * For example, stored children {A, B} and new children {B, C}: B and C are saved, A is
     * deleted, and partList ends up holding the new B and C objects. A null or empty list deletes
     * every stored part.
     */
    public void setAndSaveProductParts(ArrayList<ProductPart> productParts) {

        // Make sure all old parts are loaded
        getProductParts();
        if (productParts == null || productParts.size() == 0) {
            // There are no new product parts - delete all
            for (ProductPart pp : partList) {
                pp.delete();
            }
            partList.clear();
        } else {
            // We have at least one new product part, save all and delete old parts no longer present
            for (ProductPart pp : productParts) {
                pp.product_id = id;
                // Every new part is saved, including ones whose child already existed. Because
                // loadFromJson reuses existing part objects, these saves update rather than
                // duplicate.
                pp.save();
            }
            for (ProductPart oldpp : partList) {
                boolean delete = true;
                for (ProductPart pp : productParts) {
                    // Old parts are compared only by child product id. Quantity or measure changes
                    // are carried by the save loop above, not by deletion.
                    if (oldpp.child_product_id.equals(pp.child_product_id)) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    oldpp.delete();
                }
            }
            partList.clear();
            partList.addAll(productParts);
        }
    }

    @Override
    public void delete() {
        // The product row goes first. Its parts are then found by the same id through the static
        // query and deleted one by one, and a null result is skipped.
        _delete(TABLE, ID);

        // Delete all related product parts
        ArrayList<ProductPart> list = queryChildProductParts(id);
        if(list != null) {
            for(ProductPart p : list) {
                p.delete();
            }
        }
    }

    /**
     * The query runs only on the first call. Afterwards the cached list is returned, and callers
     * that modify it modify the cache.
     */
    public ArrayList<ProductPart> getProductParts() {
        if (partList == null) {
            partList = this.queryChildProductParts();
        }
        return partList;
    }

    /**
     * Linear scan that returns the first part whose child id equals childProductId, or null if
     * there is none. A null childProductId never matches because Long.equals(null) is false.
     */
    public ProductPart findPartByChildProductId(Long childProductId) {
        for (ProductPart pp : getProductParts()) {
            if (pp.child_product_id.equals(childProductId)) {
                return pp;
            }
        }
        return null;
    }

    /**
     * True as soon as any child product tracks warehouse stock. Each child costs one database
     * lookup, and no parts means false.
     */
    public boolean isProductPartTrackWarehouse() {
        for (ProductPart pp : getProductParts()) {
            Product c = get(pp.child_product_id);
            if (c.is_track_warehouse) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared ordering. With useIsActive true it yields " ORDER BY  is_active DESC,  sort IS NULL,
     * sort,  name ". sort IS NULL is 0 for set values and 1 for NULL, so unsorted products come
     * after sorted ones, and ties are broken by name. The trailing space lets callers append LIMIT
     * directly.
     */
    private static String orderQueryPart(boolean useIsActive) {
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        if (useIsActive) {
            sb.append(" is_active DESC, ");
        }
        sb.append(" sort IS NULL, ")
          .append(" sort, ")
          .append(" name ");

        return sb.toString();
    }

    /**
     * Visible products only.
     */
    public static ArrayList<Product> query() {
        return query(false);
    }

    /**
     * When hidden products are excluded, the two true parameters fill coalesce(is_visible, ?) = ?.
     * With includeHidden no placeholder exists, so args must be null. It orders by is_active and
     * name only, not by the shared sort column.
     */
    public static ArrayList<Product> query(boolean includeHidden) {
        String q
          = "SELECT * FROM " + Product.TABLE;
        if (!includeHidden) {
            q += " WHERE coalesce(is_visible, ?) = ? ";
        }

        q += " ORDER BY is_active desc, name";
        String [] args = (includeHidden) ? null : Format.getTrueParameters(2);

        return _queryAll(TABLE, ID, Product.class, q, args);
    }

    /**
     * Paged list of visible products. limit and offset are appended as numbers, so offset = page *
     * limit gives consecutive pages under the stable shared ordering.
     */
    public static ArrayList<Product> queryVisibleLimit(long limit, long offset) {
        StringBuilder qb = new StringBuilder();
        qb.append("SELECT * FROM ").append(Product.TABLE).append(" WHERE coalesce(is_visible, ?) = ? ");
        qb.append(orderQueryPart(true));
        qb.append(" LIMIT ").append(limit);
        qb.append(" OFFSET ").append(offset);
        return _queryAll(TABLE, ID, Product.class, qb.toString(), Format.getTrueParameters(2));
    }

    /**
     * Same paging as queryVisibleLimit but without the visibility filter, so hidden products are
     * included and no parameters are bound.
     */
    public static ArrayList<Product> queryLimit(long limit, long offset) {
        StringBuilder qb = new StringBuilder();
        qb.append("SELECT * FROM ").append(Product.TABLE).append(" " );
        qb.append(orderQueryPart(true));
        qb.append(" LIMIT ").append(limit);
        qb.append(" OFFSET ").append(offset);
        return _queryAll(TABLE, ID, Product.class, qb.toString(), null);
    }

    /**
     * Active, for-sale, visible products outside the PREJEMEK_TYPE item types. A row whose
     * setItemType_id is NULL fails NOT IN whenever the subquery returns rows, so it is left out.
     */
    public static ArrayList<Product> queryProductsForSale() {

        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE is_active=?"
          + " AND is_for_sale=?"
          + " AND coalesce(is_visible, ?) = ? "
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          + orderQueryPart(false);

        // Placeholder order is is_active, is_for_sale, the two coalesce slots, then the subquery's
        // acSetOfItem. That is four true values followed by PREJEMEK_TYPE.
        String [] arg = Format.concatAll(Format.getTrueParameters(4), new String[][]{{Product.PREJEMEK_TYPE}});

        return _queryAll(TABLE, ID, Product.class, q, arg);
    }

    public static ArrayList<Product> queryProductsForCashReceipt() {

        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE"
          + " setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          ;

        String [] args = {Product.PREJEMEK_TYPE};

        return _queryAll(TABLE, ID, Product.class, q, args);

    }

    public static ArrayList<Product> queryProductsForPurchase() {

        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE is_active=?"
          + " AND is_composite <> ?"
          + " AND coalesce(is_visible, ?) = ? "
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          + orderQueryPart(false);
        String [] arg = Format.concatAll(Format.getTrueParameters(4), new String[][]{{Product.PREJEMEK_TYPE}});

        return _queryAll(TABLE, ID, Product.class, q, arg);
    }

    public static ArrayList<Product> queryProductsForSaleFrequent() {

        String q
          = "SELECT "
          + "    p.* "
          + "FROM tRA_SetItem p "
          + "INNER JOIN ("
          + "            SELECT  ip.product_id "
          + "                   ,count(*) n "
          + "            FROM tRA_MoveItem ip "
          + "            INNER JOIN tRA_Move i ON ip.invoice_id = i.invoice_id "
          + "            WHERE i.invoice_uts > ? "
          + "            GROUP BY ip.product_id "
          + "            ) freq ON p.product_id = freq.product_id "
          + "WHERE coalesce(p.is_visible, ?) = ? "
          + " AND is_active='" + Format.sqlBoolean(true) + "'"
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          + "ORDER BY freq.n DESC "
          ;

        // Order products by how often they were sold in the last 6 months
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Going back six calendar months; Calendar adjusts the year when the month goes below
        // January.
        cal.add(Calendar.MONTH, -6);

        // Parameters in placeholder order: the cutoff date for invoice_uts, two true values for
        // the visibility coalesce, then PREJEMEK_TYPE for the subquery.
        return _queryAll(TABLE, ID, Product.class, q, Format.concatAll(
          new String[] {
            Format.sqlDate(cal.getTime())
          },
          new String[][]{Format.getTrueParameters(2), {Product.PREJEMEK_TYPE}})
          );
    }

    /**
     * Visible products matching the search text in name, upc_code or code. An empty search falls
     * back to query(), which uses a different ORDER BY.
     */
    public static ArrayList<Product> querySearch(String search) {
        String q = "SELECT * FROM " + Product.TABLE;

        if (!Format.isEmpty(search)) {
            q += " WHERE coalesce(is_visible, ?) = ? AND " + DbQuery.getSearchPart(search, "name", "upc_code", "code");
            String arg[] = DbQuery.getArguments(search);
            // The search arguments are repeated three times, one set per column passed to
            // getSearchPart, after the two visibility parameters that come first in the SQL.
            arg = Format.concatAll(Format.getTrueParameters(2), new String[][]{arg, arg, arg});
            q += orderQueryPart(true);

            return _queryAll(TABLE, ID, Product.class, q, arg);
        } else {
            return query();
        }
    }

    public static ArrayList<Product> queryProductsForSaleSearch(String search) {
        // is_active and is_for_sale are inlined as literals. The subquery placeholder therefore
        // comes first, and PREJEMEK_TYPE leads the argument array.
        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE is_active='" + Format.sqlBoolean(true) + "'"
          + " AND is_for_sale='" + Format.sqlBoolean(true) + "'"
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String [] args = {Product.PREJEMEK_TYPE};

        if (!Format.isEmpty(search)) {
            q += " AND coalesce(is_visible, ?) = ? AND " + DbQuery.getSearchPart(search, "name", "upc_code", "code");
            String [] arg = DbQuery.getArguments(search);
            // Order is PREJEMEK_TYPE, then the two visibility values, then three copies of the
            // search arguments, matching the placeholder order built above.
            arg = Format.concatAll(args, new String[][] {Format.getTrueParameters(2), arg, arg, arg});
            q += orderQueryPart(true);

            return _queryAll(TABLE, ID, Product.class, q, arg);
        } else {
            // An empty search returns the full for-sale list, with its own ordering.
            return queryProductsForSale();
        }
    }

    /**
     * Looks up at most one sellable visible product by barcode. ean is bound as a LIKE pattern, so
     * any % or _ in it act as wildcards. An empty ean returns the whole for-sale list instead.
     */
    public static ArrayList<Product> queryProductsForSaleSearchEAN(String ean) {
        String q = "SELECT * FROM " + Product.TABLE + " WHERE is_active='" + Format.sqlBoolean(true) + "'"
          + " AND is_for_sale='" + Format.sqlBoolean(true) + "'"
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String [] args = {Product.PREJEMEK_TYPE};
        if (!Format.isEmpty(ean)) {
            q += " AND coalesce(is_visible, ?) = ? AND upc_code LIKE ?";
            String [] arg = {ean};
            arg = Format.concatAll(args, new String[][] {Format.getTrueParameters(2), arg});
            q += orderQueryPart(true);
            // Appended straight after orderQueryPart's trailing space, which keeps the SQL well
            // formed.
            q += "LIMIT 1";
            return _queryAll(TABLE, ID, Product.class, q, arg);
        } else {
            return queryProductsForSale();
        }
    }

    /**
     * Search restricted to PREJEMEK_TYPE products. Unlike the no-argument variant, the search
     * branch also filters on visibility and orders results. An empty search falls back to that
     * unfiltered variant.
     */
    public static ArrayList<Product> queryProductsForCashReceipt(String search) {
        String q = "SELECT * FROM " + Product.TABLE
          + " WHERE "
          + "setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String [] args = {Product.PREJEMEK_TYPE};

        if (!Format.isEmpty(search)) {
            q += " AND coalesce(is_visible, ?) = ? AND " + DbQuery.getSearchPart(search, "name", "upc_code", "code");
            String arg[] = DbQuery.getArguments(search);
            arg = Format.concatAll(args, new String[][]{Format.getTrueParameters(2), arg, arg, arg});
            q += orderQueryPart(true);

            return _queryAll(TABLE, ID, Product.class, q, arg);
        } else{

            return queryProductsForCashReceipt();
        }
    }

    public static ArrayList<Product> queryProductsForPurchaseSearch(String search) {
        // Inlines is_active as true and excludes rows whose is_composite is the literal 'Y'. Only
        // the subquery placeholder stays before the search filter.
        String q = "SELECT * FROM " + Product.TABLE
          + " WHERE is_active='" + Format.sqlBoolean(true)
          + "' AND is_composite <> 'Y' "
          + "AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String [] args = {Product.PREJEMEK_TYPE};
        if (!Format.isEmpty(search)) {
            q += " AND coalesce(is_visible, ?) = ? AND " + DbQuery.getSearchPart(search, "name", "upc_code", "code");
            String arg[] = DbQuery.getArguments(search);
            arg = Format.concatAll(args, new String[][] {Format.getTrueParameters(2), arg, arg, arg});
            q += orderQueryPart(true);

            return _queryAll(TABLE, ID, Product.class, q, arg);
        } else{
            return queryProductsForPurchase();
        }
    }

    /**
     * Active products that track warehouse stock, bound with the literal "Y" for both flags.
     * Hidden products are included, and no ORDER BY is applied.
     */
    public static ArrayList<Product> queryProductsForInventory() {
        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE is_active=? AND is_track_warehouse = ? ";

        return _queryAll(TABLE, ID, Product.class, q, new String[]{"Y", "Y"});

    }

    /**
     * Delegates to DbQuery with this table and the product prefix character 'P'.
     */
    public static String getNextCode(Character documentType) {
        return DbQuery.getNextCode(TABLE, documentType, 'P');
    }

    @Override
    public String toString() {
        if (name == null || name.trim().isEmpty()) {
            Resources resources = PantheonRAApplication.getContext().getResources();
            return resources.getString(R.string.title_product);
        } else {
            return name;
        }
    }

    public static ArrayList<Product> queryBySyncStatus(SyncStatus syncStatus) {
        // Matches the stored text produced by Format.sqlEnum, the same encoding saveData and save
        // use.
        String q = "SELECT * FROM " + Product.TABLE + " WHERE sync_status = ?";
        String[] arg = {Format.sqlEnum(syncStatus)};

        return _queryAll(TABLE, ID, Product.class, q, arg);
    }

    /**
     * Sellable products of one category. Placeholder order is the two visibility values,
     * is_active, is_for_sale, then the category id as text, then PREJEMEK_TYPE.
     */
    public static ArrayList<Product> queryProductsForSaleFromCategory(long categoryId) {

        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE coalesce(is_visible, ?) = ? "
          + "AND is_active=? AND is_for_sale=? AND product_category_id = ? "
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          + orderQueryPart(false);

        return _queryAll(TABLE, ID, Product.class, q, Format.concatAll(Format.getTrueParameters(4), new String[][]{{String.valueOf(categoryId)}, {Product.PREJEMEK_TYPE}}));
    }

    /**
     * Purchasable products of one category. Same parameter layout as the sale variant, with
     * is_composite <> true in place of is_for_sale.
     */
    public static ArrayList<Product> queryProductsForPurchaseFromCategory(long categoryId) {

        String q
          = "SELECT * FROM " + Product.TABLE + " WHERE coalesce(is_visible, ?) = ? "
          + "AND is_active=? AND is_composite <> ? AND product_category_id = ? "
          + " AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
          + orderQueryPart(false);

        return _queryAll(TABLE, ID, Product.class, q, Format.concatAll(Format.getTrueParameters(4), new String[][]{{String.valueOf(categoryId)}, {Product.PREJEMEK_TYPE}}));
    }

    /**
     * Exact name match with no active or visibility filter. When several rows share the name,
     * _queryFirst decides which one is returned.
     */
    public static Product getProductByName(String name) {

        String q = "SELECT * FROM " + Product.TABLE + " WHERE name = ?";
        String [] args = {name};
        return (Product) _queryFirst(TABLE, ID, Product.class, q, args);
    }

    /**
     * The code comes first, followed by three true values for is_active and the two coalesce
     * slots.
     */
    public static Product getActiveProductByCode(String code) {

        String q = "SELECT * FROM " + Product.TABLE + " WHERE code = ? AND is_active = ? AND coalesce(is_visible, ?) = ?";

        String [] args =
          Format.concatAll(
            new String[]{code},
            new String[][]{Format.getTrueParameters(3)}
          );

        return (Product) _queryFirst(TABLE, ID, Product.class, q, args);
    }

    /**
     * Parts of this product by its own id, which String.valueOf turns into text, including when id
     * is null.
     */
    private ArrayList<ProductPart> queryChildProductParts() {
        String q = "SELECT * FROM "+ PARTS_TABLE + " WHERE product_id = ?";
        return _queryAll(PARTS_TABLE, "product_part_id", ProductPart.class, q, new String[] {String.valueOf(id)});
    }

    /**
     * Static form used by delete, where a plain long id is at hand.
     */
    public static ArrayList<ProductPart> queryChildProductParts(long productId) {
        String q = "SELECT * FROM "+ Product.PARTS_TABLE + " WHERE product_id = ?";
        return _queryAll(Product.PARTS_TABLE, "product_part_id", ProductPart.class, q, new String[] {String.valueOf(productId)});
    }

    /**
     * Order-sensitive comparison using ProductPart.equals. Two nulls are equal, null and non-null
     * are not, and [A, B] versus [B, A] is false even with the same elements.
     */
    public static boolean equalProductParts(ArrayList<ProductPart> parts1, ArrayList<ProductPart> productParts2) {
        if (parts1 == null) {
            if (productParts2 != null) {
                return false;
            }
        } else {
            if (productParts2 == null) {
                return false;
            }
            if (parts1.size() != productParts2.size()) {
                return false;
            }
            for (int i = 0; i < parts1.size(); i++) {
                if (!parts1.get(i).equals(productParts2.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isDynamicProduct() {
        // setItemType_id must be non-null, since longValue() unboxes it. The answer comes from the
        // linked ItemType.
        return ItemType.get(setItemType_id.longValue()).isDynamic();
    }

    /**
     * Reloads when the cached picture's id differs from picture_id. For example, a cached picture
     * 5 with picture_id changed to 7 loads 7. A null picture_id with a non-null cached id clears
     * the cache and returns null.
     */
    public Picture getPicture() {
        if (picture != null && picture.id != null) {
            if (!picture.id.equals(picture_id)) {
                picture = null;
            }
        }
        if (picture == null && picture_id != null) {
            picture = Picture.get(picture_id.longValue());
        }
        return picture;
    }

    /**
     * Uses the existing picture or creates one whose name is a fresh uid and whose path is that
     * uid plus ".jpg". It stores the bitmap and commits the picture, then sets picture_id. The
     * product row itself is not saved here, so callers must save the product to persist the link.
     */
    public void setBitmapAndCommitPicture(Bitmap bmp) {
        Picture p = getPicture();
        if (p == null) {
            p = new Picture();
            p.picture_uid = Format.getNewUid();
            p.name = p.picture_uid;
            p.path = p.picture_uid + ".jpg";
        }
        p.setBitmap(bmp);
        p.saveAndCommit();
        picture_id = p.id;
    }

    /**
     * Null when the product has no picture.
     */
    public Bitmap getBitmap() {
        Picture p = getPicture();
        return p != null ? p.getBitmap() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Product product = (Product) o;

        if (is_track_warehouse != product.is_track_warehouse) return false;
        if (is_whole != product.is_whole) return false;
        if (is_composite != product.is_composite) return false;
        if (is_for_sale != product.is_for_sale) return false;
        if (is_active != product.is_active) return false;
        if (is_scale != product.is_scale) return false;
        if (is_visible != product.is_visible) return false;
        if (product_uid != null ? !product_uid.equals(product.product_uid) : product.product_uid != null)
            return false;
        if (product_category_id != null ? !product_category_id.equals(product.product_category_id) : product.product_category_id != null)
            return false;
        if (measure_id != null ? !measure_id.equals(product.measure_id) : product.measure_id != null)
            return false;
        if (tax_group_id != null ? !tax_group_id.equals(product.tax_group_id) : product.tax_group_id != null)
            return false;
        if (code != null ? !code.equals(product.code) : product.code != null) return false;
        if (name != null ? !name.equals(product.name) : product.name != null) return false;
        if (price != null ? !price.equals(product.price) : product.price != null) return false;
        if (price_fee != null ? !price_fee.equals(product.price_fee) : product.price_fee != null)
            return false;
        if (price_with_tax != null ? !price_with_tax.equals(product.price_with_tax) : product.price_with_tax != null)
            return false;
        if (price_commission != null ? !price_commission.equals(product.price_commission) : product.price_commission != null)
            return false;
        if (min_stock != null ? !min_stock.equals(product.min_stock) : product.min_stock != null)
            return false;
        if (picture_id != null ? !picture_id.equals(product.picture_id) : product.picture_id != null)
            return false;
        if (upc_code != null ? !upc_code.equals(product.upc_code) : product.upc_code != null)
            return false;
        if (default_quantity != null ? !default_quantity.equals(product.default_quantity) : product.default_quantity != null)
            return false;
        if (setItemType_id != null ? !setItemType_id.equals(product.setItemType_id) : product.setItemType_id != null)
            return false;
        if (anPrice != null ? !anPrice.equals(product.anPrice) : product.anPrice != null)
            return false;
        if (note != null ? !note.equals(product.note) : product.note != null)
            return false;
        return sort != null ? sort.equals(product.sort) : product.sort == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (product_uid != null ? product_uid.hashCode() : 0);
        result = 31 * result + (product_category_id != null ? product_category_id.hashCode() : 0);
        result = 31 * result + (measure_id != null ? measure_id.hashCode() : 0);
        result = 31 * result + (tax_group_id != null ? tax_group_id.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (price_fee != null ? price_fee.hashCode() : 0);
        result = 31 * result + (price_with_tax != null ? price_with_tax.hashCode() : 0);
        result = 31 * result + (price_commission != null ? price_commission.hashCode() : 0);
        result = 31 * result + (min_stock != null ? min_stock.hashCode() : 0);
        result = 31 * result + (is_track_warehouse ? 1 : 0);
        result = 31 * result + (is_whole ? 1 : 0);
        result = 31 * result + (is_composite ? 1 : 0);
        result = 31 * result + (is_for_sale ? 1 : 0);
        result = 31 * result + (picture_id != null ? picture_id.hashCode() : 0);
        result = 31 * result + (upc_code != null ? upc_code.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (default_quantity != null ? default_quantity.hashCode() : 0);
        result = 31 * result + (is_scale ? 1 : 0);
        result = 31 * result + (setItemType_id != null ? setItemType_id.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (is_visible ? 1 : 0);
        result = 31 * result + (sort != null ? sort.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }
}
