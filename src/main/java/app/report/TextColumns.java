/*
 * Lays out several blocks of text side by side as fixed-width columns. Each addColumn call turns
 * its text into padded lines of exactly width + inter characters, splitting on newlines and
 * cutting long lines into width-sized pieces. toString then joins the columns row by row, filling
 * columns that have fewer lines with spaces so the columns to their right stay aligned.
 */
package app.report;

import android.text.TextUtils;

import java.util.ArrayList;

public class TextColumns {
    /**
     * One list of already padded lines per column, in the order the columns were added; colWidth
     * holds the matching padded width at the same index.
     */
    private ArrayList<ArrayList<String>> rows = new ArrayList<>();
    private ArrayList<Integer> colWidth = new ArrayList<>();
    /**
     * Height of the tallest column so far, which sets how many lines toString emits.
     */
    private int numOfRows = 0;

    private static String repeat(String what, int times) {
        StringBuilder result = new StringBuilder();
        for (int ix = 0; ix < times; ix++) {
            result.append(what);
        }
        return result.toString();
    }

    public void addColumn(String text, int width, int inter) {
        ArrayList<String> column = new ArrayList<>();
        for (String paragraph : TextUtils.split(text, "\n")) {
            // A line that fits is left-justified and padded with spaces to width + inter.
            if (paragraph.length() <= width) {
                column.add(String.format("%1$-" + (width + inter) + "s", paragraph));
            } else {
                // A longer line is cut into width-sized pieces. For example, width 3, inter 1 and
                // "abcde" give "abc " and then "de" plus 6 - 5 + 1 = 2 spaces.
                for (int ix = 0; ix < paragraph.length(); ) {
                    int ixNext = ix + width;
                    if (ixNext > paragraph.length()) {
                        column.add(paragraph.substring(ix, paragraph.length()) + repeat(" ", ixNext - paragraph.length() + inter));
                    } else {
                        column.add(paragraph.substring(ix, ixNext) + (inter > 0 ? repeat(" ", inter) : ""));
                    }
                    ix = ixNext;
                }
            }
        }
        if (column.size() > numOfRows) {
            numOfRows = column.size();
        }
        rows.add(column);
        colWidth.add(width + inter);
    }


    /**
     * Every output line ends with "\n", including the last; with no columns added the result is
     * empty.
     */
    @Override
    public String toString() {
        StringBuilder rowsText = new StringBuilder();

        for (int currRow = 0; currRow < numOfRows; currRow++) {
            for (int cd = 0; cd < rows.size(); cd++) {
                if (rows.get(cd).size() > currRow) {
                    rowsText.append(rows.get(cd).get(currRow));
                } else {
                    rowsText.append(repeat(" ", colWidth.get(cd)));
                }
            }
            rowsText.append("\n");
        }
        return rowsText.toString();
    }
}
