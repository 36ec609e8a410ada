/*
 * Builds printable card-payment text for a report builder. The instance form prints one terminal
 * response held in the transaction field. The static helpers print the card, Moneta or VALU data
 * stored as JSON in each invoice payment's payment number. printCardReport and
 * printCardTransaction print the same details in the same order (TID, MID, card name, masked
 * number, batch, trace, code, amount), and both end with printEmvTags, which looks up EMV tags in
 * a hex TLV string. Output goes through the ReportBuilder and TableWriter passed in, so line width
 * and alignment come from the caller's builder.
 */
package app.report;

import app.config.AppSettings;
import app.tlv.TlvElement;
import eu.ralsaren.assecopos.PosResponse;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.InvoicePayment.CardPaymentInfo;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.R;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.ValuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CardReport extends ReportBase {
    /**
     * Terminal response printed by printCardReport; it is set once in the constructor and read by
     * every print layout and by getFilename.
     */
    PosResponse transaction;

    public CardReport(PosResponse response) {
        transaction = response;
    }

    // One line, formatted data - options just to slice the data
    private static String formatDateTime(String date, String time) {
        // Only the first six characters of each part are used, in pairs: date "123456" becomes
        // "12.34.56" and time "123456" becomes "12:34:56", joined by a space. A null or shorter
        // part is left out. If only the time is usable the result starts with a space, and if
        // neither is, the result is empty, which callers use to skip the date line.
        StringBuilder sb = new StringBuilder();

        if (date != null) {
            if (date.length() >= 6) {
                sb.append(String.format("%.2s.%.2s.%.2s", date.substring(0, 2), date.substring(2, 4), date.substring(4, 6)));
            }
        }

        if (time != null) {
            if (time.length() >= 6) {
                sb.append(" ");

                sb.append(String.format("%.2s:%.2s:%.2s", time.substring(0, 2), time.substring(2, 4), time.substring(4, 6)));
            }
        }

        return sb.toString();
    }

    private static String maskCardNumber(String s) {
        // Null yields an empty string, and values of up to four characters are shown unmasked.
        if (s == null)
            return "";
        if (s.length() <= 4)
            return s;
        // Every character except the last four becomes '*', so a 16-digit number prints as twelve
        // stars followed by its last four digits.
        return ReportBuilder.padRightWith("", s.length() - 4, '*') + s.substring(s.length() - 4, s.length());
    }

    /**
     * For each payment whose payment number holds JSON, prints the first format that parses:
     * Moneta details first, and otherwise either card terminal data or VALU data, as
     * AppSettings.isDisabledForAll() decides. Payments with a null or non-JSON payment number are
     * skipped after a debug log, so one bad payment does not stop the others from printing.
     */
    static void printOnlineTransactions(ReportBuilder reportObj, Invoice2 invoice) {
        JSONObject jsonObj;
        TableWriter table;

        for (InvoicePayment payment : invoice.getPayments()) {
            if (payment.paymentNumber != null) {
                try {
                    jsonObj = new JSONObject(payment.paymentNumber);
                } catch (JSONException e) {
                    Log.debug("ReportPosTransaction", "unknown json data in payment number:" + payment.paymentNumber);
                    continue;
                }
                try {
                    // Moneta ws data
                    TransactionDetailsWs result = MonetaUtil.fromJson(jsonObj);

                    reportObj.appendDashLine();
                    table = new TableWriter(reportObj, 0);
                    table.setAlignments(2);
                    table.writeRow("Moneta");
                    table.writeRow(new Object[]{result.IssuerName});
                    reportObj.addLine(Format.localDate(result.LastAccess));
                    reportObj.appendDashLine();
                    reportObj.addLine("MPN: " + result.MPCode);
                    reportObj.addLine("VCN: " + result.VCN + " CN: " + result.CardType);
                    reportObj.appendDashLine();
                    // All five fields go into one row call, each but the last padded with two
                    // trailing spaces.
                    reportObj.addRow(new String[]{"TID: " + result.TID + "  ", "ACQ: " + result.AcquirerName + "  ", "REF: " + result.ReferenceId + "  ", "AM: " + result.Amount + "  ", "STATUS: " + result.Status});
                    reportObj.appendDashLine();
                } catch (JSONException e) {
                    // The setting chooses which second format is tried, so a payment is never
                    // tried as both card terminal data and VALU data.
                    if (AppSettings.isDisabledForAll()) {
                        // card terminal data
                        try {
                            CardPaymentInfo info = CardPaymentInfo.fromJson(jsonObj);
                            // A parse can succeed on other JSON, so a missing serial or terminal
                            // number is turned into a JSONException to handle it as non-card data.
                            if (info.serialNumber == null || info.terminalNumber == null) {
                                throw new JSONException("unknown json payment data in payment number");
                            }
                            // Printed without the signature block; signature slips come from
                            // printSignatureSlips.
                            printCardTransaction(reportObj, info, payment, invoice.canceled, false);
                        } catch (JSONException e2) {
                            Log.debug("ReportPosTransaction", "unknown json data in payment number:" + jsonObj.toString());
                            // Unlike the VALU branch, unreadable card data also shows a short
                            // on-screen message besides the log entry.
                            ViewHelper.showShortMessage("Additional unknown transaction data not printed.");
                        }
                    } else {
                        // VALU ws data
                        try {
                            StartPaymentResponse payResult = ValuUtil.fromJson(jsonObj);

                            reportObj.appendDashLine();
                            table = new TableWriter(reportObj, 0);
                            table.setAlignments(2);
                            table.writeRow("VALU");
                            table.writeRow("Transaction ID:");
                            table.writeRow(new Object[]{payResult.lTransactionId});
                            reportObj.appendDashLine();
                        } catch (JSONException e2) {
                            Log.debug("ReportPosTransaction", "not VALU data - unknown json data in payment number:" + jsonObj.toString());
                        }
                    }
                }
            }
        }
    }


    private static void printEmvTags(ReportBuilder reportObj, String emvData) {
        // Null or empty EMV data prints nothing.
        if (TextUtils.isEmpty(emvData)) {
            return;
        }

        final String t9F06 = "9F06";
        final String t50 = "50";
        final String t9F26 = "9F26";
        final String t9F27 = "9F27";
        final String t84 = "84";
        final String t9F12 = "9F12";
        final String t95 = "95";
        final String t9F34 = "9F34";
        final String t9B = "9B";
        final String t9F59 = "9F59";
        final String t98 = "98";

        // Each tag is searched for in the hex TLV string and, when found, printed with its short
        // label. The order below fixes the print order, and tags that are absent leave no line.
        // Each tag that is found is searched twice, once for the test and once for the value.
        if (TlvElement.findInHex(emvData, t9F06) != null) {
            reportObj.addLine("AID:" + TlvElement.findInHex(emvData, t9F06));
        }
        if (TlvElement.findInHex(emvData, t50) != null) {
            reportObj.addLine("APN:" + TlvElement.findInHex(emvData, t50));
        }
        if (TlvElement.findInHex(emvData, t9F26) != null) {
            reportObj.addLine("AC:" + TlvElement.findInHex(emvData, t9F26));
        }
        if (TlvElement.findInHex(emvData, t9F27) != null) {
            reportObj.addLine("CID:" + TlvElement.findInHex(emvData, t9F27));
        }
        if (TlvElement.findInHex(emvData, t84) != null) {
            reportObj.addLine("DFN:" + TlvElement.findInHex(emvData, t84));
        }
        if (TlvElement.findInHex(emvData, t9F12) != null) {
            reportObj.addLine("APF:" + TlvElement.findInHex(emvData, t9F12));
        }
        if (TlvElement.findInHex(emvData, t95) != null) {
            reportObj.addLine("TVR:" + TlvElement.findInHex(emvData, t95));
        }
        if (TlvElement.findInHex(emvData, t9F34) != null) {
            reportObj.addLine("CVMR:" + TlvElement.findInHex(emvData, t9F34));
        }
        if (TlvElement.findInHex(emvData, t9B) != null) {
            reportObj.addLine("TSI:" + TlvElement.findInHex(emvData, t9B));
        }
        if (TlvElement.findInHex(emvData, t9F59) != null) {
            reportObj.addLine("AOA:" + TlvElement.findInHex(emvData, t9F59));
        }
        if (TlvElement.findInHex(emvData, t98) != null) {
            reportObj.addLine("TC:" + TlvElement.findInHex(emvData, t98));
        }
    }

    /**
     * Precondition: info.cardDataSource must be non-null, because a switch on a null enum throws;
     * a source not listed prints no source line. isCanceled picks the "cancellation" or "purchase"
     * heading. isForSignature adds a blank signing area with a rule and a "Signature" caption
     * before the details.
     */
    private static void printCardTransaction(ReportBuilder reportObj, CardPaymentInfo info,
                                             InvoicePayment payment, boolean isCanceled, boolean isForSignature) {

        reportObj.appendDashLine();
        reportObj.addCentered("Card Transaction - " + ((isCanceled) ? "cancellation" : "purchase"), ' ');

        switch (info.cardDataSource) {
            case MAGNETIC_STRIPE:
                reportObj.addCentered("MAGNETIC STRIPE", ' ');
                break;
            case SMART_CARDS:
                reportObj.addCentered("SMART CARD", ' ');
                break;
            case MANUAL:
                reportObj.addCentered("MANUAL", ' ');
                break;
            case CONTACTLESS:
                reportObj.addCentered("CONTACTLESS", ' ');
                break;
            default:
                break;
        }

        String dateTime = formatDateTime(info.date, info.time);
        if (!TextUtils.isEmpty(dateTime)) {
            reportObj.addLine("");
            reportObj.addLine(dateTime);
        }
        reportObj.appendDashLine();

        if (isForSignature) {
            reportObj.addLine("");
            reportObj.addLine("");
            reportObj.addLine("");
            reportObj.addLine("");
            StringBuilder sbTemp = new StringBuilder();
            // A new char array is filled with '\0', so the replace turns it into a run of dashes
            // four shorter than the line: a 32-column builder gets 28 dashes. The line width must
            // be at least 4, or the array size is negative.
            String sLine = new String(new char[reportObj.getLineWidth() - 4]).replace("\0", "-");
            sbTemp.append(sLine);
            sbTemp.append("\n");
            reportObj.addCentered(sbTemp.toString(), ' ');

            reportObj.addCentered("Signature", ' ');
            reportObj.addLine("");
            reportObj.appendDashLine();
        }

        reportObj.addLine("TID: " + info.terminalId);
        reportObj.addLine("MID: " + info.merchantId);
        reportObj.addLine("Card Name: " + payment.paymentTypeName);
        reportObj.addLine("CN: " + maskCardNumber(info.cardNumber));
        reportObj.addLine(reportObj.getResourceString(R.string.batch_number) + ": " + info.batchNumber);
        reportObj.addLine(reportObj.getResourceString(R.string.trace_number) + ": " + info.terminalNumber);
        // The code line is left out when the stored data has no transaction flag.
        if (info.transactionFlag != null) {
            reportObj.addLine("Code: " + info.transactionFlag.getCode() + " " + info.transactionFlag.getName());
        }
        // The amount comes from the payment rather than from the card data, rounded to cents
        // before printing.
        reportObj.addLine(reportObj.getResourceString(R.string.amount) + ": " + payment.amount.roundToCents().toPlainString() + " " + reportObj.getResourceString(R.string.currency));
        reportObj.appendDashLine();
        printEmvTags(reportObj, info.emvData);

        reportObj.appendDashLine();
    }

    /**
     * Prints the held terminal response: heading, status, date and time, details, EMV tags and any
     * display message from the terminal.
     */
    private void printCardReport(ReportBuilder reportObj) {
        reportObj.appendDashLine();
        TableWriter table = new TableWriter(reportObj, 0);
        table.setAlignments(new Integer[]{2});
        table.writeRow("CARD TRANSACTION REPORT");
        table.setAlignments(new Integer[]{2});

        // The error flags print FAILED and the two accepted flags print SUCCESS; any other flag
        // writes no status row. The flag must be non-null here and on the Code line below.
        switch (transaction.getTransactionFlag()) {
            case FORMAT_ERROR:
            case REFUSED:
            case COMMUNICATION_ERROR:
                table.writeRow("FAILED");
                break;
            case ACCEPTED_WITHOUT_AUTHORIZATION:
            case ACCEPTED_WITH_AUTHORIZATION:
                table.writeRow("SUCCESS");
                break;
        }

        String dateTime = formatDateTime(transaction.getTransactionDate(), transaction.getTransactionTime());
        if (!TextUtils.isEmpty(dateTime)) {
            reportObj.addLine("");
            reportObj.addLine(dateTime);
        }
        reportObj.appendDashLine();

        reportObj.addLine("TID: " + transaction.getTidNumber());
        reportObj.addLine("MID: " + transaction.getMidNumber());
        reportObj.addLine("Card Name: " + transaction.getCompanyName());
        reportObj.addLine("CN: " + maskCardNumber(transaction.getCardNumber()));
        reportObj.addLine(reportObj.getResourceString(R.string.batch_number) + ": " + transaction.getBatchNumber());
        reportObj.addLine(reportObj.getResourceString(R.string.trace_number) + ": " + transaction.getTransactionNumber());
        reportObj.addLine("Code: " + transaction.getTransactionFlag().getCode() + " " + transaction.getTransactionFlag().getName());
        // The amount arrives in hundredths: "1250" parses to 1250.0, is divided by 100 to 12.5 and
        // prints with two decimals as 12.50.
        reportObj.addLine(reportObj.getResourceString(R.string.amount) + ": " + Format.formatDouble(Double.valueOf(transaction.getTransactionAmount()) / 100.0, 2) + " " + reportObj.getResourceString(R.string.currency));
        reportObj.appendDashLine();
        printEmvTags(reportObj, transaction.getEmvData());
        reportObj.appendDashLine();

        // The terminal's display message is added only when it is non-empty.
        if (!TextUtils.isEmpty(transaction.getDisplayMessage())) {
            reportObj.addLine(transaction.getDisplayMessage());
        }

        reportObj.appendDashLine();
    }


    /**
     * Appends one signature slip for each payment whose JSON is card terminal data with
     * signaturePrint set. Other payments are skipped with only a debug log and no on-screen
     * message. Five blank lines go before each slip to separate it from what comes before.
     */
    public static void printSignatureSlips(ReportBuilder reportObj, Invoice2 invoice) {
        JSONObject json;
        CardPaymentInfo transactionInfo;

        for (InvoicePayment payment : invoice.getPayments()) {
            if (payment.paymentNumber != null) {
                try {
                    // card data
                    json = new JSONObject(payment.paymentNumber);
                    transactionInfo = CardPaymentInfo.fromJson(json);

                    // check whether this is card payment
                    if (transactionInfo.serialNumber == null || transactionInfo.terminalNumber == null) {
                        throw new JSONException("unknown json payment data in payment number");
                    }

                    if (transactionInfo.signaturePrint) {
                        reportObj.addLine("");
                        reportObj.addLine("");
                        reportObj.addLine("");
                        reportObj.addLine("");
                        reportObj.addLine("");

                        printCardTransaction(reportObj, transactionInfo, payment, invoice.canceled, true);
                    }
                } catch (JSONException e) {
                    Log.debug("ReportPosTransaction", "unknown json data in payment number:" + payment.paymentNumber);
                }
            }
        }
    }

    /**
     * All three layouts print the same card report.
     */
    @Override
    public void printCompact(ReportBuilder reportObj) {
        printCardReport(reportObj);
    }

    @Override
    public void printWide(ReportBuilder reportObj) {
        printCardReport(reportObj);
    }

    @Override
    public void printFull(ReportBuilder reportObj) {
        printCardReport(reportObj);
    }

    /**
     * Appends the batch number to a fixed prefix and turns backslashes into underscores, so batch
     * "12\3" gives "card_response12_3". If reading the batch number throws, the name built up to
     * that point is returned.
     */
    public String getFilename() {
        String name = "card_response";
        try {
            name += transaction.getBatchNumber();
            name = name.replace("\\", "_");
        } catch (Exception ex) {
            // do nothing
        }
        return name;
    }
}
