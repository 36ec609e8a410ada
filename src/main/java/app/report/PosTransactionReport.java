/*
 * Prints card payment details for receipts through a ReportBuilder. An instance wraps one
 * PrintResponse, and every print width renders it with printCardReport. The static entry points
 * instead walk an invoice's payments, parse each paymentNumber as JSON and try several decoders in
 * turn. printPaymentDetails is shared by both static paths, and printSignatureReceipts adds a
 * signature line to it. The date formatter and the card-number mask feed both the instance and the
 * static output.
 */
package app.report;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.ValuUtil;

import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.InvoicePayment.CardReceipt;
import app.printer.PrintResponse;
import app.settings.AppSettings;
import app.tlv.TlvElement;
import app.util.FormatUtil;
import app.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * printing pos transaction report
 *
 */
public class PosTransactionReport extends ReceiptFormatter {

	/**
	 * Set once by the constructor; every line printed by printCardReport is read from it.
	 */
	PrintResponse transaction;
	
	public PosTransactionReport(PrintResponse transaction) {
		this.transaction = transaction;
	}
	
	/**
	 * Takes the first six characters of each string in pairs, so "120324" and "153005" give
	 * "12.03.24 15:30:05". A null or shorter input is skipped, and characters past six are
	 * ignored. If both are skipped the result is empty, which callers use to leave out the date
	 * line. If only the time is kept, the result starts with a space.
	 */
	private static String formatDateTime(String transactionDate,
			String transactionTime) {
		StringBuilder result = new StringBuilder();
		if (transactionDate != null && transactionDate.length() >= 6)
			result.append(String.format("%.2s.%.2s.%.2s", transactionDate.substring(0, 2), transactionDate.substring(2, 4), transactionDate.substring(4, 6)));
		if (transactionTime != null && transactionTime.length() >= 6) {
			result.append(" ");
			result.append(String.format("%.2s:%.2s:%.2s", transactionTime.substring(0, 2), transactionTime.substring(2, 4), transactionTime.substring(4, 6)));
		}
		return result.toString();
	}

	/**
	 * Keeps only the last four characters visible: "1234567890" becomes six '*' followed by
	 * "7890". Null gives an empty string, and four or fewer characters are returned unchanged.
	 */
	private static String maskCardNumber(String cardNumber) {
		if (cardNumber == null)
			return "";
		if (cardNumber.length() <= 4)
			return cardNumber;
		return ReportBuilder.padRightWith("", cardNumber.length() - 4, '*')
				+ cardNumber.substring(cardNumber.length() - 4,
						cardNumber.length());
	}

