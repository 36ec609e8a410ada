/*
 * Writes one table row at a time into a ReportBuilder's buffer, placing each value at a fixed
 * character offset. Column widths come from the gaps between consecutive starts, and the last
 * column runs to the printer's line width. Each value is padded according to its column's
 * alignment. A value too long for its column is written past it and continued on the following
 * lines.
 */
package app.report;

import java.util.Arrays;

public class TableWriter {

  private ReportBuilder printer;

  /**
   * Character offsets where each column begins. Column i has room for next start - start - 1
   * characters, which leaves one separating space.
   */
  private int[] columnStarts;

  /**
   * Defaults to 0 for every column, which equals ALIGN_LEFT.
   */
  private int[] alignments;

  final public int ALIGN_LEFT = 0;

  final public int ALIGN_RIGHT = 1;

  final public int ALIGN_CENTER = 2;

  public TableWriter(ReportBuilder printer, Integer... columnStarts) {

    this.printer = printer;
    this.columnStarts = new int[columnStarts.length];

    for (int i = 0; i < columnStarts.length; i++) {
      this.columnStarts[i] = columnStarts[i];
    }

    this.alignments = new int[columnStarts.length];
  }

  /**
   * A null argument array prints an empty row. Missing trailing values and null values are treated
   * as "", and extra values beyond the column count are ignored.
   */
  public void writeRow(Object... columns) {

    if (columns == null) {
      columns = new String[columnStarts.length];
      Arrays.fill(columns, "");
    }

    int lineWidth = printer.getLineWidth();

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < columnStarts.length; i++) {

      String value = "";
      if (columns.length - 1 >= i && columns[i] != null) {
        value = columns[i].toString();
      }

      int valueLength = value.length();

      // With starts {0, 10} and line width 32, column 0 gets 10 - 0 - 1 = 9 characters and column
      // 1 gets 32 - 10 = 22.
      int colW = (i < columnStarts.length - 1 ? (columnStarts[i + 1] - columnStarts[i] - 1) : (lineWidth - columnStarts[i]));

      // Only the last column may be filled exactly, since it needs no trailing separator space.
      if (valueLength < colW || (i == columnStarts.length - 1 && valueLength == colW)) {

        if (alignments[i] == ALIGN_LEFT) {
          sb.append(ReportBuilder.padRight(value, colW));
        } else if (alignments[i] == ALIGN_RIGHT) {
          sb.append(ReportBuilder.padLeft(value, colW));
        } else if (alignments[i] == ALIGN_CENTER) {
          sb.append(ReportBuilder.center(value, colW, ' '));
        } else {
          sb.append(value);
        }

        if (i < columnStarts.length - 1) {
          sb.append(" ");
        }

      } else {

        // The value does not fit its column: wrap it over the following lines.
        int colFirstLineW = lineWidth - columnStarts[i];

        int colEnd = (i < columnStarts.length - 1 ? columnStarts[i + 1] : lineWidth);

        int colW2 = colEnd - 1;

        // If the value fits in the rest of the line, it is written whole, then a newline, then
        // spaces up to the next column's start. Otherwise the first piece fills to the line end
        // and the rest is cut into pieces of up to lineWidth per line. The final remainder is
        // padded to the column's end.
        if (valueLength < colFirstLineW) {
          sb.append(value).append("\n").append(ReportBuilder.repeat(" ", columnStarts[i + 1]));
        } else {

          sb.append(value.substring(0, colFirstLineW)).append("\n");

          int startIndex = colFirstLineW;
          boolean wholeLine = ((valueLength - startIndex) > lineWidth ? false : true);
          int endIndex = (wholeLine ? valueLength : (startIndex + lineWidth));

          while ((endIndex - startIndex) > colW2) {

            sb.append(value.substring(startIndex, endIndex)).append("\n");

            startIndex = endIndex;
            wholeLine = ((valueLength - startIndex) > lineWidth ? false : true);
            endIndex = (wholeLine ? valueLength : (startIndex + lineWidth));
          }

          if (endIndex - startIndex > 0) {
            sb.append(ReportBuilder.padRight(value.substring(startIndex, valueLength), colEnd));
          } else {
            sb.append(ReportBuilder.repeat(" ", colEnd));
          }
        }
      }
    }

    sb.append("\n");

    // Rows are appended straight to the builder's buffer, and each one ends with the newline added
    // above.
    printer.getBuffer().append(sb);
  }

  /**
   * Takes one entry per column. Missing or null entries become 0 (left), and extra entries are
   * ignored.
   */
  public void setAlignments(Integer... alignments) {

    for (int i = 0; i < columnStarts.length; i++) {
      this.alignments[i] = ((alignments.length - 1 >= i && alignments[i] != null) ? alignments[i] : 0);
    }
  }
}
