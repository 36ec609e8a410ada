/*
 * Round-trips every stored entity kind through a fresh Robolectric database. Each kind gets
 * reflective values, is saved, reloaded by its key column and compared field by field; it is then
 * refilled with different values, saved, compared again, deleted and checked to be gone. Faults
 * from all kinds collect in one list, so one broken kind does not hide the rest, and the test
 * fails once at the end listing them all. The shared `parents` array is set before that loop
 * because `fill` copies its ids into `invoiceId` and `inventoryId` fields. Further tests cover
 * product code numbering, deleting an exchange package with its children, and sync marking.
 */
package app.model;

import android.database.Cursor;

import app.money.Money;
import db.DbSession;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Entities saved, found, changed and deleted in a fresh database built from model.sql + init.sql. */
@RunWith(RobolectricTestRunner.class)
public class EntityStoreTest {

    /** class, table, key column: the kinds the program stores. */
    private static final Object[][] KINDS = {
            {Invoice2.class, "tRA_Move", "invoice_id"}, {InvoiceItem.class, "tRA_MoveItem", "invoice_item_id"},
            {InvoicePayment.class, "tRA_MoveCash", "invoice_payment_type_id"}, {InvoiceTax.class, "tRA_MoveTax", "invoice_tax_id"},
            {InvoiceCopyEntity.class, "tRA_MoveCopy", "anMoveCopyId"}, {MoveUndoEntity.class, "tRA_Move_Undo", "invoice_change_id"},
            {MoveSubject.class, "tRA_MoveSubject", "move_subject_id"}, {MoveVetInsurance.class, "tRA_MoveVetInsurance", "move_vet_insurance_id"},
            {Product.class, "tRA_SetItem", "product_id"}, {ProductPart.class, "tRA_SetProdSt", "product_part_id"},
            {ItemType.class, "tRA_SetItemType", "setItemType_id"}, {Partner.class, "tRA_SetSubj", "partner_id"},
            {TaxEntity.class, "tRA_SetTax", "tax_id"}, {TaxGroup.class, "tRA_BillTaxGroup", "tax_group_id"},
            {PaymentType.class, "tRA_SetPayMet", "payment_type_id"}, {MeasureUnit.class, "tRA_SetUM", "measure_id"},
            {UserEntity.class, "tRA_SetUser", "user_id"}, {UserLog.class, "tRA_LogUser", "log_user_id"},
            {ClerkAssignment.class, "tRA_SetSubjUser", "clerk_id"}, {CashRegister.class, "tRA_CashReg", "journal_id"},
            {CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_id"}, {PosDevice.class, "tRA_RefPosDevice", "device_id"},
            {PosDeviceEnu.class, "tRA_RefPosDeviceEnu", "enu_device_id"}, {Order.class, "tRA_Order", "order_id"},
            {OrderItem.class, "tRA_OrderItem", "order_item_id"}, {OrderItemLink.class, "tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id"},
            {Inventory.class, "tRA_Inventory", "inventory_id"}, {InventoryItem.class, "tRA_InventoryItem", "inventory_item_id"},
            {WarehouseStock.class, "tRA_Stock", "warehouse_item_id"}, {TableEntity.class, "tRA_Table", "table_id"},
            {TableItemEntity.class, "tRA_TableItem", "table_item_id"}, {Picture.class, "tRA_ComPicture", "picture_id"},
            {PrintTextEntity.class, "tRA_ComPrintText", "print_text_id"}, {Announcement.class, "tRA_Announcement", "anAnnouncementId"},
            {CompanyUnit.class, "tRA_CompanyUnit", "company_unit_id"}, {Country.class, "tRA_SetCountry", "anCountryId"},
            {Currency2.class, "tRA_SetCurrency", "anCurrencyId"}, {DocType.class, "tRA_SetDocType", "anDocTypeId"},
            {PostCodeEntity.class, "tRA_SetPostCode", "anPostId"}, {FiskalLog.class, "tRA_LogFiskal", "fiskal_log_id"},
            {ExchangePackage.class, "tRA_ExchangePackage", "exchange_package_id"}, {ExchangeStream.class, "tRA_ExchangeStreams", "exchange_streams_id"},
            {LinkPackageInvoiceEntity.class, "tRA_LinkPackageInvoice", "link_package_invoice_id"},
            {LinkPackageStream.class, "tRA_LinkPackageStreams", "link_package_streams_id"},
            {RsItemData.class, "tRA_SetRSItemData", "rs_item_data_id"}, {RsMoveData.class, "tRA_RSMoveData", "rs_move_data_id"},
    };

    /** Fields held only in memory, no column. */
    private static final List<String> NOT_STORED = Arrays.asList("Invoice2.extraValue", "OrderItem.quantityAdded",
            "InvoiceItem.dirty", "InvoiceItem.paidAmount", "InvoiceItem.balance");
    /** Saved invoice and inventory that the items point at (their save reads the parent). */
    private static long[] parents;

    /**
     * Runs before each test: the settings file with site_ref T1 is written first and only then is
     * `Site.detect` called.
     */
    @Before
    public void openSite() throws Exception {
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\"}".getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void eachKindIsSavedFoundChangedAndDeleted() throws Exception {
        // Per-kind failures, as "Kind.field: want != got" or "Kind: exception".
        List<String> faults = new ArrayList<>();
        // The parent invoice and inventory are saved before any kind, so the ids in `parents` are
        // real rows.
        Invoice2 invoice = new Invoice2();
        invoice.saveInTransaction();
        Inventory inventory = new Inventory();
        inventory.saveInTransaction();
        parents = new long[]{invoice.rowId, inventory.rowId};
        for (Object[] kind : KINDS) {
            // A KINDS entry that is not an Entity subclass throws here, outside the try, and stops
            // the whole test instead of adding a fault.
            Class<? extends Entity> type = ((Class<?>) kind[0]).asSubclass(Entity.class);
            String table = (String) kind[1], key = (String) kind[2];
            try {
                // Needs a public no-argument constructor; a failure here is caught below and
                // recorded for this kind only.
                Entity entity = type.newInstance();
                fill(entity, 0);
                entity.saveInTransaction();
                compare(entity, reload(table, key, type, entity.rowId), faults);
                // Seed 1 gives every compared field a new value, so this second save checks the
                // update path on the same rowId, not another insert.
                fill(entity, 1);
                entity.saveInTransaction();
                compare(entity, reload(table, key, type, entity.rowId), faults);
                entity.deleteInTransaction();
                // A failing assertNull throws AssertionError, which the Throwable catch turns into
                // a fault for this kind.
                assertNull(reload(table, key, type, entity.rowId));
            } catch (Throwable e) {
                faults.add(type.getSimpleName() + ": " + e);
            }
        }
        // The message joins every collected fault, one per line.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Product codes continue past P09999 (db/DbQuery.nextCode). */
    @Test
    public void nextCodeContinuesPastFiveDigits() {
        // Stores the two highest five-digit codes, so the next code has to go to six digits.
        for (String code : new String[]{"P09998", "P09999"}) {
            Product product = new Product();
            product.productCode = code;
            product.productName = code;
            product.saveInTransaction();
        }
        // From P09999 the next code is P10000.
        assertEquals("P10000", Product.generateUid(null));
        Product product = new Product();
        product.productCode = "P10000";
        product.productName = "next";
        product.saveInTransaction();
        // The stored P10000 must now be the highest code, so the next one is P10001.
        assertEquals("P10001", Product.generateUid(null));
    }

    /** A package deleted with its children takes along the streams no other package links. */
    @Test
    public void deleteWithChildrenRemovesOnlyOrphanStreams() {
        // `doomed` links `alone` and `shared`; `kept` links only `shared`, so only `alone` is left
        // without a package once `doomed` goes.
        ExchangePackage doomed = ExchangePackage.createEmpty(), kept = ExchangePackage.createEmpty();
        ExchangeStream alone = ExchangeStream.createFromUrl("file:///a.jpg"), shared = ExchangeStream.createFromUrl("file:///b.jpg");
        LinkPackageStream.create(doomed.rowId, alone.rowId);
        LinkPackageStream.create(doomed.rowId, shared.rowId);
        LinkPackageStream.create(kept.rowId, shared.rowId);
        doomed.deleteWithChildren();
        assertNull(reload("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, alone.rowId));
        assertNotNull(reload("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, shared.rowId));
        // `kept` still reaches exactly one stream, so its link to `shared` survived the delete.
        assertEquals(1, ExchangeStream.findByPackageId(kept.rowId).size());
    }

    /** A stream and its package's links uploaded to the cloud are stored as sent. */
    @Test
    public void syncMarksStreamAndLinkSent() {
        ExchangePackage pack = ExchangePackage.createEmpty();
        ExchangeStream stream = ExchangeStream.createFromUrl("file:///c.jpg");
        LinkPackageStream link = LinkPackageStream.create(pack.rowId, stream.rowId);
        stream.sync();
        LinkPackageInvoiceEntity invoiceLink = LinkPackageInvoiceEntity.create(pack.rowId, 1);
        link.sync();
        invoiceLink.sync();
        // Each status is read straight from its table with SQL, not through the entity classes.
        assertEquals("S", syncStatus("tRA_ExchangeStreams", "exchange_streams_id", stream.rowId));
        assertEquals("S", syncStatus("tRA_LinkPackageStreams", "link_package_streams_id", link.rowId));
        assertEquals("S", syncStatus("tRA_LinkPackageInvoice", "link_package_invoice_id", invoiceLink.rowId));
    }

    /**
     * Returns the row's sync_status, or null when no row has that key; try-with-resources closes
     * the cursor.
     */
    private static String syncStatus(String table, String key, long id) {
        try (Cursor c = DbSession.getSession().openDatabase().rawQuery(
                "SELECT sync_status FROM " + table + " WHERE " + key + " = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Clears the session cache first, so the entity is read back from its table and not taken from
     * a cached instance; returns null when the row is gone.
     */
    private static Entity reload(String table, String key, Class<? extends Entity> type, long id) {
        DbSession.getSession().clearCache();
        return Entity.findById(table, key, type, id);
    }

    /** Gives each stored field its own value; seed 1 changes every one of them. */
    private static void fill(Entity entity, int seed) throws Exception {
        // n starts at the seed and rises by 2 per field, so seed 0 gives 2, 4, 6… and seed 1 gives
        // 3, 5, 7…; every value differs between seeds whatever order getFields returns. For
        // example, the first field as a Long is 1002 and then 1003; as Money it is 2.25 and then
        // 3.25; a boolean is always true for seed 0 and false for seed 1, since n keeps its
        // parity.
        int n = seed;
        for (Field field : fields(entity.getClass())) {
            n += 2;
            Class<?> t = field.getType();
            Object value;
            if (t == String.class) value = "v" + n;
            else if (t == Long.class || t == long.class) value = 1000L + n;
            else if (t == Integer.class || t == int.class) value = 100 + n;
            else if (t == Double.class || t == double.class) value = n + 0.5;
            else if (t == Boolean.class || t == boolean.class) value = n % 2 == 0;
            else if (t == Money.class) value = new Money(n).add(new Money("0.25"));
            else if (t == Date.class) value = new Date((1700000000L + n * 3600L) * 1000L);
            else value = t.getEnumConstants()[n % t.getEnumConstants().length];
            // These two keys always hold the parent row ids, so they do not change between seeds.
            if (field.getName().equals("invoiceId")) value = parents[0];
            if (field.getName().equals("inventoryId")) value = parents[1];
            field.set(entity, value);
        }
    }

    /**
     * `want` is never null, because `fill` set every field that `fields` returns. When the row is
     * missing, each field is reported against "(no row)".
     */
    private static void compare(Entity expected, Entity actual, List<String> faults) throws Exception {
        for (Field field : fields(expected.getClass())) {
            Object want = field.get(expected), got = actual == null ? "(no row)" : field.get(actual);
            if (!want.equals(got)) {
                faults.add(expected.getClass().getSimpleName() + "." + field.getName() + ": " + want + " != " + got);
            }
        }
    }

    /** Public instance fields of simple types, without the key and the sync status that save sets. */
    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field field : type.getFields()) {
            Class<?> t = field.getType();
            boolean simple = t.isPrimitive() || t == String.class || t == Long.class || t == Integer.class
                    || t == Double.class || t == Boolean.class || t == Money.class || t == Date.class || t.isEnum();
            if (simple && !Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getName().equals("rowId") && !field.getName().equals("syncStatus")
                    && !NOT_STORED.contains(type.getSimpleName() + "." + field.getName())) {
                result.add(field);
            }
        }
        return result;
    }
}