	/**
	 * Each payment with a JSON paymentNumber is first decoded with MonetaUtil. If that fails,
	 * AppSettings.isExtraFeatureDisabled chooses whether the CardReceipt or the ValuUtil decoder
	 * is tried next. Payments with a null number or non-JSON text are skipped; non-JSON text is
	 * also logged.
	 */
	static void printTransactions(ReportBuilder builder, Invoice2 invoice) {
		for (InvoicePayment payment : invoice.getPayments()) {
			if (payment.paymentNumber == null)
				continue;
			JSONObject oJson;
			try {
				oJson = new JSONObject(payment.paymentNumber);
			} catch (JSONException e) {
				Log.debug("ReportPosTransaction",
						"unknown json data in payment number:" + payment.paymentNumber);
				continue;
			}

			TransactionDetailsWs transaction;
			try {
				// This call runs before any line is printed for the payment, so when it throws,
				// the fallback branch starts without a partial block above it.
				transaction = MonetaUtil.fromJson(oJson);
				builder.printDashLine();
				ColumnLayout table = new ColumnLayout(builder, 0);
				table.setColumnStarts(2);
				table.addCell("Moneta");
				table.addCell(transaction.IssuerName);
				builder.printLine(FormatUtil.formatDateLong(transaction.LastAccess));
				builder.printDashLine();
				builder.printLine("MPN: " + transaction.MPCode);
				builder.printLine("VCN: " + transaction.VCN + " CN: "
						+ transaction.CardType);
				builder.printDashLine();
				// Each piece except the last ends in two spaces, so the fields stay apart when
				// they are joined.
				builder.printJoined("TID: " + transaction.TID + "  ",
						"ACQ: " + transaction.AcquirerName + "  ",
						"REF: " + transaction.ReferenceId + "  ", "AM: "
								+ transaction.Amount + "  ", "STATUS: "
								+ transaction.Status);

				builder.printDashLine();
			} catch (JSONException e) {
				if (AppSettings.isExtraFeatureDisabled())
					try {
						InvoicePayment.CardReceipt cardPayment = InvoicePayment.CardReceipt
								.fromJson(oJson);
						// Both numbers must be present. Throwing here sends the payment to the
						// same handler as unparseable data, so it is logged and not printed.
						if (cardPayment.serialNumber == null
								|| cardPayment.transactionNumber == null)
							throw new JSONException(
									"unknown json payment data in payment number");
						printPaymentDetails(builder, cardPayment, payment, invoice.canceled, false);
					} catch (JSONException e2) {
						Log.debug("ReportPosTransaction",
								"unknown json data in payment number:" + oJson.toString());
						// The loop goes on with the next payment after the toast, so one unknown
						// payload does not stop the rest of the report.
						ViewUtils.showShortToastText("Additional unknown transaction data not printed.");
					}
				else {
					try {
						StartPaymentResponse valuPayment = ValuUtil.fromJson(oJson);
						builder.printDashLine();
						ColumnLayout table = new ColumnLayout(builder, 0);
						table.setColumnStarts(2);
						table.addCell("VALU");
						table.addCell("Transaction ID:");
						table.addCell(valuPayment.lTransactionId);
						builder.printDashLine();
					} catch (JSONException e3) {
						// Unlike the other branch, this failure is only logged and shows the user
						// nothing.
						Log.debug("ReportPosTransaction",
								"not VALU data - unknown json data in payment number:"
										+ oJson.toString());
					}
				}
			}
		}
	}

	/**
	 * Looks up each tag id in the hex TLV string and prints it behind its short label only when
	 * found. Tags that are absent are skipped. A null or empty string prints nothing, not even the
	 * labels. Each found tag is searched twice: once to test and once to print.
	 */
	private static void printEmvTags(ReportBuilder builder, String emvData) {
		if (!TextUtils.isEmpty(emvData)) {
			if (TlvElement.findInHex(emvData, "9F06") != null)
				builder.printLine("AID:" + TlvElement.findInHex(emvData, "9F06"));
			if (TlvElement.findInHex(emvData, "50") != null)
				builder.printLine("APN:" + TlvElement.findInHex(emvData, "50"));
			if (TlvElement.findInHex(emvData, "9F26") != null)
				builder.printLine("AC:" + TlvElement.findInHex(emvData, "9F26"));
			if (TlvElement.findInHex(emvData, "9F27") != null)
				builder.printLine("CID:" + TlvElement.findInHex(emvData, "9F27"));
			if (TlvElement.findInHex(emvData, "84") != null)
				builder.printLine("DFN:" + TlvElement.findInHex(emvData, "84"));
			if (TlvElement.findInHex(emvData, "9F12") != null)
				builder.printLine("APF:" + TlvElement.findInHex(emvData, "9F12"));
			if (TlvElement.findInHex(emvData, "95") != null)
				builder.printLine("TVR:" + TlvElement.findInHex(emvData, "95"));
			if (TlvElement.findInHex(emvData, "9F34") != null)
				builder.printLine("CVMR:" + TlvElement.findInHex(emvData, "9F34"));
			if (TlvElement.findInHex(emvData, "9B") != null)
				builder.printLine("TSI:" + TlvElement.findInHex(emvData, "9B"));
			if (TlvElement.findInHex(emvData, "9F59") != null)
				builder.printLine("AOA:" + TlvElement.findInHex(emvData, "9F59"));
			if (TlvElement.findInHex(emvData, "98") != null)
				builder.printLine("TC:" + TlvElement.findInHex(emvData, "98"));
		}
	}

