package app.mirivo;

import app.data.BoundedStringMap;
import app.fiscal2.FiscalPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Runs every command through one FiscalPrinter driver bound to the streams given at creation.
 */
public class MirivoPrinter {

    private static MirivoPrinter mirivoPrinter;
    private FiscalPrinter driver;

    private MirivoPrinter(InputStream in, OutputStream out) throws IOException {
        driver = new FiscalPrinter(in, out);
    }

    /**
     * Only the first call, or the first after close, creates the instance. Later calls return it, and their streams are not
     * used.
     */
    public static MirivoPrinter getInstance(InputStream in, OutputStream out) throws IOException {
        if (null == mirivoPrinter) {
            mirivoPrinter = new MirivoPrinter(in, out);
        }

        return mirivoPrinter;
    }

    /**
     * Splits at whichever separator comes next, so "P12,3#9x" with "," and "#9" gives "P12", "3",
     * "x". Adjacent separators give an empty piece, and a separator at the end gives none. Any
     * exception yields null.
     */
    private String[] split(String original, String[] separators) {
        String[] retVal = null;

        try {

            // Set-up variables
            Vector<String> localVector = new Vector<String>();
            int currentPosition = 0;
            int nextPosition = -1;
            int separatorLength = 0;

            // Start at 0 and search the whole String
            while (currentPosition < original.length()) {

                // Reset to search from current position
                nextPosition = -1;

                // Search for each separator - we need to find
                // the one with the closest position
                for (int i = 0; i < separators.length; i++) {
                    int pos = original.indexOf(separators[i], currentPosition);

                    // If the current separator can't be found,
                    // proceed with the next one
                    if (pos == -1)
                        continue;

                    // If this separator is found at a position closer to the
                    // current position than what was previously found, update
                    // all relevant vars
                    if (nextPosition == -1 || pos < nextPosition) {
                        nextPosition = pos;
                        separatorLength = separators[i].length();
                    }
                }

                // Stop - there are no more separators to find
                if (nextPosition == -1) {
                    nextPosition = original.length();
                }

                // If nextPosition is currentPosition, then one separator was
                // located at the current position
                if (nextPosition == currentPosition
                        && currentPosition == original.length() - 1)
                    break;

                // Add new String to our collection of splits
                if (nextPosition != -1) {
                    localVector.addElement(new String(original.substring(
                            currentPosition, nextPosition)));
                    currentPosition = nextPosition + separatorLength;
                }
            }

            // Now just copy the splits into our return buffer
            retVal = new String[localVector.size()];
            for (int i = 0; i < retVal.length; i++) {
                retVal[i] = (String) localVector.elementAt(i);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return retVal;
    }

    public BoundedStringMap readStatus() throws IOException {
        return driver.getPrinterInfo();
    }

    public void close() {
        if (null != driver) {
            driver.close();
        }
        if (mirivoPrinter == this) {
            mirivoPrinter = null;
        }
    }

    /**
     * Sends command 107 with "R" and the PLU. A reply whose first character is "F" gives null.
     * Otherwise the reply must split into at least nine fields, or an
     * ArrayIndexOutOfBoundsException escapes.
     */
    public MirivoProduct readItem(int pluCode) throws IOException {
        String msgData = "";
        msgData += "R";
        msgData += String.valueOf(pluCode);

        String[] response = split(driver.sendCommand(107, msgData), new String[] {",", "#9"});

        BoundedStringMap m = new BoundedStringMap(11);
        // The first character of the first field is the error flag. The rest of that field is the
        // PLU.
        m.put("errorCode", response[0].substring(0, 1));

        if ("F".equals(m.lookup("errorCode"))) {
            return null;
        }

        m.put("pluCode", response[0].substring(1));
        m.put("taxGroup", response[1]);
        m.put("groupNumber", response[2]);
        m.put("singularPrice", response[3]);
        m.put("accumulatedSum", response[4]);
        m.put("soldQuantity", response[5]);
        m.put("availableQuantity", response[6]);
        // Field 7 is skipped. accumulatedSum and soldQuantity stay in the map and are not copied
        // to the product.
        m.put("itemName", response[8]);

        MirivoProduct mirivoProduct = new MirivoProduct();
        mirivoProduct.pluCode = Integer.valueOf(m.lookup("pluCode"));
        mirivoProduct.taxGroup = TaxRateType.valueOf(m.lookup("taxGroup"));
        mirivoProduct.groupNumber = Integer.valueOf(m.lookup("groupNumber"));
        mirivoProduct.singularPrice = new BigDecimal(m.lookup("singularPrice"));
        mirivoProduct.availableQuantity = new BigDecimal(m.lookup("availableQuantity"));
        mirivoProduct.itemName = m.lookup("itemName");

        return mirivoProduct;
    }

    public BoundedStringMap readTotals() throws IOException {
        return driver.getPrinterInfo();
    }

    public BoundedStringMap readBalance(String fromDate) throws IOException {
        return driver.dailyClosure();
    }

    /**
     * The results are listed in call order: closeDocument, closeDay, then getDailyTotals.
     */
    public ArrayList<BoundedStringMap> readSummaries() throws IOException {
        ArrayList<BoundedStringMap> out = new ArrayList<>();
        out.add(driver.closeDocument());
        out.add(driver.closeDay());
        out.add(driver.getDailyTotals("0", "", ""));
        return out;
    }

    public String getTaxRegistrationNumber() throws IOException {
        return driver.getTaxRegistrationNumber().lookup("taxRegistrationNumber");
    }

    public void setHeader(String header1, String header2) throws IOException {
        driver.sendCommand(47, header1);
        driver.sendCommand(35, header2);
    }

    public void resetDaily() throws IOException {
        driver.registerPayment("", "1000000");
        driver.getFiscalReceipt();
        driver.isReceiptOpen();
    }

    /**
     * toPlainString keeps exponent notation out of the command, so a price of 1E+2 is sent as
     * "100".
     */
    public BoundedStringMap saveItem(MirivoProduct mirivoProduct) throws IOException {
        return driver.pay(mirivoProduct.taxGroup.getCode(),
                String.valueOf(mirivoProduct.pluCode),
                String.valueOf(mirivoProduct.groupNumber),
                mirivoProduct.singularPrice.toPlainString(),
                mirivoProduct.replaceOption ? "A" : "",
                mirivoProduct.availableQuantity.toPlainString(),
                mirivoProduct.itemName);
    }
}
