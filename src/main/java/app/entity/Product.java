/*
 * Maps a product row of tRA_SetItem to fields and back, and supplies the static queries that list,
 * page, search and look up products. Reads go through readFields and writes through writeFields,
 * both over a ParamContainer, so a Cursor, a Bundle and a JSONObject share one column mapping. A
 * product's components live in tRA_SetProdSt as ProductSetItem rows: getParts loads them lazily,
 * fromJson stages incoming ones in pendingParts, and saveLoaded saves the product before setParts
 * writes those parts and deletes dropped ones. The picture is reached through pictureId and cached
 * until that id changes.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import api.CloudJsonUtil;
import api.JsonLoader;
import error.AppException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity for one tRA_SetItem row keyed by product_id, with product_uid as the key used by
 * findByUid.
 */
public class Product extends BaseEntity implements CloudEntity {

    public String productUid;
    public Long categoryId;
    public Long measureId;
    public Long taxGroupId;
    public String code;
    public String name;
    public Money price;  // price without VAT
    public Money priceFee;
    public Money priceWithTax;
    public Money priceCommission;
    public Money minStock;
    public boolean trackWarehouse;
    public boolean whole;
    public boolean composite;
    public boolean forSale;
    public Long pictureId;
    public String upcCode;  // bar code
    public boolean active;
    /**
     * Starts at 1 for a newly constructed product; readFields passes this current value to the
     * getter along with the column name.
     */
    public Money defaultQuantity = new Money(1);
    public boolean scale;
    public Long setItemTypeId;
    public Money anPrice;
    /**
     * Starts as true for a new product; the visibility filters in the queries compare is_visible
     * through coalesce, so rows with a NULL column are handled by that fallback rather than by
     * this default.
     */
    public boolean visible = true;
    public Long sort;
    public String note;

    /**
     * Holds the last Picture loaded by getPicture; it is discarded there when its entityId no
     * longer equals pictureId.
     */
    private Picture pictureCache;

    /**
     * Null until getParts first loads it from tRA_SetProdSt; setParts then keeps it in step with
     * what it saved.
     */
    private ArrayList<ProductSetItem> parts;
    /**
     * Parts read by fromJson, kept apart from parts until saveLoaded hands them to setParts; it
     * stays null when the JSON has no product_parts value.
     */
    private ArrayList<ProductSetItem> pendingParts;


    //--- All products ---
    public static ArrayList<Product> findAll() {
        // Same as findListed(false): only rows passing the visibility filter.
        return findListed(false);
    }

