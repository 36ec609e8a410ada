/*
 * Formats one table row at a time into the ReportBuilder's buffer, using fixed zero-based column
 * start positions and an alignment code per column. The constructor sizes the start and alignment
 * arrays to the same length, and setAlignments may then change alignments, which stay left (0)
 * until it is called. printRow builds the whole row, including any wrapped continuation lines, in
 * a local StringBuilder and appends it to the buffer in one step.
 */
package app.report;

import java.util.Arrays;

/*
 * Lays out values in columns starting at fixed positions; a value that
 * does not fit its column is wrapped onto the following lines.
 */

public class ColumnLayout
{
    /**
     * Zero-based character offsets, one per column, expected in ascending order; a column's width
     * is the gap to the next start minus one, leaving room for the single separating space.
     */
    private int[] columnStarts;
    private int[] alignments;
    private ReportBuilder output;

    /**
     * align==0 - left
     * align==1 - right
     */
    public void setAlignments(Integer... alignment)
    {
        for (int i = 0; i < this.columnStarts.length; i++)
        {
            // Missing or null entries fall back to 0 (left), and entries beyond the column count
            // are ignored.
            this.alignments[i] = ((alignment.length - 1) >= i && alignment[i] != null) ? alignment[i] : 0;
        }
    }

    /**
     * The positions are unboxed into an int array, so a null position throws NullPointerException
     * here.
     */
    public ColumnLayout(ReportBuilder output, Integer... pos)
    {
        this.output = output;
        this.columnStarts = new int[pos.length];
        for (int i = 0; i < pos.length; i++)
        {
            this.columnStarts[i] = pos[i];
        }
        this.alignments = new int[pos.length];
    }

    public void printRow(Object... colVal)
    {
        // A null row prints every column blank instead of failing.
        Object[] columnValues = (colVal == null) ? new String[this.columnStarts.length] : colVal;

        if (colVal == null)
        {
            Arrays.fill((Object[]) columnValues, "");
        }

        int l_width = this.output.getWidth();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < this.columnStarts.length; i++)
        {
            // Missing trailing values and null values print as empty text; values past the last
            // column are ignored.
            String l_val = (columnValues.length - 1 < i || columnValues[i] == null) ? "" : columnValues[i].toString();

            int l_actualLength = l_val.length();
            // For example, with starts 0, 10 and 20 on a 32-character line, columns 0 and 1 are 9
            // wide and the last column is 32 - 20 = 12 wide.
            int l_columnLength = (i < this.columnStarts.length - 1) ? (this.columnStarts[i + 1] - this.columnStarts[i] - 1) : (l_width - this.columnStarts[i]);

            // Only a value strictly shorter than its column is padded. A value of exactly the
            // column width takes the wrapping path, except in the last column.
            if (l_actualLength < l_columnLength || (i == this.columnStarts.length - 1 && l_actualLength == l_columnLength))
            {
                if (this.alignments[i] == 0)
                {
                    sb.append(this.output.padRight(l_val, l_columnLength));
                }
                else if (this.alignments[i] == 1)
                {
                    sb.append(this.output.padLeft(l_val, l_columnLength));
                }
                else if (this.alignments[i] == 2)
                {
                    // Code 2 centers the value with spaces; any other code appends the value
                    // unpadded, which can shift the following columns.
                    sb.append(this.output.center(l_val, l_columnLength, ' '));
                }
                else
                {
                    sb.append(l_val);
                }

                // The separator keeps the next value at its own start position; none is added
                // after the last column.
                if (i < this.columnStarts.length - 1)
                {
                    sb.append(" ");
                }
                continue;
            }

            // Room from this column's start to the end of the line, which a long value may use
            // before it wraps.
            int l_maxAvailWidth = l_width - this.columnStarts[i];

            // Padding the wrapped tail to l_len + 1, which is the next column's start, puts the
            // next value back at its position on the new line.
            int l_len = (i < this.columnStarts.length - 1) ? (this.columnStarts[i + 1] - 1) : (l_width - 1);

            // A value that fits in the rest of the line is printed whole, and the next column is
            // moved to a new line indented to its start.
            if (l_actualLength < l_maxAvailWidth)
            {
                sb.append(l_val);
                sb.append("\n");
                sb.append(this.output.repeat(" ", this.columnStarts[i + 1]));

                continue;
            }

            // The first chunk fills the line up to its end; the remaining text continues on new
            // lines that start at position 0.
            sb.append(l_val.substring(0, l_maxAvailWidth));
            sb.append("\n");

            int l_pos = l_maxAvailWidth;

            // Each later chunk is a full line width while more than a line remains; otherwise it
            // is all of the remaining text.
            int l_add = (l_actualLength - l_pos > l_width) ? 0 : 1;
            int l_interval = (l_add != 0) ? l_actualLength : l_pos + l_width;
            int l_count = l_interval - l_pos;

            // Worked example: width 32, starts 0, 10, 20, a 50-character value in column 0. The
            // first 32 characters fill the line; the next piece is 18 long, more than l_len 9, so
            // it gets its own line; then nothing remains, the count is 0 and the loop ends.
            while (l_count > l_len)
            {
                sb.append(l_val.substring(l_pos, l_interval));
                sb.append("\n");

                l_pos = l_interval;
                l_add = (l_actualLength - l_pos > l_width) ? 0 : 1;
                l_interval = (l_add != 0) ? l_actualLength : l_pos + l_width;
                l_count = l_interval - l_pos;
            }

            // A short remainder stays on the current line, padded so the next column lines up with
            // its start.
            if (l_count > 0)
            {
                sb.append(this.output.padRight(l_val.substring(l_pos, l_actualLength), l_len + 1));
            }
            else
            {
                // With nothing left, spaces up to the next column's start keep the columns
                // aligned; in the example above that is 10 spaces.
                sb.append(this.output.repeat(" ", l_len + 1));
            }
        }

        // The row ends with a newline, so each printRow call begins on a fresh line.
        sb.append("\n");
        this.output.getBuffer().append(sb);
    }
}
