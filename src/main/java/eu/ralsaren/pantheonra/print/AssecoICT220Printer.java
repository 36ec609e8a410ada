/*
 * Turns receipt text into a list of parts and sends each one as a separate PRINT_DATA request to
 * an Asseco POS terminal through a PosClient. addText, feed and addFiscalizationBarcode only
 * append to printingParts. print then sends the list in order, flagging only the final part as
 * last, and clears the list whether it finishes or fails. Text is cut into chunks of about
 * PAYLOAD_LENGTH characters that end on a line break, and every line is cut to 48 characters.
 */
package eu.ralsaren.pantheonra.print;

import android.graphics.Bitmap;
import android.text.TextUtils;

import eu.ralsaren.assecopos.IPosCommand;
import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosRequest;
import eu.ralsaren.assecopos.enums.FontType;
import eu.ralsaren.assecopos.enums.Language;
import eu.ralsaren.assecopos.enums.TransactionType;
import eu.ralsaren.pantheonra.PantheonError;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class AssecoICT220Printer implements Printer {

    private static final String LOG = "AssecoICT220Printer";

    /**
     * Target chunk size for prepareTextPart. A chunk runs on past it to the end of its line, so a
     * part can be longer than this.
     */
    private static final int PAYLOAD_LENGTH = 800;

    private PosClient client;
    private ArrayList<PrinterTextPart> printingParts = new ArrayList<>();

    public AssecoICT220Printer(PosClient client) {
        this.client = client;
    }

    @Override
    public void print() throws PrintException {
        for (int i = 0; i < printingParts.size(); i++) {
            Log.debug(LOG, "printing part " + String.valueOf(i + 1) + " of " + printingParts.size());
            try {
                // Only the final index gets isLast true, so three parts are sent with false,
                // false, true. An empty list sends nothing and does not close the client.
                printPart(printingParts.get(i), i < printingParts.size() - 1 ? false : true);
            } catch (PantheonError e) {
                // Dropping the remaining parts means the next print starts from an empty buffer
                // instead of resending parts already sent.
                printingParts.clear();
                throw new PrintException(e);
            }
        }
        printingParts.clear();
    }

    @Override
    public void addText(String text) {
        printingParts.addAll(prepareTextPart(text, PAYLOAD_LENGTH));
    }

    @Override
    public void addFiscalizationBarcode(String fiscalData, int numberOfZOIC) {
        // The QR data becomes one part in QR_CODE font and is not split like text. numberOfZOIC is
        // not used.
        printingParts.add(prepareQRCodePart(fiscalData));
    }

    @Override
    public void openDrawer() {
    }

    @Override
    public void feed(int lines) {
        for(int i = 0; i < lines; i++) {
            // Each line becomes a separate part: a space followed by AppSettings.getPrinterFeed()
            // carriage returns. For example, feed(2) with a setting of 3 adds two parts " \r\r\r".
            printingParts.add(new PrinterTextPart(" " + getPrinterFeed(), FontType.NORMAL));
        }
    }

    @Override
    public void cutter() {
    }

    @Override
    public void closeConnection() {
        client.close();
    }

    @Override
    public void addImage(Bitmap image, boolean isBackOfficeImage) {
    }

    @Override
    public void clearPrintBuffer() {
        printingParts.clear();
    }

    private void printPart(PrinterTextPart part, boolean isLast) throws PantheonError {

        PosRequest.Builder printRequestBuilder = new PosRequest.Builder();
        // Every request carries the same fixed sequence number, 0000.
        printRequestBuilder.setSequentialNumber(String.format(Locale.US, "%04d", 0));
        printRequestBuilder.setTransactionType(TransactionType.PRINT_DATA);
        printRequestBuilder.setLastPart(isLast);
        // A language id is set only for Slovenia and Croatia; for other countries this method sets
        // none.
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            printRequestBuilder.setLanguageId(Language.SLOVENE);
        } else if (AppSettings.getCountry() == Country.CROATIA) {
            printRequestBuilder.setLanguageId(Language.CROATIAN);
        }
        printRequestBuilder.setPrintData(part.data);
        printRequestBuilder.setFontType(part.fontType);
        printRequestBuilder.setAmountCurrency(null);

        // When isPrinterHrSlova is on, the data is sent as ISO8859_2. Otherwise no charset is set
        // here.
        if (AppSettings.isPrinterHrSlova()) {
            printRequestBuilder.setCharset(Charset.forName("ISO8859_2"));
        }

        try {
            //sending part to printer
            IPosCommand response = client.start(printRequestBuilder.build());

            if (response instanceof PosError) {
                // A terminal error fails the print only for a part before the last one; on the
                // last part it is logged and ignored. The PantheonError thrown here is caught by
                // the catch below and wrapped again with the part's text.
                if (!isLast) {
                    throw new PantheonError(((PosError) response).getDisplayMessage());
                } else {
                    Log.debug(LOG, "Asseco terminal - always returns an error at last print transaction: " + ((PosError) response).getDisplayMessage());
                }
            }
        } catch (Exception e) {
            throw new PantheonError("Error printing text batch: " + part.data + "\n on POS terminal printer (ICT220)", e);
        } finally {
            // On the last part the client is closed whether the request succeeded or failed. A
            // failure on an earlier part leaves it open.
            if (isLast) {
                client.close();
            }
        }
    }

    private ArrayList<PrinterTextPart> prepareTextPart(String text, int length) {
        // Newlines become \r, the only line separator the rest of this class looks for.
        String formattedText = text.replace("\n", "\r");
        int l = formattedText.length();
        ArrayList<PrinterTextPart> parts = new ArrayList<>();
        int pos = 0;
        int start = 0;

        int nlPos;
        String partText;
        int i;
        while (pos < l) {
            // The scan starts at the last index of a full-length chunk, or at the last character
            // when fewer remain. For example, pos 0, length 800 and l 1000 start the scan at 799.
            nlPos = pos + length > l ? l - 1 : pos + length - 1;

            // Move past the next \r character (or to the end of the text)
            for (i = nlPos; i < l; i++) {
                nlPos = i + 1;
                if (formattedText.charAt(i) == '\r') {
                    break;
                }
            }

            // nlPos now sits just after the \r that ends the chunk's line, or at l. If the next
            // character is another \r, the part leaves out its own trailing \r; otherwise it keeps
            // it. For example, a \r at 850 gives nlPos 851 and a part covering 0 to 850.
            if (nlPos < l) {
                partText = formattedText.substring(start, formattedText.charAt(nlPos) == '\r' ? nlPos - 1 : nlPos);
            } else {
                partText = formattedText.substring(start, nlPos);
            }

            partText = trimLines(partText);

            parts.add(new PrinterTextPart(partText, FontType.NORMAL));

            // The next chunk starts right after the consumed \r, so no text is repeated or skipped
            // between parts.
            pos = nlPos;
            start = nlPos;
        }
        return parts;
    }

    private static class PrinterTextPart {

        public String data;
        public FontType fontType;

        public PrinterTextPart(String data, FontType fontType) {
            this.data = data;
            this.fontType = fontType;
        }
    }

    /**
     * Trims each line of the text to 48 characters (as to not overflow the receipt paper).
     * Carriage return indicates new line.
     *
     * @param text to trim
     * @return trimmed text
     */
    private String trimLines(String text) {
        StringBuilder finalText = new StringBuilder();

        String[] lines = TextUtils.split(text, "\r");

        for (String l : lines) {
            if (l.length() > 48) {
                finalText.append(l.substring(0, 48)).append("\r");
            } else {
                finalText.append(l).append("\r");
            }
        }
        // removing last character(carriage return)
        if (finalText.charAt(finalText.length() - 1) == '\r') {
            return finalText.substring(0, finalText.length() - 1);
        }
        return finalText.toString();
    }

    private PrinterTextPart prepareQRCodePart(String qrCode) {
        return new PrinterTextPart(qrCode, FontType.QR_CODE);
    }

    /**
     * Builds one \r per configured feed line. A setting of 0 gives an empty string, so feed then
     * adds parts that are just a space.
     */
    private String getPrinterFeed() {
        int numberOfLines = AppSettings.getPrinterFeed();
        StringBuilder feedCommand = new StringBuilder();
        for(int i = 0; i < numberOfLines; i++) {
            feedCommand.append("\r");
        }
        return feedCommand.toString();
    }

}
