/*
 * Maps one product row of table tRA_SetItem to this model and back, and offers static queries that
 * pick products by visibility, activity, sale and composite flags, category, search text or recent
 * sales. Cursor, Bundle and JSON input all pass through readFields, while JSON output and
 * putToContainer go through fillRecord, so a new column has to be added to both mappings.
 * Component rows from tRA_SetProdSt are cached lazily in parts. fromJson only stages incoming
 * parts in pendingParts, and sync writes them after saving the product row as SENT, whereas save
 * marks the row READY.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.api.CloudPayloadHelper;
import app.api.JsonHelper;
import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends SyncableEntity implements Entity2 {
    public Long productCategoryId, measureId, taxGroupId;
    public String productUid, productCode, productName, upcCode, productNote;
    public Money price, priceFee, priceWithTax, priceCommission, minStock;
    /**
     * Starts at 1 so that a product built in code, not read from storage, still has a usable
     * default quantity.
     */
    public Money  defaultQuantity = new Money(1);
    public Long pictureId;
    public boolean trackWarehouse, wholesale, composite, forSale, active;
    public boolean scale;
    public Long    setItemTypeId;
    public Money   anPrice;
    /**
     * Defaults to true, which matches the coalesce(is_visible, ?) = ? filters below: with true
     * bound to both placeholders, a NULL column counts as visible.
     */
    public boolean visible = true;
    public Long               sortOrder;
    /**
     * Cached Picture. getPicture drops it when its rowId no longer matches pictureId.
     */
    private Picture           picture;
    /**
     * Lazily loaded from tRA_SetProdSt by getParts and null until then. replaceParts keeps it in
     * step with what it writes.
     */
    private ArrayList<ProductPart> parts;
    /**
     * Filled by fromJson and consumed by sync through replaceParts. Null means the payload had no
     * product_parts, and replaceParts then deletes every stored part.
     */
    private ArrayList<ProductPart> pendingParts;

    /**
     * Order-sensitive element-wise comparison using ProductPart.equals. Two nulls match, but null
     * never matches an empty list, and [A, B] against [B, A] fails at index 0.
     */
    public static boolean samePartLists(ArrayList<ProductPart> a, ArrayList<ProductPart> b) {
        if (a == null)
            return (b == null);
        if ( b == null || a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++)
            if (!a.get(i).equals(b.get(i)))
                return false;
        return true;
    }

    public static Product loadById(long id) {
        return findById("tRA_SetItem", "product_id", Product.class, id);
    }

    public static Product findByCode(String countString) {
        // Binds the code first, then three true values: one for is_active and two for the coalesce
        // visibility pair, in placeholder order.
        return queryFirst("tRA_SetItem", "product_id", Product.class,
                          "SELECT * FROM tRA_SetItem WHERE code = ? AND is_active = ? AND coalesce(is_visible, ?) = ?",
                          Format.concatAll(new String[] { countString }, Format.getTrueParameters(3)));
    }

    public static String generateUid(Character generateCharacter) {
        return db.DbQuery.nextCode("tRA_SetItem", generateCharacter, 'P');
    }

    public static Product findByName(String productName) {
        return queryFirst("tRA_SetItem", "product_id", Product.class,
                          "SELECT * FROM tRA_SetItem WHERE name = ?",
                          new String[] { productName });
    }

    /**
     * includeId and loadSyncStatus are false for JSON input, so a server payload never overwrites
     * the local rowId or syncStatus. Cursor input sets both, and Bundle input sets the sync flag
     * and leaves the id to the caller.
     */
    private void readFields(ContainerUtil cursor_helper, boolean includeId, boolean loadSyncStatus) throws AppException {
        if (includeId)
            rowId = cursor_helper.getLong(rowId, "product_id", false);
        productUid = cursor_helper.getString(productUid, "product_uid", false);
        productCategoryId = cursor_helper.getLong(productCategoryId, "product_category_id", true);
        measureId = cursor_helper.getLong(measureId, "measure_id", false);
        taxGroupId = cursor_helper.getLong(taxGroupId, "tax_group_id", false);
        productCode = cursor_helper.getString(productCode, "code", true);
        productName = cursor_helper.getString(productName, "name", false);
        price = cursor_helper.getBDecimal(price, "price", false);
        priceFee = cursor_helper.getBDecimal(priceFee, "price_fee", false);
        priceWithTax = cursor_helper.getBDecimal(priceWithTax, "price_with_tax", false);
        priceCommission = cursor_helper.getBDecimal(priceCommission, "price_commission", true);
        minStock = cursor_helper.getBDecimal(minStock, "min_stock", true);
        trackWarehouse = cursor_helper.getBoolean(trackWarehouse, "is_track_warehouse");
        wholesale = cursor_helper.getBoolean(wholesale, "is_whole");
        composite = cursor_helper.getBoolean(composite, "is_composite");
        forSale = cursor_helper.getBoolean(forSale, "is_for_sale");
        pictureId = cursor_helper.getLong(pictureId, "picture_id", true);
        upcCode = cursor_helper.getString(upcCode, "upc_code", true);
        active = cursor_helper.getBoolean(active, "is_active");
        defaultQuantity = cursor_helper.getBDecimal(defaultQuantity, "default_quantity", true);
        scale = cursor_helper.getBoolean(scale, "is_scale");
        setItemTypeId = cursor_helper.getLong(setItemTypeId, "setItemType_id", true);
        anPrice = cursor_helper.getBDecimal(anPrice, "anPrice", true);
        visible = cursor_helper.getBoolean(visible, "is_visible");
        sortOrder = cursor_helper.getLong(sortOrder, "sort", true);
        productNote = cursor_helper.getString(productNote, "note", true);
        // Read only when asked, so callers that skip it keep the status already held by the
        // entity.
        if (loadSyncStatus)
            syncStatus = SyncStatus.fromString(cursor_helper.getString(null, "sync_status", false));
    }

    /**
     * With isActiveFirst true this yields " ORDER BY  is_active DESC,  sort IS NULL,  sort,  name
     * ". Active rows come first. Because "sort IS NULL" is 0 for rows that have a sort value,
     * those rows come before unsorted ones, in ascending sort order, and ties fall back to name.
     */
    private static String orderBy(boolean isActiveFirst) {
        StringBuilder qry = new StringBuilder(" ORDER BY ");
        if (isActiveFirst) {
            qry.append(" is_active DESC, ");
        }
        qry.append(" sort IS NULL, ")
                .append(" sort, ")
                .append(" name ");
        return qry.toString();
    }

    public static ArrayList<Product> listItems() {
        return listItemsFiltered(false);
    }

    public static ArrayList<Product> listItemsFiltered(boolean showInvisible) {
        StringBuilder query = new StringBuilder(showInvisible?"SELECT * FROM tRA_SetItem":"SELECT * FROM tRA_SetItem");
        if (!showInvisible)
            query.append(" WHERE coalesce(is_visible, ?) = ? ");
        query.append(" ORDER BY is_active desc, name");
        // No placeholders exist when showInvisible is true, so no arguments are bound.
        String[] args = (showInvisible?null:Format.getTrueParameters(2));
        return queryList("tRA_SetItem", "product_id", Product.class, query.toString(), args);
    }

    public static ArrayList<Product> listBySyncStatus(SyncStatus status) {
        return queryList("tRA_SetItem", "product_id", Product.class,
                         "SELECT * FROM tRA_SetItem WHERE sync_status = ?",
                         new String[]{Format.sqlEnum(status)});
    }

    /**
     * Same query as findPartsByProduct but bound to this entity's rowId. It is used only by
     * getParts, which caches the result.
     */
    private ArrayList<ProductPart> loadParts() {
        return queryList("tRA_SetProdSt", "product_part_id", ProductPart.class,
                         "SELECT * FROM tRA_SetProdSt WHERE product_id = ?",
                         new String[]{String.valueOf(rowId)});
    }

    public static ArrayList<ProductPart> findPartsByProduct(long productId) {
        return queryList("tRA_SetProdSt", "product_part_id", ProductPart.class,
                         "SELECT * FROM tRA_SetProdSt WHERE product_id = ?",
                         new String[]{String.valueOf(productId)});
    }

    /**
     * The first argument becomes LIMIT (row count) and the second becomes OFFSET. For example,
     * listPage(20, 40) returns rows 41 to 60 in orderBy(true) order. Both are longs appended
     * directly to the SQL text.
     */
    public static ArrayList<Product> listPage(long start, long offset) {
        return queryList("tRA_SetItem", "product_id", Product.class,
                         "SELECT * FROM tRA_SetItem " + orderBy(true) +
                         " LIMIT " + start + " OFFSET " + offset,
                         null);
    }

    public static ArrayList<Product> listSetOfItems() {
        // Keeps only products whose item type has acSetOfItem equal to "900". The sellable and
        // for-sale queries below use the same literal with NOT IN to exclude these types.
        return queryList("tRA_SetItem", "product_id", Product.class,
                         "SELECT * FROM tRA_SetItem WHERE setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )",
                         new String[]{"900"});
    }

    public static ArrayList<Product> searchItems(String productText) {
        // "900" fills the sub-select placeholder, which comes first in the query, so it must lead
        // the argument array.
        final String[] args = {"900"};
        if (!Format.isEmpty(productText)) {
            String query = ("SELECT * FROM tRA_SetItem WHERE setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? ) AND coalesce(is_visible, ?) = ? AND " +
                            DbQuery.buildLikeClause(productText, "name", "upc_code", "code"));
            String[] patterns = DbQuery.splitToLikePatterns(productText);
            query += orderBy(true);
            return queryList("tRA_SetItem", "product_id", Product.class,
                             query,
                             Format.concatAll(args, Format.getTrueParameters(2), patterns, patterns, patterns));
        }
        // Blank text falls back to listSetOfItems, which applies no visibility filter and no
        // ordering.
        return listSetOfItems();
    }

    public static ArrayList<Product> listSellable() {
        // "is_composite <> ?" with true bound excludes composite products. The four true values
        // cover is_active, is_composite and the coalesce pair, and "900" comes last for the NOT IN
        // sub-select.
        String query = ("SELECT * FROM tRA_SetItem WHERE " + "is_active=? AND " + "is_composite <> ? AND " + "coalesce(is_visible, ?) = ?  AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )") + orderBy(false);
        final String[] args = Format.getTrueParameters(4);
        return queryList("tRA_SetItem", "product_id", Product.class,
                         query,
                         Format.concatAll(args, new String[]{"900"}));
    }

    public static ArrayList<Product> listSellableByCategory(long productCategoryId) {
        // The placeholders run in a different order than in listSellable, but the first four are
        // all true, so reordering them changes nothing. The category id is fifth and "900" sixth.
        String query = ("SELECT * FROM tRA_SetItem WHERE " + "coalesce(is_visible, ?) = ? AND " + "is_active=? AND " + "is_composite <> ? AND " + "product_category_id = ?  AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )") + orderBy(false);
        final String[] args = Format.getTrueParameters(4);
        return queryList("tRA_SetItem", "product_id", Product.class,
                         query,
                         Format.concatAll(args, new String[]{String.valueOf(productCategoryId)}, new String[]{
                                 "900"}));
    }

    public static ArrayList<Product> searchSellable(String productText) {
        // Active and composite conditions are written as literals here rather than bound, so the
        // argument array starts with "900". The visibility filter is added only on the search
        // branch.
        String query = "SELECT * FROM tRA_SetItem WHERE is_active='" + Format.sqlBoolean(true) + "' AND " + "is_composite <> 'Y' AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        final String[] args = new String[]{"900"};
        if (!Format.isEmpty(productText)) {
            query += (" AND coalesce(is_visible, ?) = ? AND " + DbQuery.buildLikeClause(productText, "name", "upc_code", "code")) + orderBy(true);
            String[] patterns = DbQuery.splitToLikePatterns(productText);
            return queryList("tRA_SetItem", "product_id", Product.class, query,
                             Format.concatAll(args, Format.getTrueParameters(2), patterns, patterns,
                                       patterns));
        }
        // Blank text falls back to listSellable, which adds the visibility filter and orders
        // without putting active rows first.
        return listSellable();
    }

    public static ArrayList<Product> listForSale() {
        String query = ("SELECT * FROM tRA_SetItem WHERE is_active=? AND " + "is_for_sale=? AND " + "coalesce(is_visible, ?) = ?  AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )") + orderBy(false);
        final String[] args = Format.getTrueParameters(4);
        return queryList("tRA_SetItem", "product_id", Product.class,
                         query,
                         Format.concatAll(args, new String[]{"900"}));
    }

    public static ArrayList<Product> listFrequent() {
        // An inner join with per-product counts of tRA_MoveItem lines from tRA_Move rows newer
        // than the cutoff. Products with no sale in that window are left out, and the rest come
        // out in order of how many lines they had, most first.
        final String query = "SELECT     p.* " + "FROM tRA_SetItem p " + "INNER JOIN (            " + "SELECT  ip.product_id            " + "        ,count(*) n            " + "FROM tRA_MoveItem ip            " + "INNER JOIN tRA_Move i ON ip.invoice_id = i.invoice_id            " + "WHERE i.invoice_uts > ?            " + "GROUP BY ip.product_id            " + ") freq ON p.product_id = freq.product_id " + "WHERE coalesce(p.is_visible, ?) = ?  AND is_active='" + Format.sqlBoolean(true)
                + "' AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )" + "ORDER BY freq.n DESC ";
        // read all items that have been sold in the last 6 months
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.add moves back six months and rolls the year when needed. Format.sqlDate turns
        // the cutoff into the value bound to invoice_uts > ?.
        cal.add(Calendar.MONTH, -6);
        final String[] args = Format.concatAll(new String[]{Format.sqlDate(cal.getTime())}, Format.getTrueParameters(2), new String[]{"900"});

        return queryList("tRA_SetItem", "product_id", Product.class, query, args);
    }

    public static ArrayList<Product> listForSaleByCategory(long productCategoryId) {
        // Same shape as listSellableByCategory, but it filters on is_for_sale instead of excluding
        // composite products. Argument order is four true values, the category id, then "900".
        String query = ("SELECT * FROM tRA_SetItem WHERE " + "coalesce(is_visible, ?) = ? AND " + "is_active=? AND " + "is_for_sale=? AND " + "product_category_id = ?  AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )") + orderBy(false);
        final String[] args = Format.getTrueParameters(4);
        return queryList("tRA_SetItem", "product_id", Product.class,
                         query,
                         Format.concatAll(args, new String[]{String.valueOf(productCategoryId)}, new String[]{
                                 "900"}));
    }

    public static ArrayList<Product> searchForSale(String productText) {
        // As in searchSellable, only the "900" placeholder precedes the optional search clause, so
        // bound arguments start with it.
        String query = "SELECT * FROM tRA_SetItem WHERE is_active='" + Format.sqlBoolean(true) + "' AND " + "is_for_sale='" + Format.sqlBoolean(true) + "' AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        final String[] args = new String[]{"900"};
        if (!Format.isEmpty(productText)) {
            query += (" AND coalesce(is_visible, ?) = ? AND " + DbQuery.buildLikeClause(productText, "name", "upc_code", "code")) + orderBy(true);
            String[] patterns = DbQuery.splitToLikePatterns(productText);
            return queryList("tRA_SetItem", "product_id", Product.class, query,
                             Format.concatAll(args, Format.getTrueParameters(2), patterns, patterns,
                                       patterns));
        }
        return listForSale();
    }

    public static ArrayList<Product> findForSaleByUpc(String productText) {
        String query = "SELECT * FROM tRA_SetItem WHERE is_active='" + Format.sqlBoolean(true) + "' AND " + "is_for_sale='" + Format.sqlBoolean(true) + "' AND " + " setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        final String[] args = new String[]{"900"};
        if (!Format.isEmpty(productText)) {
            // The text is bound to LIKE without added wildcards, so this matches the whole UPC
            // unless the text itself contains % or _. "LIMIT 1" follows orderBy's trailing space
            // and caps the list at one product.
            query += (" AND coalesce(is_visible, ?) = ? AND upc_code LIKE ?") + orderBy(true) + "LIMIT 1";
            return queryList("tRA_SetItem", "product_id", Product.class, query,
                             Format.concatAll(args, Format.getTrueParameters(2), new String[]{productText}));
        }
        // With blank text the caller receives the full for-sale list, not an empty one.
        return listForSale();
    }

    public static ArrayList<Product> searchVisible(String productText) {
        if (!Format.isEmpty(productText)) {
            // Only visibility is filtered here, so inactive and composite products can match.
            // Arguments are two true values followed by the patterns once per searched column.
            String query = ("SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? AND " +
                            DbQuery.buildLikeClause(productText, "name", "upc_code", "code"));
            String[] patterns = DbQuery.splitToLikePatterns(productText);
            query += orderBy(true);
            return queryList("tRA_SetItem", "product_id", Product.class,
                             query,
                             Format.concatAll(Format.getTrueParameters(2), patterns, patterns, patterns));
        }
        // Blank text falls back to listItems, which is visible-only and ordered by is_active and
        // name.
        return listItems();
    }

    public static ArrayList<Product> listVisiblePage(long start, long offset) {
        // Paged like listPage (row count, then offset) but restricted to visible rows.
        return queryList("tRA_SetItem", "product_id", Product.class,
                         "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? " + orderBy(true) +
                         " LIMIT " + start + " OFFSET " + offset,
                         Format.getTrueParameters(2));
    }

    /**
     * The inverse of readFields, using the same column names. Boolean flags pass through
     * Format.sqlBoolean, and product_id is written only when includeId is set.
     */
    private ContainerUtil fillRecord(ContainerUtil cursor, boolean includeId, boolean saveSyncStatus) throws JSONException {
        if (includeId)
            cursor.put("product_id", rowId);
        cursor.put("product_uid", productUid);
        cursor.put("product_category_id", productCategoryId);
        cursor.put("measure_id", measureId);
        cursor.put("tax_group_id", taxGroupId);
        cursor.put("code", productCode);
        cursor.put("name", productName);
        cursor.put("price", price);
        cursor.put("price_fee", priceFee);
        cursor.put("price_with_tax", priceWithTax);
        cursor.put("price_commission", priceCommission);
        cursor.put("min_stock", minStock);
        cursor.put("is_track_warehouse", Format.sqlBoolean(trackWarehouse));
        cursor.put("is_whole", Format.sqlBoolean(wholesale));
        cursor.put("is_composite", Format.sqlBoolean(composite));
        cursor.put("is_for_sale", Format.sqlBoolean(forSale));
        cursor.put("picture_id", pictureId);
        cursor.put("upc_code", upcCode);
        cursor.put("sync_status", Format.sqlEnum(syncStatus));
        cursor.put("is_active", Format.sqlBoolean(active));
        cursor.put("default_quantity", defaultQuantity);
        cursor.put("is_scale", Format.sqlBoolean(scale));
        cursor.put("setItemType_id", setItemTypeId);
        cursor.put("anPrice", anPrice);
        cursor.put("is_visible", visible);
        cursor.put("sort", sortOrder);
        cursor.put("note", productNote);
        if (saveSyncStatus)
            cursor.put("sync_status", syncStatus);
        return cursor;
    }

    public ProductPart findPart(Long childProductId) {
        // A linear scan over getParts, which may first load the parts from the database. Returns
        // null when no part has that child.
        for (ProductPart part : getParts()) {
            if (part.childProductId.equals(childProductId))
                return part;
        }
        return null;
    }

    /**
     * Looks the product up by product_uid, the identifier shared with the server, not by the local
     * product_id.
     */
    @Override
    public Product get(String serverId) {
        return findByColumn("tRA_SetItem", "product_id", "product_uid", Product.class, serverId);
    }

    public Bitmap getPictureBitmap() {
        Picture picture1 = getPicture();
        return picture1 != null ? picture1.loadBitmap() : null;
    }

    public Picture getPicture() {
        if (picture != null) {
            // A cached picture without a rowId is kept. A saved one is dropped when pictureId has
            // since changed, so the next branch reloads the picture by the new id.
            if (picture.rowId != null && !picture.rowId.equals(pictureId))
                picture = null;
        }
        if (picture == null) {
            // With no pictureId and nothing cached, the result stays null.
            if (pictureId != null)
                picture = Picture.findById(pictureId);
        }
        return picture;
    }

    public ArrayList<ProductPart> getParts() {
        // Loaded once. Later outside changes to tRA_SetProdSt are not seen, except through
        // replaceParts, which updates this list itself.
        if (parts == null)
            parts = loadParts();
        return parts;
    }

    public boolean isSetOfItemType() {
        final ItemType itemType = ItemType.findById(setItemTypeId);
        return itemType.isPrepaymentType();
    }

    public boolean hasWarehouseTrackedPart() {
        // Loads each child product by id, one query per part, and stops at the first one that
        // tracks warehouse stock.
        for (ProductPart part : getParts()) {
            Product childProduct = Product.loadById(part.childProductId);
            if (childProduct.trackWarehouse) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // includeId is false, so the JSON carries product_uid rather than the local
            // product_id.
            ContainerUtil object = fillRecord(new ContainerUtil(new JSONObject()), false, false);
            JSONObject result = object.getJsonObject();
            // product_parts is emitted only when the product has at least one part, so an empty
            // list and a missing key look the same to the receiver.
            if (getParts().size() > 0) {
                try {
                    JSONArray parts = new JSONArray();
                    for (ProductPart part : getParts()) {
                        JSONObject partJson = part.toJson();
                        // Each part's local foreign keys are swapped for uids before being added,
                        // so the payload refers to products and measures by their shared
                        // identifiers.
                        CloudPayloadHelper.replaceIdsWithUids(partJson);
                        parts.put(partJson);
                    }
                    result.put("product_parts", parts);
                } catch (JSONException e) {
                    throw new AppException(R.string.product_save_json_field_error, e);
                }
            }
            return result;
        } catch (JSONException e) {
            throw new AppException(R.string.product_create_json_error, e);
        }
    }

    @Override
    public void fromJson(JSONObject object) throws AppException {
        try {
            ContainerUtil cursor_helper = new ContainerUtil(object);
            readFields(cursor_helper, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.product_read_json_error, e, e.getMessage());
        }

        // Reset before parsing, so a payload without product_parts leaves null here, and the
        // following sync removes all stored parts.
        pendingParts = null;
        try {
            if (object.has("product_parts") && !object.isNull("product_parts")) {
                pendingParts = new ArrayList<>();
                final JSONArray array = object.getJSONArray("product_parts");
                // Empty instances used only as type templates when resolving uids through
                // JsonHelper.requireEntity.
                final Product anyProduct = new Product();
                final MeasureUnit anyMeasure = new MeasureUnit();

                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entity = array.getJSONObject(i);
                    JsonHelper.optString("", "child_product_uid", entity, false);
                    JsonHelper.optString("", "measure_uid", entity, false);
                    // A missing quantity falls back to Money.ZERO.
                    final Money quantity = JsonHelper.optTextValue(Money.ZERO, "quantity", entity, false);
                    final Product child = JsonHelper.requireEntity(entity, anyProduct, "tRA_SetProdSt", "child_product_uid");
                    final MeasureUnit measureUnit = JsonHelper.requireEntity(entity, anyMeasure, "tRA_SetProdSt", "measure_uid");
                    ProductPart part = null;
                    // For a product that already exists locally, the part for the same child is
                    // reused so that saving it updates that row instead of adding a duplicate. A
                    // new product has no rowId yet, so every part starts fresh.
                    if (rowId != null) {
                        part = findPart(child.rowId);
                    }
                    if (part == null) {
                        part = new ProductPart();
                    }
                    // rowId may still be null here. replaceParts sets productId again after the
                    // product row has been saved.
                    part.productId = rowId;
                    part.childProductId = child.rowId;
                    part.measureId = measureUnit.rowId;
                    part.quantity = quantity;
                    pendingParts.add(part);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.product_read_part_json_error,
                                   e,
                                   "tRA_SetItem", e.getMessage());
        }
    }

    @Override
    public void sync() {
        // Only logs when the net price exceeds the price with tax. Neither value is changed.
        if (price.greaterThan(priceWithTax)) {
            Log.debug("Product", "price above price_with_tax");
        }
        // The product row is written before the parts, because replaceParts copies this entity's
        // rowId into each part. The SENT status marks the row as coming from the server rather
        // than from a local edit.
        saveRecord(SyncStatus.SENT);
        replaceParts(pendingParts);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetItem", "product_id");
    }

    @Override
    public void save() {
        saveRecord(SyncStatus.READY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Product product = (Product) o;

        if (trackWarehouse != product.trackWarehouse) return false;
        if (wholesale != product.wholesale) return false;
        if (composite != product.composite) return false;
        if (forSale != product.forSale) return false;
        if (active != product.active) return false;
        if (scale != product.scale) return false;
        if (visible != product.visible) return false;
        if (productUid != null ? !productUid.equals(product.productUid) : product.productUid != null)
            return false;
        if (productCategoryId != null ? !productCategoryId.equals(product.productCategoryId) : product.productCategoryId != null)
            return false;
        if (measureId != null ? !measureId.equals(product.measureId) : product.measureId != null)
            return false;
        if (taxGroupId != null ? !taxGroupId.equals(product.taxGroupId) : product.taxGroupId != null)
            return false;
        if (productCode != null ? !productCode.equals(product.productCode) : product.productCode != null)
            return false;
        if (productName != null ? !productName.equals(product.productName) : product.productName != null)
            return false;
        if (price != null ? !price.equals(product.price) : product.price != null)
            return false;
        if (priceFee != null ? !priceFee.equals(product.priceFee) : product.priceFee != null)
            return false;
        if (priceWithTax != null ? !priceWithTax.equals(product.priceWithTax) : product.priceWithTax != null)
            return false;
        if (priceCommission != null ? !priceCommission.equals(product.priceCommission) : product.priceCommission != null)
            return false;
        if (minStock != null ? !minStock.equals(product.minStock) : product.minStock != null)
            return false;
        if (pictureId != null ? !pictureId.equals(product.pictureId) : product.pictureId != null)
            return false;
        if (upcCode != null ? !upcCode.equals(product.upcCode) : product.upcCode != null)
            return false;
        if (defaultQuantity != null ? !defaultQuantity.equals(product.defaultQuantity) : product.defaultQuantity != null)
            return false;
        if (setItemTypeId != null ? !setItemTypeId.equals(product.setItemTypeId) : product.setItemTypeId != null)
            return false;
        if (anPrice != null ? !anPrice.equals(product.anPrice) : product.anPrice != null)
            return false;
        if (productNote != null ? !productNote.equals(product.productNote) : product.productNote != null)
            return false;
        return sortOrder != null ? sortOrder.equals(product.sortOrder) : product.sortOrder == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in the usual 31-multiplier fold, so equal products hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (productUid != null ? productUid.hashCode() : 0);
        result = 31 * result + (productCategoryId != null ? productCategoryId.hashCode() : 0);
        result = 31 * result + (measureId != null ? measureId.hashCode() : 0);
        result = 31 * result + (taxGroupId != null ? taxGroupId.hashCode() : 0);
        result = 31 * result + (productCode != null ? productCode.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (priceFee != null ? priceFee.hashCode() : 0);
        result = 31 * result + (priceWithTax != null ? priceWithTax.hashCode() : 0);
        result = 31 * result + (priceCommission != null ? priceCommission.hashCode() : 0);
        result = 31 * result + (minStock != null ? minStock.hashCode() : 0);
        result = 31 * result + (trackWarehouse ? 1 : 0);
        result = 31 * result + (wholesale ? 1 : 0);
        result = 31 * result + (composite ? 1 : 0);
        result = 31 * result + (forSale ? 1 : 0);
        result = 31 * result + (pictureId != null ? pictureId.hashCode() : 0);
        result = 31 * result + (upcCode != null ? upcCode.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (defaultQuantity != null ? defaultQuantity.hashCode() : 0);
        result = 31 * result + (scale ? 1 : 0);
        result = 31 * result + (setItemTypeId != null ? setItemTypeId.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);

        result = 31 * result + (productNote != null ? productNote.hashCode() : 0);
        return result;
    }

    public void saveRecord(SyncStatus sync) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        // A null status keeps whatever toContainer wrote. Otherwise any "syncStatus" entry is
        // dropped and the given status is written under sync_status.
        if (sync != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(sync));
        }
        // The missing uid is only logged, and the upsert still runs.
        if (productUid == null) {
            Log.error("Product", "Missing product_uid in product save. This will fail for sure.");
        }
        upsertRow("tRA_SetItem", "product_id", values);
    }

    public void replaceParts(final ArrayList<ProductPart> newParts) {
        // Forces the lazy load so that parts is non-null in both branches below.
        getParts();
        if (newParts != null && newParts.size() != 0) {
            // Example: stored parts A and B, new list B and C. B and C are saved with this rowId,
            // A is deleted because its child is absent, and parts ends up holding B and C.
            for (ProductPart part : newParts) {
                part.productId = rowId;
                part.save();
            }
            // Old parts whose child product is missing from the new list are deleted. Those that
            // match are kept, because the new list is saved in their place by save above.
            for (ProductPart part : parts) {
                boolean found = false;
                for (ProductPart newPart : newParts) {
                    if (part.childProductId.equals(newPart.childProductId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    part.delete();
                }
            }
            parts.clear();
            // The cache now holds the caller's own part objects, so later edits to them show
            // through getParts.
            parts.addAll(newParts);
        } else {
            // A null or empty list removes every stored part of this product.
            for (ProductPart part : parts) {
                part.delete();
            }
            parts.clear();
        }
    }

    public void setPicture(Bitmap bitmap) {
        Picture p = getPicture();
        if (p == null) {
            // A new picture gets a fresh uid, which also serves as its name and as the file name
            // "<uid>.jpg".
            p = new Picture();
            p.pictureUid = Format.getNewUid();
            p.name = p.pictureUid;
            p.path = p.pictureUid + ".jpg";
        }

        p.saveBitmap(bitmap);
        p.saveInTransaction();
        // Only the in-memory pictureId is updated. The product row itself must still be saved for
        // the link to persist.
        pictureId = p.rowId;
    }


    @Override
    public void delete() {
        // Parts are found by a fresh query on rowId rather than from the cache, so they are
        // removed even when getParts was never called.
        deleteRow("tRA_SetItem", "product_id");
        ArrayList<ProductPart> parts = findPartsByProduct(rowId);
        if (parts != null)
            for (ProductPart part : parts)
                part.delete();
    }

    @Override
    public String toString() {
        // A blank or whitespace-only name falls back to a localized resource string.
        if (productName != null && !productName.trim().isEmpty())
            return productName;
        else
            return PantheonRAApplication.getContext()
                    .getResources()
                    .getString(R.string.product_hash_select_participant);
    }

    @Override
    public void loadFromBundle(Bundle state, boolean loadId) {
        try {
            ContainerUtil cursor_helper = new ContainerUtil(state);
            // The id is loaded only when requested, and sync status always is. A read error is
            // logged rather than thrown, so the fields may be only partly filled.
            readFields(cursor_helper, loadId, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cursor_helper = new ContainerUtil(cursor);
        try {
            // Reads the id and sync status as well. As with bundles, a failure is only logged.
            readFields(cursor_helper, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cursor_helper, boolean includeId, boolean allFields) {
        try {
            // Always includes the sync status, and passes includeId through unchanged.
            fillRecord(cursor_helper, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }
}
