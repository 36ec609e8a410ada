/*
 * Static helpers that read one column of the cursor's current row by name. Depending on the
 * helper, SQL NULL maps to null, false, zero or Money.ZERO. One extra helper empties a whole
 * table.
 */
package app.db;

import android.database.Cursor;

import app.money.BillingFactory;
import app.money.Money;
import db.DbSession;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;

public class CursorReader
{
	public static String getString(Cursor cursor, String columnName)
	{
		// getColumnIndex returns -1 for an unknown column, so every helper here needs the column
		// to be in the query's projection.
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	public static long deleteAll(String table)
	{
		// The where clause "1" matches every row, so delete removes them all and returns the
		// number of rows removed.
		return DbSession.getSession().openDatabase().delete(table, "1", null);
	}

	public static Date getDate(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return null;
		return Format.sqlDate(cursor.getString(i));
	}

	public static boolean getBoolean(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		// A NULL column reads as false; any other value is the stored string parsed by
		// Format.sqlBoolean.
		return !cursor.isNull(i) && Format.sqlBoolean(cursor.getString(i));
	}

	public static Double getDouble(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return null;
		else
			return Double.valueOf(cursor.getDouble(i));
	}

	public static double getDoubleOrDef(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return 0;
		else
			return cursor.getDouble(i);
	}

	public static Integer getInteger(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return null;
		else
			return Integer.valueOf(cursor.getInt(i));
	}

	/**
	 * Amounts are stored as text and scaled back by dividePrecision using the current rounding
	 * policy's amount. NULL yields Money.ZERO, while getAmountOrNull returns null.
	 */
	public static Money getAmount(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return Money.ZERO;
		else
			return new Money(cursor.getString(i)).dividePrecision(BillingFactory.createRoundingPolicy().getAmount());
	}

	public static Money getAmountOrNull(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return null;
		else
			return new Money(cursor.getString(i)).dividePrecision(BillingFactory.createRoundingPolicy().getAmount());
	}

	public static Long getLong(Cursor cursor, String columnName)
	{
		int i = cursor.getColumnIndex(columnName);
		if (cursor.isNull(i))
			return null;
		else
			return Long.valueOf(cursor.getLong(i));
	}
}
