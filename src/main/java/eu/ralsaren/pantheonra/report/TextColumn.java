package eu.ralsaren.pantheonra.report;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This class can be used for creation columns of text. It
 * supports text wrapping for longer strings that span
 * multiple lines. The generated string can then be used for
 * whatever text service that may need it.
 */
public class TextColumn {

    private ArrayList<ArrayList<String>> columns = new ArrayList<>();
    private ArrayList<Integer> widths = new ArrayList<>();
    private int maxRows = 0;

    /**
     * This method adds single column with all column specifications. In
     * case text is longer then column width, text will be broken into
     * lines of column width and the row will become multi-line.
     * @param s text that ought to be entered into column cell
     * @param width of column text, without margin
     * @param marginRight number of spaces appended after the text
     */
    public void addColumn(String s, int width, int marginRight) {
        ArrayList<String> column = new ArrayList<>();
        // An empty string yields no lines, so the column gets no cells and toString fills it with
        // spaces.
        String[] subStrings = TextUtils.split(s, "\n");

        for (String line : subStrings) {
            // Short lines are left-justified and padded to width plus margin.
            if (line.length() <= width)
                column.add(String.format("%1$-" + (width+marginRight) + "s", line));
            else {
                int pos = 0;
                while (pos< line.length()) {
                    // The last chunk is padded to full width plus margin. For width 5, margin 1,
                    // "abcdefgh" becomes "abcde " and "fgh   ".
                    if (pos+width > line.length())
                        column.add(line.substring(pos, line.length()) + getPadding(" ", pos+width-line.length()+marginRight));
                    else
                        column.add(line.substring(pos, pos+width) + (marginRight>0 ? getPadding(" ", marginRight):""));
                    pos += width;
                }
            }
        }

        // The tallest column decides how many rows toString emits.
        if (column.size() > maxRows)
            maxRows = column.size();
        columns.add(column);
        // Stored with the margin included, so filler cells match the cell width.
        widths.add(width+marginRight);
    }

    public String toString() {

        StringBuilder builder = new StringBuilder();

        // Columns appear left to right in the order they were added. Every row, including the
        // last, ends with a newline.
        for (int i=0; i<maxRows; i++) {
            for (int j=0; j<columns.size(); j++) {
                if (columns.get(j).size() > i)
                    builder.append(columns.get(j).get(i));
                else // fill rest of column with empty spaces
                    builder.append(getPadding(" ", widths.get(j)));
            }
            builder.append("\n");
        }
        return builder.toString();
    }


    private static String getPadding(String space, int n) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < n; i++)
            sb.append(space);
        return sb.toString();
    }
}
