/*
 * Lays out one plain-text report row from values placed at fixed character offsets, and appends
 * the text to the ReportBuilder's buffer. The constructor fixes the column start positions.
 * setAlignements picks LEFT, RIGHT or CENTER for each column, with LEFT as the default. build or
 * build2 then pads each value to its column's width, separates columns with a space and moves
 * overflow onto following lines so that later columns still start at their offsets.
 */
package eu.ralsaren.pantheonra.report;

import java.util.Arrays;

/**
 * Utility class that generate string for plain text report, fill gaps and align text
 * Used to generate row content
 */
public class Columns {
    /**
     * Alignment codes stored in alignements; a fresh int array holds 0, so each column is LEFT
     * until setAlignements changes it.
     */
    public final int LEFT = 0;
    public final int RIGHT = 1;
    public final int CENTER = 2;
    private ReportBuilder rb;
    /**
     * Start offset of each column within the printer line, expected in ascending order, since
     * column widths are taken as differences between neighbours.
     */
    private int[] positions;
    private int[] alignements;

    public Columns(ReportBuilder rb, Integer... positions) {
        this.rb = rb;
        this.positions = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            this.positions[i] = positions[i];
        }
        this.alignements = new int[positions.length];
    }

    /**
     * Entries that are missing or null fall back to LEFT; entries beyond the number of columns are
     * ignored.
     */
    public void setAlignements(Integer... alignements) {
        for (int i = 0; i < positions.length; i++) {
            if (alignements.length - 1 < i || alignements[i] == null) {
                this.alignements[i] = LEFT;
            } else {
                this.alignements[i] = alignements[i];
            }
        }
    }

    /**
     * Alternate layout: a value moves the row onto a new line only when it reaches the next
     * column's start and, together with the next value, is longer than the gap. Every index of
     * values up to the column count is read directly, so values must hold a non-null entry for
     * each column.
     */
    public void build2(Object... values) {
        // A null array yields a row of blank, padded columns.
        if (values == null) {
            values = new String[positions.length];
            Arrays.fill(values, "");
        }
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < positions.length; i++) {
            if (i < positions.length - 1) {
                if ((positions[i] + values[i].toString().length() >= positions[i + 1])
                        && (((values[i].toString().length() +
                        values[i + 1].toString().length()) - 1) > (positions[i + 1] - positions[i]))) {
                    if (alignements[i] == LEFT) {
                        st.append(ReportBuilder.padRight(values[i].toString(), positions[i + 1] - positions[i])).append("\n");
                    } else if (alignements[i] == RIGHT) {
                        st.append(ReportBuilder.padLeft(values[i].toString(), positions[i + 1] - positions[i])).append("\n");
                    } else if (alignements[i] == CENTER) {
                        st.append(ReportBuilder.center(values[i].toString(), positions[i + 1] - positions[i], ' ')).append("\n");
                    } else {
                        st.append(values[i].toString()).append("\n");
                    }
                    // The finished line goes to the buffer, and the row restarts on a new line
                    // indented up to the next column's offset.
                    rb.getStringBuffer().append(st);
                    st = new StringBuilder(ReportBuilder.padLeft(" ", positions[i + 1]));
                } else {
                    if (alignements[i] == LEFT) {
                        st.append(ReportBuilder.padRight(values[i].toString(), positions[i + 1] - positions[i] - 1)).append(" ");
                    } else if (alignements[i] == RIGHT) {
                        st.append(ReportBuilder.padLeft(values[i].toString(), positions[i + 1] - positions[i] - 1)).append(" ");
                    } else if (alignements[i] == CENTER) {
                        st.append(ReportBuilder.center(values[i].toString(), positions[i + 1] - positions[i] - 1, ' ')).append(" ");
                    } else {
                        st.append(values[i].toString()).append(" ");
                    }
                }
            } else { //print last field
                // The last field spans from its offset to the printer width.
                if (alignements[i] == LEFT) {
                    st.append(ReportBuilder.padRight(values[i].toString(), rb.getWidth() - positions[i]));
                } else if (alignements[i] == RIGHT) {
                    st.append(ReportBuilder.padLeft(values[i].toString(), rb.getWidth() - positions[i]));
                } else if (alignements[i] == CENTER) {
                    st.append(ReportBuilder.center(values[i].toString(), rb.getWidth() - positions[i], ' '));
                } else {
                    st.append(values[i].toString());
                }
            }
        }
        st.append("\n");
        rb.getStringBuffer().append(st);
    }

    /**
     * Fill given value and dynamically fill gaps to align text
     */
    public void build(Object... values) {
        // A null array yields a row of blank, padded columns.
        if (values == null) {
            values = new String[positions.length];
            Arrays.fill(values, "");
        }
        int rowLength = rb.getWidth();
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < positions.length; i++) {
            int valueLength;
            String value;
            // Missing or null values print as empty columns, so fewer values than columns are
            // accepted.
            if (values.length - 1 < i || values[i] == null) {
                value = "";
                valueLength = 0;
            } else {
                value = values[i].toString();
                valueLength = value.length();
            }
            int maxValueLength;
            // One character of each non-last gap is kept for the separating space; e.g. positions
            // 0, 10, 20 on a 32-wide printer give widths 9, 9 and 12.
            if (i < positions.length - 1)  {
                maxValueLength = positions[i + 1] - positions[i] - 1;
            } else {
                maxValueLength = rowLength - positions[i];
            }

            // A value exactly as long as its width takes the overflow path, except in the last field.
            if (valueLength < maxValueLength || (i == positions.length - 1 && valueLength == maxValueLength)) {
                if (alignements[i] == LEFT) {
                    st.append(ReportBuilder.padRight(value, maxValueLength));
                } else if (alignements[i] == RIGHT) {
                    st.append(ReportBuilder.padLeft(value, maxValueLength));
                } else if (alignements[i] == CENTER) {
                    st.append(ReportBuilder.center(value, maxValueLength, ' '));
                } else {
                    st.append(value);
                }
                if (i < positions.length - 1) {
                    st.append(" ");
                }
            } else {
                // An overflowing value may use the rest of the current line; later lines must stop
                // before nextItemPosition so the following column still starts at its offset.
                int maxLengthInThisRow, maxLengthInNextRows;
                int nextItemPosition;
                maxLengthInThisRow = rowLength - positions[i];
                if (i < positions.length - 1) {
                    nextItemPosition = positions[i + 1];
                } else {
                    nextItemPosition = rowLength;
                }
                maxLengthInNextRows = nextItemPosition - 1;
                // The value fits in the rest of the line: it runs past later column starts, then a
                // new line is indented to the next column. E.g. 15 characters at position 0, width
                // 32, next column at 10. Only non-last fields get here, since the last field's
                // width already equals the rest of the row.
                if (valueLength < maxLengthInThisRow) {
                    st.append(value).append("\n").append(ReportBuilder.getPadding(" ", positions[i + 1]));
                } else {
                    // Longer values are cut: first the rest of this line, then full-width lines
                    // while the remainder is longer than the space before the next column, then
                    // the tail padded to the next column's offset.
                    int currentPos = 0;
                    st.append(value.substring(currentPos, maxLengthInThisRow)).append("\n");
                    currentPos = maxLengthInThisRow;
                    int endOrRowLength;
                    if (valueLength - currentPos > rowLength) {
                        endOrRowLength = currentPos + rowLength;
                    } else {
                        endOrRowLength = valueLength;
                    }
                    // E.g. 40 characters at position 0, width 32, next column at 10: 32 characters
                    // and a newline, then the remaining 8 are padded to 10, so the loop is
                    // skipped.
                    while (endOrRowLength - currentPos > maxLengthInNextRows) {
                        st.append(value.substring(currentPos, endOrRowLength)).append("\n");
                        currentPos = endOrRowLength;
                        if (valueLength - currentPos > rowLength) {
                            endOrRowLength = currentPos + rowLength;
                        } else {
                            endOrRowLength = valueLength;
                        }
                    }
                    if (endOrRowLength - currentPos > 0) {
                        st.append(ReportBuilder.padRight(value.substring(currentPos, valueLength), nextItemPosition));
                    } else {
                        // Nothing is left after the cut lines, so only blanks indent the next
                        // column.
                        st.append(ReportBuilder.getPadding(" ", nextItemPosition));
                    }
                }
            }
        }
        // Every row ends with a newline before it is appended to the shared buffer.
        st.append("\n");
        rb.getStringBuffer().append(st);
    }
}
