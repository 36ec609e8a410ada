/*
 * Turns a SQL script asset into a list of statements: each line is read as UTF-8 and trimmed,
 * empty lines and lines starting with "--" are dropped, a later "--" cuts the rest of its line,
 * and the joined text is split on ';'. loadInitStatements reads init.sql and returns an empty list
 * if reading fails; loadScriptStatements reads the named asset and throws instead.
 */
package app.db;

import android.content.Context;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import app.util.FormatUtil;

public class SqlScriptReader {

    public static ArrayList<String> loadInitStatements(Context context) {
        ArrayList<String> statements = new ArrayList<>();
        try {
            Log.debug("DbInit", "initDatabase");
            StringBuilder sb = new StringBuilder();
            InputStream is = context.getAssets().open("init.sql");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                mLine = mLine.replace("\n","").replace("\r","").trim();
                // A "--" or ';' inside a quoted SQL string is handled the same way, cutting the
                // line or splitting the statement.
                if(!mLine.contains("--") && !TextUtils.isEmpty(mLine)){
                    sb.append(mLine);
                    sb.append("\n");
                }else if (!mLine.startsWith("--") && !TextUtils.isEmpty(mLine)) {
                    // keep only the part before the trailing comment
                    sb.append(mLine.substring(0,mLine.indexOf("--")));
                    sb.append("\n");
                }
            }
            reader.close();

            String[] querys = sb.toString().split("\\;");
            for(String query : querys) {
                // Empty pieces and a piece that is just one newline are skipped.
                if(!TextUtils.isEmpty(query) && !"\n".equals(query)) {
                    // newUid runs once per statement, so every #UID# in one statement gets the
                    // same value.
                    query = query.replace("#UID#", FormatUtil.newUid());
                        statements.add(query);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        return statements;
    }

    public static ArrayList<String> loadScriptStatements(Context context, String sql) {
        ArrayList<String> list = new ArrayList<>();
        try {
            Log.debug("DbInit", "readCommands from " + sql);
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = context.getAssets().open(sql);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                mLine = mLine.replace("\n","").replace("\r","").trim();
                if(!mLine.contains("--") && !TextUtils.isEmpty(mLine)){
                    sb.append(mLine);
                    sb.append("\n");
                }else if (!mLine.startsWith("--") && !TextUtils.isEmpty(mLine)) {
                        // keep only the part before the trailing comment
                        sb.append(mLine.substring(0,mLine.indexOf("--")));
                        sb.append("\n");
                }
            }
            reader.close();
            Collections.addAll(list, sb.toString().split("\\;"));
            // The piece after the last ';' is dropped, so each statement must end with ';'; an
            // empty file gives an empty list.
            list.remove(list.size() - 1);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot read script " + sql, e);
        }
        return list;
    }


}
