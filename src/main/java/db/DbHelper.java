/*
 * Creates and migrates the app's SQLite database from SQL scripts in the assets and from column
 * additions made in code. On an empty database SQLiteOpenHelper calls onCreate, which runs
 * model.sql and then the init commands. On an older stored version it calls onUpgrade, which runs
 * every migration step from that version up to 59 by falling through a switch. Script steps go
 * through runTransactionalScript and runScript, which read statements with SqlScriptReader using
 * the static appContext. Column steps go through addColumnIfMissing, so rerunning one does not
 * fail on a column that is already there.
 */
package db;

import eu.ralsaren.pantheonra.util.Format;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper
{
	private static String TAG = "DbHelper";
	/**
	 * Static and shared by all helpers. The first helper constructed sets it, and runScript and
	 * onCreate need it to open asset scripts. Because the constructor fills it when it is null, it
	 * is set before SQLiteOpenHelper can call onCreate or onUpgrade.
	 */
	public static Context appContext;
	
	DbHelper(String dbName, Context context)
	{
		// Schema version 59 is the version reached after the last case (58) in onUpgrade. Raising
		// this number needs a matching new case there, or the stored version moves on without any
		// migration.
		super(context, dbName, null, 59);
		
		Log.debug( TAG, "Created helper for " + dbName );

		// Only the first context is kept. A later helper built with another context does not
		// replace it.
		if( appContext == null )
		{
			appContext = context;
		}
	}

    private void addPartnerEmailColumn( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "crm_partner", "email", "VARCHAR(100)" );
	}

	private void runUpgrade24To25( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade24-25.sql" );
	}

	private void runUpgrade25To26( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade25-26.sql" );
	}

	private void runUpgrade26To27( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade26-27.sql" );
	}

	private void addSetUserColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetUSer", "usersite_username", "varchar(50)" );
		addColumnIfMissing( db, "tRA_SetUSer", "email", "varchar(320)" );
		addColumnIfMissing( db, "tRA_SetUSer", "anUserId", "integer" );
	}

	private void addInvoicePaymentReturnAmount( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice_payment_type", "return_amount", "REAL" );
	}

	private void addSetUserPin( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetUSer", "pin", "varchar(128)" );
	}

	private void runUpgrade29To30( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade29-30.sql" );
	}

	private void addInvoiceNote( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice", "note", "varchar(1000)" );
	}

	private void runUpgradeDatatypes( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade-datatypes.sql" );
	}

	private void runUpgrade31To32( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade31-32.sql" );
	}

	private void runUpgrade32To33( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade32-33.sql" );
	}

	private void runUpgrade33To34( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade33-34.sql" );
	}

	/**
	 * Writes a fresh value from Format.getNewUUid into acMoveCopyUid of every tRA_MoveCopy row,
	 * with one update per row keyed by anMoveCopyId. It then adds is_visible, defaulting to 'Y',
	 * to tRA_SetItem and tRA_SetItemCateg.
	 */
	private void generateMoveCopyUuids( SQLiteDatabase db )
	{
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery( "select anMoveCopyId from tRA_MoveCopy order by anMoveCopyId", null );
			boolean hasRow = cursor.moveToFirst();
			while( hasRow )
			{
				long id = cursor.getInt( 0 );
				ContentValues values = new ContentValues();
			 	values.put( "acMoveCopyUid", Format.getNewUUid() );
			 	db.update( "tRA_MoveCopy", values, "anMoveCopyId=?", new String[]{ String.valueOf( id ) } );

				hasRow = cursor.moveToNext();
			}
		}
		catch( Exception e )
		{
			Log.errorWithThrowable( TAG, "error converting uid to uuids on tRA_MoveCopy", e );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}
		addColumnIfMissing( db, "tRA_SetItem", "is_visible", "varchar(1) default 'Y'" );
		addColumnIfMissing( db, "tRA_SetItemCateg", "is_visible", "varchar(1) default 'Y'" );
	}

	private void runUpgrade35To36( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade35-36.sql" );
	}

	private void addSetSubjCountryId( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetSubj", "anCountryId", "integer" );
	}

	private void addPosDeviceExpiryDate( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "ref_pos_device", "expiry_date", "VARCHAR(19)" );
	}

	private void runUpgrade37To38( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade37-38.sql" );
	}

	private void runUpgrade16To17( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade16-17.sql" );
	}

	private void addSetItemSort( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetItem", "sort", "integer" );
	}

	private void clearSetSubjCountries( SQLiteDatabase db )
	{
		db.execSQL( "UPDATE tRA_SetSubj SET anCountryId = NULL WHERE anCountryId IS NOT NULL" );
		db.execSQL( "DELETE FROM tRA_SetCountry" );
	}

	private void addInvoiceNoteLegacy( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice", "note", "varchar(1000)" );
	}

	private void runUpgrade17To18( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade17-18.sql" );
	}

	private void runUpgrade40To41( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade40-41.sql" );
	}

	private void addMoveInsuranceColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_Move", "amount_without_insurance", "integer" );
		addColumnIfMissing( db, "tRA_Move", "amount_without_insurance_with_tax", "integer" );
		addColumnIfMissing( db, "tRA_Move", "payment_with_insurance_factor", "integer" );
	}

	private void addProductSetItemType( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "am_product", "setItemType_id", "INTEGER" );
	}

	private void runUpgrade42To43( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade42-43.sql" );
	}

	private void runUpgrade43To44( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade43-44.sql" );
	}

	private void addMoveInvoiceLanguage( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_Move", "invoice_language", "varchar(10)" );
	}

	private void runUpgrade19To20( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade19-20.sql" );
		runTransactionalScript( db, "migration_rename.sql" );
	}

	/**
	 * Adds fiskal_log_uid before the loop because every update in the loop writes to that column.
	 * It then fills the column with one new value per row and adds the request and response
	 * columns.
	 */
	private void generateFiskalLogUuids( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_LogFiskal", "fiskal_log_uid", "varchar(36)" );

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery( "select fiskal_log_id from tRA_LogFiskal order by fiskal_log_id", null );
			boolean hasRow = cursor.moveToFirst();
			while( hasRow )
			{
				long id = cursor.getInt( 0 );

				ContentValues values = new ContentValues();
			 	values.put( "fiskal_log_uid", Format.getNewUUid() );
			 	db.update( "tRA_LogFiskal", values, "fiskal_log_id=?", new String[]{ String.valueOf( id ) } );

				hasRow = cursor.moveToNext();
			}
		}
		catch( Exception e )
		{
			Log.errorWithThrowable( TAG, "error creating new uuids on tRA_MoveCopy", e );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}
		addColumnIfMissing( db, "tRA_LogFiskal", "request", "varchar(1000)" );
		addColumnIfMissing( db, "tRA_LogFiskal", "response", "varchar(1000)" );
	}

	private void addMoveParagonNumber( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_Move", "paragon_invoice_number", "varchar(100)" );
	}

	private void runUpgrade47To48( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade47-48.sql" );
	}

	private void runUpgradeRsTables( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgradeRStables.sql" );
	}

	/**
	 * Because of IF NOT EXISTS, rerunning the step does nothing if the index already exists. The
	 * names are concatenated into the SQL unquoted, so they must be plain identifiers.
	 */
	private void createIndex(SQLiteDatabase db, String table, String indexName, String columnName )
	{
		String sql = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columnName + ")";
		Log.debug( TAG, sql );
		db.execSQL( sql );
	}

	private void addPriceFeeColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "am_product", "price_fee", "real not null default 0" );
		addColumnIfMissing( db, "bil_invoice_item", "original_price_fee", "real not null default 0" );
		addColumnIfMissing( db, "bil_invoice", "total_amount_fee", "real" );
		addColumnIfMissing( db, "bil_invoice", "paid_amount", "real" );
	}

	private void runUpgrade49To50( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade49to50.sql" );
	}

	/**
	 * Runs every statement of one asset script in order, without opening its own transaction.
	 * runTransactionalScript supplies the transaction.
	 */
	private void runScript( SQLiteDatabase db, String filename )
	{
		// If the asset can't be read readScript throws.
		ArrayList<String> initCommands = SqlScriptReader.readScript( appContext, filename );
		for( String command : initCommands )
		{
			try
			{
				// readScript returns raw pieces, and these can be only whitespace. Those pieces,
				// and a piece that is exactly ";", are skipped instead of being passed to execSQL.
				if( !TextUtils.isEmpty( command.trim() ) && !";".equals( command ) )
				{
					Log.debug( TAG, command.replace( '\n', ' ' ) );
					db.execSQL( command );
				}
			}
			catch( RuntimeException e )
			{
				Log.errorWithThrowable( TAG, "Error running: " + command, e );
				throw e;
			}
		}
	}

	private void addCommissionColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "am_product", "price_commission", "real" );
		addColumnIfMissing( db, "bil_invoice_item", "original_price_commission", "real" );
	}

	private void runUpgrade50To51( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade50-51.sql" );
	}

	private void addSubjFiscalNumber( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetSubj", "fiscal_number", "varchar(20)" );
		runTransactionalScript( db, "upgrade51-52.sql" );
	}

	private void insertSafely( SQLiteDatabase db, String table, ContentValues contentValues )
	{
		try
		{
			// SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
			// and that return value is not checked. Only exceptions that are thrown reach the
			// debug log, and in either case the upgrade continues.
			db.insert( table, null, contentValues );
		}
		catch( Exception e )
		{
			Log.debug( TAG, "insert to " + table + " failed. Values " + contentValues.toString() );
		}
	}

	private void addExchangePackageColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_ExchangePackage", "document_ref", "varchar(50)" );
		addColumnIfMissing( db, "tRA_ExchangePackage", "document_num", "integer" );
		runTransactionalScript( db, "upgrade52-53.sql" );
	}

	private void runUpgrade20To21( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade20-21.sql" );
	}

	private void addGdprColumns( SQLiteDatabase db )
	{
		// SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given. The
		// default also fills the new column in existing rows, 'Y' here and 'N' for
		// right_to_forget.
		addColumnIfMissing( db, "tRA_SetUser", "is_gdpr",
				" varchar(1) not null default 'Y' constraint ck_tRA_SetUser2 check (is_gdpr in ('Y','N'))" );
		addColumnIfMissing( db, "tRA_SetSubj", "right_to_forget",
				" varchar(1) not null default 'N' constraint ck_tRA_SetSubj7 check (right_to_forget in ('Y','N'))" );
		runTransactionalScript( db, "upgrade53-54.sql" );
	}

	private void runUpgrade54To55( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade54-55.sql" );
	}

	private void addInvoiceDiscountFactor( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice", "discount_factor", "REAL" );
	}

	private void addTableItemPartialQuantity( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_TableItem", "partial_quantity", "integer not null default 0" );
	}

	private void addSetItemNote( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetItem", "note", "varchar(512)" );
	}

	/**
	 * Inserts a printer_type configuration row with an empty text_value and a new device_uid, then
	 * runs upgrade21-22.sql in its own transaction.
	 */
	private void addPrinterConfiguration( SQLiteDatabase db )
	{
		ContentValues values = new ContentValues();
		values.put( "device_uid", Format.getNewUid() );
		values.put( "name", "printer_type" );
		values.put( "configuration_group", "Printer" );
		values.put( "description", "Tip printera" );
		values.put( "text_value", "" );
		insertSafely( db, "tRA_ComConfiguration", values );
		runTransactionalScript( db, "upgrade21-22.sql" );
	}

	private void addUserOperatorCode( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "tRA_SetUser", "operator_code", "varchar(10)" );
		addColumnIfMissing( db, "tRA_SetCountry", "acCountryCode2", "varchar(3)" );
		runTransactionalScript( db, "upgrade57-58.sql" );
	}

	/**
	 * Sets the two stored save paths back to null in tRA_ComConfiguration.
	 */
	private void clearSavePaths( SQLiteDatabase db )
	{
		db.execSQL( "UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'printer_save_path'" );
		db.execSQL( "UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'fiskal_log_save_path'" );
	}

	private void runUpgrade5To6( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade5-6.sql" );
	}

	private void addActiveFlags( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "am_product", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_am_product8 CHECK (is_active IN ('Y','N'))" );
		addColumnIfMissing( db, "crm_partner", "is_active", "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_crm_partner2 CHECK (is_active IN ('Y','N'))" );
		// The index names are fixed, and IF NOT EXISTS inside createIndex keeps a repeated run
		// from failing.
		createIndex( db, "am_product", "ix_am_product4", "is_active" );
		createIndex( db, "crm_partner", "ix_crm_partner2", "is_active" );
	}

	private void runUpgrade22To23( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade22-23.sql" );
	}

	private void addCodeColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "am_measure", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "bil_payment_type", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "crm_partner", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "am_product", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "am_product_category", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "bil_tax", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "bil_tax_group", "code", "VARCHAR(20)" );
		addColumnIfMissing( db, "sec_user", "code", "VARCHAR(20)" );
	}

	private void addUnitDescriptionAndDelivery( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "ref_company_unit", "description", "VARCHAR(50)" );
		addColumnIfMissing( db, "bil_invoice", "delivery_uts", "TIMESTAMP" );
	}

	private void addPaymentUtsColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice", "payment_uts", "TIMESTAMP" );
		addColumnIfMissing( db, "bil_invoice", "order_number", "VARCHAR(30)" );
		runTransactionalScript( db, "upgrade8-9.sql" );
	}

	private void runUpgrade9To10( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade9-10.sql" );
	}

	/**
	 * Wraps one asset script in a transaction, so its statements take effect together or not at
	 * all.
	 */
	private void runTransactionalScript( SQLiteDatabase db, String scriptFilename )
	{
		db.beginTransaction();
		try
		{
			runScript( db, scriptFilename );
			// This line is reached only if every statement ran. endTransaction then commits; after
			// any exception it rolls back instead.
			db.setTransactionSuccessful();
		}
		catch( Exception e )
		{
			// Wraps any failure in a RuntimeException so it leaves onUpgrade. SQLiteOpenHelper
			// then rolls back its own transaction around the upgrade, and the stored version stays
			// unchanged.
			throw new RuntimeException( e );
		}
		finally
		{
			db.endTransaction();
		}
	}

	private void runUpgrade23To24( SQLiteDatabase db )
	{
		runTransactionalScript( db, "upgrade23-24.sql" );
	}

	private void addTaxColumns( SQLiteDatabase db )
	{
		addColumnIfMissing( db, "bil_invoice_item", "tax_factor", "VARCHAR(30)" );
		addColumnIfMissing( db, "bil_invoice_item", "measure_ref", "VARCHAR(30)" );
		runTransactionalScript( db, "upgrade12-13.sql" );
	}

	/**
	 * Probes for the column by querying it, and adds it only when the probe throws. For example,
	 * ("bil_invoice", "note", "varchar(1000)") on a table without that column runs "ALTER TABLE
	 * bil_invoice ADD COLUMN note varchar(1000)".
	 */
	public void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnParams) {
		// WHERE 1=0 returns no rows, but preparing the query still fails when the column or the
		// table is absent. The cursor is closed at once.
		try { db.rawQuery("SELECT " + columnName + " FROM " + tableName + " WHERE 1=0", null).close();
			Log.warn(TAG, "Column " + tableName + "." + columnName + " already exists");
		} catch(Exception e) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnParams;
			Log.debug(TAG, sql);
			db.execSQL(sql);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs model.sql through runScript, then executes each command from init.sql one by one.
		// Any failure is logged and rethrown, which aborts creation.
		runScript( db, "model.sql" );
		ArrayList<String> initCommands = SqlScriptReader.readInitScript( appContext );
		for( String command : initCommands )
		{
			try
			{
				Log.debug( TAG, command );
				db.execSQL( command );
			}
			catch( RuntimeException e )
			{
				Log.errorWithThrowable( TAG, "Error running: " + command, e );
				throw e;
			}
		}
	}

	/**
	 * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Here it
	 * only logs, so a database with a higher version opens with its schema untouched.
	 */
	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		Log.info( TAG, "Downgrade database from version " + oldVersion + " to "  + newVersion );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		Log.info( TAG, "Upgrade database from version " + oldVersion + " to "  + newVersion );
		// each step falls through to the following ones
		switch (oldVersion)
		{
			case 1: addPriceFeeColumns( db );
			case 2: addInvoiceNote( db );
			// This adds the same column as case 2. A database coming from version 2 therefore gets
			// only a logged warning here, while one starting at 3 gets the column from this step.
			case 3: addInvoiceNoteLegacy( db );
			case 4: addCommissionColumns( db );
			case 5: runUpgrade5To6( db );
			case 6: addCodeColumns( db );
			case 7: addUnitDescriptionAndDelivery( db );
			case 8: addPaymentUtsColumns( db );
			case 9: runUpgrade9To10( db );
			case 10: addInvoiceDiscountFactor( db );
			case 11: addActiveFlags( db );
			case 12: addTaxColumns( db );
			case 13: addPartnerEmailColumn( db );
			case 14: addInvoicePaymentReturnAmount( db );
			case 15: addPosDeviceExpiryDate( db );
			case 16: runUpgrade16To17( db );
			case 17: runUpgrade17To18( db );
			case 18: addProductSetItemType( db );
			// Runs two scripts, each in its own transaction. The second runs only if the first
			// succeeded.
			case 19: runUpgrade19To20( db );
			case 20: runUpgrade20To21( db );
			case 21: addPrinterConfiguration( db );
			case 22: runUpgrade22To23( db );
			case 23: runUpgrade23To24( db );
			case 24: runUpgrade24To25( db );
			case 25: runUpgrade25To26( db );
			case 26: runUpgrade26To27( db );
			case 27: addSetUserColumns( db );
			case 28: addSetUserPin( db );
			case 29: runUpgrade29To30( db );
			case 30: runUpgradeDatatypes( db );
			case 31: runUpgrade31To32( db );
			case 32: runUpgrade32To33( db );
			case 33: runUpgrade33To34( db );
			case 34: generateMoveCopyUuids( db );
			case 35: runUpgrade35To36( db );
			case 36: addSetSubjCountryId( db );
			case 37: runUpgrade37To38( db );
			case 38: addSetItemSort( db );
			case 39: clearSetSubjCountries( db );
			case 40: runUpgrade40To41( db );
			case 41: addMoveInsuranceColumns( db );
			case 42: runUpgrade42To43( db );
			case 43: runUpgrade43To44( db );
			case 44: addMoveInvoiceLanguage( db );
			case 45: generateFiskalLogUuids( db );
			case 46: addMoveParagonNumber( db );
			case 47: runUpgrade47To48( db );
			case 48: runUpgradeRsTables( db );
			case 49: runUpgrade49To50( db );
			case 50: runUpgrade50To51( db );
			case 51: addSubjFiscalNumber( db );
			case 52: addExchangePackageColumns( db );
			case 53: addGdprColumns( db );
			case 54: runUpgrade54To55( db );
			case 55: addTableItemPartialQuantity( db );
			case 56: addSetItemNote( db );
			case 57: addUserOperatorCode( db );
			// This is the last step. A new migration goes after it as case 59, with the version
			// passed to super raised to 60.
			case 58: clearSavePaths( db );
		}

	}
	
}
