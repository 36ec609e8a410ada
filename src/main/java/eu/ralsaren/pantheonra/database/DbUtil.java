/*
 * Static helpers that read one named column from a cursor's current row and turn SQL NULL into
 * null or a fixed default, so callers need not test for it. The cursor must already be positioned
 * on a row. Decimal amounts are stored as scaled values and divided by the divisor from the
 * billing configuration. longSql and deleteTable run directly on the connection held by DbSession.
 */
package eu.ralsaren.pantheonra.database;

import android.database.Cursor;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;

/**
 * Class for getting data from records. Removes need to check for null values.
 */
public class DbUtil {

    public static String getString(Cursor c, String columnName) {
        // No NULL check is needed because Cursor.getString returns null for a NULL value.
        return c.getString(c.getColumnIndex(columnName));
    }

    public static Character getCharacter(Cursor c, String columnName) {
        // Only the first character is kept; an empty string makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        String result = c.getString(c.getColumnIndex(columnName));
        if (result != null) {
            return result.charAt(0);
        } else {
            return null;
        }
    }

    public static Date getDate(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return null;
        } else {
            return Format.sqlDate(c.getString(columnIndex));
        }
    }

    public static Double getDouble(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return null;
        } else {
            return c.getDouble(columnIndex);
        }
    }

    public static double getDouble0(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            // NULL reads as 0, the same as a stored zero, so callers cannot tell the two apart.
            return 0d;
        } else {
            return c.getDouble(columnIndex);
        }
    }

    public static boolean getBoolean(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        // Non-NULL text is interpreted by Format.sqlBoolean; NULL gives false.
        if (c.isNull(columnIndex)) {
            return false;
        } else {
            return Format.sqlBoolean(c.getString(columnIndex));
        }
    }

    public static Long getLong(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return null;
        } else {
            return c.getLong(columnIndex);
        }
    }

    public static Integer getInteger(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return null;
        } else {
            return c.getInt(columnIndex);
        }
    }

    public static Long longSql(String sql_str) {
        Long retval = null;
        String[] args = new String[]{};
        DbSession dbSession = DbSession.getSession();
        // The query takes no bind arguments and must name its result column "value"; no rows or a
        // NULL value give null.
        Cursor c = dbSession.soloDb().rawQuery(sql_str, args);
        boolean hasRows = c.moveToFirst();
        if (hasRows) {
            retval = DbUtil.getLong(c, "value");
        }
        c.close();
        return retval;
    }

    public static BDecimal getBDecimal0(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return BDecimal.ZERO;
        } else {
            // The column is read as text and divided by the configured divisor; NULL yields
            // BDecimal.ZERO rather than null, unlike getBDecimal.
            return new BDecimal(c.getString(columnIndex)).divP(BillingFactory.getBDecimalConfig().getDivisor());
        }
    }

    public static BDecimal getBDecimal(Cursor c, String columnName) {
        int columnIndex = c.getColumnIndex(columnName);
        if (c.isNull(columnIndex)) {
            return null;
        } else {
            return new BDecimal(c.getString(columnIndex)).divP(BillingFactory.getBDecimalConfig().getDivisor());
        }
    }

    public static long deleteTable(String tableName) {
        DbSession dbSession = DbSession.getSession();
        // A where clause of "1" matches every row, so delete returns the number of rows removed.
        return dbSession.soloDb().delete(tableName, "1", null);
    }

}
