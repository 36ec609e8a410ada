/*
 * Debug screen that runs a typed SQL statement on the app database and shows the result in a
 * WebView. The button handler reads the query text and hands it to runQuery, which builds an HTML
 * table with every header and cell HTML-escaped. A result with no rows shows "OK", and any
 * exception shows its message in bold instead.
 */
package eu.ralsaren.pantheonra.test;

import db.DbSession;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralsaren.pantheonra.R;

public class SqlEditorActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sql_editor_activity);
        this.webView = this.findViewById(R.id.sql_web);

        Button queryButton = this.findViewById(R.id.query_button);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read when the button is pressed, so each press runs whatever is
                // typed at that moment.
                String sqlQuery = ((EditText)SqlEditorActivity.this.findViewById(R.id.query_text)).getText().toString();
                runQuery(sqlQuery);
            }
        });
    }

    private void runQuery(String sqlQuery) {
        DbSession dbSession = DbSession.getSession();
        try {
            SQLiteDatabase db = dbSession.openDatabase();
            Cursor cursor = db.rawQuery(sqlQuery, null);
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("<table>");

                // The header row is written inside the loop on the first row, so an empty result
                // never starts a table; for example a query returning 3 rows yields one header row
                // and 3 data rows.
                boolean headerShown = false;
                while (cursor.moveToNext()) {
                    if(headerShown==false) {
                        sb.append("<tr>");
                        for(int i=0;i<cursor.getColumnCount();i++) {
                            sb.append("<th>");
                            sb.append(TextUtils.htmlEncode(String.valueOf(cursor.getColumnName(i))));
                            sb.append("</th>");
                        }
                        sb.append("</tr>");
                        headerShown = true;
                    }

                    StringBuilder rowSb = new StringBuilder();
                    rowSb.append("<tr>");

                    for(int i=0;i<cursor.getColumnCount();i++) {
                        rowSb.append("<td>");
                        // getString returns numbers as text, and String.valueOf turns a null cell
                        // into the text "null" before it is escaped.
                        rowSb.append(TextUtils.htmlEncode(String.valueOf(cursor.getString(i))));
                        rowSb.append("</td>");
                    }

                    sb.append(rowSb);
                }

                // No row was read, so headerShown is still false and the partial "<table>" markup
                // is discarded in favour of "OK".
                if(headerShown==false) {
                    showHtml("OK");
                    return;
                }

                sb.append("</table>");

                showHtml(sb.toString());

            } finally {
                // The finally block closes the cursor on every path, including the early return
                // after "OK".
                cursor.close();
            }
        } catch(Exception ex) {
            // String.valueOf keeps a null exception message from breaking the concatenation; it is
            // shown as "null".
            showHtml("<b>" + TextUtils.htmlEncode(String.valueOf(ex.getLocalizedMessage())) + "</b>");
        }

    }

    private void showHtml(String html) {
        // With a null base URL the markup is loaded directly as UTF-8 HTML without any page
        // address.
        this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public static boolean start(Context context) {
        // The intent is built with the application context but started through the caller's
        // context, and the method returns true in every case.
        Intent intent = new Intent(context.getApplicationContext(), SqlEditorActivity.class);
        context.startActivity(intent);

        return true;
    }
}