	/**
	 * Prints, in order: the header, the card data source, the date, an optional signature block,
	 * the terminal and receipt fields, the amount, and then the EMV tags. Dash lines separate the
	 * sections. isCancellation only changes the header wording.
	 */
	private static void printPaymentDetails(ReportBuilder builder, CardReceipt cp, InvoicePayment ip, boolean isCancellation, boolean printSignature) {
		builder.printDashLine();
		builder.printWrapped("Card Transaction - " + (isCancellation ? "cancellation" : "purchase"), ' ');
		// Any data source not listed prints no source line.
		switch (cp.cardDataSource) {
		case MAGNETIC_STRIPE:
			builder.printWrapped("MAGNETIC STRIPE", ' ');
			break;
		case SMART_CARDS:
			builder.printWrapped("SMART CARD", ' ');
			break;
		case MANUAL:
			builder.printWrapped("MANUAL", ' ');
			break;
		case CONTACTLESS:
			builder.printWrapped("CONTACTLESS", ' ');
			break;
		default:
			break;
		}

		String dt = formatDateTime(cp.date, cp.time);
		if (!TextUtils.isEmpty(dt)) {
			builder.printLine("");
			builder.printLine(dt);
		}
		builder.printDashLine();

		if (printSignature) {
			builder.printLine("");
			builder.printLine("");
			builder.printLine("");
			builder.printLine("");
			// The new char array is filled with '\0', so the replace gives width minus four
			// dashes; a width of 32 gives 28. The width must be at least 4.
			String str = new String(new char[builder.getWidth() - 4]).replace("\0", "-");
			builder.printWrapped(str + "\n", ' ');
			builder.printWrapped("Signature", ' ');
			builder.printLine("");
			builder.printDashLine();
		}

		builder.printLine("TID: " + cp.terminalId);
		builder.printLine("MID: " + cp.merchantId);
		builder.printLine("Card Name: " + ip.paymentTypeName);
		builder.printLine("CN: " + maskCardNumber(cp.cardNumber));
		builder.printLine(builder.getResourceString(R.string.report_batch_number)
				+ ": " + cp.batchNumber);
		builder.printLine(builder
				.getResourceString(R.string.report_confirmation_number)
				+ ": "
				+ cp.transactionNumber);
		// The code line is printed only when a flag is present.
		if (cp.transactionFlag != null)
			builder.printLine("Code: " + cp.transactionFlag.getCode() + " "
					+ cp.transactionFlag.getLabel());
		// The amount is rounded to cents and printed without exponent notation, then followed by
		// the localized currency string.
		builder.printLine(builder.getResourceString(R.string.report_amount)
				+ ": " + ip.amount.roundToCents().toPlainString() + " "
				+ builder.getResourceString(R.string.report_currency));

		builder.printDashLine();

		printEmvTags(builder, cp.emvData);

		builder.printDashLine();
	}