    public static ArrayList<Product> findListed(boolean includeHidden) {
        // The hidden-inclusive variant has no placeholders, so args is null; both variants sort
        // active rows first and then by name, not by orderClause.
        final String sql = (includeHidden ? "SELECT * FROM tRA_SetItem" :
                "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? ") + " ORDER BY is_active desc, name";
        // Two values from FormatUtil.randomStrings fill the coalesce placeholder and the value it
        // is compared with.
        final String[] args = includeHidden ? null : FormatUtil.randomStrings(2);
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql, args);
    }

    public static ArrayList<Product> findBySyncStatus(SyncStatus state) {
        // The enum is turned into its stored code by FormatUtil.stateToCode so it matches what
        // saveWithStatus writes.
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class,
                "SELECT * FROM tRA_SetItem WHERE sync_status = ?", new String[]{FormatUtil.stateToCode(state)});
    }

    /**
     * Instance counterpart of findPartsOf, keyed by this product's entityId; getParts caches its
     * result.
     */
    private ArrayList<ProductSetItem> loadParts() {
        return DbEntity.queryList("tRA_SetProdSt", "product_part_id", ProductSetItem.class,
                "SELECT * FROM tRA_SetProdSt WHERE product_id = ?", new String[]{String.valueOf(this.entityId)});
    }

    /**
     * Reads straight from the database with no caching, which deleteWithParts relies on.
     */
    public static ArrayList<ProductSetItem> findPartsOf(long productId) {
        return DbEntity.queryList("tRA_SetProdSt", "product_part_id", ProductSetItem.class,
                "SELECT * FROM tRA_SetProdSt WHERE product_id = ?", new String[]{String.valueOf(productId)});
    }

    // Products List    
    public static ArrayList<Product> findPage(long limit, long offset) {
        // Active rows first, then by sort with NULL sort values last, then by name.
        final String orderBy = Product.orderClause(true);
        // limit and offset are numbers concatenated into the SQL; for example limit 20 and offset
        // 40 return the 41st to 60th rows in that order. No visibility filter is applied, unlike
        // findVisiblePage.
        final String sql = "SELECT * FROM tRA_SetItem " + orderBy
                + " LIMIT " + limit + " OFFSET " + offset;
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql, null);
    }

    // Setové pøedmìty    
    public static ArrayList<Product> findSetItems() {
        // Keeps products whose setItemType_id belongs to an item type with acSetOfItem equal to
        // "900"; no active or visibility condition is applied here.
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class,
                "SELECT * FROM tRA_SetItem WHERE setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )",
                new String[]{"900"});
    }

    // Setové pøedmìty odpovídající hledaného výrazu    
    public static ArrayList<Product> searchSetItems(String query) {

        // The first argument fills the acSetOfItem placeholder, which comes first in every query
        // built below.
        String[] args = {"900"};

        if (!FormatUtil.isBlank(query)){
            // The visibility condition is added only on this search branch; a blank query falls
            // back to findSetItems, which has none.
            String filter = "SELECT * FROM tRA_SetItem WHERE setItemType_id IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? ) AND coalesce(is_visible, ?) = ? AND "
                    + DbQuery.buildLikeClause(query, "name", "upc_code", "code");
            String[] terms = DbQuery.splitToLikePatterns(query);
            // Arguments must follow the placeholder order: the type code, the two visibility
            // values, then the split terms once for each of the three columns given to
            // buildLikeClause.
            args = FormatUtil.concatArrays(args, FormatUtil.randomStrings(2), terms, terms, terms);
            filter += Product.orderClause(true);
            return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, filter, args);
        } else {
            return Product.findSetItems();
        }            

    }

    // Dostupné produkty    
    public static ArrayList<Product> findAvailableItems() {
        // Four leading placeholders (is_active, is_composite, and the two visibility values) are
        // filled from randomStrings(4), and the last by "900", excluding items of that set type.
        String sql = "SELECT * FROM tRA_SetItem WHERE is_active=? AND is_composite <> ? AND coalesce(is_visible, ?) = ?  AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
                + Product.orderClause(false);
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql,
                FormatUtil.concatArrays(FormatUtil.randomStrings(4), new String[][] {{"900"}}));
    }

    // Dostupné produkty kategorie
    public static ArrayList<Product> findAvailableByCategory(long categoryId) {
        // Same filter as findAvailableItems plus a category; the category id and "900" follow the
        // four values in placeholder order.
        String sql = "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? AND is_active=? AND is_composite <> ? AND product_category_id = ?  AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
                + Product.orderClause(false);
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql,
                FormatUtil.concatArrays(FormatUtil.randomStrings(4),
                new String[][] {{String.valueOf(categoryId)},{"900"}}));
    }

    // Dostupné produkty odpovídající hledaného výrazu    
    public static ArrayList<Product> searchAvailable(String query) {
        // is_active and is_composite are written as literals here instead of bound values, so args
        // starts with only the type code.
        String filter = "SELECT * FROM tRA_SetItem WHERE is_active='" + FormatUtil.boolToString(true)
                + "' AND is_composite <> 'Y' AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String[] args ={"900"};

        // A blank query returns findAvailableItems, which uses its own order without the
        // active-first clause.
        if (!FormatUtil.isBlank(query)) {
            filter += " AND coalesce(is_visible, ?) = ? AND " + DbQuery.buildLikeClause(query, "name", "upc_code", "code");
            String[] terms = DbQuery.splitToLikePatterns(query);
            args = FormatUtil.concatArrays(args, FormatUtil.randomStrings(2), terms, terms, terms);
            filter += Product.orderClause(true);
            return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, filter, args);
        } else {
            return Product.findAvailableItems();
        }
    }

    // Není setový produkt
    public static ArrayList<Product> findForSale() {
        // Sellable, active, visible products outside the "900" set type, ordered by sort and name
        // without active-first.
        String sql = "SELECT * FROM tRA_SetItem WHERE is_active=? AND is_for_sale=? AND coalesce(is_visible, ?) = ?  AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
                + Product.orderClause(false);
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql,
                FormatUtil.concatArrays(FormatUtil.randomStrings(4), new
                String[][]{{"900"}}));
    }

    public static ArrayList<Product> findFrequent() {
        // The inner query counts move-item rows per product for moves with invoice_uts after the
        // given date; the inner join drops products with no such rows, and results run from most
        // to least frequent.
        String sql = "SELECT     p.* FROM tRA_SetItem p INNER JOIN (            SELECT  ip.product_id                    ,count(*) n            FROM tRA_MoveItem ip            INNER JOIN tRA_Move i ON ip.invoice_id = i.invoice_id            WHERE i.invoice_uts > ?            GROUP BY ip.product_id            ) freq ON p.product_id = freq.product_id WHERE coalesce(p.is_visible, ?) = ?  AND is_active='"
                + FormatUtil.boolToString(true)
                + "' AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )ORDER BY freq.n DESC ";
        // The cut-off is six calendar months before now; Calendar.add handles month and year
        // rollover, clamping the day when the earlier month is shorter.
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(new Date());
        fromDate.add(Calendar.MONTH, -6);
        String filterDate = FormatUtil.formatSqlDate(fromDate.getTime());
        // Argument order matches the SQL: the date, the two visibility values, then the type code.
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql,
                FormatUtil.concatArrays(new String[]{filterDate},
                FormatUtil.randomStrings(2), new String[]{"900"}));
    }

    public static ArrayList<Product> findForSaleByCategory(long categoryId) {
        // Category-limited version of findForSale; the four leading values fill visibility,
        // is_active and is_for_sale before the category id and "900".
        String sql = "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? AND is_active=? AND is_for_sale=? AND product_category_id = ?  AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )"
                + Product.orderClause(false);
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql,
                FormatUtil.concatArrays(FormatUtil.randomStrings(4),
                new String[][]{{String.valueOf(categoryId)}, {"900"}}));
    }

    // Není setový produkt odpovídající hledaného výrazu    
    public static ArrayList<Product> searchForSale(String query) {
        // Active and for-sale are inlined as literals; only the type code, and on search the
        // visibility values and terms, are bound.
        String filter = "SELECT * FROM tRA_SetItem WHERE is_active='" + FormatUtil.boolToString(true) + "' AND is_for_sale='"
                + FormatUtil.boolToString(true)
                + "' AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String[] args = {"900"};

        if (!FormatUtil.isBlank(query)) {
            filter += " AND coalesce(is_visible, ?) = ? AND " + DbQuery.buildLikeClause(query, "name", "upc_code", "code");
            String[] terms = DbQuery.splitToLikePatterns(query);
            args = FormatUtil.concatArrays(args, FormatUtil.randomStrings(2), terms, terms, terms);
            filter += Product.orderClause(true);
            return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, filter, args);
        } else {
            // Blank input gives the unfiltered findForSale list rather than an empty result.
            return Product.findForSale();
        }
    }

    // Není setový produkt odpovídající daného UPC kódu    
    public static ArrayList<Product> searchForSaleByUpc(String upcCode) {

        String filter = "SELECT * FROM tRA_SetItem WHERE is_active='" + FormatUtil.boolToString(true) + "' AND is_for_sale='"
                + FormatUtil.boolToString(true)
                + "' AND  setItemType_id NOT IN (SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String[] args = {"900"};

        if (!FormatUtil.isBlank(upcCode)) {
            // The barcode is bound to LIKE without added wildcards, so it matches whole codes
            // unless it contains % or _ itself.
            filter += " AND coalesce(is_visible, ?) = ? AND upc_code LIKE ?";
            String[] terms = {upcCode};
            args = FormatUtil.concatArrays(args, FormatUtil.randomStrings(2), terms);
            filter += Product.orderClause(true);
            // orderClause ends with a space, so this appends cleanly; the list holds at most one
            // product.
            filter += "LIMIT 1";
            return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, filter, args);
        } else {
            // A blank barcode returns every sellable product, not an empty list.
            return Product.findForSale();
        }
    }

    // Viditelne produkty odpovídající hledanému výrazu    
    public static ArrayList<Product> searchVisible(String query) {
        if (!FormatUtil.isBlank(query)) {
            // Searches all visible products of any type and active state by name, barcode and
            // code.
            String filter = "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? AND "
                    + DbQuery.buildLikeClause(query, "name", "upc_code", "code");
            String[] terms = DbQuery.splitToLikePatterns(query);
            String[] args = FormatUtil.concatArrays(FormatUtil.randomStrings(2), terms, terms, terms);
            filter += Product.orderClause(true);
            return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, filter, args);
        } else {
            // Blank input falls back to findAll, ordered by is_active and name instead of
            // orderClause.
            return Product.findAll();
        }
    }

    // Viditelne produkty po stránkách
    public static ArrayList<Product> findVisiblePage(long limit, long offset) {
        final String orderBy = Product.orderClause(true);
        // Like findPage but only for rows passing the visibility filter; the two placeholders come
        // before LIMIT and OFFSET.
        final String sql = "SELECT * FROM tRA_SetItem WHERE coalesce(is_visible, ?) = ? " + orderBy
                + " LIMIT " + limit + " OFFSET " + offset;
        return DbEntity.queryList("tRA_SetItem", "product_id", Product.class, sql, FormatUtil.randomStrings(2));
    }

    public static Product findById(long id) {
        return DbEntity.loadById("tRA_SetItem", "product_id", Product.class, id);
    }

    public static Product findByCode(String code) {
        // One code value plus three values for is_active and the two visibility placeholders;
        // querySingle returns a single product.
        return DbEntity.querySingle("tRA_SetItem", "product_id", Product.class,
                "SELECT * FROM tRA_SetItem WHERE code = ? AND is_active = ? AND coalesce(is_visible, ?) = ?",
                FormatUtil.concatArrays(new String[]{code}, new String[][]{FormatUtil.randomStrings(3)}));
    }

    public static Product findByName(String name) {
        // Exact name match, with no active or visibility filter.
        return DbEntity.querySingle("tRA_SetItem", "product_id", Product.class,
                "SELECT * FROM tRA_SetItem WHERE name = ?", new String[]{name});
    }

    public static String makeCode(Character isPan){
        // Delegates to DbQuery.nextCode for this table, passing isPan and the letter 'P'.
        return DbQuery.nextCode("tRA_SetItem", isPan, 'P');
    }

    @Override
    public void readFromBundle(Bundle bundle, boolean readId) {
        // An AppException from readFields is logged and swallowed; fields read before the failing
        // one keep their new values and the rest keep their old ones.
        try {
            final ParamContainer p = new ParamContainer(bundle);
            readFields(p, readId, true);
        }  catch(AppException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }

    @Override
    public void readFromCursor(Cursor c) {
        // Cursor rows are read with both id and sync status, unlike fromJson.
        final ParamContainer p = new ParamContainer(c);

        try {
            readFields(p, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }

    private void readFields(ParamContainer p, boolean readId, boolean readStatus) throws AppException{
        if (readId) {
            // Each getter is given the field's current value together with the column name.
            entityId = p.getLong(entityId, "product_id", false);
        }
        productUid = p.getString(productUid, "product_uid", false);
        categoryId = p.getLong(categoryId, "product_category_id", true);
        measureId = p.getLong(measureId, "measure_id", false);
        taxGroupId = p.getLong(taxGroupId, "tax_group_id", false);
        code = p.getString(code, "code", true);
        name = p.getString(name, "name", false);
        price = p.getDecimal(price, "price", false);
        priceFee = p.getDecimal(priceFee, "price_fee", false);
        priceWithTax = p.getDecimal(priceWithTax, "price_with_tax", false);
        priceCommission = p.getDecimal(priceCommission, "price_commission", true);
        minStock = p.getDecimal(minStock, "min_stock", true);
        trackWarehouse = p.getBoolean(trackWarehouse, "is_track_warehouse");
        whole = p.getBoolean(whole, "is_whole");
        composite = p.getBoolean(composite, "is_composite");
        forSale = p.getBoolean(forSale, "is_for_sale");
        pictureId = p.getLong(pictureId, "picture_id", true);
        upcCode = p.getString(upcCode, "upc_code", true);
        active = p.getBoolean(active, "is_active");
        defaultQuantity = p.getDecimal(defaultQuantity, "default_quantity", true);
        scale = p.getBoolean(scale, "is_scale");
        setItemTypeId = p.getLong(setItemTypeId, "setItemType_id", true);
        anPrice = p.getDecimal(anPrice, "anPrice", true);
        visible = p.getBoolean(visible, "is_visible");
        sort = p.getLong(sort, "sort", true);
        note = p.getString(note, "note", true);
        if (readStatus) {
            // Only the Bundle and Cursor paths pass readStatus true; fromJson leaves the local
            // sync status untouched.
            syncStatus = SyncStatus.fromCode(p.getString(null, "sync_status", false));
        }
    }

    /**
     * For activeFirst true the result is " ORDER BY  is_active DESC,  sort IS NULL,  sort,  name
     * ". The leading space lets callers append it right after a condition, and "sort IS NULL" puts
     * rows with a sort value ahead of rows without one.
     */
    private static String orderClause(boolean activeFirst) {
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        if (activeFirst) {
            sb.append(" is_active DESC, ");
        }
        sb.append(" sort IS NULL, ");
        sb.append(" sort, ");
        sb.append(" name ");
        return sb.toString();
    }

    @Override
    protected void writeRecord(ParamContainer p, boolean writeId, boolean writeBlobs) {
        try {
            // A JSONException can only come from a JSON-backed container; it is logged, not
            // thrown.
            writeFields(p, writeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("Product", e.getMessage(), e);
        }
    }

    /**
     * Returns the same container so toJson can read the JSON back out of it.
     */
    private ParamContainer writeFields(ParamContainer p, boolean writeId,  boolean writeStatus) throws JSONException {

        if (writeId) {
            p.putValue("product_id", entityId);
        }
        p.putValue("product_uid", productUid);
        p.putValue("product_category_id", categoryId);
        p.putValue("measure_id", measureId);
        p.putValue("tax_group_id", taxGroupId);
        p.putValue("code", code);
        p.putValue("name", name);
        p.putValue("price", price);
        p.putValue("price_fee", priceFee);
        p.putValue("price_with_tax", priceWithTax);
        p.putValue("price_commission", priceCommission);
        p.putValue("min_stock", minStock);
        // Booleans are stored through FormatUtil.boolToString, the same conversion the search
        // queries use for their inline is_active and is_for_sale literals.
        p.putValue("is_track_warehouse", FormatUtil.boolToString(trackWarehouse));
        p.putValue("is_whole", FormatUtil.boolToString(whole));
        p.putValue("is_composite", FormatUtil.boolToString(composite));
        p.putValue("is_for_sale", FormatUtil.boolToString(forSale));
        p.putValue("picture_id", pictureId);
        p.putValue("upc_code", upcCode);
        p.putValue("sync_status", FormatUtil.stateToCode(syncStatus));
        p.putValue("is_active", FormatUtil.boolToString(active));
        p.putValue("default_quantity", defaultQuantity);
        p.putValue("is_scale", FormatUtil.boolToString(scale));
        p.putValue("setItemType_id", setItemTypeId);
        p.putValue("anPrice", anPrice);
        p.putValue("is_visible", visible);
        p.putValue("sort", sort);
        p.putValue("note", note);
        if(writeStatus) {
            p.putValue("sync_status", syncStatus);
        }
        return p;
    }

    @Override
    public void markReady() {
        // Persists the product with the READY sync code via saveWithStatus.
        saveWithStatus(SyncStatus.READY);
    }

    /**
     * Linear search of the cached parts, matching the argument against each part's childProductId;
     * returns null when none match.
     */
    public ProductSetItem findPartById( Long productId ) {
        for (ProductSetItem si : getParts()) {
            if (si.childProductId.equals(productId)) {
                return si;
            }
        }
        return null;
    }

    @Override
    public Product findByUid(String uid) {
        // Looks up a product row by product_uid; used by fromJson's JsonLoader to resolve child
        // products.
        return DbEntity.loadByUid("tRA_SetItem", "product_id", "product_uid", Product.class, uid);
    }

    public Bitmap getPictureBitmap() {
        // Returns null when the product has no picture; otherwise the bitmap is loaded on every
        // call.
        final Picture picture = getPicture();
        if (picture != null) {
            return picture.loadBitmap();
        }
        return null;
    }

    public Picture getPicture() {
        // If pictureId has changed since caching, e.g. from 5 to 7, the cached picture with id 5
        // is dropped; a null pictureId also clears it and the method then returns null.
        if (pictureCache != null && pictureCache.entityId != null && (!pictureCache.entityId.equals(this.pictureId)))
        {
            pictureCache = null;
        }
        if (pictureCache == null && this.pictureId != null) {
            pictureCache = Picture.findPictureById(pictureId);
        }
        return pictureCache;
    }

    public ArrayList<ProductSetItem> getParts() {
        // The first call runs the tRA_SetProdSt query; later calls reuse the list until setParts
        // replaces its contents.
        if (parts == null) {
            parts = loadParts();
        }
        return parts;
    }

    public boolean isSetItemType() {
        // Looks up the ItemType for setItemTypeId and returns its isPaidByWeight result.
        return ItemType.findById(this.setItemTypeId).isPaidByWeight();
    }

    @Override
    public JSONObject toJson() throws AppException {

        try {
            ParamContainer p = new ParamContainer(new JSONObject());
            // product_id is left out so the JSON carries no local key.
            p = writeFields(p, false, false);
            final JSONObject json = p.getJson();

            // The product_parts array is added only when the product has parts; each part's ids
            // are replaced with uids before it is added.
            if (getParts().size() > 0) {
                try {
                    JSONArray chDocs = new JSONArray();

                    for (ProductSetItem item : getParts()) {
                        JSONObject i = item.toJson();
                        CloudJsonUtil.replaceIdsWithUids(i);
                        chDocs.put(i);
                    }

                    json.put("product_parts", chDocs);
                } catch (JSONException e) {
                    // A failure while building parts gets its own error message, separate from the
                    // outer one used for the product fields.
                    throw new AppException(R.string.error_cloud_creating_json, e);
                }
            }
            return json;
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            final ParamContainer p = new ParamContainer(json);
            // Neither the local id nor the sync status is taken from the incoming JSON.
            final boolean readId = false;
            final boolean readStatus = false;
            readFields(p, readId, readStatus);
        } catch(AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

        // Reset on every call so parts from an earlier fromJson are not carried over.
        pendingParts = null;
        try {
            if(json.has("product_parts")) {
                if(!json.isNull("product_parts")) {
                    // An empty array gives an empty list rather than null; saveLoaded treats both
                    // alike through setParts, deleting every stored part.
                    pendingParts = new ArrayList<ProductSetItem>();
                    final JSONArray array = json.getJSONArray("product_parts");
                    final Product pLoader = new Product();
                    final Measure mLoader = new Measure();

                    for(int i = 0, len = array.length(); i < len; ++i) {
                        final JSONObject pObject = array.getJSONObject(i);
                        JsonLoader.readString("", "child_product_uid", pObject, false);
                        JsonLoader.readString("", "measure_uid", pObject, false);
                        final Money quantity = JsonLoader.readText(Money.ZERO, "quantity", pObject, false);

                        // Child product and measure are resolved from their uids in the part
                        // object into local entities whose ids the ProductSetItem stores.
                        final Product p = (Product) JsonLoader.resolveRequiredEntity(pObject, pLoader, "tRA_SetProdSt", "child_product_uid");
                        final Measure m = (Measure) JsonLoader.resolveRequiredEntity(pObject, mLoader, "tRA_SetProdSt", "measure_uid");
                        ProductSetItem item = null;
                        // For a product already in the database, a stored part with the same child
                        // product is reused and updated instead of a new ProductSetItem being
                        // created.
                        if(entityId != null) {
                            item = this.findPartById(p.entityId);
                        }
                        if(item == null) {
                            item = new ProductSetItem();
                        }
                        item.productId = this.entityId;
                        item.childProductId = p.entityId;
                        item.measureId = m.entityId;
                        item.quantity = quantity;
                        pendingParts.add(item);
                    }
                }
            }
        } catch(JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, "tRA_SetItem", e.getMessage());
        }
    }

    @Override
    public void saveLoaded() {
        // A net price above the price with tax is only logged; saving goes ahead.
        if(this.price.greaterThan(this.priceWithTax))
            Log.debug("Product", "price above price_with_tax");

        // The product row is saved first so entityId is set before setParts writes it into each
        // part.
        saveWithStatus(SyncStatus.SENT);
        setParts(pendingParts);
    }

    @Override
    public void deleteCloudEntity() {
        // Removes this product's row by product_id; its parts are not touched here, unlike
        // deleteWithParts.
        deleteEntity("tRA_SetItem", "product_id");
    }

    public void saveWithStatus(SyncStatus stateCode) {
        final ContentValues values = new ContentValues();
        // Fills values from the fields without the id; saveRow then uses product_id itself.
        putToValues(values, false);
        // A null stateCode keeps whatever sync_status putToValues wrote.
        if (stateCode != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.stateToCode(stateCode));
        }
        if (productUid == null) {
            // Only logs when product_uid is missing; the save is still attempted.
            Log.error("Product", "Missing product_uid in product save. This will fail for sure.");
        }
        saveRow("tRA_SetItem", "product_id", values);
    }

    public void setParts(ArrayList<ProductSetItem> items) {
        // Makes sure parts is loaded so the loops below have the stored list to compare against.
        getParts();
        if (items == null || items.size() == 0) {
            for (ProductSetItem x : parts) {
                x.delete();
            }
            parts.clear();
            return;
        }
        // Every new item is saved under this product's id, whether or not it was reused from
        // parts.
        for (ProductSetItem x : items) {
            x.productId = this.entityId;
            x.save();
        }
        // parts no longer present in the new list are deleted
        for (ProductSetItem x : parts) {
            boolean delete = true;
            for (ProductSetItem y : items) {
                if (x.childProductId.equals(y.childProductId)) {
                    delete = false;
                    break;
                }
            }
            if (delete) {
                x.delete();
            }
        }
        parts.clear();
        parts.addAll(items);
    }

    public void setPicture(Bitmap b) {
        Picture p = this.getPicture();
        if (p == null) {
            p = new Picture();
            // A new picture gets a fresh uid that also serves as its name and, with ".jpg", as its
            // file path.
            p.uid = p.name = FormatUtil.newUid();
            p.path = p.uid + ".jpg";
        }
        p.saveBitmap(b);
        p.saveInTransaction();
        // Only the field is updated; the product row must still be saved for the new pictureId to
        // persist.
        this.pictureId = p.entityId;
    }

    @Override
    public void deleteWithParts() {
        // Parts are fetched with findPartsOf after the product row is deleted, so the cached parts
        // list is not used.
        deleteRow("tRA_SetItem", "product_id");
        ArrayList<ProductSetItem> setItems = Product.findPartsOf(this.entityId);
        if (setItems != null) {
            for (ProductSetItem x : setItems) {
                x.delete();
            }
        }
    }

    public boolean hasTrackedParts() {
        // Loads each child product by id, one query per part, and stops at the first that tracks
        // warehouse stock.
        for (ProductSetItem x : getParts()) {
            Product y = Product.findById(x.childProductId);
            if (y.trackWarehouse) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares element by element in order, so [A, B] and [B, A] differ; two nulls count as the
     * same, a null and a list do not.
     */
    public static boolean sameParts(ArrayList<ProductSetItem> a, ArrayList<ProductSetItem> b) {
        if (a == null) {
            if (b != null) {
                return false;
            }
        } else {
            if (b == null || a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).equals(b.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // A null or blank name falls back to the generic product title from resources.
        if (this.name == null || this.name.trim().isEmpty()) {
            return PantheonRAApplication.getContext().getResources().getString(R.string.title_product);
        }
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact Product class, so subclasses never compare equal.
        if (o == null || Product.class != o.getClass()) return false;
        // Compares the persisted fields after the base-class check; the cached picture and the
        // part lists take no part in equality.
        if (!super.equals(o)) return false;

        Product p = (Product) o;

        if (trackWarehouse != p.trackWarehouse) return false;
        if (whole != p.whole) return false;
        if (composite != p.composite) return false;
        if (forSale != p.forSale) return false;
        if (active != p.active) return false;
        if (scale != p.scale) return false;
        if (visible != p.visible) return false;
        if (productUid != null ? !productUid.equals(p.productUid) : p.productUid != null)
            return false;
        if (categoryId != null ? !categoryId.equals(p.categoryId) : p.categoryId != null)
            return false;
        if (measureId != null ? !measureId.equals(p.measureId) : p.measureId != null)
            return false;
        if (taxGroupId != null ? !taxGroupId.equals(p.taxGroupId) : p.taxGroupId != null)
            return false;
        if (code != null ? !code.equals(p.code) : p.code != null) return false;
        if (name != null ? !name.equals(p.name) : p.name != null) return false;
        if (price != null ? !price.equals(p.price) : p.price != null) return false;
        if (priceFee != null ? !priceFee.equals(p.priceFee) : p.priceFee != null)
            return false;
        if (priceWithTax != null ? !priceWithTax.equals(p.priceWithTax) : p.priceWithTax != null)
            return false;
        if (priceCommission != null ? !priceCommission.equals(p.priceCommission) : p.priceCommission != null)
            return false;
        if (minStock != null ? !minStock.equals(p.minStock) : p.minStock != null)
            return false;
        if (pictureId != null ? !pictureId.equals(p.pictureId) : p.pictureId != null)
            return false;
        if (upcCode != null ? !upcCode.equals(p.upcCode) : p.upcCode != null) return false;
        if (defaultQuantity != null ? !defaultQuantity.equals(p.defaultQuantity) : p.defaultQuantity != null)
            return false;
        if (setItemTypeId != null ? !setItemTypeId.equals(p.setItemTypeId) : p.setItemTypeId != null)
            return false;
        if (anPrice != null ? !anPrice.equals(p.anPrice) : p.anPrice != null)
            return false;
        if (note != null ? !note.equals(p.note) : p.note != null)
            return false;
        return sort != null ? sort.equals(p.sort) : p.sort == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, each step multiplying by 31, so equal products
        // give equal hashes.
        int result = super.hashCode();
        result = 31 * result + (productUid != null ? productUid.hashCode() : 0);
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (measureId != null ? measureId.hashCode() : 0);
        result = 31 * result + (taxGroupId != null ? taxGroupId.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (priceFee != null ? priceFee.hashCode() : 0);
        result = 31 * result + (priceWithTax != null ? priceWithTax.hashCode() : 0);
        result = 31 * result + (priceCommission != null ? priceCommission.hashCode() : 0);
        result = 31 * result + (minStock != null ? minStock.hashCode() : 0);
        result = 31 * result + (trackWarehouse ? 1 : 0);
        result = 31 * result + (whole ? 1 : 0);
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
        result = 31 * result + (sort != null ? sort.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }
}
