/*
 * Prints card payment data on receipts through a ReportBuilder. An instance wraps one terminal
 * PosResponse and prints it the same way at every printer width. The static helpers work from an
 * invoice's payment types instead: each payment_number is parsed as JSON and printed as Moneta,
 * stored terminal, or VALU data, or a signature slip is added for terminal payments that ask for
 * one. Card number masking, EMV tag lines and terminal date formatting are shared by both paths.
 */
package eu.ralsaren.pantheonra.report;

import android.text.TextUtils;

import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.tlv.TagLengthValue;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.ValuUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PosResponse print.
 */
public class ReportPosTransaction extends BaseReport {

    /**
     * Every instance print path reads from this response.
     */
    PosResponse response;
    private final static String LOG = "ReportPosTransaction";
    public ReportPosTransaction(PosResponse response) {
        this.response = response;
    }

    /**
     * Backslashes in the name become underscores. If reading the batch number throws, the bare
     * prefix is used instead.
     */
    public String getFilename(){
        try {

            return ("card_response" + response.getBatchNumber()).replace("\\", "_");
        } catch (Exception ignored) {
            return "card_response";
        }
    }

    /**
     * For each payment type that has a payment_number, the value is parsed as JSON and tried as
     * Moneta data first. If that parse fails and AppSettings.isDisabledForAll() is true, it is
     * tried as stored terminal data; otherwise it is tried as VALU data. A payment_number that is
     * not JSON at all is only logged by the outer catch.
     */
    static void printAdditionalTransactionData(ReportBuilder b, Invoice invoice) {
        for (InvoicePaymentType pt : invoice.getPaymentTypes()) {
            if (pt.payment_number != null) {
                Object data;
                try {
                    JSONObject json = new JSONObject(pt.payment_number);
                    try { // is moneta
                        TransactionDetailsWs moneta = MonetaUtil.fromJson(json);
                        b.addLine();
                        Columns col = new Columns(b, 0);
                        col.setAlignements(2);
                        col.build("Moneta");
                        data = moneta.IssuerName;
                        col.build(data);
                        b.addText(Format.localDateTime(moneta.LastAccess));
                        b.addLine();
                        // line 1
                        b.addText("MPN: " + moneta.MPCode);
                        // line 2
                        b.addText("VCN: " + moneta.VCN + " CN: " + moneta.CardType);
                        b.addLine();
                        // The Moneta details are printed through addTextWithSimpleBreak, and each
                        // piece except the last ends in two spaces to keep the fields apart.
                        b.addTextWithSimpleBreak(
                                "TID: " + moneta.TID + "  ",
                                "ACQ: " + moneta.AcquirerName + "  ",
                                "REF: " + moneta.ReferenceId + "  ",
                                "AM: " + moneta.Amount + "  ",
                                "STATUS: " + moneta.Status
                        );
                        b.addLine();
                    } catch (JSONException e) {
                        // check if card or cash payment data is stored in payment number
                        if (AppSettings.isDisabledForAll()) {
                            try {
                                InvoicePaymentType.TransactionData data1 = InvoicePaymentType.TransactionData.fromJson(json);
                                // Data without a sequential or transaction number is treated like
                                // a parse failure. Throwing here sends it to the same catch, which
                                // logs it and shows a toast instead of printing.
                                if (data1.sequentialNumber == null || data1.transactionNumber == null)
                                    throw new JSONException("unknown json payment data in payment number");
                                // Printed without a signature block; the signature slip comes from
                                // printSignaturesIfNeeded.
                                printPosData(b, data1, pt, invoice.is_canceled, false);
                            } catch (JSONException ex) {
                                // log and toast
                                Log.debug(LOG, "unknown json data in payment number:" + json.toString());
                                ViewUtil.toast("Additional unknown transaction data not printed.");
                            }
                            // Skips the VALU attempt for this payment type once the terminal data
                            // path has been taken.
                            continue;
                        }
                        try {
                            StartPaymentResponse valu = ValuUtil.fromJson(json);
                            b.addLine();
                            Columns col = new Columns(b, 0);
                            col.setAlignements(2);
                            col.build("VALU");
                            col.build("Transaction ID:");
                            data = valu.lTransactionId;
                            col.build(data);
                            b.addLine();
                        } catch (JSONException ex) {
                            Log.debug(LOG, "not VALU data - unknown json data in payment number:" + json.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.debug(LOG, "unknown json data in payment number:" + pt.payment_number);
                }
            }
        }
    }

    /**
     * Prints one terminal transaction block. The heading says cancellation or purchase depending
     * on the invoice's cancel flag. A card source line is added only for the four listed sources.
     * With signature set, blank lines, a dashed rule and a label are inserted before the terminal
     * fields. The amount comes from the payment type, rounded to two decimals, not from the
     * terminal data.
     */
    private static void printPosData(ReportBuilder b, InvoicePaymentType.TransactionData data, InvoicePaymentType pt, boolean isCanceled, boolean signature) {
        b.addLine();
        b.addTextCenter("Card Transaction - " + (isCanceled ? "cancellation" : "purchase"), ' ');
        switch (data.cardDataSource) {
            case MAGNETIC_STRIPE: b.addTextCenter("MAGNETIC STRIPE", ' '); break;
            case SMART_CARDS: b.addTextCenter("SMART CARD", ' '); break;
            case MANUAL: b.addTextCenter("MANUAL", ' '); break;
            case CONTACTLESS: b.addTextCenter("CONTACTLESS", ' '); break;
            default: break;
        }
        String dateTime = formatTerminalDateTime(data.date, data.time);
        if (!TextUtils.isEmpty(dateTime)) {
            b.addText("");
            b.addText(dateTime);
        }
        b.addLine();
        if (signature) {
            b.addText("");
            b.addText("");
            b.addText("");
            b.addText("");
            // new char[n] holds n NUL characters, and replacing them with '-' gives n dashes. For
            // example, a width of 32 gives 28 dashes. A width below 4 makes the array size
            // negative and throws.
            b.addTextCenter(new String(new char[b.getWidth() - 4]).replace("\0", "-") + "\n", ' ');
            b.addTextCenter("Signature", ' ');
            b.addText("");
            b.addLine();
        }
        b.addText("TID: " + data.tid);
        b.addText("MID: " + data.mid);
        b.addText("Card Name: " + pt.payment_type_name);
        b.addText("CN: " + maskCardNumber(data.cardNumber));
        b.addText(b.getString(R.string.report_batch_number) + ": " + data.batchNumber);
        b.addText(b.getString(R.string.report_confirmation_number) + ": " + data.transactionNumber);
        if (data.transactionFlag != null)
        b.addText("Code: " + data.transactionFlag.getCode() + " " + data.transactionFlag.getName());
        b.addText(b.getString(R.string.report_amount) + ": " + pt.amount.round2().toPlainString() + " " + b.getString(R.string.report_currency));
        b.addLine();
        printEmvData(b, data.emv);
        b.addLine();
    }

    /**
     * Masks all but the last four characters. For example, "123456789" becomes "*****6789". A
     * value of four characters or fewer is returned unchanged, and null gives an empty string.
     */
    private static String maskCardNumber(String cardNumber) {
        //format MPN - mask all but the last 4 digits (**********4646)
        String maskedPan;
        if (cardNumber == null) {
            maskedPan = "";
        } else  if (cardNumber.length() <= 4) {
            maskedPan = cardNumber;
        } else {
            maskedPan = ReportBuilder.padRight("", cardNumber.length() - 4, '*')
                    + cardNumber.substring(cardNumber.length() - 4, cardNumber.length() );
        }
        return maskedPan;
    }

    /**
     * Adds a signature block only for payment types whose payment_number parses as terminal data
     * with both a sequential and a transaction number and whose signatureLinePrintFlag is set.
     * Five blank lines come first. Anything that fails parsing or lacks those numbers is logged
     * and skipped.
     */
    public static void printSignaturesIfNeeded(ReportBuilder b, Invoice invoice) {
        for (InvoicePaymentType pt : invoice.getPaymentTypes()) {
            if (pt.payment_number != null) {
                    try {
                        JSONObject json = new JSONObject(pt.payment_number);
                        InvoicePaymentType.TransactionData data = InvoicePaymentType.TransactionData.fromJson(json);
                        if (data.sequentialNumber == null || data.transactionNumber == null)
                            throw new JSONException("unknown json payment data in payment number");
                        if (data.signatureLinePrintFlag) {
                            b.addText("");
                            b.addText("");
                            b.addText("");
                            b.addText("");
                            b.addText("");
                            printPosData(b, data, pt, invoice.is_canceled, true);
                        }

                    } catch (JSONException e) {
                        Log.debug(LOG, "unknown json data in payment number:" + pt.payment_number);
                    }
                }
        }
    }

    private void widthDecisionPrint(ReportBuilder b, String... values){
        if(values==null || values.length==0) {
            return;
        }
        if (values.length==1){
            b.addText(values[0]);
            return;
        }

        int length = b.getWidth();
        int[] array_length= new int[values.length];

        for (int i=0; i< array_length.length; i++) {
            array_length[i] = values[i].length()+1;
        }
        int pos = 0;
        int posEnd=1;
        int current = array_length[0];
        while ((current+array_length[posEnd]) < length){
            current=current+array_length[posEnd];
            posEnd++;
        }

        if (posEnd-pos==1){
            b.addText(values[pos]);
            pos=pos+posEnd;
        }

        if (values[pos].length()+values[pos+1].length() >length){
            b.addText(values[pos]);
            pos=pos+posEnd;
        }
    }

    /**
     * All three widths print the same content; the builder's own width decides how lines fit.
     */
    @Override
    public void prepareFor32(ReportBuilder b) {
        printPosResponse(b);
    }

    @Override
    public void prepareFor42(ReportBuilder b) {
        printPosResponse(b);
    }

    @Override
    public void prepareFor80(ReportBuilder b) {
        printPosResponse(b);
    }

    /**
     * A status line is printed only for the five listed transaction flags. Any other flag shows
     * none, though its code and name still appear on the Code line.
     */
    private void printPosResponse(ReportBuilder b) {
        b.addLine();
        Columns col = new Columns(b, 0);
        col.setAlignements(2);
        col.build("CARD TRANSACTION REPORT");
        // Pos status.
        col.setAlignements(2);
        switch (response.getTransactionFlag()){
            case ACCEPTED_WITH_AUTHORIZATION:
            case ACCEPTED_WITHOUT_AUTHORIZATION: col.build("SUCCESS"); break;
            case REFUSED:
            case FORMAT_ERROR:
            case COMMUNICATION_ERROR: col.build("FAILED"); break;
            default: break;
        }
        String dateTime = formatTerminalDateTime(response.getTransactionDate(), response.getTransactionTime());
        if (!TextUtils.isEmpty(dateTime)) {
            b.addText("");
            b.addText(dateTime);
        }
        b.addLine();

        b.addText("TID: " + response.getTidNumber());
        b.addText("MID: " + response.getMidNumber());
        b.addText("Card Name: " + response.getCompanyName());
        b.addText("CN: " + maskCardNumber(response.getCardNumber()));
        b.addText(b.getString(R.string.report_batch_number) + ": " + response.getBatchNumber());
        b.addText(b.getString(R.string.report_confirmation_number) + ": " + response.getTransactionNumber());
        b.addText("Code: " + response.getTransactionFlag().getCode() + " " + response.getTransactionFlag().getName());
        // The terminal amount is in hundredths and is divided by 100. For example, 1250 prints as
        // 12.50.
        b.addText(b.getString(R.string.report_amount) + ": " + Format.formatDouble(Double.valueOf(response.getTransactionAmount()) / 100D, 2) + " " + b.getString(R.string.report_currency));
        b.addLine();

        printEmvData(b, response.getEmvData());
        b.addLine();
        // The terminal's display message is printed only when it is non-empty.
        if(!TextUtils.isEmpty(response.getDisplayMessage()))
            b.addText(response.getDisplayMessage());
        b.addLine();
    }

    /**
     * Looks up each EMV tag in the TLV string and prints it with the short label beside it, only
     * when the tag is present. Each tag is looked up twice, once to test and once to print. Null
     * or empty data prints nothing.
     */
    private static void printEmvData(ReportBuilder b, String data) {
        if (!TextUtils.isEmpty(data)) {
            if (TagLengthValue.getTlv(data, "9F06") != null)
                b.addText("AID:" + TagLengthValue.getTlv(data, "9F06"));
            if (TagLengthValue.getTlv(data, "50") != null)
                b.addText("APN:" + TagLengthValue.getTlv(data, "50"));
            if (TagLengthValue.getTlv(data, "9F26") != null)
                b.addText("AC:" + TagLengthValue.getTlv(data, "9F26"));
            if (TagLengthValue.getTlv(data, "9F27") != null)
                b.addText("CID:" + TagLengthValue.getTlv(data, "9F27"));
            if (TagLengthValue.getTlv(data, "84") != null)
                b.addText("DFN:" + TagLengthValue.getTlv(data, "84"));
            if (TagLengthValue.getTlv(data, "9F12") != null)
                b.addText("APF:" + TagLengthValue.getTlv(data, "9F12"));

            if (TagLengthValue.getTlv(data, "95") != null)
                b.addText("TVR:" + TagLengthValue.getTlv(data, "95"));
            if (TagLengthValue.getTlv(data, "9F34") != null)
                b.addText("CVMR:" + TagLengthValue.getTlv(data, "9F34"));
            if (TagLengthValue.getTlv(data, "9B") != null)
                b.addText("TSI:" + TagLengthValue.getTlv(data, "9B"));
            if (TagLengthValue.getTlv(data, "9F59") != null)
                b.addText("AOA:" + TagLengthValue.getTlv(data, "9F59"));
            if (TagLengthValue.getTlv(data, "98") != null)
                b.addText("TC:" + TagLengthValue.getTlv(data, "98"));
        }
    }

    /**
     * Splits six-character date and time strings into pairs. For example, "010203" becomes
     * "01.02.03", and a time of "142530" becomes "14:25:30". A null or shorter part is left out,
     * so a missing date leaves a leading space before the time. When both are missing the result
     * is empty, and callers then skip the line.
     */
    private static String formatTerminalDateTime(String date, String time) {
        StringBuilder sb = new StringBuilder();
        if (date != null && date.length() >= 6) {
            sb.append(String.format("%.2s.%.2s.%.2s", date.substring(0, 2), date.substring(2, 4), date.substring(4, 6)));
        }
        if (time != null && time.length() >= 6) {
            sb.append(" ").append(String.format("%.2s:%.2s:%.2s", time.substring(0, 2), time.substring(2, 4), time.substring(4, 6)));
        }
        return sb.toString();
    }
}
