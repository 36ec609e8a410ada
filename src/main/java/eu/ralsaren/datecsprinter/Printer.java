/*
 * Drives a fiscal printer over a pair of byte streams through one shared FMP10KOS object, which
 * every command method uses and which disconnect sets to null. getInstance keeps a single instance
 * and rebuilds it whenever different streams are passed. Most methods send one numbered printer
 * command and return its response. printInvoice and printZReport chain several commands and return
 * every response in order. The custom upload and download variants build the raw command text
 * themselves and parse the reply with splitFromFMPBase.
 */
package eu.ralsaren.datecsprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.mirivo.fiscalprinter.FiscalResponse;
import com.mirivo.fiscalprinter.kos.FMP10KOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class Printer {

    // Singleton instance
    private static Printer printer = null;
    // BlueTooth
    private BluetoothSocket btSocket;
    private BluetoothAdapter btAdapter;

    /**
     * Set in the constructor and nulled by disconnect; every command method dereferences it, so
     * commands sent after disconnect throw NullPointerException.
     */
    private FMP10KOS fmp;
    // The streams fmp was built on; a reconnect brings new ones.
    private InputStream in;
    private OutputStream out;


    /**
     * Returns Printer object. If needed, creates it.
     *
     * @param in
     * @param out
     * @return
     * @throws IOException
     */
    public static Printer getInstance(InputStream in, OutputStream out) throws IOException {
        // A reconnect passes the new socket's streams: the instance is rebuilt on them.
        if (printer == null || printer.in != in || printer.out != out) {
            // If the FMP10KOS constructor throws, the assignment never happens and the previous
            // instance stays in place.
            printer = new Printer(in, out);
        }
        // Streams are compared by identity, so passing the same objects again returns this
        // instance even after disconnect has nulled its fmp.
        return printer;
    }

    /**
     * The streams are kept only for the identity check in getInstance; all traffic goes through
     * fmp.
     */
    private Printer(InputStream in, OutputStream out) throws IOException {
        fmp = new FMP10KOS(in, out);
        this.in = in;
        this.out = out;
    }

    public boolean isPrinterConnected() {
        // disconnect() resets fmp to null, so this turns false once the connection is closed.
        return fmp != null;
    }

    /**
     * Closes the fiscal printer connection
     */
    public void disconnect() {
        // The null check makes a second disconnect call do nothing.
        if (fmp != null) {
            fmp.close();
            fmp = null;
        }
    }

    /**********************************************************************************************
     *
     * Prints a fiscal receipt: opens the fiscal check (48), registers each sale by PLU (58),
     * enters the payments (53), then closes the check and reads the last document number (113).
     * The check is only closed when a payment reports it is complete.
     *
     * @param invoice
     *
     * @throws IOException
     *
     **********************************************************************************************/
    public MirivoInvoiceResponse printInvoice(MirivoInvoice invoice) throws IOException {
        boolean paymentComplete;
        FiscalResponse response;
        // Responses are collected without checking their error codes; only the payment status
        // decides whether the check gets closed.
        ArrayList<FiscalResponse> responses = new ArrayList<>();

        // 48 Open Fiscal Check: operator code, password, till number
        response = fmp.command48Variant0Version0(String.valueOf(invoice.operatorCode), invoice.operatorPassword, String.valueOf(invoice.tillNmb));
        responses.add(response);

        // Print receipt content
        for (MirivoInvoiceItem ii : invoice.items) {
            // A null customPrice selects the programmed-price variant; quantity must not be null.
            // toPlainString sends new BigDecimal("1E+1") as "10" rather than "1E+1".
            if (null != ii.customPrice) {
                // 58 Registration of a Sale at a custom price
                response = fmp.command58Variant0Version1(ii.toExchange ? "^" : "", String.valueOf(ii.pluCode), ii.quantity.toPlainString(), ii.customPrice.toPlainString());
                responses.add(response);
            } else {
                // 58 Registration of a Sale at the programmed price
                response = fmp.command58Variant0Version0(ii.toExchange ? "^" : "", String.valueOf(ii.pluCode), ii.quantity.toPlainString());
                responses.add(response);
            }
        }
        paymentComplete = false;
        for (MirivoInvoicePayments ip : invoice.payments) {
            // 53 Paid operation: paid mode and input amount
            response = fmp.command53Variant0Version0(ip.paidMode.getCode(), ip.inputAmount.toPlainString());
            responses.add(response);
            // A response without paidCode leaves the previous status untouched, so the result
            // follows the last response that carried one.
            if (null != response.get("paidCode")) {
                paymentComplete = false;
                // Complete means paidCode "R", or "D" with outputAmount 0. Example: a first
                // payment answered with "D" and outputAmount 3 gives false, and a second answered
                // with "R" gives true, so the check is closed. outputAmount must parse as a whole
                // number.
                if (response.get("paidCode").equals("R") || (response.get("paidCode").equals("D") && Long.valueOf(response.get("outputAmount")) == 0)) {
                    paymentComplete = true;
                }
            }
        }
        // With no payments, or an incomplete last status, no close command is sent, the check
        // stays open, and lastDocumentNumber is null.
        if (!paymentComplete) {
            return new MirivoInvoiceResponse(responses, null);
        }

        // Close the fiscal check, then read the last document number (113)
        response = fmp.closeFiscalCheck();
        responses.add(response);
        // Runs only after closeFiscalCheck, whose response is stored but not checked first.
        response = fmp.command113Variant0Version0();
        responses.add(response);

        // The last element is the 113 response, so its lastDocumentNumber field becomes the
        // result.
        return new MirivoInvoiceResponse(responses, responses.get(responses.size() - 1).get("lastDocumentNumber"));
    }

    public ArrayList<FiscalResponse> printZReport() throws IOException {
        ArrayList<FiscalResponse> response = new ArrayList<>();
        // Three commands in fixed order: 120 variant 5, then 120 variant 3, then 69 with "0", ""
        // and "". No response is checked, and the list keeps that order.
        response.add(fmp.command120Variant5Version0());
        response.add(fmp.command120Variant3Version0());
        response.add(fmp.command69Variant0Version0("0","",""));
        return response;
    }

    public ArrayList<FiscalResponse> uploadProducts(MirivoProduct[] products) throws IOException {
        ArrayList<FiscalResponse> responses = new ArrayList<>();
        FiscalResponse response;

        // This is the same variant-4 command 107 that deleteProducts sends, run before any product
        // goes out.
        response = fmp.command107Variant4Version0();

        responses.add(response);
        // If errorCode is "F", no product is sent and the list holds only this first response.
        if ("F".equals(response.get("errorCode"))) {
            return responses;
        }

        // Products are sent one by one with no error check between them, and each response is
        // added even if it reports a failure.
        for (MirivoProduct p : products) {
            response = fmp.command107Variant1Version0(p.taxGroup.getCode(), String.valueOf(p.pluCode), String.valueOf(p.groupNumber),
                    p.singularPrice.toPlainString(), p.replaceOption ? "A" : "", p.availableQuantity.toPlainString(), p.itemName);
            responses.add(response);
        }
        return responses;
    }

    public FiscalResponse uploadProduct(MirivoProduct product) throws IOException {
        // Sends one product the same way as a loop step of uploadProducts, but without the
        // variant-4 command first.
        return fmp.command107Variant1Version0(product.taxGroup.getCode(), String.valueOf(product.pluCode), String.valueOf(product.groupNumber),
                product.singularPrice.toPlainString(), product.replaceOption ? "A" : "", product.availableQuantity.toPlainString(), product.itemName);
    }

    public FiscalResponse uploadProductCustom(MirivoProduct product) throws IOException {
        FiscalResponse response;
        // Builds the raw text for custom command 0x6B (107): "p", the tax group code with no comma
        // after it, then PLU, group, price, replace flag, quantity and name joined by commas, then
        // the name twice more after tabs. Example: PLU 12, group 1, price 2.50, no replace,
        // quantity 10 and name Milk give "p" + code + "12,1,2.50,,10,Milk\tMilk\tMilk".
        String InputString = "";
        InputString += "p";
        InputString += product.taxGroup.getCode();
        InputString += String.valueOf(product.pluCode);
        InputString += ",";
        InputString += String.valueOf(product.groupNumber);
        InputString += ",";
        InputString += product.singularPrice.toPlainString();
        InputString += ",";
        InputString += product.replaceOption ? "A" : "";
        InputString += ",";
        InputString += product.availableQuantity.toPlainString();
        InputString += ",";
        InputString += product.itemName;
        InputString += "\t";
        InputString += product.itemName;
        InputString += "\t";
        InputString += product.itemName;

        String reply;
        reply = fmp.customCommand(0x6B, InputString);
        // Element 0 of the comma split becomes errorCode, and element 1, when present, becomes
        // freeItemsNumber. An empty reply splits into an empty array, and reading element 0 then
        // throws.
        String myOutputList[] = splitFromFMPBase(reply, new String[]{","});
        response = new FiscalResponse(2);
        response.put("errorCode", myOutputList[0]);
        if (myOutputList.length > 1) {
            response.put("freeItemsNumber", myOutputList[1]);
        }

        return response;
    }

    public FiscalResponse deleteProducts() throws IOException {
        // 107 Article Information, variant 4
        return fmp.command107Variant4Version0();
    }

    public MirivoProduct downloadProduct(int plu, Language language) throws IOException {
        FiscalResponse response = fmp.command107Variant5Version0(String.valueOf(plu));
        // The printer's "F" error code maps to a null product.
        if ("F".equals(response.get("errorCode"))) {
            return null;
        }
        MirivoProduct product = new MirivoProduct();
        // Numeric fields must parse; a missing or non-numeric value makes Integer.valueOf or new
        // BigDecimal throw. replaceOption is not read and stays false.
        product.pluCode = Integer.valueOf(response.get("pluCode"));
        product.taxGroup =  MirivoTaxGroup.valueOf(response.get("taxGroup"));
        product.groupNumber = Integer.valueOf(response.get("groupNumber"));
        product.singularPrice = new BigDecimal(response.get("singularPrice"));
        product.availableQuantity = new BigDecimal(response.get("availableQuantity"));
        product.availableQuantity = new BigDecimal(response.get("availableQuantity"));

        // Each language reads a different name field; a null language leaves itemName null.
        if (language == Language.EN) {
            product.itemName = response.get("englishItemName");
        } else if (language == Language.AL) {
            product.itemName = response.get("albanianItemName");
        } else if (language == Language.SR) {
            product.itemName = response.get("serbianItemName");
        }
        return product;
    }

    public MirivoProduct downloadProductCustom(int plu) throws IOException {
        FiscalResponse response;
        String InputString = "";
        // The request is "R" followed by the PLU in decimal, for example "R12" for PLU 12, sent as
        // command 0x6B (107).
        InputString += "R";
        InputString += String.valueOf(plu);

        String reply;

        reply = fmp.customCommand(0x6B, InputString);
        // Splits at whichever of "," or "#9" comes first. Element 0 carries the error code in its
        // first character and the PLU after it.
        String myOutputList[] = splitFromFMPBase(reply, new String[]{",", "#9"});
        response = new FiscalResponse(11);
        response.put("errorCode", myOutputList[0].substring(0, 1));
        if ("F".equals(response.get("errorCode"))) {
            return null;
        }
        // Elements 1 to 6 map in order to the keys below, element 7 is skipped, and element 8 is
        // the name. The reply must therefore yield at least nine elements, or the indexing throws.
        response.put("pluCode", myOutputList[0].substring(1));
        response.put("taxGroup", myOutputList[1]);
        response.put("groupNumber", myOutputList[2]);
        response.put("singularPrice", myOutputList[3]);
        response.put("accumulatedSum", myOutputList[4]);
        response.put("soldQuantity", myOutputList[5]);
        response.put("availableQuantity", myOutputList[6]);
        response.put("itemName", myOutputList[8]);

        // accumulatedSum and soldQuantity are parsed but not copied, and replaceOption stays
        // false.
        MirivoProduct product = new MirivoProduct();
        product.pluCode = Integer.valueOf(response.get("pluCode"));
        product.taxGroup = MirivoTaxGroup.valueOf(response.get("taxGroup"));
        product.groupNumber = Integer.valueOf(response.get("groupNumber"));
        product.singularPrice = new BigDecimal(response.get("singularPrice"));
        product.availableQuantity = new BigDecimal(response.get("availableQuantity"));
        product.itemName = response.get("itemName");
        return product;
    }

    public void unstuckInvoice() throws IOException {
        // A 53 payment with an empty paid mode and amount 1000000, then the close, then
        // checkAndResolve: the same pay-then-close order as printInvoice. Every response is
        // discarded, so failures surface only as exceptions.
        fmp.command53Variant0Version0("", "1000000");
        fmp.closeFiscalCheck();
        fmp.checkAndResolve();
    }

    public FiscalResponse movePaper(int lines) throws IOException {
        // lines is sent as a decimal string with no range check here.
        return fmp.command44Variant0Version0(String.valueOf(lines));
    }

    public FiscalResponse printTest(String text) throws IOException {
        return fmp.command71Variant0Version0();
    }

    /**
     * Sets a footer line. Line 0 and 1 are sent as parameters "6" and "7";
     * any other line returns null.
     *
     * @param line
     * @param text
     */
    public FiscalResponse setFooter(int line, String text) throws IOException {
        if (line == 0) {
            return fmp.command43Variant0Version0("6", text);
        }
        if (line == 1) {
            return fmp.command43Variant0Version0("7", text);
        }
        return null;
    }

    public FiscalResponse getStatus() throws IOException {
        return fmp.command90Variant0Version0();
    }

    public FiscalResponse getArticleInformation() throws IOException {
        /**
         * Read Article Information (command 107, variant 0)
         */
        return fmp.command107Variant0Version0();
    }

    public ArrayList<FiscalResponse> changeLanguage(String index) throws IOException {
        ArrayList<FiscalResponse> responses = new ArrayList<>();
        // 66 Set Programmable Parameter: default parameter, then "Z"
        responses.add(fmp.command66Variant0Version0("", index));
        // Both calls send the same index, and their responses are returned in send order.
        responses.add(fmp.command66Variant0Version0("Z", index));
        return responses;
    }

    /**
     * Each line is sent as the raw data of custom commands 0x2F (47) and 0x23 (35), first line
     * first. Replies are discarded, and the text is not trimmed or padded here.
     */
    public void showOnDisplay(String firstLine, String secondLine) throws IOException {
        /**
         * First display line
         */
        fmp.customCommand(0x2F, firstLine);

        /**
         * Second display line
         */
        fmp.customCommand(0x23, secondLine);
    }

    public String printerVatNumber() throws IOException {
        // Returns only the taxRegistrationNumber field of the command 99 response.
        return fmp.command99Variant0Version0().get("taxRegistrationNumber");
    }

    /**
     * Splits inString at every occurrence of any delimiter and keeps empty fields between adjacent
     * delimiters. With ",", "A,,B" gives [A, "", B] and ",A" gives ["", A]. A single trailing
     * delimiter, as in "A,B,", adds no element. An empty string gives an empty array. An exception
     * during the scan, such as a null inString, is printed to standard output and null is
     * returned.
     */
    private String[] splitFromFMPBase(String inString, String[] delimiter) {
        String retAr[] = null;
        try {
            int elementStart, i;
            elementStart = 0;
            i = 0;
            int delimiterLength = 0;

            int splitIndex = 0;
            int foundIndex = 0;

            Vector elements = new Vector();

            while (elementStart < inString.length()) {
                // find first
                splitIndex = -1;
                // Picks the earliest match among all delimiters; on a tie the one listed first
                // wins, since only a strictly smaller index replaces it. delimiterLength follows
                // the chosen delimiter, so the next element starts right after it.
                for (i = 0; i < delimiter.length; i++) {
                    foundIndex = inString.indexOf(delimiter[i], elementStart);

                    if (foundIndex != -1) {
                        if (splitIndex == -1 || foundIndex < splitIndex) {
                            splitIndex = foundIndex;
                            delimiterLength = delimiter[i].length();
                        }
                    }
                }
                // With no delimiter left, the rest of the string is the last element, and
                // elementStart then moves past the end, which ends the loop.
                if (splitIndex == -1)
                    splitIndex = inString.length();

                // Stops when a delimiter sits on the very last index at the start of an element,
                // so "A,," gives only [A] and no empty field.
                if ((elementStart == splitIndex) && (elementStart == inString.length() - 1)) {
                    break;
                } else if (splitIndex != -1) {
                    elements.addElement(new String(inString.substring(elementStart, splitIndex)));
                    elementStart = splitIndex + delimiterLength;
                }
            }

            retAr = new String[elements.size()];

            for (i = 0; i < elements.size(); i++) {
                retAr[i] = (String) elements.elementAt(i);
            }

            return (retAr);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return (retAr);
    }

}
