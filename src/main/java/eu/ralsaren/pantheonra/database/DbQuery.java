package eu.ralsaren.pantheonra.database;

import android.database.Cursor;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Locale;

/**
 * Class used to provide easy access to different database records
 */
public class DbQuery {

    public static Long queryLong(String query, String[] args) {
        Cursor c = null;
        try {
            c = DbSession.getDb().rawQuery(query, args);
            // Returns null both for no row and for a NULL first column. The cursor is closed in
            // finally even when the query throws.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    public static Integer queryInt(String query, String[] args) {
        Cursor c = null;
        try {
            c = DbSession.getDb().rawQuery(query, args);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static Double queryDouble(String query, String[] args) {
        Cursor c = null;
        try {
            c = DbSession.getDb().rawQuery(query, args);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getDouble(0);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static BDecimal queryBDecimalFromInt(String query, String[] args) {
        Cursor c = null;
        try {
            c = DbSession.getDb().rawQuery(query, args);
            if (c.moveToFirst() && !c.isNull(0)) {
                // The integer column is converted with divP by BillingFactory's configured
                // divisor, the same conversion DbUtil.getBDecimal applies to text columns.
                return new BDecimal(c.getLong(0)).divP(BillingFactory.getBDecimalConfig().getDivisor());
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /*
     * Creates arguments for search string.
     * E.g. Windows Terminal search string gives arguments %Windows% and %Terminal%
     */
    public static String[] getArguments(String searchString) {
        String[] arg = null;
        if ((searchString != null) && !searchString.isEmpty()) {
            // Splits on single spaces, so two adjacent spaces yield an empty word and the pattern
            // %% that matches any value. Null or empty input returns null, not an empty array.
            arg = searchString.split(" ");
            for (int i = 0; i < arg.length; i++) {
                arg[i] = "%" + arg[i] + "%";
            }
        }
        return arg;
    }

    /*
     * Provides SQL query substring for searching all selected fields for multiple strings.
     */
    public static String getSearchPart(String searchString, String... searchFields) {
        String result = "";
        if ((searchString != null) && !searchString.isEmpty() && (searchFields != null) && (searchFields.length > 0)) {
            // Split search string by space
            String[] arg = searchString.split(" ");
            // Creates query string for search (name.name LIKE ? OR family.name LIKE ?)
            StringBuilder whereParts = new StringBuilder();
            String delimiter = "";
            // repeats same argument parts for each column
            for (String field : searchFields) {
                // A non-empty delimiter means a previous field wrote terms. Resetting it keeps the
                // first word of the next field free of AND.
                if (!delimiter.equals("")) {
                    whereParts.append(" OR ");
                    delimiter = "";
                }
                for (String s : arg) {
                    // This writes one placeholder per word per field, so the argument array must
                    // repeat getArguments() once per field in this order. In SQLite, || binds
                    // tighter than LIKE and AND tighter than OR, so the words of one field are
                    // ANDed and the fields are ORed. Example: fields a, b with "x y" give "((' '
                    // || a LIKE ?) AND (' ' || a LIKE ?) OR (' ' || b LIKE ?) AND (' ' || b LIKE
                    // ?)) ".
                    whereParts.append(delimiter).append("(' ' || ").append(field).append(" LIKE ?)");
                    delimiter = " AND ";
                }
            }
            result = "(" + whereParts.append(") ").toString();
        }
        return result;
    }


    /**
     * @param tableName  to get code from
     * @param ch         first character in code (if null then default value)
     * @param defaultCh1 default value
     * @return the next available code after the last one in the table
     */
    public static String getNextCode(String tableName, Character ch, char defaultCh1) {
        char defaultCh;
        if (ch == null) {
            defaultCh = defaultCh1;
        } else {
            defaultCh = ch;
        }
        String lastCode = null;

        String sql = "SELECT code " +
                " FROM " + tableName +
                " WHERE code GLOB ? AND code NOT GLOB ?" +
                " ORDER BY length(code) DESC, code DESC LIMIT 1";
        Cursor c = null;
        try {
            // Only the prefix followed by digits matches (GLOB is case-sensitive). Longer codes sort
            // first, so the highest number is found also past "A09999".
            c = DbSession.getDb().rawQuery(sql, new String[]{defaultCh + "[0-9]*", defaultCh + "*[^0-9]*"});
            if (c.moveToFirst() && !c.isNull(0)) {
                lastCode = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        int codeMax = 0;
        if (lastCode != null) {
            try {
                // Example: last code "A00042" gives "A00043", and no match gives "A00001".
                codeMax = Integer.parseInt(lastCode.substring(1, lastCode.length()));
            } catch (NumberFormatException e) {
                Log.debugWithThrowable("DbQuerry", "Existing code is not a number in " + tableName + " code: " + lastCode, e);
            }
        }

        return defaultCh + String.format(Locale.US, "%05d", (codeMax + 1));
    }


    /**
     * @param tableName  to get id from
     * @param columnName to get id from
     * @param code       to get id from
     * @param characterFirst first character in code
     * @return get ID from code
     */
    public static Long getIdFromCode(String tableName, String columnName, String code, char characterFirst) {
        String sql;
        // Null, empty, a single space or more than six characters fall back to "00001".
        if (code == null || code.isEmpty() || code.equals(" ") || code.length() > 6) {
            code = "00001";
        }
        if (characterFirst == '/'){
            sql = "SELECT " + columnName +
                    " FROM " + tableName +
                    " WHERE acSetOfItem = ?" +
                    " ORDER BY acSetOfItem DESC LIMIT 1";
        } else {
            // A five-character code gets the prefix put in front, and any other length has its
            // first character replaced. With 'A', both "00042" and "B00042" become "A00042". With
            // '/', the code is matched against acSetOfItem unchanged.
            code = characterFirst + ((code.length() == 5) ? code : code.substring(1));
            sql = "SELECT " + columnName +
                    " FROM " + tableName +
                    " WHERE code = ?" +
                    " ORDER BY CODE DESC LIMIT 1";
        }
        Cursor c = DbSession.getDb().rawQuery(sql, new String[] {code});
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                Long ID = DbUtil.getLong(c, columnName);
                return ID;
            }
        } finally {
            c.close();
        }
        // No matching row or a NULL value yields Format.configLong("1") rather than null.
        return Format.configLong("1"); // Set default value to 1
    }
}
