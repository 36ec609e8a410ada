/*
 * Reads typed values from the current row of a Cursor by column name, turning SQL NULL into either
 * null or a fixed default depending on the method, and empties whole tables through the shared
 * DbSession database. Money columns are stored as text holding a scaled amount and are divided by
 * the billing rounding policy's precision when read.
 */
package db;

import app.money.BillingFactory;
import app.money.Money;

import eu.ralsaren.pantheonra.util.Format;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class CursorValues {
    /**
     * Runs on the singleton session's database; the where clause "1" matches every row, so the
     * whole table is emptied.
     */
    public static long deleteAllRows(String tableName) {
	SQLiteDatabase db = DbSession.getSession().openDatabase();
	return db.delete(tableName, "1", null); //vracia pocet zmazanych riadkov
    }

    /**
     * Parses the column text into Money and divides it by the precision from a newly created
     * rounding policy; SQL NULL gives null, unlike readEntity.
     */
    public static Money readEntityOrNull(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return null;
        }

        return new Money(cursor.getString(columnIndex))
                .dividePrecision(
                        BillingFactory.createRoundingPolicy().getAmount());
    }

    /**
     * Same conversion as readEntityOrNull, but SQL NULL gives Money.ZERO instead of null.
     */
    public static Money readEntity(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return Money.ZERO;
        }
        return new Money(cursor.getString(columnIndex))
                .dividePrecision(
                        BillingFactory.createRoundingPolicy().getAmount());
    }

    /**
     * SQL NULL counts as false; any other value is read as text and interpreted by
     * Format.sqlBoolean.
     */
    public static boolean readBoolean(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return !cursor.isNull(columnIndex) ? Format.sqlBoolean(cursor.getString(columnIndex)) : false;
    }

    public static Date readDate(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return null;
        }

        return Format.sqlDate(cursor.getString(columnIndex));
    }

    public static Double readDoubleOrNull(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return null;
        }

        return cursor.getDouble(columnIndex);
    }

    /**
     * NULL reads as 0 here, while readDoubleOrNull returns null, so only the OrNull variant keeps
     * "absent" apart from a stored zero.
     */
    public static double readDouble(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return 0;
        }

        return cursor.getDouble(columnIndex);
    }

    /**
     * NULL is checked first because the primitive getter has no way to express it; a boxed null is
     * returned instead.
     */
    public static Integer readIntOrNull(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return null;
        }

        return cursor.getInt(columnIndex);
    }

    public static Long readLongOrNull(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(cursor.isNull(columnIndex)) {
            return null;
        }

        return cursor.getLong(columnIndex);
    }

    /**
     * The first character of the column text; NULL gives null.
     */
    public static Character readCharacter(Cursor cursor, String columnName) {
        String text = cursor.getString(cursor.getColumnIndex(columnName));
        return text != null ? text.charAt(0) : null;
    }

    public static String readString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }
}
