/*
 * Builds fiscal identifiers and verification links. generateChecksumId joins three parts and
 * appends one check digit: a 39-character decimal form of a hex id, an 8-character receipt code
 * and a timestamp. generateIdAt supplies that timestamp from a Date, and buildVerificationUrl puts
 * an id and receipt data into a query string.
 */
package fiscal.client;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.money.Money;
import fiscal2.FiscalFormat;

public class FiscalIds {

    public static String generateChecksumId(String reservedId, String receiptCode, String timeStamp) {
        // The id is read as hexadecimal and rewritten in decimal, so "ff" becomes "255". The next
        // steps left-pad it with zeros to 39 characters; a longer value keeps only its last 39
        // characters.
        String s = new BigInteger(reservedId, 16).toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 39; i++) {
            sb.append("0");
        }
        s = (sb.toString() + s).substring(s.length());

        sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append("0");
        }
        // The receipt code is padded the same way to 8 characters, so "42" becomes "00000042".
        s += ((sb.toString() + receiptCode).substring(receiptCode.length()));
        s += timeStamp;

        char[] arr = s.toCharArray();
        long sum = 0;
        // The check digit is the sum of all digit values modulo 10, and padding zeros add nothing.
        // With id "255" and receipt "00000042", the sum is 2+5+5+4+2 = 18 before the timestamp
        // digits are added.
        for (char c : arr) {
            sum += Character.getNumericValue(c);
        }
        sum = sum % 10;
        s += String.valueOf(sum);

        return s;
    }

    public static String generateIdAt(String reservedId, String receiptCode, Date date) {
        // Gives twelve digits, two per field, formatted in the default time zone.
        return generateChecksumId(reservedId, receiptCode, new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(date));
    }

    public static String buildVerificationUrl(String base, String id, String businessId, Date dateCreated, long pos, String businessPremiseId, String utId, String type, Money total) {
        // Each value is appended as given, without URL encoding, in the fixed order iic, tin,
        // crtd, ord, bu, cr, sw, prc.
        String verificationLink = base + "?iic=";
        verificationLink += id;
        verificationLink += "&tin=";
        verificationLink += businessId;
        verificationLink += "&crtd=";
        verificationLink += FiscalFormat.formatIsoDateTime(dateCreated);
        verificationLink += "&ord=";
        verificationLink += pos;
        verificationLink += "&bu=";
        verificationLink += businessPremiseId;
        verificationLink += "&cr=";
        verificationLink += utId;
        verificationLink += "&sw=";
        verificationLink += type;
        verificationLink += "&prc=";
        verificationLink += total.roundToCents();
        return verificationLink;
    }

}
