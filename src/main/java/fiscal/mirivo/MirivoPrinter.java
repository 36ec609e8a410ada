/*
 * Gives one shared handle to a fiscal printer. getInstance builds a FiscalPrinter driver over the
 * given streams and keeps it in a static field until close disconnects it and clears that field.
 * Most methods pass the driver's BoundedStringMap results straight back. readProduct parses a
 * reply: it sends command 107 with "R" plus the product number, splits the reply on "," and "#9",
 * and copies the parts by position into a MirivoProduct. writeProduct goes the other way, turning
 * a MirivoProduct's fields into the strings that driver.sellItem takes.
 */
package fiscal.mirivo;

import app.store.BoundedStringMap;
import fiscal.printer.FiscalPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

public class MirivoPrinter {

    private FiscalPrinter driver;
    private static MirivoPrinter instance;

    private MirivoPrinter(InputStream inputStream, OutputStream outputStream) throws IOException {
        this.driver = new FiscalPrinter(inputStream, outputStream);

    }

    /**
     * Only the first call, or the first after close, uses the streams. Later calls return the
     * existing instance and ignore their arguments.
     */
    public static MirivoPrinter getInstance(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (instance == null)
            instance = new MirivoPrinter(inputStream, outputStream);
        return instance;
    }

    /**
     * Splits s at each occurrence of any delimiter, taking at every step whichever delimiter
     * occurs first. Empty pieces between adjacent delimiters are kept, so "a,,b" gives "a", "" and
     * "b". With "," and "#9", "A1,2#93" gives "A1", "2" and then "3", the rest once no delimiter
     * remains. Any exception, such as one from a null s, is printed and the method returns null.
     */
    private String[] splitByDelimiters(String s, String[] delimiters) {
        String[] array = null;
        try {
            Vector vector = new Vector();
            int i = 0;
            int current = 0;
            int next;
            int len = 0;
            while (current < s.length()) {
                next = -1;
                for (int j = 0; j < delimiters.length; j++) {
                    int nextDelim = s.indexOf(delimiters[j], current);
                    if (nextDelim != -1 && (next == -1 || nextDelim < next)) {
                        next = nextDelim;
                        len = delimiters[j].length();
                    }
                }
                if (next == -1) {
                    next = s.length();
                }

                if (current == next) {
                    // A delimiter met right at the current position on the last character ends the
                    // loop without an empty last piece, so "a,," yields only "a".
                    if (current == s.length() - 1) {
                        break;
                    }
                }
                if (next != -1) {
                    vector.addElement(new String(s.substring(current, next)));
                    // len is the length of the delimiter that matched, so the scan resumes just
                    // after it. When no delimiter was found, next is the string's end and current
                    // moves past it, which ends the loop.
                    current = next + len;
                }
            }
            array = new String[vector.size()];
            i = 0;
            while (i < vector.size()) {
                array[i] = (String) vector.elementAt(i);
                i++;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return array;

    }
    /// <summary>
    /// Returns current status object.
    /// </summary>
    public BoundedStringMap readStatus() throws IOException {
        return driver.getDeviceInfo();
    }
    /// <summary>
    /// Close the device connection.
    /// </summary>
    public void close() {

        // Clears the shared instance only when it is this one, so the next getInstance opens a new
        // driver on new streams.
        if (driver != null)
            driver.disconnect();
        if (instance == this)
            instance = null;

    }
    /**
     * Returns null when the reply's first character is "F". Otherwise the reply must split into at
     * least nine parts, since part 8 becomes itemName and part 7 is skipped. Part 0 holds the
     * error code in its first character and the PLU code after it, so "X12" gives errorCode "X"
     * and pluCode 12. Numeric parts go through Integer.valueOf and new BigDecimal, which throw
     * NumberFormatException on text that is not a number.
     */
    public MirivoProduct readProduct(int productNumber) throws IOException {
        String s = "";
        s = s + "R";
        s = s + String.valueOf(productNumber);

        String response = driver.sendCommand(107, s);
        String[] responseMessageParts = splitByDelimiters(response, new String[]{",", "#9"});
        BoundedStringMap data = new BoundedStringMap(11);

        data.put("errorCode", responseMessageParts[0].substring(0, 1));
        if ("F".equals(data.get("errorCode")))
            return null;

        data.put("pluCode", responseMessageParts[0].substring(1));
        data.put("taxGroup", responseMessageParts[1]);
        data.put("groupNumber", responseMessageParts[2]);
        data.put("singularPrice", responseMessageParts[3]);
        data.put("accumulatedSum", responseMessageParts[4]);
        data.put("soldQuantity", responseMessageParts[5]);
        data.put("availableQuantity", responseMessageParts[6]);
        data.put("itemName", responseMessageParts[8]);


        MirivoProduct product = new MirivoProduct();

        product.pluCode = Integer.valueOf(data.get("pluCode"));
        product.taxGroup = TaxGroup.valueOf(data.get("taxGroup"));
        product.groupNumber = Integer.valueOf(data.get("groupNumber"));
        product.singularPrice = new BigDecimal(data.get("singularPrice"));
        product.availableQuantity = new BigDecimal(data.get("availableQuantity"));
        product.itemName = data.get("itemName");

        return product;
    }


    public BoundedStringMap readTotals() throws IOException {
        return driver.readTotals();
    }

    public BoundedStringMap readReceipt(String s) throws IOException {
        return driver.startFiscalDay();
    }

    /// <summary>
    /// Reads reports stored in the device.
    /// </summary>
    /// <returns>Array of report objects.</returns>
    public ArrayList<BoundedStringMap> readReports() throws IOException {
        ArrayList<BoundedStringMap> result = new ArrayList<>();
        // The three driver calls run in this order, and their results keep that order in the
        // returned list.
        result.add(driver.printDailyReport());
        result.add(driver.endFiscalDay());
        result.add(driver.readDailyClosure("0", "", ""));
        return result;
    }
    /// <summary>
    /// Reads tax registration number of the device.
    /// </summary>
    /// <returns>Tax registration number</returns>
    public String readTaxRegistrationNumber() throws IOException {
        return driver.getTaxNumber().get("taxRegistrationNumber");
    }
    /// <summary>
    /// Sets header lines.
    /// </summary>
    public void setHeaderLines(String line1, String line2) throws IOException {
        driver.sendCommand(47, line1); // header 1
        driver.sendCommand(35, line2); // header 2
    }
    /// <summary>
    /// Reset the device.
    /// </summary>
    public void resetDevice() throws IOException {
        driver.payOrder("", "1000000");
        driver.readFiscalReceipt();
        driver.isReceiptOpen();
    }

    /// <summary>
    /// Writes a product to the table with numerical codes.
    /// </summary>
    /// <param name="product">Product to be written</param>
    public BoundedStringMap writeProduct(MirivoProduct product) throws IOException {

        // replaceOption is sent as "A" when set and as an empty string otherwise. toPlainString
        // keeps prices and quantities out of exponent notation, so 1E+2 is sent as "100".
        return driver.sellItem(product.taxGroup.getValue(), String.valueOf(product.pluCode), String.valueOf(product.groupNumber),
                product.singularPrice.toPlainString(), product.replaceOption ? "A" : "",
                product.availableQuantity.toPlainString(), product.itemName);
    }


}
