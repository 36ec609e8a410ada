/*
 * Builds and runs small SQL lookups on the shared DbSession database: LIKE search clauses and
 * their parameters, lookups and generators for prefixed item codes, and single-value queries that
 * read the first column of the first row. Each query method closes its cursor in a finally block
 * and returns null or a default when no row or a NULL value comes back.
 */
package db;

import eu.ralsaren.pantheonra.util.Format;

import app.money.BillingFactory;
import app.money.Money;

import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Locale;

public class DbQuery {

    /**
     * Turns each space-separated word into a %word% pattern, e.g. "red box" gives ["%red%",
     * "%box%"]; null or empty input gives null, and two adjacent spaces yield a "%%" pattern.
     */
    public static String[] splitToLikePatterns(String value) {
        String[] criteria = null;
        if (value != null && !value.isEmpty()) {
            criteria = value.split(" ");
            for (int i = 0; i < criteria.length; i++) {
                criteria[i] = "%" + criteria[i] + "%";
            }
        }
        return criteria;
    }

    /**
     * For prefix '/' the code is compared with acSetOfItem as given; for any other prefix it is
     * rewritten to start with that prefix. No row or a NULL value gives 1.
     */
    public static Long findLongByCode(String tableName, String column, String code, char prefix) {
        // A null, empty, single-space or longer-than-6 code is replaced by "00001".
        code = (code == null || code.isEmpty() || code.equals(" ") || code.length() > 6) ? "00001" : code;
        String query;
        if (prefix == '/') query = "SELECT " + column + " FROM " + tableName + " WHERE acSetOfItem = ? ORDER BY acSetOfItem DESC LIMIT 1";
        else{
            // A five-character code gets the prefix in front, any other has its first character
            // replaced: with prefix 'B', "00042" and "A00042" both become "B00042", and "42"
            // becomes "B2".
            code = (prefix + (code.length() == 5 ? code : code.substring(1)));
            query = "SELECT " + column + " FROM " + tableName + " WHERE code = ? ORDER BY CODE DESC LIMIT 1";}

        Cursor cursor = DbSession.getDatabase().rawQuery(query, new String[]{code});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return CursorValues.readLongOrNull(cursor, column);
            }
        } finally {
            cursor.close();
        }
        return Format.parseLong("1");
    }

    /**
     * Takes the highest code made of the prefix and digits only, and returns the prefix plus its
     * number + 1, padded to five digits. Last "A00041" gives "A00042", last "A09999" gives "A10000";
     * no match gives "A00001". Longer codes sort first, so the text order stays numeric past
     * five digits.
     */
    public static String nextCode(String table, Character prefix, char defaultPrefix) {
        int nextNumber = 0;
        if (prefix == null) {
            prefix = defaultPrefix;
        }
        // The first GLOB keeps codes whose prefix is followed by a digit; the second drops any
        // with a non-digit after the prefix, so only prefix-plus-digits codes are considered.
        String query = "SELECT code FROM " + table + " WHERE code GLOB ? AND code NOT GLOB ? ORDER BY length(code) DESC, code DESC LIMIT 1";
        Cursor cursor = null;
        String lastCode = null;
        try {
            cursor = DbSession.getDatabase().rawQuery(query, new String[]{prefix + "[0-9]*", prefix + "*[^0-9]*"});
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                lastCode = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (lastCode != null) {
            try {
                // If the digits do not fit an int, parsing fails, nextNumber stays 0 and the
                // result is the prefix plus "00001".
                nextNumber = Integer.parseInt(lastCode.substring(1, lastCode.length()));
            } catch (NumberFormatException e) {
                Log.debugWithThrowable("DbQuerry", "Existing code is not a number in " + table + " code: " + lastCode, e);
            }
        }
        return prefix + String.format(Locale.US, "%05d", nextNumber + 1);
    }

    /**
     * Returns "" without text or columns. Otherwise "a b" over name and code gives "((' ' || name
     * LIKE ?) AND (' ' || name LIKE ?) OR (' ' || code LIKE ?) AND (' ' || code LIKE ?)) "; bind
     * columns × words arguments in that order. Since AND binds tighter than OR, one column must
     * match every word.
     */
    public static String buildLikeClause(String textToSearch, String... columns) {
        String result = "";
        if (textToSearch == null || textToSearch.isEmpty() || columns == null || columns.length <= 0) {
            return result;
        }
        String[] searchWords = textToSearch.split(" ");
        StringBuilder likeClause = new StringBuilder();
        String separator = "";
        for (String column : columns) {
            // Reset at each new column so that column's first word is preceded by OR rather than
            // AND.
            if (!separator.equals("")) {
                likeClause.append(" OR ");
                separator = "";
            }
            for (String word : searchWords) {
                likeClause.append(separator);
                likeClause.append("(' ' || ");
                likeClause.append(column);
                likeClause.append(" LIKE ?)");
                separator = " AND ";
            }
        }
        result = "(" + likeClause.append(") ").toString();
        return result;
    }

    /**
     * Reads the first column as a long, where CursorValues parses text, then scales it by the
     * rounding policy precision; no row or NULL gives null.
     */
    public static Money queryEntity(String query, String[] selectionArgs) {
        Cursor cursor = DbSession.getDatabase().rawQuery(query, selectionArgs);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return new Money(cursor.getLong(0)).dividePrecision(BillingFactory.createRoundingPolicy().getAmount());
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static Integer queryInteger(String query, String[] selectionArgs) {
        Cursor cursor = DbSession.getDatabase().rawQuery(query, selectionArgs);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return Integer.valueOf(cursor.getInt(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static Long queryLong(String query, String[] selectionArgs) {
        Cursor cursor = DbSession.getDatabase().rawQuery(query, selectionArgs);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return Long.valueOf(cursor.getLong(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
