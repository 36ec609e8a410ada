/*
 * Reads SQL scripts from the app's assets and turns each into a list of command strings for the
 * caller to execute. readCommands and initDatabase share one parsing path. Lines starting with
 * "--" are dropped, and a line with "--" later on keeps only the text before it. Kept lines are
 * trimmed, joined with newlines and split on ';'. testData reads test_data.sql raw, with no
 * comment stripping.
 */
package eu.ralsaren.pantheonra.database;

import android.content.Context;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class for initiating database tables
 */
public class DbInit {

    /*
     * Function is used for upgrading database using an SQL script from the assets
     */
    public static ArrayList<String> readCommands(Context ctx, String fileName) {
        ArrayList<String> sql = new ArrayList<>();

        try {
            Log.debug("DbInit", "readCommands from " + fileName);
            BufferedReader in;
            StringBuilder buf = new StringBuilder();
            String str;

            InputStream is = ctx.getAssets().open(fileName);
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((str = in.readLine()) != null) {
                String str1 = str.replace("\n", "").replace("\r", "").trim();
                // Trimmed blank lines are skipped in both branches; the else branch is reached
                // only for lines containing "--" after their first character.
                if (!(str1.contains("--")) && !TextUtils.isEmpty(str1)) {
                    buf.append(str1).append("\n");
                } else if (!(str1.startsWith("--")) && !TextUtils.isEmpty(str1)) {
                    // Keep only the part before the inline comment
                    buf.append(str1.substring(0, str1.indexOf("--"))).append("\n");
                }
            }
            in.close();
            // Example: "CREATE A;\nCREATE B;\n" splits into "CREATE A", "\nCREATE B" and "\n"; an
            // empty script gives one empty piece, so the removal below leaves an empty list.
            String[] sqlcommands = buf.toString().split("\\;");
            Collections.addAll(sql, sqlcommands);

            // Last command is always empty
            sql.remove(sql.size() - 1);
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike initDatabase and testData, a missing or unreadable script stops the caller
            // here instead of returning a list.
            throw new IllegalStateException("Cannot read script " + fileName, e);
        }

        return sql;
    }


    /*
     * Function is used for initiating database using an SQL script from the assets
     * Creates all tables
     */
    public static ArrayList<String> initDatabase(Context ctx) {
        ArrayList<String> sql = new ArrayList<>();

        try {
            Log.debug("DbInit", "initDatabase");
            BufferedReader in;
            StringBuilder buf = new StringBuilder();
            String str;

            InputStream is = ctx.getAssets().open("init.sql");
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((str = in.readLine()) != null) {
                String str1 = str.replace("\n", "").replace("\r", "").trim();
                if (!(str1.contains("--")) && !TextUtils.isEmpty(str1)) {
                    buf.append(str1).append("\n");
                } else if (!(str1.startsWith("--")) && !TextUtils.isEmpty(str1)) {
                    // Keep only the part before the inline comment
                    buf.append(str1.substring(0, str1.indexOf("--"))).append("\n");
                }
            }
            in.close();
            String[] sqlcommands = buf.toString().split("\\;");
            for (String s : sqlcommands) {
                // Drops the piece left after the final ';', which is "\n" when the script ends
                // with a semicolon line.
                if (!(TextUtils.isEmpty(s) || "\n".equals(s))) {
                    // Each kept command calls getNewUid once, so every #UID# within one command
                    // gets the same value, while separate commands get separate values.
                    s = s.replace("#UID#", Format.getNewUid());
                    sql.add(s);
                }
            }

        } catch (IOException e) {
            // The list is filled only after the whole file is read, so a read failure returns it
            // empty.
            e.printStackTrace();
        }

        return sql;
    }

    /*
     * Reads the SQL commands for test data
     */
    public static ArrayList<String> testData(Context ctx) {
        ArrayList<String> sql = new ArrayList<>();

        try {
            Log.debug("DbInit", "testData");
            BufferedReader in;
            StringBuilder buf = new StringBuilder();
            String str;

            InputStream is = ctx.getAssets().open("test_data.sql");
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((str = in.readLine()) != null) {
                // Lines are concatenated with no separator, so a statement that spans lines must
                // keep its own spacing.
                buf.append(str);
            }
            in.close();
            String[] sqlcommands = buf.toString().split("\\;");
            Collections.addAll(sql, sqlcommands);

        } catch (IOException e) {
            // As in initDatabase, the list is filled only after reading finishes, so a failure
            // returns it empty.
            e.printStackTrace();
        }

        return sql;
    }

    /**
     * Example: table "t" and select "name TEXT" give "CREATE TABLE IF NOT EXISTS t (_id INTEGER
     * PRIMARY KEY AUTOINCREMENT, name TEXT);".
     */
    private static String getTableWithKeySql(String table, String select) {
        return "CREATE TABLE IF NOT EXISTS " + table + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                select + ");";
    }

}
