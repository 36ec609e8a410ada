/*
 * Static helpers over the DbSession database: LIKE patterns and search clauses, code lookups, and
 * readers that return the first column of the first row or null. Each query closes its cursor in
 * finally; table and column names are joined into the SQL text while values are bound through ?.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Locale;

import app.money.Money;
import app.money.PolicyFactory;
import app.util.FormatUtil;

public class DbQueries {

    /**
     * Splits on single spaces and wraps each word for LIKE: "red car" gives %red% and %car%. Null
     * or empty input returns null, and two spaces in a row give %%, which matches any non-null
     * value.
     */
    public static String[] buildLikePatterns(String likePattern) {
		String[] patterns = null;
		if (likePattern != null && !likePattern.isEmpty()) {
			String[] search = likePattern.split(" ");
			patterns = new String[search.length];
			for (int i = 0; i < search.length; i++) {
				patterns[i] = "%" + search[i] + "%";
			}
		}
		return patterns;
	}
	/**
	 * Returns the column of one exactly matching row as a Long, or FormatUtil.parseConfigLong("1")
	 * when nothing matches or the value is NULL.
	 */
	public static Long findLastCode (String table, String column, String code, char prefix) {
		// A null, an empty code, a single space or more than six characters falls back to "00001".
		if (code == null || code.isEmpty() || code.equals(" ") || code.length() > 6) {
			code = "00001"; //missing or invalid code
		}
		String sql;
		Cursor cursor;

		if (prefix == '/') {
			sql = "SELECT " + column + " FROM " + table + " WHERE acSetOfItem = ? " +
					"ORDER BY acSetOfItem DESC LIMIT 1";
		} else {
			sql = "SELECT " + column + " FROM " + table + " WHERE code = ? " +
					"ORDER BY CODE DESC LIMIT 1";
			// A five-character code gets the prefix in front, any other length has its first
			// character replaced: with 'K', "00001" becomes "K00001" and "A00042" becomes
			// "K00042".
			code = prefix + (code.length() != 5 ? code.substring(1) : code);
		}
		cursor = DbSession.getDatabase().rawQuery(sql,  new String[]{code});
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return CursorReader.getLong(cursor, column);
			} else {
				return FormatUtil.parseConfigLong("1");
			}
		} finally {
			cursor.close();
		}
	}

    /**
     * Creates the next code with the given prefix for the given table.
     */
    public static String nextCodeWithPrefix(String table, Character prefix, char fallbackPrefix) {
        if (prefix == null) {
			prefix = fallbackPrefix;
        }
        // Codes are zero-padded to at least five digits; longer codes sort first, so the text
        // order stays numeric past "K99999".
        String query = "SELECT code FROM " + table + " WHERE code GLOB ? AND code NOT GLOB ? " +
                "ORDER BY length(code) DESC, code DESC LIMIT 1";

        String lastClientCode = null;
        Cursor cursor = null;
        try {
            // Only codes of the prefix followed by digits alone match: with 'K', "K00041" passes,
            // "KA1" fails the first pattern and "K12A" fails the second.
            cursor = DbSession.getDatabase().rawQuery(query, new String[] {prefix + "[0-9]*", prefix + "*[^0-9]*"});
            if (cursor.moveToFirst() && !cursor.isNull(0))
                lastClientCode = cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        int lastNumber = 0;
        if (lastClientCode != null) {
            try {
                lastNumber = Integer.parseInt(lastClientCode.substring(1, lastClientCode.length()));
            } catch (NumberFormatException e) {
				Log.debugWithThrowable("DbQuerry", "Existing code is not a number in " + table +
						" code: " + lastClientCode, e);
            }
        }

        // For example, last "K00041" gives "K00042", and no match gives "K00001". Locale.US keeps
        // the digits ASCII.
        return prefix + String.format(Locale.US, "%05d", lastNumber + 1);
    }

	/**
	 * AND joins the word tests within a column and OR joins columns; since AND binds tighter, the
	 * clause holds when one column matches every word. "a b" over x and y gives ((' ' || x LIKE ?)
	 * AND (' ' || x LIKE ?) OR (' ' || y LIKE ?) AND (' ' || y LIKE ?)) plus a space, needing
	 * words × columns arguments in column order; no search or no columns gives an empty string.
	 */
	public static String buildSearchClause(String search, String... columnNames) {
		String clause = "";
		if (search != null && !search.isEmpty() && columnNames != null && columnNames.length > 0) {
			String[] searchArray = search.split(" ");
			StringBuilder sb = new StringBuilder();
			String next = "";
			for (String columnName : columnNames) {
				if (!next.equals("")) {
					sb.append(" OR ");
					next = "";
				}
				for (String searchWord : searchArray) {
					sb.append(next);
					sb.append("(' ' || ");
					sb.append(columnName);
					sb.append(" LIKE ?)");
					next = " AND ";
				}
			}
			clause = "(" + sb.append(") ").toString();

		}
		return clause;
	}

	/**
	 * Wraps the first value in Money via dividePrecision with the rounding policy's amount; null
	 * when there is no row or the value is NULL.
	 */
	public static Money queryRecord(String sql, String[] args) {
		SQLiteDatabase db = DbSession.getDatabase();
		Money result = null;
		Cursor cur = db.rawQuery(sql, args);
		try {
			if (cur.moveToFirst() && !cur.isNull(0)) {
				result = new Money(cur.getLong(0))
						.dividePrecision(app.money.BillingFactory.createRoundingPolicy().getAmount());
			}
		} finally {
			cur.close();
		}
		return result;
	}

	public static Integer queryInt(String sql, String[] args) {
		SQLiteDatabase db = DbSession.getDatabase();
		Integer result = null;
		Cursor cur = db.rawQuery(sql, args);
		try {
			if (cur.moveToFirst() && !cur.isNull(0)) {
				result = cur.getInt(0);
			}
		} finally {
			cur.close();
		}
		return result;
	}

	public static Long queryLong(String sql, String[] args) {
		SQLiteDatabase db = DbSession.getDatabase();
		Long result = null;
		Cursor cur = db.rawQuery(sql, args);
		try {
			if (cur.moveToFirst() && !cur.isNull(0)) {
				result = cur.getLong(0);
			}
		} finally {
			cur.close();
		}
		return result;
	}
}
