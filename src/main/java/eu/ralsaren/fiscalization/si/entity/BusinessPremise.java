/*
 * Holds a business premise as public fields, with nested types for its identifier, real-estate
 * property and address, closing tag and software suppliers, and turns the whole graph into JSON
 * with Gson. The validity date is stored only as a day string, so callers convert it through the
 * Date setter and getter.
 */
package eu.ralsaren.fiscalization.si.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.google.gson.Gson;

public class BusinessPremise {

    private static final String DURS_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * SimpleDateFormat is not thread-safe, so both accessors lock on this shared instance before
     * using it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DURS_DATE_FORMAT, Locale.US); //no mills
    private String ValidityDate;
    public BPIdentifier BPIdentifier;
    public String SpecialNotes;
    public ClosingTagEnum ClosingTag;
    public String BusinessPremiseID;
    public int TaxNumber;
    public ArrayList<SoftwareSupplier> SoftwareSupplier;

    public enum PremiseTypeEnum {
        A,
        B,
        C
    }

    public static class Address {
        public String Street;
        public String HouseNumber;
        public String HouseNumberAdditional;
        public String Community;
        public String City;
        public String PostalCode;
    }

    public static class PropertyID {
        public int CadastralNumber;
        public int BuildingNumber;
        public int BuildingSectionNumber;
    }

    public static class RealEstateBP {
        public PropertyID PropertyID;
        public Address Address;
    }

    public static class BPIdentifier {
        public PremiseTypeEnum PremiseType;
        public RealEstateBP RealEstateBP;
    }

    public enum ClosingTagEnum {
        Z
    }

    public static class SoftwareSupplier {
        public int TaxNumber;
        public String NameForeign;
    }

    /**
     * Any time of day given to the setter is lost: setting 14:30 returns midnight of that day in
     * the default time zone.
     */
    public Date getValidityDate() throws ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(ValidityDate);
        }
    }

    public void setValidityDate(Date date) {
        synchronized (dateFormat) {
            ValidityDate = dateFormat.format(date);
        }
    }

    /**
     * Field names become JSON keys exactly as written; Gson skips static fields and, by default,
     * null ones.
     */
    public String toJson() {
        Gson serializer = new Gson();
        return serializer.toJson(this);
    }

}
