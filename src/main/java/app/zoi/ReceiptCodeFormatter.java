/*
 * Builds a numeric receipt code and a receipt verification URL from a signed message hash and
 * invoice details. buildCode joins a 39-character decimal form of the hash, an 8-character tax
 * number and a date-time string, then appends a check digit. buildCodeWithDate supplies that
 * date-time as yyMMddHHmmss, which makes the code 60 characters long.
 */
package app.zoi;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.fiscal4.DateFormats;
import app.money.Money;

public class ReceiptCodeFormatter {

    public static String buildCode(String signedMessageHash, String taxNumber, String dateTime) {
        StringBuilder sb = new StringBuilder();

        // The hash is read as hexadecimal; empty or non-hex input throws NumberFormatException.
        BigInteger codeBigInteger = new BigInteger(signedMessageHash, 16);

        for (int intIndex = 0; intIndex < 39; intIndex++) {
            sb.append("0");
        }
        sb.append(codeBigInteger.toString());

        String codeString = sb.toString();
        // Prefixing 39 zeros and then cutting off as many leading characters as the number has
        // digits leaves the last 39 characters: hash "ff" becomes decimal "255", padded to 36
        // zeros followed by 255.
        codeString = codeString.substring(codeBigInteger.toString().length());

        sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append("0");
        }
        String businessNumberString = taxNumber;
        sb.append(businessNumberString);
        businessNumberString = sb.toString();
        // The same trick at width 8: tax number "1234" becomes "00001234", and a longer value
        // keeps only its last 8 characters.
        businessNumberString = businessNumberString.substring(taxNumber.length());

        codeString = codeString + businessNumberString + dateTime;


        long sum = 0;
        for(char ch:codeString.toCharArray())
        {
            sum += Character.getNumericValue(ch);
        }
        // The check digit is the sum of all character values modulo 10; for example, characters
        // "1203" sum to 6, so "6" is appended.
        sum = sum%10;
        codeString = codeString + String.valueOf(sum);
        return codeString;
    }

    public static String buildCodeWithDate(String signedMessageHash, String taxNumber, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        String dateTime = sdf.format(date);
        return ReceiptCodeFormatter.buildCode(signedMessageHash, taxNumber, dateTime);
    }

    /**
     * Parameters are appended exactly as passed, in the order shown; the date goes through
     * DateFormats.formatIsoDateTime and the amount through money.roundToCents().
     */
    public static String buildReceiptUrl(String baseUrl, String signedMessageHash, String taxNumber, Date date, long invoiceNumber, String businessLocationId, String posId, String version, Money money) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("?iic=");
        sb.append(signedMessageHash);
        sb.append("&tin=");
        sb.append(taxNumber);
        sb.append("&crtd=");
        sb.append(DateFormats.formatIsoDateTime(date));
        sb.append("&ord=");
        sb.append(invoiceNumber);
        sb.append("&bu=");
        sb.append(businessLocationId);
        sb.append("&cr=");
        sb.append(posId);
        sb.append("&sw=");
        sb.append(version);
        sb.append("&prc=");
        sb.append(money.roundToCents());
        return sb.toString();
    }

}
