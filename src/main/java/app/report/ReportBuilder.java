/*
 * Builds receipt text for fixed-width printers by appending lines, each ending in "\n", to an
 * internal buffer. The line width comes from the printer model (32, 42 or 80 columns), and the
 * dash and double separator lines are built from it. The static helpers pad, center and split
 * strings. The add and append methods write into the buffer and wrap or split any text wider than
 * the line, while the format methods only return strings for the caller to add. buildHeader and
 * buildSummary lay out two-column rows from the card-payment fields in PrintConstants. Change the
 * width only through setLineWidth, so that the separators are rebuilt to match it.
 */
package app.report;

import app.model.CompanyUnit;
import app.model.PosDevice;

import app.enums.OperatorSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterModel;

import app.money.Money;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.print.PrintConstants;

import eu.ralsaren.pantheonra.util.Format;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ReportBuilder {

    /**
     * Precomputed separators, each exactly lineWidth characters plus a newline, rebuilt whenever
     * the width changes.
     */
    private String doubleLine;
    private String dashLine;
    private int lineWidth;

    public String title, headerText, footerText;

    /**
     * Holds every line written so far; getText snapshots it and getBuffer exposes the live object.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Stays null until setCode or appendBanner assigns it.
     */
    private String code = null;

    public ReportBuilder(String title) {
        this(title, AppSettings.getPrinterModel());
    }

    /**
     * POS_58 gives 32 columns and POS_80 gives 42; every other model, A4 included, gets 80.
     */
    public ReportBuilder(String title, PrinterModel pageSize) {
        this.title = title;

        if (pageSize == PrinterModel.POS_58)
            lineWidth = 32;
        else if (pageSize == PrinterModel.POS_80)
            lineWidth = 42;
        else
            lineWidth = 80;

        // A new char array is filled with '\0', and replace turns each of those characters into
        // the separator character.
        dashLine = new String(new char[lineWidth]).replace("\0", "-") + "\n";
        doubleLine = new String(new char[lineWidth]).replace("\0", "=") + "\n";
    }

    /**
     * Returns null for null input. A string that is already width characters or longer comes back
     * unchanged and is never truncated. For example, pad("7", 3, '0', true) gives "007".
     */
    public static String pad(String str, int width, char paddingElement, boolean bLeft) {

        if (str == null) {
            return null;
        }
        // This is the number of fill characters needed; "7" to width 3 needs 2.
        int delLength = width - str.length();
        if (delLength <= 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str);
        char[] chars = new char[delLength];
        Arrays.fill(chars, paddingElement);
        if (bLeft) {
            sb.insert(0, chars);
        } else {
            sb.append(chars);
        }
        return sb.toString();
    }

    /**
     * width must be at least 1, because a width of 0 makes an invalid format string. A string
     * longer than width is not cut.
     */
    public static String padLeft(String str, int width) {
        // "%1$5s" right-aligns, so padLeft("ab", 5) gives "   ab". A null str prints as "null".
        return String.format("%1$" + width + "s", str);
    }

    public static String padLeftWith(String str, int width, char element) {
        return pad(str, width, element, true);
    }

    public static String padRight(String str, int width) {
        // "%1$-5s" left-aligns and pads on the right, so padRight("ab", 5) gives "ab   ".
        return String.format("%1$-" + width + "s", str);
    }

    public static String padRightWith(String str, int width, char element) {
        return pad(str, width, element, false);
    }

    /**
     * Makes ceil(length / lineSize) fixed-size chunks, with a shorter last chunk: "abcdefg" at 3
     * gives "abc", "def", "g". An empty string gives an empty array.
     */
    public static String[] splitByWidth(String str, int lineSize) {
        String[] splitArray = new String[(int) Math.ceil((double) str.length() / lineSize)];
        for (int i = 0; i < splitArray.length; i++) {
            splitArray[i] = str.substring(i * lineSize, (Math.min((str.length()), lineSize * (i + 1))));
        }
        return splitArray;
    }

    public static String center(String str, int width, char element) {

        if (str == null) {
            return null;
        }
        // The left side gets the floor of half the spare room and the right side gets the rest.
        // For "ab" at width 7, left is 2 and right is 3, giving "xxabxxx". Text longer than width
        // makes both sides negative, so it comes back unchanged.
        int left = (width - str.length()) / 2;
        int right = width - str.length() - left;
        if (left > 0) {
            str = padLeftWith(str, str.length() + left, element);
        }
        if (right > 0) {
            str = padRightWith(str, width, element);
        }
        return str;
    }

    public static String repeat(String str, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Returns the live buffer, so a caller's changes show up in later getText calls and in
     * printing.
     */
    public StringBuffer getBuffer() {
        return buffer;
    }

    public String getText() {
        return buffer.toString();
    }

    // Maps a fiscal document type code to its short type letter(s).
    public String mapTypeCode(String type) {
        // Two codes map to "CL" and two to "M", and unknown codes return null. A null type makes
        // the string switch throw NullPointerException.
        switch (type) {
            case "07":
                return "CL";
            case "90":
                return "M";
            case "80":
                return "F";
            case "05": 
                return "C";
            case "01": 
                return "K";
            case "91": 
                return "CL";
            case "02": 
                return "M";
            default:
                return null;
        }
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * The label is printed as-is, and the approval number is right-aligned in the space left over,
     * so the row ends at the line width. At width 32 with an 8-character label, the number fills
     * the last 24 columns. Two newlines follow the row.
     */
    public String buildHeader() {
        StringBuilder ret = new StringBuilder();
        String cashRegString = getResourceString(R.string.blagajna);
        ret.append(ReportBuilder.padLeft(cashRegString, 1))
                .append(ReportBuilder.padLeft(PrintConstants.approvalNumber, (getLineWidth() - cashRegString.length())))
                .append("\n")
                .append("\n");
        return ret.toString();
    }

    public String buildSummary() {
        StringBuilder ret = new StringBuilder();

        // transactionTime must hold at least six digits, read as hour, minute and second; "142530"
        // becomes "14:25:30", and a shorter value makes substring throw.
        String timeString = String.format("%s:%s:%s", PrintConstants.transactionTime.substring(0, 2), PrintConstants.transactionTime.substring(2, 4), PrintConstants.transactionTime.substring(4, 6));
        String rezicaString = getResourceString(R.string.rezica_zastupanja);
        String cashRegString = getResourceString(R.string.report_cash_register);
        String dateString = getResourceString(R.string.napomena) + ":";
        // dateTransaction is read as yyMMdd digits and printed again as dd.MM.yyyy.
        SimpleDateFormat dateToBuildFrmat = new SimpleDateFormat("yyMMdd", Locale.US);
        Date date = null;
        try {
            date = dateToBuildFrmat.parse(PrintConstants.dateTransaction);
        } catch (ParseException e) {
            // A date that cannot be parsed is rethrown unchecked, so no summary is produced.
            throw new RuntimeException(e);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        String datum = sdf.format(date);
        String strDatum = getResourceString(R.string.datum) + datum;
        String strVrijeme = getResourceString(R.string.vrijeme) + timeString;

        String remark = PrintConstants.amount;
        // The right column of the card-number row is sized from the card number's length, or from
        // 16 when the number is null.
        int len = 16;
        if (PrintConstants.primaryAccNumber != null) {
            len = PrintConstants.primaryAccNumber.length();
        }

        String fiscalDocType = mapTypeCode(PrintConstants.wayOfReadData);

        // Each row prints a left value as-is and right-aligns the paired value in lineWidth minus
        // the left value's length, so a row ends at the line width unless the right value is too
        // long. Too-long values are not cut.
        ret.append("\n")
                .append(ReportBuilder.padLeft(PrintConstants.tid, 1))
                .append(ReportBuilder.padLeft(PrintConstants.mid, (getLineWidth() - PrintConstants.tid.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(strDatum, 1))
                .append(ReportBuilder.padLeft(strVrijeme, (getLineWidth() - strDatum.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(rezicaString, 1))
                .append(ReportBuilder.padLeft(PrintConstants.transactionNumber, (getLineWidth() - rezicaString.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(PrintConstants.cardName, 1))
                .append(ReportBuilder.padLeft(PrintConstants.expirationDate, (getLineWidth() - PrintConstants.cardName.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(cashRegString, 1))
                .append(ReportBuilder.padLeft(PrintConstants.reference, (getLineWidth() - cashRegString.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(PrintConstants.primaryAccNumber, 1))
                .append(ReportBuilder.padLeft(fiscalDocType == null ? "" : fiscalDocType, (getLineWidth() - len)))
                .append("\n")
                .append(ReportBuilder.padLeft(PrintConstants.aid, 1))
                .append(ReportBuilder.padLeft(PrintConstants.aidLabel, (getLineWidth() - PrintConstants.aid.length())))
                .append("\n")
                .append(ReportBuilder.padLeft(dateString, 1))
                .append(ReportBuilder.padLeft(remark, (getLineWidth() - dateString.length())))
                .append("\n")
                .append("\n");

        return ret.toString();
    }

    /**
     * Frames the configured bill header and footer, each shown only when non-empty, plus fixed
     * text between two dash lines. Which fixed company line appears depends on the default
     * operator. The call also overwrites any code set earlier with setCode.
     */
    public void appendBanner() {
        appendDashLine();
        if (!Format.isEmpty(AppSettings.getPrinterBillHeader()))
            addCenteredTrimmed(AppSettings.getPrinterBillHeader(), ' ');
                
        if (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1) {
            addLine("EXAMPLE BLAGAJNA (C)");
        } else {
            addLine("RA POS (C) Example d.d.");
        }

        addLine("1234567890 ABC abc ŠĐČĆŽ šđčćž");

        if (!Format.isEmpty(AppSettings.getPrinterBillFooter()))
            addCenteredTrimmed(AppSettings.getPrinterBillFooter(), ' ');
        appendDashLine();

        code = "1234567890";
    }

    /**
     * A null value counts as zero. Whole amounts print without decimals and others are rounded to
     * cents. The number is right-aligned in width - 1 and followed by a space, so 12 at width 8
     * appends "      12 ".
     */
    public String appendAmount(String valueTitle, Money value, int width) {
        if (value == null) {
            value = Money.ZERO;
        }
        String remainder = value.remainder(Money.ONE).toPlainString();

        if (value.remainder(Money.ONE).signum() == 0) {
            remainder = padLeft(value.roundToInteger().toPlainString(), width - 1);
        } else {
            remainder = padLeft(value.roundToCents().toPlainString(), width - 1);
        }

        valueTitle += remainder + " ";

        return valueTitle;
    }

    /**
     * A null width falls back to the configured printer model. The separators are then rebuilt so
     * that later dash and double lines match the new width.
     */
    public void setLineWidth(Integer lineWidth) {
        if (lineWidth == null)
            switch (AppSettings.getPrinterModel()) {
                case A4:
                    lineWidth = 80;
                    break;
                case POS_58:
                    lineWidth = 32;
                    break;
                case POS_80:
                    lineWidth = 42;
                    break;
                default:
                    break;
            }
        this.lineWidth = lineWidth;
        dashLine = new String(new char[this.lineWidth]).replace("\0", "-") + "\n";
        doubleLine = new String(new char[this.lineWidth]).replace("\0", "=") + "\n";
    }

    public void logBuffer() {
        Log.debug("ReportBuilder", getText());
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The title is left-aligned in labelSize columns, and the amount goes into the remaining
     * lineWidth - labelSize columns. At width 32 with labelSize 20, the amount is right-aligned in
     * 12 columns.
     */
    public String formatLabelAmount(String label, String title, Money amount, int labelSize) {

        if (amount == null) {
            amount = Money.ZERO;
        }

        String labelStr = "" + padRight(title, labelSize);

        int amountSize = lineWidth - labelSize;
        labelStr = formatAmountColumn(labelStr, amount, amountSize);

        return labelStr;
    }

    /**
     * Text that fits in cols is left-aligned and padded to cols. Longer text is appended whole,
     * followed by a newline and spaces as wide as the last line of text plus cols, so the next
     * column still starts where it would have. For text "abc" and cols 5, the indent is 8 spaces.
     */
    public String appendWrapped(String text, String addedText, int cols) {
        StringBuilder sb = new StringBuilder(text);

        if (addedText == null)
            addedText = "";
        if (addedText.length() > cols) {
            int left = text.lastIndexOf("\n");

            int totalLength = text.length() + cols;
            if (left >= 0) {
                totalLength -= left + 1;
            }
            sb.append(addedText);
            sb.append("\n");
            sb.append(padRight("", totalLength));
        } else {
            sb.append(padRight(addedText, cols));
        }

        return sb.toString();
    }

    /**
     * maxSize is capped at the line width. A title shorter than maxSize is just padded. If text
     * and title together exceed the line, the joined string is cut into chunks of lineWidth, and
     * the last chunk is either padded to text.length() + maxSize or, when longer than maxSize,
     * followed by a newline and that many spaces. A title that fits on the line but is longer than
     * maxSize gets the same newline and indent, and one exactly maxSize long is appended
     * unchanged.
     */
    public String formatWrapped(String text, String title, int maxSize, int lineWidth) {

        if (maxSize > lineWidth)
            maxSize = lineWidth;

        if (title == null)
            title = "";

        if (title.length() < maxSize)
            return text + padRight(title, maxSize);

        if ((text.length() + title.length()) > lineWidth) {
            String fullLbl = text + title;
            String[] titles = splitByWidth(fullLbl, lineWidth);
            for (int i = 0; i < titles.length - 1; i++)
                titles[i] += "\n";
            if (titles[titles.length - 1].length() > maxSize)
                titles[titles.length - 1] += "\n" + padRight("", text.length() + maxSize);
            else
                titles[titles.length - 1] = padRight(titles[titles.length - 1], text.length() + maxSize);
            return TextUtils.join("", titles);
        }

        if (title.length() > maxSize)
            return text + title + "\n" + padRight("", text.length() + maxSize);
        else
            return text + padRight(title, maxSize);
    }

    /**
     * Behaves like appendWrapped, except that text which fits is right-aligned in cols instead of
     * left-aligned.
     */
    public String formatRightAligned(String text, String addedText, int cols) {
        StringBuilder sb = new StringBuilder(text);

        if (addedText == null)
            addedText = "";
        if (addedText.length() > cols) {
            int left = text.lastIndexOf("\n");

            int totalLength = text.length() + cols;
            if (left >= 0) {
                totalLength -= left + 1;
            }
            sb.append(addedText);
            sb.append("\n");
            sb.append(padRight("", totalLength));
        } else {
            sb.append(padLeft(addedText, cols));
        }

        return sb.toString();
    }

    /**
     * The address line joins the non-empty street, town and country with ", ". An empty street
     * with a town present therefore starts the line with ", ". Montenegro shows the ENU device's
     * pib, or nothing when there is no device, and only there is the MB line added.
     */
    public void addCompanyInfo() {
        addLine(AppSettings.getCompanyName());

        StringBuilder sb = new StringBuilder();
        String street = AppSettings.getCompanyAddress();
        String place = AppSettings.getCompanyTown();
        String country = AppSettings.getCountry().toString();
        
        if (!Format.isEmpty(street))
            sb.append(street);

        if (!Format.isEmpty(place))
            sb.append(", ").append(place);

        if (!Format.isEmpty(country))
            sb.append(", ").append(country);

        addLine(sb.toString());

        if (AppSettings.getCountry() != Country.MONTENEGRO)
            addLine(getResourceString(R.string.oib) + ":" + AppSettings.getCompanyOib());
        else {
            String pib = "";
            if (AppSettings.getEnuDevice() != null)
                pib = AppSettings.getEnuDevice().pib;
            addLine(getResourceString(R.string.oib) + ":" + pib);
            
            if (!Format.isEmpty(AppSettings.getCompanyMb()))
                addLine(getResourceString(R.string.mb) + AppSettings.getCompanyMb());
        }
    }

    /**
     * Adds nothing when no company unit is set. trim drops the trailing space left when the street
     * number is missing.
     */
    public void addOperator() {
        CompanyUnit cu = AppSettings.getCompanyUnit();
        if (cu == null)
            return;

        addLine(getResourceString(R.string.operater) + cu.companyUnitRef);
        
        StringBuilder streetInfo = new StringBuilder();
        streetInfo.append(Format.join(new String[]{cu.town, cu.street}, ", ")).append(" ");        
        streetInfo.append(cu.streetNum == null? "" : cu.streetNum);
        addLine(streetInfo.toString().trim());
    }

    public void addDate() {
        addLine(getResourceString(R.string.datum) + Format.localDateTime(new Date()));
    }

    public void appendDoubleLine() {
        buffer.append(doubleLine);
    }

    public void appendDashLine() {
        buffer.append(dashLine);
    }

    public void addMerchant() {
        PosDevice device = AppSettings.getPosDevice();
        if (device == null)
            return;

        addLine(getResourceString(R.string.uprizena_prodajna_mjesta) + ": " + device.deviceNumber);
    }

    public void addDashedText(String text) {
        addCentered(text, '-');
    }

    /**
     * The regex removes trailing whitespace only, so leading indentation is kept.
     */
    public void addTrimmedLine(String text) {
        if (text == null)
            return;

        text = text.replaceFirst("[\\s]*$", "");

        addLine(text);
    }

    /**
     * Null text is ignored. Embedded newlines split the text into lines, and each line is added on
     * its own. A line longer than lineWidth is wrapped by wrapText, and every call ends what it
     * writes with a newline.
     */
    public void addLine(String text) {

        if (text == null)
            return;

        if (text.contains("\n")) {
            Log.warn("ReportBuilder", "Linija (" + text.length() + ") sadrži s \\n: " + text);
            String[] textList = TextUtils.split(text, "\n");
            for (String line : textList) {
                addLine(line);
            }
            return;
        }

        // lines longer than the line width are wrapped
        if (text.length() > lineWidth) {
            Log.warn("ReportBuilder", "Dugačka linija (" + text.length() + "): " + text);
            Log.warn("ReportBuilder", "Razdvajam liniju...");
            buffer.append(wrapText(text, lineWidth));
        } else {
            buffer.append(text);
        }

        buffer.append("\n");
    }

    /**
     * Null text is ignored. Each newline-separated part and each piece of over-wide wrapped text
     * is centered separately. The wrapped pieces fit the line, so the recursion stops after one
     * more level.
     */
    public void addCentered(String text, char fill) {
        if ((text != null) && text.contains("\n")) {
            String[] lines = TextUtils.split(text, "\n");
            for (String line : lines)
                addCentered(line, fill);
        } else {
            if (text != null && text.length() > lineWidth) {
                String wrapped = wrapText(text, lineWidth);
                String[] lines = TextUtils.split(wrapped, "\n");
                for (String line : lines)
                    addCentered(line, fill);
                return;
            }

            if (text != null)
                addLine(center(text, lineWidth, fill));
        }
    }

    /**
     * Works like addCentered, but the width check and the centering both use trimmed text, so
     * surrounding spaces never push a line into wrapping or off center.
     */
    public void addCenteredTrimmed(String text, char fill) {
        if ((text != null) && text.contains("\n")) {
            String[] lines = TextUtils.split(text, "\n");
            for (String line : lines)
                addCenteredTrimmed(line.trim(), fill);
        } else {
            if (text != null && text.trim().length() > lineWidth) {
                String wrapped = wrapText(text, lineWidth);
                String[] lines = TextUtils.split(wrapped, "\n");
                for (String line : lines)
                    addCenteredTrimmed(line.trim(), fill);
                return;
            }

            if (text != null)
                addLine(center(text.trim(), lineWidth, fill));
        }
    }

    /**
     * The name is inserted into the double line at lineWidth/2 - length/2, and the result is cut
     * back to lineWidth. At width 32, "ABCD" starts at column 14, and the overflow, including the
     * separator's own newline, is dropped.
     */
    public void addTitleCentered(String name) {
        StringBuffer double_sb = new StringBuffer(doubleLine);
        double_sb.insert((lineWidth / 2 - name.length() / 2), name);
        buffer.append(double_sb.toString().substring(0, lineWidth) + "\n");
    }

    /**
     * For example, "ABCD" is inserted at column 17.
     */
    public void addTitle(String name) {
        StringBuffer double_sb = new StringBuffer(doubleLine);
        // Centers within a fixed 38 columns, or fewer when the double line and name are shorter.
        double_sb.insert((19 - name.length() / 2), name);
        buffer.append(double_sb.toString().substring(0, Math.min(38, lineWidth + name.length())) + "\n");
    }

    public void addDashTitle(String name) {
        StringBuffer double_sb = new StringBuffer(dashLine);
        double_sb.insert((lineWidth / 2 - name.length() / 2), name);
        buffer.append(double_sb.toString().substring(0, lineWidth) + "\n");
    }

    /**
     * Columns are joined while the combined length stays strictly under the line width. Otherwise
     * the row so far is written and a new row starts with the current column. At width 32, columns
     * of 20 and 10 characters share a row, and a following 5-character column starts a new one.
     */
    public void addRow(String... cols) {
        if ((cols == null) || (cols.length <= 0)) return;

        StringBuilder row = new StringBuilder(cols[0]);

        for (int i = 1; i < cols.length; i++) {
            if ((row.length() + cols[i].length()) < getLineWidth()) {
                row.append(cols[i]);
            } else {
                addLine(row.toString());
                row = new StringBuilder(cols[i]);
            }
        }
        if (row.length() > 0)
            addLine(row.toString());
    }

    /**
     * Cuts hard every lineWidth characters without trimming, unlike wrapText. An empty cell still
     * writes an empty line.
     */
    public void addWrappedText(String cell) {
        if (cell == null) 
            return;
        
        int i = 0;
        while (cell.length() - i > lineWidth) {
            buffer.append(cell.substring(i, lineWidth + i)).append("\n");
            i += this.lineWidth;
        }
        buffer.append(cell.substring(i, cell.length())).append("\n");
    }

    /**
     * The first column is 8 wide, and the rest of the line is split in two, with the odd column
     * going to the third. A width of 32 gives 8, 12 and 12, and 41 gives 8, 16 and 17.
     */
    public String formatThreeColumns(Money opening, Money deposit, Money total, int lineWidth) {
        int size = 8;
        int colSize = (lineWidth - size) / 2;

        String text = "";
        text += padLeft(Format.localCurrency(opening), size);
        text += padLeft(Format.localCurrency(deposit), colSize);
        text += padLeft(Format.localCurrency(total), lineWidth - size - colSize);

        return text;
    }

    /**
     * The label gets 12 columns and the date and amount split the rest, so a width of 32 gives 12,
     * 10 and 10.
     */
    public String formatDateRow(String label, Date date, Money amount, int lineWidth) {
        int size = 12;
        int colSize = (lineWidth - size) / 2;

        String text = "";
        text += padRight(label, size);
        text += padLeft(Format.localDate(date), colSize);
        text += padLeft(Format.localCurrency(amount), lineWidth - size - colSize);

        return text;
    }

    public String formatAmountColumn(String text, Money sum, int size) {
        if (sum == null)
            sum = Money.ZERO;

        // The leading space keeps a gap before the amount even when the amount fills the column.
        return text + padLeft(" " + Format.localCurrency(sum), size);
    }

    /**
     * sum ends exactly at column size, so size must exceed sum.length(), because padRight needs a
     * width of at least 1.
     */
    public String formatRightColumn(String text, String sum, int size) {
        return padRight(text, size - sum.length()) + sum;
    }

    /**
     * Cuts every limit characters with no regard for word breaks and trims each piece, so pieces
     * can be shorter than limit. "abcdef ghi" at 4 gives "abcd", "ef g", "hi".
     */
    public String wrapText(String str, int limit) {
        StringBuilder sb = new StringBuilder();
        while (str.length() > limit) {
            sb.append(str.substring(0, limit).trim());
            sb.append("\n");
            str = str.substring(limit, str.length());
        }
        sb.append(str.trim());
        return sb.toString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the text through the application context, so labels follow the app's current
     * locale.
     */
    public String getResourceString(int resId) {
        return PantheonRAApplication.getContext().getString(resId);
    }

    public String getResourceStringFormat(int resId, Object... args) {
        return PantheonRAApplication.getContext().getString(resId, args);
    }
}
