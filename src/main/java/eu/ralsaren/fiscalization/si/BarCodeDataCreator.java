/*
 * Builds two printable strings for an invoice. The first is a digit string made from a hexadecimal
 * protected ID, a tax number and a timestamp, followed by a check digit. The second is a query URL
 * built from invoice identifiers. Every getData overload ends in the three-String version, after
 * turning an int tax number or a Date into a String.
 */
package eu.ralsaren.fiscalization.si;

import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.fiscalization.si.entity.Invoice;
import app.money.Money;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BarCodeDataCreator {



    public static String getData(String header, int taxNumber, Date dateTime) {
        return getData(header, String.valueOf(taxNumber),dateTime);
    }

    public static String getData(String header, String taxNumber, Date dateTime) {
        // Locale.US keeps the digits ASCII; the pattern gives two digits each for year, month,
        // day, hour, minute and second, 12 in all, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        return getData(header, taxNumber,sdf.format(dateTime));
    }

    public static String getData(String header, String taxNumber, String dateTime)  {
        String data = "";
        // create string parts
        BigInteger bigInt = new BigInteger(header, 16);

        StringBuilder sb = new StringBuilder();
        for (int i=0; i< 39; i++)
            sb.append("0");
        // Adding 39 zeros in front and then dropping as many leading characters as the decimal has
        // leaves exactly the last 39 characters. For example, "ff" gives 255, which becomes 36
        // zeros followed by 255. A decimal longer than 39 digits loses its leading digits.
        String convertedZOI = sb.toString() + bigInt.toString();
        convertedZOI = convertedZOI.substring(bigInt.toString().length());

        sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append("0");
        // The same trick at width 8: tax number "1234" becomes "00001234", and a longer one keeps
        // only its last 8 characters.
        String stringTaxNumber = sb.toString() + taxNumber;
        stringTaxNumber = stringTaxNumber.substring(taxNumber.length());

        data = convertedZOI + stringTaxNumber + dateTime;

        // calculate check sum
        long dataSum = 0;
        // The check digit is the sum of each character's numeric value, modulo 10; digits that sum
        // to 47 append "7".
        for (char digit : data.toCharArray()) {
            dataSum += Character.getNumericValue(digit);
        }
        dataSum = dataSum % 10;
        data += String.valueOf(dataSum);

        return data;
    }

    public static String getData(Invoice invoice) {
        return getData(invoice.ProtectedID, invoice.TaxNumber, invoice.IssueDateTime);
    }
    public static String getMEQRCode(String url,
            String zki,
            String pib,
            Date date,
            long invoiceNumer,
            String znakPoslovneEnote,
            String znakBlagajne,
            String znakProgramaZaIzdajanjeRačunov,
            Money amount
            ) {
        // The query keys are appended in a fixed order (iic, tin, crtd, ord, bu, cr, sw, prc),
        // each followed by its argument as given.
        StringBuilder sb = new StringBuilder();
        // construct url
        sb.append(url).append("?");
        sb.append("iic=").append(zki);
        sb.append("&").append("tin=").append(pib);
        sb.append("&").append("crtd=").append(Format.asFiskaMElDateTimeString(date));
        sb.append("&").append("ord=").append(invoiceNumer);
        sb.append("&").append("bu=").append(znakPoslovneEnote);
        sb.append("&").append("cr=").append(znakBlagajne);
        sb.append("&").append("sw=").append(znakProgramaZaIzdajanjeRačunov);
        sb.append("&").append("prc=").append(amount.roundToCents());
        return sb.toString();
    }

}
