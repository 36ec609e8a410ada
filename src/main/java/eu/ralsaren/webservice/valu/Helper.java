package eu.ralsaren.webservice.valu;

import android.util.Base64;

import com.obrinia.exksoap2.mtom.Attachment;
import com.obrinia.exksoap2.mtom.MtomData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Conversions shared by the generated service clients: WCF date-time text, binary (base64 text
 * or an MTOM attachment) and the reverse lookup of the type-name map.
 */
public class Helper {

    private Helper() {
    }

    /** Format dates are sent in: local time with milliseconds, as WCF reads xs:dateTime. */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    }

    /**
     * Reads a WCF xs:dateTime ("2024-05-01T10:20:30", with up to 7 fraction digits and an optional
     * "Z" or "+hh:mm" zone); null when it does not parse.
     */
    public static Date ConvertFromWebService(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        TimeZone zone = null;
        if (s.endsWith("Z")) {
            zone = TimeZone.getTimeZone("UTC");
            s = s.substring(0, s.length() - 1);
        } else if (s.length() > 19 && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')
                && s.charAt(s.length() - 3) == ':') {
            zone = TimeZone.getTimeZone("GMT" + s.substring(s.length() - 6));
            s = s.substring(0, s.length() - 6);
        }
        int dot = s.indexOf('.');
        int millis = 0;
        if (dot >= 0) {
            String fraction = (s.substring(dot + 1) + "000").substring(0, 3);
            try {
                millis = Integer.parseInt(fraction);
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, dot);
        }
        SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.US);
        if (zone != null) {
            f.setTimeZone(zone);
        }
        try {
            return new Date(f.parse(s).getTime() + millis);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A binary property as MtomData: from base64 text (SoapPrimitive or String), a byte[] or an
     * MTOM attachment's stream. closeStream closes an attachment stream after reading.
     */
    public static MtomData getBinary(Object value, boolean closeStream) {
        byte[] bytes = getBytes(value, closeStream);
        return bytes == null ? null : new MtomData(bytes);
    }

    /** The bytes of a binary property (see getBinary). */
    public static byte[] getBytes(Object value, boolean closeStream) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Attachment) {
            InputStream in = ((Attachment) value).stream;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                if (closeStream) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // read already
                    }
                }
            }
        }
        String text = value instanceof SoapPrimitive ? value.toString() : value.toString();
        return text == null ? null : Base64.decode(text, Base64.DEFAULT);
    }

    /** The first key mapped to value, or null. */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> e : map.entrySet()) {
            if (value == null ? e.getValue() == null : value.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
