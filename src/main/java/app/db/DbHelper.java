/*
 * Creates and versions the app's SQLite database through Android's SQLiteOpenHelper. A new
 * database is built from the model.sql asset and then the init.sql statements. An older one is
 * moved forward by onUpgrade, where each step adds columns with addColumnIfMissing, runs an
 * upgrade script asset through runScriptInTransaction, or runs direct SQL. Script assets are read
 * by SqlScriptReader through the static appContext, which the constructor fills from the first
 * helper built.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtil;

public class DbHelper extends SQLiteOpenHelper {

	private static String logTag = "DbHelper";
	/**
	 * Shared by every helper and set only while still null, so a later helper built with another
	 * context keeps reading assets through the first one.
	 */
	public static Context appContext;

	/** Database version. */
	protected static final int VERSION = 59;

	/**
	 * The path is passed as the database name with no cursor factory; SQLiteOpenHelper opens the
	 * file and calls onCreate or onUpgrade only on first use, not here.
	 */
	DbHelper(String path, Context context) {
		super(context, path, null, VERSION);
		Log.debug(logTag, "Created helper for " + path);
		if (appContext == null) {
			appContext = context;
		}
	}

	/**
	 * Android calls this only for a database still at version 0 and stores VERSION afterwards, so
	 * a new install never runs the upgrade steps. A statement that fails in either phase is logged
	 * and rethrown, which aborts creation.
	 */
	@Override public void onCreate(SQLiteDatabase db) {
	    executeSqlFile(db, "model.sql");

	    // Blank pieces are not filtered here because loadInitStatements already drops empty pieces
	    // and lone newlines, and has replaced every #UID# mark.
	    for (String command : SqlScriptReader.loadInitStatements(appContext)) {
	    	try {
	    		Log.debug(logTag, command);
	    		db.execSQL(command);
	    	} catch (RuntimeException e) {
	    		Log.errorWithThrowable(logTag, "Error running: " + command, e);
	    		throw e;
	    	}
	    }
	}

	/**
	 * Android runs this inside one transaction and stores the new version only if it returns, so
	 * an exception from any step rolls back all steps and the next open starts again from
	 * oldVersion. newVersion is only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.info(logTag, "Upgrade database from version " + oldVersion + " to " + newVersion);
		// Each case falls through to the next, so the step for oldVersion and every later one run
		// in this order, not the order the methods are declared in. For example, oldVersion 56
		// runs addSetItemNoteColumn, addOperatorCodeColumns and clearConfigurationPaths. A value
		// outside 1 to 58 reaches default and changes nothing.
		switch (oldVersion) {
		case 1:
			addFeeColumns(db);
		// Cases 2 and 3 add the same bil_invoice.note column; when both run, the second finds it
		// present and only logs a warning.
		case 2:
			addInvoiceNoteColumnAt2(db);
		case 3:
			addInvoiceNoteColumnAt3(db);
		case 4:
			addPriceCommissionColumns(db);
		case 5:
			applyUpgrade5To6(db);
		case 6:
			addCodeColumns(db);
		case 7:
			addDeliveryTimestampColumns(db);
		case 8:
			addPaymentTimestampColumns(db);
		case 9:
			applyUpgrade9To10(db);
		case 10:
			addDiscountFactorColumn(db);
		case 11:
			addActiveFlagColumns(db);
		case 12:
			addTaxFactorColumns(db);
		case 13:
			addPartnerEmailColumn(db);	
		case 14:
			addReturnAmountColumn(db);
		case 15:
			addExpiryDateColumn(db);
		case 16:		
			applyUpgrade16To17(db);
		case 17:
			applyUpgrade17To18(db);
		case 18:
			addSetItemTypeColumn(db);
		case 19:
			applyUpgrade19To20(db);
		case 20:
			applyUpgrade20To21(db);
		case 21:
			addPrinterTypeConfiguration(db);
		case 22:
			applyUpgrade22To23(db);
		case 23:
			applyUpgrade23To24(db);
		case 24:
			applyUpgrade24To25(db);
		case 25:
			applyUpgrade25To26(db);
		case 26:
			applyUpgrade26To27(db);
		case 27:
			addUserColumns(db);
		case 28:
			addUserPinColumn(db);
		case 29:
			applyUpgrade29To30(db);
		case 30:
			applyUpgradeDatatypes(db);
		case 31:
			applyUpgrade31To32(db);
		case 32:
			applyUpgrade32To33(db);
		case 33:
			applyUpgrade33To34(db);
		case 34:
			migrateMoveCopyUids(db);
		case 35:
			applyUpgrade35To36(db);
		case 36:
			addSubjectCountryIdColumn(db);
		case 37:
			applyUpgrade37To38(db);
		case 38:
			addSetItemSortColumn(db);
		case 39:
			clearSubjectCountries(db);
		case 40:
			applyUpgrade40To41(db);
		case 41:
			addMoveInsuranceColumns(db);
		case 42:
			applyUpgrade42To43(db);
		case 43:
			applyUpgrade43To44(db);
		case 44:
			addInvoiceLanguageColumn(db);	
        case 45:
            addFiskalLogColumns(db);
        case 46:
            addParagonNumberColumn(db);
        case 47:
            applyUpgrade47To48(db);
        case 48:
            applyUpgradeRsTables(db);
        case 49:
        	applyUpgrade49To50(db);
        case 50:
        	applyUpgrade50To51(db);
        case 51:
        	addFiscalNumberColumn(db);
        case 52:
        	addExchangePackageColumns(db);
		case 53:
			addGdprColumns(db);
        case 54:
			applyUpgrade54To55(db);
		case 55:
			addPartialQuantityColumn(db);
		case 56:
			addSetItemNoteColumn(db);
		case 57:
			addOperatorCodeColumns(db);
		case 58:
			clearConfigurationPaths(db);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces SQLiteOpenHelper's default, which throws on a downgrade: the newer schema is kept
	 * unchanged, the call is only logged, and Android then stores newVersion.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.info(logTag, "Downgrade database from version " + oldVersion + " to " + newVersion);
	}


	/**
	 * SQLite adds a NOT NULL column only with a non-null default, so existing products and invoice
	 * items read 0 here; the two invoice totals stay nullable.
	 */
	private void addFeeColumns (SQLiteDatabase db) {
		addColumnIfMissing(db, "am_product", "price_fee", "real not null default 0");
		addColumnIfMissing(db, "bil_invoice_item", "original_price_fee", "real not null default 0");
		addColumnIfMissing(db, "bil_invoice", "total_amount_fee", "real");
		addColumnIfMissing(db, "bil_invoice", "paid_amount", "real");
	}

	private void addInvoiceNoteColumnAt2(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice", "note", "varchar(1000)");
	}

	private void addInvoiceNoteColumnAt3(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice", "note", "varchar(1000)");
	}

	private void addPriceCommissionColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "am_product", "price_commission", "real");
		addColumnIfMissing(db, "bil_invoice_item", "original_price_commission", "real");
	}

	private void applyUpgrade5To6(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade5-6.sql");
	}

	private void addCodeColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "am_measure", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "bil_payment_type", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "crm_partner", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "am_product", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "am_product_category", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "bil_tax", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "bil_tax_group", "code", "VARCHAR(20)");
		addColumnIfMissing(db, "sec_user", "code", "VARCHAR(20)");
	}

	private void addDeliveryTimestampColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "ref_company_unit", "description", "VARCHAR(50)");
		addColumnIfMissing(db, "bil_invoice", "delivery_uts", "TIMESTAMP");
	}

	private void addPaymentTimestampColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice", "payment_uts", "TIMESTAMP");
		addColumnIfMissing(db, "bil_invoice", "order_number", "VARCHAR(30)");
		runScriptInTransaction(db, "upgrade8-9.sql");
	}
	
	private void applyUpgrade9To10(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade9-10.sql");
	}

	private void applyUpgrade16To17(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade16-17.sql");
	}
	private void applyUpgrade17To18(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade17-18.sql");
	}

	/**
	 * Each script runs in its own runScriptInTransaction call; migration_rename.sql starts only
	 * after upgrade19-20.sql finished without error.
	 */
	private void applyUpgrade19To20(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade19-20.sql");
		runScriptInTransaction(db, "migration_rename.sql");
	}

	private void applyUpgrade20To21(SQLiteDatabase db) {

		runScriptInTransaction(db, "upgrade20-21.sql");
	}

	/**
	 * Stores a printer_type setting with a fresh device_uid and an empty text value, then runs
	 * upgrade21-22.sql. insertRow swallows failures, so a rejected row does not stop the script
	 * from running.
	 */
	private void addPrinterTypeConfiguration(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		String uuid = FormatUtil.newUid();
		values.put("device_uid", uuid);
		values.put("name", "printer_type");
		values.put("configuration_group", "Printer");
		values.put("description", "Tip printera");
		values.put("text_value", "");
		insertRow(db, "tRA_ComConfiguration", values);

		runScriptInTransaction(db, "upgrade21-22.sql");
	}

	private void applyUpgrade22To23(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade22-23.sql");
	}

	private void applyUpgrade23To24(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade23-24.sql");
	}

	private void applyUpgrade24To25(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade24-25.sql");
	}

	private void applyUpgrade25To26(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade25-26.sql");
	}

	private void applyUpgrade26To27(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade26-27.sql");
	}

	private void addUserColumns(SQLiteDatabase db) {
		// SQLite table names ignore case, so tRA_SetUSer here and tRA_SetUser in later steps are
		// the same table.
		addColumnIfMissing(db, "tRA_SetUSer", "usersite_username", "varchar(50)");
		addColumnIfMissing(db, "tRA_SetUSer", "email", "varchar(320)");
		addColumnIfMissing(db, "tRA_SetUSer", "anUserId", "integer");

	}

	private void addUserPinColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetUSer", "pin", "varchar(128)");
	}

	private void applyUpgrade29To30(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade29-30.sql");
	}

	private void applyUpgradeDatatypes(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade-datatypes.sql");
	}

	private void applyUpgrade31To32(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade31-32.sql");
	}

	private void applyUpgrade32To33(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade32-33.sql");
	}

	private void applyUpgrade33To34(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade33-34.sql");
	}

	private void applyUpgrade35To36(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade35-36.sql");
	}

	/**
	 * Gives each tRA_MoveCopy row a new UUID in acMoveCopyUid, one update per row keyed by
	 * anMoveCopyId. Any error while reading or updating is only logged, so rows already updated
	 * keep their UUID and the step still adds the is_visible columns.
	 */
	private void migrateMoveCopyUids(SQLiteDatabase db) {
		Cursor cur = null;
		try {
			cur = db.rawQuery(
					"select anMoveCopyId from tRA_MoveCopy order by anMoveCopyId", null);
			// moveToFirst returns false on an empty table, so no update runs.
			for (boolean hasData = cur.moveToFirst(); hasData; hasData = cur.moveToNext()) {
				// The id is read as an int, widened to long and bound as text in the WHERE
				// argument.
				long moveCopyId = cur.getInt(0);
				ContentValues data = new ContentValues();
				data.put("acMoveCopyUid", FormatUtil.newUuid());
				db.update("tRA_MoveCopy", data, "anMoveCopyId=?", new String []{String.valueOf(moveCopyId)});
			}
		} catch (Exception e) {
			Log.errorWithThrowable(logTag, "error converting uid to uuids on tRA_MoveCopy", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		//add column "is_visible" to tRA_SetItem and tRA_SetItemCateg
		addColumnIfMissing(db, "tRA_SetItem", "is_visible", "varchar(1) default 'Y'");
		addColumnIfMissing(db, "tRA_SetItemCateg", "is_visible", "varchar(1) default 'Y'");
	}

	private void addSubjectCountryIdColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetSubj", "anCountryId", "integer");
	}

	private void applyUpgrade37To38(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade37-38.sql");
	}

	private void addSetItemSortColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetItem", "sort", "integer");
	}

	/**
	 * Clears every subject's country reference before deleting all countries, so no subject keeps
	 * an id of a deleted row; these two statements run without a transaction of their own.
	 */
	private void clearSubjectCountries(SQLiteDatabase db) {
		db.execSQL("UPDATE tRA_SetSubj SET anCountryId = NULL WHERE anCountryId IS NOT NULL");
		db.execSQL("DELETE FROM tRA_SetCountry");
	}

	private void applyUpgrade40To41(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade40-41.sql");
	}

	private void addMoveInsuranceColumns (SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_Move", "amount_without_insurance", "integer");
		addColumnIfMissing(db, "tRA_Move", "amount_without_insurance_with_tax", "integer");
		addColumnIfMissing(db, "tRA_Move", "payment_with_insurance_factor", "integer");
	}

	private void applyUpgrade42To43(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade42-43.sql");
	}

	private void addDiscountFactorColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice", "discount_factor", "REAL");
	}

	private void applyUpgrade43To44(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade43-44.sql");
	}

	private void addInvoiceLanguageColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_Move", "invoice_language", "varchar(10)");
	}

	/**
	 * Adds the uid column first because the loop below writes into it, then backfills a new UUID
	 * per tRA_LogFiskal row, then adds the request and response columns. Backfill errors are
	 * logged and swallowed, so those two columns are still added.
	 */
	private void addFiskalLogColumns(SQLiteDatabase db) {
		//nov stolpec v tabeli
		addColumnIfMissing(db, "tRA_LogFiskal", "fiskal_log_uid", "varchar(36)");
		//vsem zapisom nastavitev unikaten uuid
		Cursor cur = null;
		try {
			cur = db.rawQuery(
					"select fiskal_log_id from tRA_LogFiskal order by fiskal_log_id", null);
			for (boolean hasData = cur.moveToFirst(); hasData; hasData = cur.moveToNext()) {
				long fiscalLogId = cur.getInt(0);
				ContentValues data = new ContentValues();
				data.put("fiskal_log_uid", FormatUtil.newUuid());
				db.update("tRA_LogFiskal", data, "fiskal_log_id=?", new String[]{String.valueOf(fiscalLogId)});
			}
		} catch (Exception e) {
			Log.errorWithThrowable(logTag, "error creating new uuids on tRA_MoveCopy", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		//request response
		addColumnIfMissing(db, "tRA_LogFiskal", "request", "varchar(1000)");
		addColumnIfMissing(db, "tRA_LogFiskal", "response", "varchar(1000)");
	}
    //paragon_invoice_number v tRA_Move
    private void addParagonNumberColumn(SQLiteDatabase db) {
        addColumnIfMissing(db, "tRA_Move", "paragon_invoice_number", "varchar(100)");
    }
	/**
	 * Existing products and partners become active through the default 'Y', and the CHECK
	 * constraints refuse any later value other than 'Y' or 'N'. IF NOT EXISTS in createIndex lets
	 * a rerun keep the indexes already there.
	 */
	private void addActiveFlagColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "am_product", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' " +
				"CONSTRAINT ck_am_product8 CHECK (is_active IN ('Y','N'))");
		addColumnIfMissing(db, "crm_partner", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' " +
				"CONSTRAINT ck_crm_partner2 CHECK (is_active IN ('Y','N'))");
		createIndex(db, "am_product", "ix_am_product4", "is_active");
		createIndex(db, "crm_partner", "ix_crm_partner2", "is_active");
	}

	private void addTaxFactorColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice_item", "tax_factor", "VARCHAR(30)");
		addColumnIfMissing(db, "bil_invoice_item", "measure_ref", "VARCHAR(30)");
		runScriptInTransaction(db, "upgrade12-13.sql");
	}

	private void applyUpgrade47To48(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade47-48.sql");
	}
	private void applyUpgradeRsTables(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgradeRStables.sql");
	}

	private void applyUpgrade49To50(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade49to50.sql");
	}

	private void applyUpgrade50To51(SQLiteDatabase db) {
		runScriptInTransaction(db, "upgrade50-51.sql");
	}

	private void addFiscalNumberColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetSubj", "fiscal_number", "varchar(20)");
		runScriptInTransaction(db, "upgrade51-52.sql");
	}

	private void addExchangePackageColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_ExchangePackage", "document_ref", "varchar(50)");
		addColumnIfMissing(db, "tRA_ExchangePackage", "document_num", "integer");
		runScriptInTransaction(db, "upgrade52-53.sql");
	}

	/**
	 * Defaults give existing users is_gdpr 'Y' and existing subjects right_to_forget 'N'; each
	 * CHECK allows only 'Y' or 'N'. The leading space in the parameters only doubles a space in
	 * the ALTER statement.
	 */
	private void addGdprColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetUser", "is_gdpr", " varchar(1) not null default 'Y' constraint ck_tRA_SetUser2 " +
				"check (is_gdpr in ('Y','N'))");
		addColumnIfMissing(db, "tRA_SetSubj", "right_to_forget", " varchar(1) not null default 'N' constraint ck_tRA_SetSubj7 " +
				"check (right_to_forget in ('Y','N'))");
		runScriptInTransaction(db, "upgrade53-54.sql");
	}

	private void applyUpgrade54To55(SQLiteDatabase db) { runScriptInTransaction(db, "upgrade54-55.sql"); }

	private void addPartialQuantityColumn(SQLiteDatabase db) {
		// Existing table items get a partial quantity of 0.
		addColumnIfMissing(db, "tRA_TableItem", "partial_quantity", "integer not null default 0");
	}

	private void addReturnAmountColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "bil_invoice_payment_type", "return_amount", "REAL");
	}

	private void addExpiryDateColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "ref_pos_device", "expiry_date", "VARCHAR(19)");
	}

	private void addSetItemNoteColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetItem", "note", "varchar(512)");
	}

	private void addOperatorCodeColumns(SQLiteDatabase db) {
		addColumnIfMissing(db, "tRA_SetUser", "operator_code", "varchar(10)");
		addColumnIfMissing(db, "tRA_SetCountry", "acCountryCode2", "varchar(3)");
		runScriptInTransaction(db, "upgrade57-58.sql");
	}

	/**
	 * Sets the two save-path settings to NULL, matching rows by name; other settings are
	 * untouched, and a missing row makes its statement change nothing.
	 */
	private void clearConfigurationPaths(SQLiteDatabase db) {
		db.execSQL("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'printer_save_path'");
		db.execSQL("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'fiskal_log_save_path'");
	}


	private void addPartnerEmailColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "crm_partner", "email", "VARCHAR(100)");
	}

	private void addSetItemTypeColumn(SQLiteDatabase db) {
		addColumnIfMissing(db, "am_product", "setItemType_id", "INTEGER");
	}

	/**
	 * Runs the script's statements in order with no transaction of its own; pieces that are blank
	 * after trimming, or a lone ';', are skipped. The first failure is logged with its statement
	 * and rethrown, so later statements never run. Newlines are flattened only in the log line.
	 */
	private void executeSqlFile(SQLiteDatabase db, String fileName) {
		for (String stat : SqlScriptReader.loadScriptStatements(appContext, fileName)) {
			try {
				if (!TextUtils.isEmpty(stat.trim()) && !";".equals(stat)) {
					Log.debug(logTag, stat.replace('\n', ' '));
		    		db.execSQL(stat);
				}
	    	} catch (RuntimeException e) {
	    		Log.errorWithThrowable(logTag, "Error running: " + stat, e);
	    		throw e;
	    	}
		}
	}
	/**
	 * setTransactionSuccessful is reached only if every statement ran, so the endTransaction in
	 * finally keeps the whole script or rolls all of it back. Exceptions are rethrown as
	 * RuntimeException, so onUpgrade stops at the first failing script.
	 */
	private void runScriptInTransaction(SQLiteDatabase db, String fileName) {
		db.beginTransaction();
		try {
			executeSqlFile(db, fileName);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException(e);

		} finally {
			db.endTransaction();

		}
	}

	private void createIndex(SQLiteDatabase db, String table, String index, String column) {
		// For example, am_product, ix_am_product4 and is_active give CREATE INDEX IF NOT EXISTS
		// ix_am_product4 ON am_product (is_active); an index of that name that already exists is
		// left as it is, even on another column.
		String stat = "CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + column + ")";
		Log.debug(logTag, stat);
		db.execSQL(stat);
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on most SQL errors, and the result is
	 * not checked; anything that is thrown is logged at debug level and swallowed, so the caller
	 * always goes on.
	 */
	private void insertRow(SQLiteDatabase db, String tableName, ContentValues values) {
		try {
			db.insert(tableName, null, values);
		} catch (Exception e) {
			Log.debug(logTag, "insert to " + tableName + " failed. Values " + values.toString());
		}
	}

	/**
	 * Probes the column with a query that returns no rows because of WHERE 1=0; SQLite only
	 * compiles it when the column exists, so rawQuery throws for a missing column and the catch
	 * adds it. Any other probe failure, such as a missing table, also leads to the ALTER, which
	 * then throws. For example, bil_invoice, note and varchar(1000) give ALTER TABLE bil_invoice
	 * ADD COLUMN note varchar(1000).
	 */
	public void addColumnIfMissing(SQLiteDatabase db, String table, String columnName, String columnParameters) {
		try {
			db.rawQuery("SELECT " + columnName + " FROM " + table + " WHERE 1=0", null).close();
			Log.warn(logTag, "Column " + table + "." + columnName + " already exists");
		} catch (Exception e) {
			String sql = "ALTER TABLE " + table + " ADD COLUMN " + columnName + " " + columnParameters;
			Log.debug(logTag, sql);
			db.execSQL(sql);
		}
	}
}
