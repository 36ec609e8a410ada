/*
 * Lays out several blocks of text side by side as fixed-width columns. Each addColumn call splits
 * one text into padded lines and records the column's width and the running tallest height.
 * toString then joins the columns row by row, filling blanks where a column has run out of lines.
 */
package app.report;

import android.text.TextUtils;

import java.util.ArrayList;

public class ColumnText {

  /**
   * One list per added column, holding lines already padded to that column's full width.
   */
  private ArrayList<ArrayList<String>> columns;
  /**
   * Parallel to columns: width plus pad of each column, used to fill rows past a column's end.
   */
  private ArrayList<Integer> widths;
  /**
   * Line count of the tallest column, which sets how many rows toString emits.
   */
  private int maxRows;

  public ColumnText() {
    columns = new ArrayList<ArrayList<String>>();
    widths = new ArrayList<Integer>();
    maxRows = 0;
  }

  /**
   * Concatenates source the given number of times; zero or a negative count yields an empty
   * string.
   */
  private static String repeat(String source, int times) {
    StringBuilder sb = new StringBuilder();
    for (int j = 0; j < times; j++) {
      sb.append(source);
    }
    return sb.toString();
  }

  // Splits the input into lines of at most `width` characters, each padded to `width + pad`.
  public void addColumn(String input, int width, int pad) {

    ArrayList<String> lines = new ArrayList<String>();

    for (String line : TextUtils.split(input, "\n")) {

      if (line.length() <= width) {

        lines.add(String.format("%1$-" + (width + pad) + "s", line));

      } else {
        // Long lines are cut into width-sized chunks, e.g. width 5, pad 2, "abcdefghijkl" gives
        // "abcde  ", "fghij  " and "kl" plus (15-12)+2 = 5 spaces.
        for (int i = 0; i < line.length(); i += width) {

          if ((i + width) > line.length()) {
            lines.add(line.substring(i, line.length()) + repeat(" ", ((i + width) - line.length()) + pad));
          } else {
            lines.add(line.substring(i, i + width) + (pad > 0 ? repeat(" ", pad) : ""));
          }
        }
      }
    }

    if (lines.size() > maxRows) {
      maxRows = lines.size();
    }

    columns.add(lines);
    widths.add(width + pad);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();

    // Rows run to the tallest column; columns with fewer lines contribute spaces of their own
    // width so later columns stay aligned.
    for (int j = 0; j < maxRows; j++) {
      for (int i = 0; i < columns.size(); i++) {
        if (columns.get(i).size() > j) {
          sb.append(columns.get(i).get(j));
        } else {
          sb.append(repeat(" ", widths.get(i)));
        }
      }
      sb.append("\n");
    }

    return sb.toString();
  }
}