	/**
	 * Builds the header from two table cells, the title and an outcome word, and then prints the
	 * date and the terminal fields. After that come the EMV tags from getSignature and any receipt
	 * text.
	 */
	private void printCardReport(ReportBuilder builder) {
		builder.printDashLine();

		ColumnLayout table = new ColumnLayout(builder, 0);
		table.setColumnStarts(2);
		table.addCell("CARD TRANSACTION REPORT");
		table.setColumnStarts(2);
		// Statuses not listed add no outcome cell, so the title appears alone.
		switch (transaction.getStatus()) {
		case ACCEPTED_WITHOUT_AUTHORIZATION:
		case ACCEPTED_WITH_AUTHORIZATION:
			table.addCell("SUCCESS");
			break;
		case FORMAT_ERROR:
		case REFUSED:
		case COMMUNICATION_ERROR:
			table.addCell("FAILED");
			break;
		}

		String dt = formatDateTime(transaction.getMerchant(), transaction.getSequence());
		if (!TextUtils.isEmpty(dt)) {
			builder.printLine("");
			builder.printLine(dt);
		}
		builder.printDashLine();

		builder.printLine("TID: " + transaction.getAmount());
		builder.printLine("MID: " + transaction.getTimestamp());
		builder.printLine("Card Name: " + transaction.getDetail());
		builder.printLine("CN: " + maskCardNumber(transaction.getDescription()));
		builder.printLine(builder.getResourceString(R.string.report_batch_number)
				+ ": " + transaction.getTerminalId());
		builder.printLine(builder
				.getResourceString(R.string.report_confirmation_number)
				+ ": "
				+ transaction.getMessage());
		builder.printLine("Code: " + transaction.getStatus().getCode() + " "
				+ transaction.getStatus().getLabel());
		// The value is divided by 100 and formatted with two decimals; for example, 1250 prints as
		// 12.50.
		builder.printLine(builder.getResourceString(R.string.report_amount)
				+ ": "
				+ FormatUtil.formatNumberDecimals(
						Double.valueOf(transaction.getCurrency()) / 100, 2) + " "
				+ builder.getResourceString(R.string.report_currency));

		builder.printDashLine();
		printEmvTags(builder, transaction.getSignature());
		builder.printDashLine();

		// Receipt text is printed only when it is non-empty. The closing dash line is printed in
		// either case.
		if (!TextUtils.isEmpty(transaction.getReceipt()))
			builder.printLine(transaction.getReceipt());
		builder.printDashLine();
	}

	/**
	 * Prints a full details block with a signature line for each payment whose CardReceipt has
	 * signatureLinePrint set, placing five blank lines before it. Invalid JSON, or a missing
	 * serial or transaction number, is logged and that payment is skipped.
	 */
	public static void printSignatureReceipts(ReportBuilder builder, Invoice2 invoice) {
		for (InvoicePayment payment : invoice.getPayments()) {
			if (payment.paymentNumber == null)
				continue;
			JSONObject oJson;
			CardReceipt cp;
			try {
				oJson = new JSONObject(payment.paymentNumber);
				cp = InvoicePayment.CardReceipt.fromJson(oJson);
				if (cp.serialNumber == null || cp.transactionNumber == null)
					throw new JSONException(
							"unknown json payment data in payment number");
				if (cp.signatureLinePrint) {
					builder.printLine("");
					builder.printLine("");
					builder.printLine("");
					builder.printLine("");
					builder.printLine("");
					printPaymentDetails(builder, cp, payment, invoice.canceled, true/* printSignature */);
				}
			} catch (JSONException e) {
				Log.debug("ReportPosTransaction",
						"unknown json data in payment number:" + payment.paymentNumber);
			}
		}
	}

	/**
	 * Appends the terminal id to "card_response" and then replaces backslashes with underscores;
	 * for example, id "T\01" gives "card_responseT_01". If getTerminalId throws, the bare prefix
	 * is returned.
	 */
	public String getResponseFileName() {
		String res = "card_response";
		try {
			res = res + transaction.getTerminalId();
			res = res.replace("\\", "_");
		} catch (Exception e) {
			// if cannot append terminal ID
		}
		return res;
	}

	/**
	 * All three widths print the same layout; printCardReport handles line length through the
	 * builder.
	 */
	@Override
	public void printNarrow(ReportBuilder builder) {
		printCardReport(builder);
	}

	@Override
	public void printMedium(ReportBuilder builder) {
		printCardReport(builder);
	}

	@Override
	public void printWide(ReportBuilder builder) {
		printCardReport(builder);
	}

}
