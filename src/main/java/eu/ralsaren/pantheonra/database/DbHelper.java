/*
 * Creates the app's SQLite schema on first open and migrates older schemas one version at a time
 * up to DATABASE_VERSION. onCreate runs the statements from model.sql and then the seed commands
 * from DbInit.initDatabase. onUpgrade enters a fall-through switch at the stored version and runs
 * every later step in order. Each step either probes and adds columns, runs a SQL script through
 * execFile inside its own transaction, or updates rows directly. Both execFile and onCreate read
 * through the static mCtx, which the first constructed helper sets.
 */
package eu.ralsaren.pantheonra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Only the first helper built sets this, and later contexts never replace it. onCreate and
     * execFile read scripts through it, so a helper must have been constructed before either runs.
     */
    public static Context mCtx;

    private static String LOG = "DbHelper";

    /**
     * SQLiteOpenHelper compares this to the version stored in the file to choose onCreate,
     * onUpgrade or onDowngrade. Raising it needs a matching case and step method in onUpgrade. For
     * example, a file at 57 runs upgrade57to58 and then upgrade58to59.
     */
    public static final int DATABASE_VERSION = 59;

    DbHelper(String databasePath, Context ctx) {
        // databasePath is passed as the helper's database name, and the null argument keeps the
        // default cursor factory.
        super(ctx, databasePath, null, DATABASE_VERSION);
        Log.debug(LOG, "Created helper for " + databasePath);

        if (DbHelper.mCtx == null) {
            DbHelper.mCtx = ctx;
        }
    }

    /**
     * Runs only when the file has no schema yet, so the upgrade steps never run for a new install.
     * model.sql must already describe the current version-59 schema. SQLiteOpenHelper runs this
     * inside a transaction, so the rethrown exception rolls back everything created so far.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        execFile(db, "model.sql");

        for (String command : DbInit.initDatabase(DbHelper.mCtx)) {
            try {
                Log.debug(LOG, command);
                db.execSQL(command);
            } catch (RuntimeException e) {
                // The failing command is logged and then rethrown, so creation stops at the first
                // bad seed statement instead of leaving a half-seeded database.
                Log.errorWithThrowable(LOG, "Error running: " + command, e);
                throw e;
            }
        }
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.info(LOG, "Upgrade database from version " + oldVersion + " to "
                + newVersion);

        // No case has a break, so control falls through from the matching step to the last one.
        // For example, oldVersion 45 runs upgrade45to46, upgrade46to47 and every step through
        // upgrade58to59. An oldVersion outside 1 to 58 matches nothing and changes nothing. The
        // order matters because later steps and scripts rely on columns and tables added by
        // earlier ones.
        switch(oldVersion) {
            case 1: upgrade1to2(db);
            case 2: upgrade2to3(db);
            case 3: upgrade3to4(db);
            case 4: upgrade4to5(db);
            case 5: upgrade5to6(db);
            case 6: upgrade6to7(db);
            case 7: upgrade7to8(db);
            case 8: upgrade8to9(db);
            case 9: upgrade9to10(db);
            case 10: upgrade10to11(db);
            case 11: upgrade11to12(db);
            case 12: upgrade12to13(db);
            case 13: upgrade13to14(db);
            case 14: upgrade14to15(db);
            case 15: upgrade15to16(db);
            case 16: upgrade16to17(db);
            case 17: upgrade17to18(db);
            case 18: upgrade18to19(db);
            case 19: upgrade19to20(db);
            case 20: upgrade20to21(db);
            case 21: upgrade21to22(db);
            case 22: upgrade22to23(db);
            case 23: upgrade23to24(db);
            case 24: upgrade24to25(db);
            case 25: upgrade25to26(db);
            case 26: upgrade26to27(db);
            case 27: upgrade27to28(db);
            case 28: upgrade28to29(db);
            case 29: upgrade29to30(db);
            case 30: upgrade30to31(db);
            case 31: upgrade31to32(db);
            case 32: upgrade32to33(db);
            case 33: upgrade33to34(db);
            case 34: upgrade34to35(db);
            case 35: upgrade35to36(db);
            case 36: upgrade36to37(db);
            case 37: upgrade37to38(db);
            case 38: upgrade38to39(db);
            case 39: upgrade39to40(db);
            case 40: upgrade40to41(db);
            case 41: upgrade41to42(db);
            case 42: upgrade42to43(db);
            case 43: upgrade43to44(db);
            case 44: upgrade44to45(db);
            case 45: upgrade45to46(db);
            case 46: upgrade46to47(db);
            case 47: upgrade47to48(db);
            case 48: upgrade48to49(db);
            case 49: upgrade49to50(db);
            case 50: upgrade50to51(db);
            case 51: upgrade51to52(db);
            case 52: upgrade52to53(db);
            case 53: upgrade53to54(db);
            case 54: upgrade54to55(db);
            case 55: upgrade55to56(db);
            case 56: upgrade56to57(db);
            case 57: upgrade57to58(db);
            case 58: upgrade58to59(db);
        }
    }

    /**
     * Overriding this stops SQLiteOpenHelper's default behaviour of throwing on a downgrade. A
     * file from a newer version therefore opens with its schema untouched, and only its stored
     * version number is lowered.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.info(LOG, "Downgrade database from version " + oldVersion + " to "
                + newVersion);
    }

    private void upgrade1to2(SQLiteDatabase db) {
        // Every column step goes through addColumnIfNotExists, so re-running a step on a schema
        // that already has the column only logs a warning.
        addColumnIfNotExists(db, "am_product", "price_fee", "real not null default 0");
        addColumnIfNotExists(db, "bil_invoice_item", "original_price_fee", "real not null default 0");

        addColumnIfNotExists(db, "bil_invoice", "total_amount_fee", "real");
        addColumnIfNotExists(db, "bil_invoice", "paid_amount", "real");
    }

    private void upgrade2to3(SQLiteDatabase db) {
        addColumnIfNotExists(db, "bil_invoice", "note", "varchar(1000)");
    }

    private void upgrade3to4(SQLiteDatabase db) {
        // This adds the same column as upgrade2to3. Because addColumnIfNotExists probes first, a
        // file that went through both steps only gets the warning on the second call.
        addColumnIfNotExists(db, "bil_invoice", "note", "varchar(1000)");
    }

    private void upgrade4to5(SQLiteDatabase db) {
        addColumnIfNotExists(db, "am_product", "price_commission", "real");
        addColumnIfNotExists(db, "bil_invoice_item", "original_price_commission", "real");
    }

    private void upgrade5to6(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade5-6.sql");
    }

    private void upgrade6to7(SQLiteDatabase db) {

        addColumnIfNotExists(db, "am_measure", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "bil_payment_type", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "crm_partner", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "am_product", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "am_product_category", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "bil_tax", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "bil_tax_group", "code", "VARCHAR(20)");
        addColumnIfNotExists(db, "sec_user", "code", "VARCHAR(20)");
    }

    private void upgrade7to8(SQLiteDatabase db) {
        //ref_company_unit.description
        //bil_invoice.delivery_uts
        addColumnIfNotExists(db, "ref_company_unit", "description", "VARCHAR(50)");
        addColumnIfNotExists(db, "bil_invoice", "delivery_uts", "TIMESTAMP");
    }

    private void upgrade8to9(SQLiteDatabase db) {
        //bil_invoice.payment_uts
        //bil_invoice.order_number
        addColumnIfNotExists(db, "bil_invoice", "payment_uts", "TIMESTAMP");
        addColumnIfNotExists(db, "bil_invoice", "order_number", "VARCHAR(30)");

        upgradeFromScript(db, "upgrade8-9.sql");
    }

    private void upgrade9to10(SQLiteDatabase db) {
        //(see upgrade9-10.sql for details)
        upgradeFromScript(db,"upgrade9-10.sql");
    }

    private void upgrade10to11(SQLiteDatabase db) {
        //bil_invoice.discount_factor
        addColumnIfNotExists(db, "bil_invoice", "discount_factor", "REAL");
    }

    private void upgrade11to12(SQLiteDatabase db) {
        //am_product.is_active
        //crm_partner.is_active
        addColumnIfNotExists(db, "am_product", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_am_product8 CHECK (is_active IN ('Y','N'))");
        addColumnIfNotExists(db, "crm_partner", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_crm_partner2 CHECK (is_active IN ('Y','N'))");

        // The index names are fixed so that the IF NOT EXISTS in addIndexIfNotExists can recognise
        // an index that was already created.
        addIndexIfNotExists(db, "am_product", "ix_am_product4", "is_active");
        addIndexIfNotExists(db, "crm_partner", "ix_crm_partner2", "is_active");
    }

    private void upgrade12to13(SQLiteDatabase db) {
        //bil_invoice_item.tax_factor
        //bil_invoice_item.measure_ref
        //(see upgrade12-13.sql for details)
        addColumnIfNotExists(db, "bil_invoice_item", "tax_factor", "VARCHAR(30)");
        addColumnIfNotExists(db, "bil_invoice_item", "measure_ref", "VARCHAR(30)");
        upgradeFromScript(db,"upgrade12-13.sql");
    }

    private void upgrade13to14(SQLiteDatabase db) {
        //crm_partner.email
        addColumnIfNotExists(db, "crm_partner", "email", "VARCHAR(100)");
    }

    private void upgrade14to15(SQLiteDatabase db) {
        //bil_invoice_payment_type.return_amount
        addColumnIfNotExists(db, "bil_invoice_payment_type", "return_amount", "REAL");
    }

    private void upgrade15to16(SQLiteDatabase db) {
        //ref_pos_device.expiry_date
        addColumnIfNotExists(db, "ref_pos_device", "expiry_date", "VARCHAR(19)");
    }

    private void upgrade16to17(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade16-17.sql");
    }

    private void upgrade17to18(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade17-18.sql");
    }

    private void upgrade18to19(SQLiteDatabase db) {
        addColumnIfNotExists(db, "am_product", "setItemType_id", "INTEGER");
    }

    private void upgrade19to20(SQLiteDatabase db) {
        // Each script runs in its own nested transaction, in this order. If the second script
        // throws, the exception leaves onUpgrade and the surrounding upgrade transaction rolls
        // back the first script's changes as well.
        upgradeFromScript(db,"upgrade19-20.sql");
        upgradeFromScript(db,"migration_rename.sql");
    }

    private void upgrade20to21(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade20-21.sql");
    }

    private void upgrade21to22(SQLiteDatabase db) {
        // Seeds the printer_type configuration row with a fresh uid and an empty text value before
        // running the script.
        ContentValues cv = new ContentValues();
        cv.put("device_uid", Format.getNewUid());
        cv.put("name", "printer_type");
        cv.put("configuration_group", "Printer");
        cv.put("description", "Tip printera");
        cv.put("text_value", "");

        // insertInto never lets an insert failure stop the upgrade. A rejected row makes db.insert
        // return -1, which is ignored, and any thrown exception is only logged.
        insertInto(db, "tRA_ComConfiguration", cv);

        upgradeFromScript(db,"upgrade21-22.sql");
    }

    private void upgrade22to23(SQLiteDatabase db){
        upgradeFromScript(db,"upgrade22-23.sql");
    }

    private void upgrade23to24(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade23-24.sql");
    }

    private void upgrade24to25(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade24-25.sql");
    }

    private void upgrade25to26(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade25-26.sql");
    }

    private void upgrade26to27(SQLiteDatabase db) { upgradeFromScript(db,"upgrade26-27.sql"); }

    private void upgrade27to28(SQLiteDatabase db) {
        // SQLite matches table names case-insensitively, so tRA_SetUSer here names the same table
        // as tRA_SetUser in later steps.
        addColumnIfNotExists(db, "tRA_SetUSer", "usersite_username", "varchar(50)");
        addColumnIfNotExists(db, "tRA_SetUSer", "email", "varchar(320)");
        addColumnIfNotExists(db, "tRA_SetUSer", "anUserId", "integer");
    }

    private void upgrade28to29(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_SetUSer", "pin", "varchar(128)");
    }

    private void upgrade29to30(SQLiteDatabase db) {
        upgradeFromScript(db, "upgrade29-30.sql");
    }

    private void upgrade30to31(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade-datatypes.sql");
    }

    private void upgrade31to32(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade31-32.sql");
    }

    private void upgrade32to33(SQLiteDatabase db) { upgradeFromScript(db,"upgrade32-33.sql"); }

    private void upgrade33to34(SQLiteDatabase db) { upgradeFromScript(db,"upgrade33-34.sql"); }

    private void upgrade34to35(SQLiteDatabase db) {
        // Gives every existing tRA_MoveCopy row a new acMoveCopyUid, one update per row, walking
        // the rows in id order. Any exception is logged and swallowed, so rows after the failure
        // keep their old value while the column additions below still run. The finally block
        // always closes the cursor.
        Cursor c = null;
        try {
            c = db.rawQuery("select anMoveCopyId from tRA_MoveCopy order by anMoveCopyId", null);

            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
                long anMoveCopyId = c.getInt(0);
                ContentValues values = new ContentValues();
                values.put("acMoveCopyUid", Format.getNewUUid());

                db.update("tRA_MoveCopy",
                        values,
                        "anMoveCopyId=?",
                        new String[]{String.valueOf(anMoveCopyId)});
            }
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error converting uid to uuids on tRA_MoveCopy", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // With only a default and no NOT NULL, existing rows receive 'Y' and new inserts may still
        // store null explicitly.
        addColumnIfNotExists(db, "tRA_SetItem", "is_visible", "varchar(1) default 'Y'");
        addColumnIfNotExists(db, "tRA_SetItemCateg", "is_visible", "varchar(1) default 'Y'");
    }

    private void upgrade35to36(SQLiteDatabase db) { upgradeFromScript(db,"upgrade35-36.sql"); }

    private void upgrade36to37(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_SetSubj", "anCountryId", "integer");
    }

    private void upgrade37to38(SQLiteDatabase db) {upgradeFromScript(db,"upgrade37-38.sql"); }

    private void upgrade38to39(SQLiteDatabase db) {
        addColumnIfNotExists(db,"tRA_SetItem", "sort", "integer");
    }

    private void upgrade39to40(SQLiteDatabase db) {
        // Subject rows are detached from their countries before the country table is emptied, so
        // afterwards no subject points at a deleted country row.
        db.execSQL("UPDATE tRA_SetSubj SET anCountryId = NULL WHERE anCountryId IS NOT NULL");
        db.execSQL("DELETE FROM tRA_SetCountry");
    }

    private void upgrade40to41(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade40-41.sql");
    }

    private void upgrade41to42(SQLiteDatabase db) {
        addColumnIfNotExists(db,"tRA_Move", "amount_without_insurance", "integer");
        addColumnIfNotExists(db,"tRA_Move", "amount_without_insurance_with_tax", "integer");
        addColumnIfNotExists(db,"tRA_Move", "payment_with_insurance_factor", "integer");
    }

    private void upgrade42to43(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade42-43.sql");
    }

    private void upgrade43to44(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade43-44.sql");
    }

    private void upgrade44to45(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_Move", "invoice_language","varchar(10)");
    }

    private void upgrade45to46(SQLiteDatabase db) {
        // The column must exist before the loop below, because each update writes into it. A
        // failure inside the loop is logged and skipped, like in upgrade34to35.
        addColumnIfNotExists(db, "tRA_LogFiskal", "fiskal_log_uid", "varchar(36)");

        Cursor c = null;
        try {
            c = db.rawQuery("select fiskal_log_id from tRA_LogFiskal order by fiskal_log_id", null);

            // Each log row gets its own UUID. The rows are matched on fiskal_log_id, whose value
            // is read as an int and widened to long.
            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
                long fiskalLogId = c.getInt(0);
                ContentValues values = new ContentValues();
                values.put("fiskal_log_uid", Format.getNewUUid());

                db.update("tRA_LogFiskal",
                        values,
                        "fiskal_log_id=?",
                        new String[]{String.valueOf(fiskalLogId)});
            }
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error creating new uuids on tRA_MoveCopy", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // These run whether or not the UUID loop succeeded, because its exceptions stop at the
        // catch.
        addColumnIfNotExists(db, "tRA_LogFiskal", "request", "varchar(1000)");
        addColumnIfNotExists(db, "tRA_LogFiskal", "response", "varchar(1000)");
    }

    private void upgrade46to47(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_Move", "paragon_invoice_number", "varchar(100)");
    }

    private void upgrade47to48(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade47-48.sql");
    }

    private void upgrade48to49(SQLiteDatabase db) {
        upgradeFromScript(db,"upgradeRStables.sql");
    }

    private void upgrade49to50(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade49to50.sql");
    }

    private void upgrade50to51(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade50-51.sql");
    }

    private void upgrade51to52(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_SetSubj", "fiscal_number", "varchar(20)");
        upgradeFromScript(db, "upgrade51-52.sql");
    }

    private void upgrade52to53(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_ExchangePackage", "document_ref", "varchar(50)");
        addColumnIfNotExists(db, "tRA_ExchangePackage", "document_num", "integer");
        upgradeFromScript(db,"upgrade52-53.sql");
    }

    private void upgrade53to54(SQLiteDatabase db) {
        // The leading space in the type string is harmless, because the command already joins
        // column and type with a space. Existing users get is_gdpr 'Y' and existing subjects get
        // right_to_forget 'N'.
        addColumnIfNotExists(db, "tRA_SetUser", "is_gdpr", " varchar(1) not null default 'Y' constraint ck_tRA_SetUser2 check (is_gdpr in ('Y','N'))");
        addColumnIfNotExists(db, "tRA_SetSubj", "right_to_forget", " varchar(1) not null default 'N' constraint ck_tRA_SetSubj7 check (right_to_forget in ('Y','N'))");
        upgradeFromScript(db,"upgrade53-54.sql");
    }

    private void upgrade54to55(SQLiteDatabase db) {
        upgradeFromScript(db,"upgrade54-55.sql");
    }

    private void upgrade55to56(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_TableItem", "partial_quantity", "integer not null default 0");
    }

    private void upgrade56to57(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_SetItem", "note", "varchar(512)");
    }

    private void upgrade57to58(SQLiteDatabase db) {
        addColumnIfNotExists(db, "tRA_SetUser", "operator_code", "varchar(10)");
        addColumnIfNotExists(db, "tRA_SetCountry", "acCountryCode2", "varchar(3)");
        upgradeFromScript(db, "upgrade57-58.sql");
    }

    private void upgrade58to59(SQLiteDatabase db) {
        // Clears the stored path for these two configuration names only. If no row has the name,
        // the update touches zero rows and does not fail.
        db.execSQL("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'printer_save_path'");
        db.execSQL("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'fiskal_log_save_path'");
    }

    /**
     * The probe selects the column with WHERE 1=0, so no rows are read. It either succeeds,
     * meaning the column exists, or throws. Any exception, not only "no such column", leads to the
     * ALTER. If the table itself is missing, the ALTER throws too, and that exception reaches the
     * caller. Table, column and type are joined into the SQL text as given.
     */
    public void addColumnIfNotExists(SQLiteDatabase db, String tableName, String column, String columnType) {
        try {
            //Selecting a missing column makes sqlite throw "no such column", in which case the column is added
            db.rawQuery("SELECT " + column + " FROM " + tableName + " WHERE 1=0", null).close();
            Log.warn(LOG, "Column "+tableName+"."+column+" already exists");
        } catch (Exception e) {
            String command = "ALTER TABLE " + tableName + " ADD COLUMN "
                    + column + " " + columnType;
            Log.debug(LOG, command);
            db.execSQL(command);
        }
    }

    private void addIndexIfNotExists(SQLiteDatabase db, String tableName, String indexName, String column) {
        // IF NOT EXISTS checks only the index name, so repeating the call is a no-op even if an
        // index with that name covers other columns.
        String command = "CREATE INDEX IF NOT EXISTS " + indexName + " ON "
                + tableName + " (" + column + ")";
        Log.debug(LOG, command);
        db.execSQL(command);
    }

    /**
     * Builds a document-type row for a POS device. acDocType is the decimal text of tipPlus +
     * nPosId; for example, tipPlus 100 and nPosId 3 give "103" and the name "Pos 3". The
     * department is left empty, and sync_status starts at the code of SyncStatus.READY.
     */
    private ContentValues getContentValuesForDocType(long nPosId, long anUserDeviceId, long tipPlus, String acType) {
        ContentValues values = new ContentValues();
        values.put("acDocTypeUid", Format.getNewUid());
        values.put("acDocType", String.valueOf(tipPlus + nPosId));
        values.put("acDept", "");
        values.put("anDevice_id", anUserDeviceId);
        values.put("acType", acType);
        values.put("acName", "Pos " + String.valueOf(nPosId));
        values.put("sync_status", SyncStatus.READY.getCode());
        return values;
    }

    /**
     * Failures are reported only at debug level, along with the values, and the caller continues.
     * db.insert itself reports most failures by returning -1, which this method ignores.
     */
    private void insertInto(SQLiteDatabase db, String tableName, ContentValues values) {
        try {
            db.insert(tableName, null, values);
        } catch (Exception e) {
            Log.debug(LOG, "insert to " + tableName + " failed. Values " + values.toString());
        }
    }


    private void execFile(SQLiteDatabase db, String fileName) {
        for (String command : DbInit.readCommands(DbHelper.mCtx, fileName)) {
            try {
                // Blank commands and a lone ";" are skipped. Newlines are flattened only in the
                // log text, and the executed command keeps them.
                if (!TextUtils.isEmpty(command.trim()) && !";".equals(command)) {
                    Log.debug(LOG, command.replace('\n', ' '));
                    db.execSQL(command);
                }
            } catch (RuntimeException e) {
                // Logs the exact command before rethrowing, so the first failing statement ends
                // the whole file run.
                Log.errorWithThrowable(LOG, "Error running: " + command, e);
                throw e;
            }
        }
    }

    private void upgradeFromScript(SQLiteDatabase db, String fileName) {
        // The transaction is nested inside the one SQLiteOpenHelper holds during onCreate or
        // onUpgrade. setTransactionSuccessful is reached only when every command ran, and
        // endTransaction in finally then commits. Otherwise the script's statements are rolled
        // back.
        db.beginTransaction();
        try {
            execFile(db, fileName);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Wrapping the exception keeps it unchecked, and it propagates out of onUpgrade so the
            // outer upgrade transaction fails as well.
            throw new RuntimeException(ex);
        } finally {
            db.endTransaction();
        }
    }
}
