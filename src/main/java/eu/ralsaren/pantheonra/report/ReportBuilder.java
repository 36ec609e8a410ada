/*
 * Builds fixed-width plain-text printouts for receipt and page printers in one shared buffer. The
 * column count is 32, 42 or 80, chosen from the printer model at construction or by resetWidth.
 * The void add methods append finished lines, each ending in a newline, and they split or wrap
 * text wider than the column count. The static pad and center helpers, the box and row helpers,
 * and the card-detail methods only return strings, which callers combine before adding them. The
 * card-detail methods read their values from the shared static fields of PrintConstants, and
 * labels come from the application context's string resources.
 */
package eu.ralsaren.pantheonra.report;

import app.enums.OperatorSettings;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.PosDevice;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.PrintConstants;
import eu.ralsaren.pantheonra.util.Format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ReportBuilder {

	private final static String LOG = "ReportBuilder";

	public String filename = null,
			header = null,
			footer = null;
	/**
	 * Holds the whole report text. getStringBuffer hands out this same object, so anything a
	 * caller appends to it also appears in getText.
	 */
	private StringBuffer sb = new StringBuffer();

	/**
	 * Characters per printed row. lineStr and doubleLineStr are cached separator rows of exactly
	 * this many characters plus a newline, and they must be rebuilt whenever width changes.
	 */
	private int width;
	private String lineStr, doubleLineStr;

	/**
	 * Set by makeTestJob or setBarCode and only read back through getBarCode.
	 */
	private String barCode = null;

	public ReportBuilder(String filename, PrinterModel overrideModel) {
		super();

		this.filename = filename;

		// POS_58 gives 32 columns and POS_80 gives 42. Every other model, including null, falls
		// through to 80.
		if (overrideModel == PrinterModel.POS_58) {
			width = 32;
		} else if (overrideModel == PrinterModel.POS_80) {
			width = 42;
		} else {
			width = 80;
		}

		// A new char array is filled with '\0', so replacing that character yields a run of width
		// dashes. For example, width 32 gives 32 dashes followed by a newline.
		lineStr = new String(new char[width]).replace("\0", "-") + "\n";
		doubleLineStr = new String(new char[width]).replace("\0", "=") + "\n";
	}

	public ReportBuilder(String filename) {
		this(filename, AppSettings.getPrinterModel());
	}

	/**
	 * Inserts the text into the double line starting at half the width minus half its length,
	 * which pushes the '=' characters right, then cuts the result back to width. With width 32 and
	 * "TOTAL", position is 16-2=14, giving 14 '=' + TOTAL + 13 '='. Text long enough to make
	 * position negative makes insert throw.
	 */
	public void addTextInsideDoubleLine(String text) {
		StringBuffer result = new StringBuffer(doubleLineStr);
		int position = width/2 - text.length()/2;
		result.insert(position, text);
		// The substring also drops the stored separator's own newline, so exactly one newline ends
		// the row.
		sb.append(result.toString().substring(0, width) + "\n");
	}

	public void addTextInsideDoubleLineFor80(String text) {
		StringBuffer result = new StringBuffer(doubleLineStr);
		// This is centered on column 19 and cut to 38 characters, or fewer when the double line and
		// text are shorter.
		int position = 19 - text.length()/2;
		result.insert(position, text);
		// With width 80 and "SALE", position is 17, so the row is 17 '=' + SALE + 17 '=', cut at
		// 38 characters.
		sb.append(result.toString().substring(0, Math.min(38, width + text.length())) + "\n");
	}

	public void addTextInsideSingleLine(String text) {
		StringBuffer result = new StringBuffer(lineStr);
		int position = width/2 - text.length()/2;
		result.insert(position, text);
		sb.append(result.toString().substring(0, width)+"\n");
	}

	public StringBuffer getStringBuffer() {
		return sb;
	}

	public String getText() {
		return sb.toString();
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Null is ignored. Text with embedded newlines is split and each piece goes through this
	 * method again as its own line. A line longer than width is broken by formatLabelRows into
	 * trimmed width-sized rows, and one newline closes the last row.
	 */
	public void addText(String text) {
		if(text == null) return;
		if(text.contains("\n")) {
			Log.warn(LOG, "Linija (" + text.length() + ") sadrži s \\n: " + text);
			String[] tokens = TextUtils.split(text, "\n");
			for(String str : tokens) addText(str);
			return;
		}
		if (text.length() > width) {
			Log.warn(LOG, "Dugačka linija (" + text.length() + "): " + text);
			Log.warn(LOG, "Razdvajam liniju...");
			sb.append(formatLabelRows(text, width));
		} else {
			sb.append(text);
		}
		sb.append("\n");
	}

	/**
	 * Hard-cuts the text into width-sized pieces without trimming or looking for word breaks. With
	 * width 32, 70 characters become rows of 32, 32 and 6. An empty string still adds one empty
	 * line.
	 */
	public void addWrappedText(String text)
	{
		if(text == null) return;
		int i = 0;
		while((text.length() - i) > width) {
			sb.append(text.substring(i, i + width)).append("\n");
			i += width;
		}
		sb.append(text.substring(i, text.length())).append("\n");
	}

	/**
	 * Removes only trailing whitespace, leaving any leading indentation, before the usual addText
	 * splitting.
	 */
	public void addRtrimmedText(String text) {
		if(text == null) return;
		addText(text.replaceFirst("[\\s]*$", ""));
	}

	/**
	 * Returns the card-transaction block as a string and does not touch the report buffer; the
	 * local builder shadows the field. transactionTime needs at least six characters as HHmmss,
	 * and dateTransaction must parse as yyMMdd, or the method throws.
	 */
	public String mStartDetailsPrint() {
		StringBuilder sb = new StringBuilder();
		Date dateTr = null;

		// Inserts colons into the compact time, so "143005" becomes "14:30:05".
		String strTime = String.format("%s:%s:%s", PrintConstants.transactionTime.substring(0, 2), PrintConstants.transactionTime.substring(2, 4), PrintConstants.transactionTime.substring(4, 6));

		// Header
		String transactionNumber = getString(R.string.label_transaction_number);
		String references = getString(R.string.label_references);
		String labelTotal = getString(R.string.label_total) + ":";

		try {
			dateTr = new SimpleDateFormat("yyMMdd", Locale.US).parse(PrintConstants.dateTransaction);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		// Reorders the parsed yyMMdd date into dd.MM.yyyy.
		String strDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(dateTr);

		String dateTimeLabel = getString(R.string.report_date) + strDate;
		String timeTransactionLabel = getString(R.string.label_time) + strTime;
		String amountWithSimbol = PrintConstants.amount;
		// Width taken by the account number on the left of its row. It defaults to 16 when the
		// number is null, and the right-hand column uses the rest.
		int lenghtForAccNumber = 16;
		if (PrintConstants.primaryAccNumber != null)
			lenghtForAccNumber = PrintConstants.primaryAccNumber.length();

		// A null code throws, because switching on a null String throws NullPointerException.
		// Unknown codes return null, which is printed as an empty field.
		String wayOfReadData = getWayOfReadData(PrintConstants.wayOfReadData);


		// Transaction Details
		sb.append("\n")
				.append(padLeft(PrintConstants.tid, 1))
				.append(padLeft(PrintConstants.mid, getWidth() - PrintConstants.tid.length())).append("\n")

				.append(padLeft(dateTimeLabel, 1))
				.append(padLeft(timeTransactionLabel, getWidth() - dateTimeLabel.length())).append("\n")

				.append(padLeft(transactionNumber, 1))
				.append(padLeft(PrintConstants.transactionNumber, getWidth() - transactionNumber.length())).append("\n");

		// Each row uses the same layout: the left value via padLeft(x, 1), which pads only an
		// empty value to one space, then the right value right-aligned in width minus the left
		// length. The row fills exactly width when both fit. With width 32 and "Total:", the
		// amount is right-aligned in 26 columns.
		sb.append(padLeft(PrintConstants.cardName, 1))
				.append(padLeft(PrintConstants.expirationDate, getWidth() - PrintConstants.cardName.length()))
				.append("\n");

		sb.append(padLeft(references, 1))
				.append(padLeft(PrintConstants.reference, getWidth() - references.length()))
				.append("\n");

		// A null account number is formatted by String.format as the text "null", while its right
		// column still uses the default width of 16.
		sb.append(padLeft(PrintConstants.primaryAccNumber, 1))
				.append(padLeft(wayOfReadData == null ? "" : wayOfReadData, getWidth() - lenghtForAccNumber))
				.append("\n");

		sb.append(padLeft(PrintConstants.aid, 1))
				.append(padLeft(PrintConstants.aidLabel, getWidth() - PrintConstants.aid.length()))
				.append("\n");

		sb.append(padLeft(labelTotal, 1))
				.append(padLeft(amountWithSimbol, getWidth() - labelTotal.length()))
				.append("\n");


		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Returns a single row with the approval-number label on the left and the number
	 * right-aligned, followed by a blank line.
	 */
	public String mStartDetailsCenterPrint() {
		StringBuilder sb = new StringBuilder();
		String approvalNumberLabel = getString(R.string.label_approval_number);

		sb.append(padLeft(approvalNumberLabel, 1))
				.append(padLeft(PrintConstants.approvalNumber, getWidth() - approvalNumberLabel.length()))
				.append("\n");

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Maps a two-digit entry-mode code to a short letter code. "02" and "90" both give M, and "07"
	 * and "91" both give CL.
	 */
	public String getWayOfReadData(String code) {
		String wayOfReadData;
		switch (code) {
			case "01":
				wayOfReadData = "K";
				break;
			case "02":
				wayOfReadData = "M";
				break;
			case "05":
				wayOfReadData = "C";
				break;
			case "07":
				wayOfReadData = "CL";
				break;
			case "80":
				wayOfReadData = "F";
				break;
			case "90":
				wayOfReadData = "M";
				break;
			case "91":
				wayOfReadData = "CL";
				break;
			default:
				wayOfReadData = null;
				break;
		}
		return wayOfReadData;
	}

	/**
	 * Greedily joins fragments while the combined length stays strictly below width, and starts a
	 * new line otherwise. With width 32 and fragments of 5, 20 and 10 characters, 5+20=25 joins,
	 * but 25+10=35 does not, so two lines are printed. A single fragment wider than width is left
	 * for addText to break.
	 */
	public void addTextWithSimpleBreak(String... text) {
		if(text == null || text.length <= 0) return;
		StringBuilder buf = new StringBuilder(text[0]);
		for(int i = 1; i < text.length; ++i) {
			if(buf.length() + text[i].length() < getWidth()) buf.append(text[i]);
			else {
				addText(buf.toString());
				buf = new StringBuilder(text[i]);
			}
		}
		if(buf.length() > 0) addText(buf.toString());
	}

	public void addLine() {
		sb.append(lineStr);
	}

	public void addDoubleLine() {
		sb.append(doubleLineStr);
	}

	/**
	 * Null is ignored. Embedded newlines and overlong text are first broken into rows of at most
	 * width characters, and each row is then centered, with fill on both sides.
	 */
	public void addTextCenter(String text, char fill) {
		if(text != null && text.contains("\n")) {
			String[] tokens = TextUtils.split(text, "\n");
			for(String str : tokens) addTextCenter(str, fill);
		}
		else if(text != null && text.length() > width) {
			String[] tokens = TextUtils.split(formatLabelRows(text, width), "\n");
			for(String str : tokens) addTextCenter(str, fill);
		}
		else {
			if(text != null) addText(center(text, width, fill));
		}
	}

	/**
	 * Each piece is trimmed before it is measured and centered, so surrounding spaces do not shift
	 * the centering.
	 */
	public void addTextCenterTrimmed(String text, char fill) {
		if(text != null && text.contains("\n")) {
			String[] tokens = TextUtils.split(text, "\n");
			for(String str : tokens) addTextCenterTrimmed(str.trim(), fill);
		}
		else if(text != null && text.trim().length() > width) {
			String[] tokens = TextUtils.split(formatLabelRows(text, width), "\n");
			for(String str : tokens) addTextCenterTrimmed(str.trim(), fill);
		}
		else {
			if(text != null) addText(center(text.trim(), width, fill));
		}
	}

	public void addReportTitle(String title) {
		addTextCenter(title, '-');
	}

	/**
	 * Joins the non-empty address parts with ", ", so an empty address with a known town starts
	 * with ", ". Montenegro takes its tax id from the ENU device (empty when there is none) and
	 * adds the company number when it is set. Every other country prints the OIB setting.
	 */
	public void addCompanyInfo() {
		addText(AppSettings.getCompanyName());

		StringBuilder sb = new StringBuilder();
		String address = AppSettings.getCompanyAddress();
		String town = AppSettings.getCompanyTown();
		String country = AppSettings.getCountry().toString();

		if (!Format.isEmpty(address))
			sb.append(address);
		if (!Format.isEmpty(town))
			sb.append(", ").append(town);
		if (!Format.isEmpty(country))
			sb.append(", ").append(country);
		addText(sb.toString());


		if(AppSettings.getCountry() != Country.MONTENEGRO)
			addText(getString(R.string.report_tax_id) + ":" + AppSettings.getCompanyOib());
		else {
			String companyOib  = "";
			if(AppSettings.getEnuDevice() != null){
				companyOib = AppSettings.getEnuDevice().pib;
			}
			addText(getString(R.string.report_tax_id) + ":" + companyOib);
			if(!Format.isEmpty(AppSettings.getCompanyMb()))
				addText(getString(R.string.report_company_id) + AppSettings.getCompanyMb());
		}
	}

	public void addCompanyUnitInfo() {
		// Nothing is printed when no unit id is configured or the lookup finds nothing.
		CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));
		if(cu == null) return;
		addText(getString(R.string.report_company_unit) + cu.company_unit_ref);
		// Town and street are joined, skipping empty ones, then the street number is added. trim
		// removes the space left behind when the number is null.
		addText((Format.joinSkipEmpty(new String[] { cu.town, cu.street }, ", ") + " " + (cu.street_num == null ? "" :
				cu.street_num)).trim());
	}

	public void addPosDeviceInfo() {
		PosDevice po = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));
		if(po == null) return;
		addText(getString(R.string.report_device_number) + ": " + po.device_number);
	}

	public void addDateInfo() {
		addText(getString(R.string.report_date) + Format.localDate(new Date()));
	}

	public void addDateTimeInfo() {
		addText(getString(R.string.report_date) + Format.localDateTime(new Date()));
	}

	public void sendToLog() {
		Log.debug(LOG, getText());
	}

	/**
	 * Space padding through String.format. n must be at least 1, and strings longer than n come
	 * back whole and uncut.
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	public static String padLeft(String text, int n, char fill) {
		return pad(text, n, fill, true);
	}

	public static String padRight(String text, int n, char fill) {
		return pad(text, n, fill, false);
	}

	/**
	 * Null stays null and text at least n long is returned unchanged, so this never truncates. For
	 * example, pad("7", 3, '0', true) gives "007".
	 */
	public static String pad(String text, int n, char fill, boolean left) {
		if(text == null) return null;
		int add = n - text.length();
		if(add <= 0) return text;
		StringBuilder sb = new StringBuilder(text);
		char[] ch = new char[add];
		Arrays.fill(ch, fill);
		if(left) sb.insert(0, ch);
		else sb.append(ch);
		return sb.toString();
	}

	/**
	 * Centrira zadani string unutar polja širine n. Obrubljuje ga s lijeve i desne strane karakterima
	 * iz variable fill.
	 */
	public static String center(String text, int n, char fill) {
		// The odd extra character goes to the right. For "AB" with n=7 and fill '-':
		// left=(7-2)/2=2 and right=3, giving "--AB---". Text of n characters or more comes back as
		// it is.
		if(text == null) return null;
		int left = (n - text.length()) / 2;
		int right = n - text.length() - left;
		if(left > 0) text = padLeft(text, text.length() + left, fill);
		if(right > 0) text = padRight(text, n, fill);
		return text;
	}

	/**
	 * Text that fits is left-aligned in box_size. Longer text is written whole, then a newline and
	 * spaces reaching the column where the box would have ended, counted from the last newline in
	 * row. With row "Qty " and box 10, a 15-character text is followed by a newline and 14 spaces,
	 * so the next box lines up.
	 */
	public String textBoxExpandable(String row, String text, int box_size) {

		StringBuilder modifiedRow = new StringBuilder(row);

		if (text == null) {
			text = "";
		}

		if (text.length() > box_size) {
			int newLine = row.lastIndexOf("\n"); // Ukoliko postoje još iste linije, računamo prvenstveno od zadnjeg prijeloma linije
			int length = row.length() + box_size;

			if (newLine >= 0) {
				length -= newLine + 1;
			}

			modifiedRow.append(text).append("\n");
			modifiedRow.append(ReportBuilder.padRight("", length));

		} else {
			modifiedRow.append(ReportBuilder.padRight(text, box_size));
		}

		return modifiedRow.toString();
	}

	/**
	 * The box is clamped to maxRowSize. When row plus text exceeds maxRowSize, the combined string
	 * is cut into maxRowSize chunks joined by newlines. The last chunk is padded to
	 * row.length()+width, or, if it is longer than width, followed by a newline and a blank run of
	 * that length so the next column aligns.
	 */
	public String textBoxExpandableContinuous(String row, String text, int box_size, int maxRowSize) {

		int width = box_size;

		if (width > maxRowSize) {
			width = maxRowSize;
		}

		if (text == null) {
			text = "";
		}

		if (text.length() < width) {
			return row + ReportBuilder.padRight(text, width);
		}

		if (row.length() + text.length() > maxRowSize) {
			String[] splitText = split(row + text, maxRowSize);

			for (int i = 0; i < splitText.length - 1; i++) {
				splitText[i] = splitText[i] + "\n";
			}

			if (splitText[splitText.length-1].length() > width) {
				splitText[splitText.length-1] = splitText[splitText.length-1] + "\n" + ReportBuilder.padRight("", row.length() + width);
			} else {
				splitText[splitText.length-1] = ReportBuilder.padRight(splitText[splitText.length-1], row.length() + width);
			}
			return TextUtils.join("", splitText);
		} else {
			if (text.length() > width) {
				return row + text + "\n" + ReportBuilder.padRight("", row.length() + width);
			} else {
				return row + ReportBuilder.padRight(text, width);
			}
		}

	}

	/**
	 * Same as textBoxExpandable, except that text which fits is right-aligned.
	 */
	public String textBoxExpandablePadLeft(String row, String text, int box_size) {
		StringBuilder modifiedRow = new StringBuilder(row);

		if (text == null) {
			text = "";
		}

		if (text.length() > box_size) {
			int newLine = row.lastIndexOf("\n"); // Ukoliko postoje još iste linije, računamo prvenstveno od zadnjeg prijeloma linije
			int length = row.length() + box_size;

			if (newLine >= 0) {
				length -= newLine + 1;
			}

			modifiedRow.append(text).append("\n");
			modifiedRow.append(ReportBuilder.padRight("", length));

		} else {
			modifiedRow.append(ReportBuilder.padLeft(text, box_size));
		}

		return modifiedRow.toString();
	}

	/**
	 * Quantity takes 8 columns and the rest is halved, with the odd column going to the total.
	 * With box 41, unit price gets 16 and total gets 17.
	 */
	public String amountsRow(BDecimal quantity, BDecimal unitPrice, BDecimal totalAmount,
							 int box_size) {
		String modifiedRow = "";

		int firstBox = 8, secondBox = (box_size - firstBox) / 2, thirdBox = box_size - firstBox - secondBox;

		modifiedRow += ReportBuilder.padLeft(Format.localCurrency(quantity), firstBox);
		modifiedRow += ReportBuilder.padLeft(Format.localCurrency(unitPrice), secondBox);
		modifiedRow += ReportBuilder.padLeft(Format.localCurrency(totalAmount), thirdBox);

		return modifiedRow;
	}

	/**
	 * The id is left-aligned in 12 columns, and date and amount share the rest. With box 32 they
	 * get 10 each.
	 */
	public String billsRow(String id, Date date, BDecimal totalAmount,
						   int box_size) {
		String modifiedRow = "";

		int firstBox = 12, secondBox = (box_size - firstBox) / 2, thirdBox = box_size - firstBox - secondBox;

		modifiedRow += ReportBuilder.padRight(id, firstBox);
		modifiedRow += ReportBuilder.padLeft(Format.localDate(date), secondBox);
		modifiedRow += ReportBuilder.padLeft(Format.localCurrency(totalAmount), thirdBox);

		return modifiedRow;
	}

	/**
	 * Cuts the label every box_size characters and trims each piece, so rows can come out shorter.
	 * "ABCDEFGHIJ" with 4 gives "ABCD\nEFGH\nIJ", with no trailing newline.
	 */
	public String formatLabelRows(String label, int box_size) {
		StringBuilder result = new StringBuilder();

		while (label.length() > box_size) {
			result.append(label.substring(0, box_size).trim()).append("\n");
			label = label.substring(box_size, label.length());
		}

		result.append(label.trim());

		return result.toString();
	}

	public String currencyBox(String row, Double amount, int box_size) {
		// Null counts as zero. The leading space keeps at least one blank before a number that
		// fills the box.
		return row + ReportBuilder.padLeft(" " + String.format("%.2f", amount == null ? 0d : amount), box_size);
	}

	public String currencyBox(String row, BDecimal amount, int box_size) {
		return row + ReportBuilder.padLeft(" " + Format.localCurrency(amount == null ? BDecimal.ZERO : amount), box_size);
	}

	/**
	 * Whole numbers print without decimals and others with two, so 3.0 gives "3" and 2.5 gives
	 * "2.50". The value is right-aligned in boxSize-1 columns and followed by a space.
	 */
	public String quantityBox(String row, Double quantity, int boxSize) {
		double q = quantity != null ? quantity : 0d;
		String text;
		if (Math.floor(q) == q) {
			text = String.format("%.0f", q);
		} else {
			text = String.format("%.2f", q);
		}
		return row + padLeft(text, boxSize - 1) + " ";
	}

	public String quantityBox(String row, BDecimal quantity, int boxSize) {
		BDecimal q = quantity != null ? quantity : BDecimal.ZERO;
		String text;

		// A zero remainder after dividing by one means the quantity is a whole number.
		if(q.remainder(BDecimal.ONE).signum() == 0) {
			text = q.round0().toPlainString();
		}
		else {
			text = q.round2().toPlainString();
		}
		return row + padLeft(text, boxSize - 1) + " ";
	}

	public void addValuesWithPositions(String value1, int position1,
									   String value2, int position2,
									   String value3, int position3,
									   double value4, int position4) {
		String line = "";

		sb.append(line);
	}

	/**
	 * label1 is left-aligned and label2 placed flush right, so the row is exactly width when both
	 * fit. The parameter hides the field width.
	 */
	public String formatLabelRow(String label1, String label2, int width) {
		return padRight(label1, width - label2.length()) + label2;
	}

	/**
	 * The label fills first_box_size columns and the amount is right-aligned in the remaining
	 * columns of the report width. A null amount prints as zero.
	 */
	public String taxRow(String row, String text, BDecimal amount, int first_box_size) {
		if(amount == null) amount = BDecimal.ZERO;
		int second_box = width - first_box_size;
		return currencyBox("" + padRight(text, first_box_size), amount, second_box);
	}

	/**
	 * Appends a sample printout to the report (line, optional header, product line, character
	 * sample, optional footer, line) and sets a sample bar code.
	 */
	public void makeTestJob() {
		// Linija
		addLine();

		// Zaglavlje ako postoji
		if(!Format.isEmpty(AppSettings.getPrinterBillHeader()))
			addTextCenterTrimmed(AppSettings.getPrinterBillHeader(), ' ');

		if (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1) {
			addText("A1 BLAGAJNA (C)");
		} else {
			addText("RA POS (C) Datalab d.d.");
		}

		// Info
		addText("1234567890 ABC abc ŠĐČĆŽ šđčćž");

		// Footer ako postoji
		if(!Format.isEmpty(AppSettings.getPrinterBillFooter()))
			addTextCenterTrimmed(AppSettings.getPrinterBillFooter(), ' ');

		// Linija
		addLine();

		barCode = "1234567890";
	}

	/**
	 * Resolves labels through the application context, which must already exist.
	 */
	public String getString(int resourceId) {
		return PantheonRAApplication.getContext().getString(resourceId);
	}

	public String getString(int resId, Object ...formatArgs) {
		return PantheonRAApplication.getContext().getString(resId, formatArgs);
	}

	/**
	 * Repeats s n times, and n of zero or less gives an empty string.
	 */
	public static String getPadding(String s, int n) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while(i < n) {
			sb.append(s);
			i++;
		}
		return sb.toString();
	}

	/**
	 * An explicit width wins. Null re-derives the width from the current printer model: A4 gives
	 * 80, POS_58 gives 32, POS_80 gives 42, and anything else gives 80. Only the separators are
	 * rebuilt, so text already appended keeps its old width.
	 */
	public void resetWidth(Integer width) {
		Integer tempWidth = width;
		if (tempWidth == null) {
			PrinterModel modelPrinter = AppSettings.getPrinterModel();
			if (modelPrinter == PrinterModel.A4) {
				tempWidth = 80;
			} else if (modelPrinter == PrinterModel.POS_58) {
				tempWidth = 32;
			} else if (modelPrinter == PrinterModel.POS_80) {
				tempWidth = 42;
			} else {
				tempWidth = 80;
			}
		}
		this.width = tempWidth;
		lineStr = new String(new char[this.width]).replace("\0", "-") + "\n";
		doubleLineStr = new String(new char[this.width]).replace("\0", "=") + "\n";
	}

	public String getBarCode() {
		return this.barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	/**
	 * Fixed-length chunks where only the last may be shorter. Ten characters with len 4 give
	 * chunks of 4, 4 and 2, and an empty string gives an empty array.
	 */
	public static String[] split(String src, int len) {
		String[] result = new String[(int)Math.ceil(src.length()/(double)len)];
		for (int i=0; i<result.length; i++)
			result[i] = src.substring(i*len, Math.min(src.length(), (i+1)*len));
		return result;
	}

}
