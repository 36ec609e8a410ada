/*
 * Maps a transaction record to and from ksoap2 SOAP messages. When sending, ksoap2 asks
 * getPropertyCount for 14 slots. For each index it then calls getPropertyInfo for the element's
 * name, type and namespace, and getProperty for its value, so the two index tables must stay
 * aligned. When receiving, loadFromSoap keeps the incoming object as source and hands each child
 * element to loadProperty, which matches it by name and converts its text to the field's type.
 * Null fields are written as SoapPrimitive.NullSkip, so their elements are left out of the
 * message.
 */
package eu.ralsaren.webservice.valu;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class mTransactionData extends AttributeContainer implements KvmSerializable {

    /**
     * Holds the object last given to loadFromSoap and is returned by getOriginalXmlSource. It is
     * transient, so Java serialization does not carry it, and it stays null until loadFromSoap
     * receives non-null data.
     */
    private transient Object source;

    /**
     * Every public field uses a boxed type so that null can mean "no value". A null field is
     * skipped on output, and it is left unchanged when an incoming element carries no value.
     */
    public BigDecimal dAmount;

    public Date dtTransactionCompletedTime;

    public Date dtTransactionStartTime;

    public UUID gExternalTransactionId;

    public Integer iAuthorize;

    public Integer iCurrency;

    public Integer iTransactionStatus;

    public Integer iTransactionType;

    public Long lOriginalTransactionId;

    public Long lTransactionId;

    public String sMSISDN;

    public String sTransactionReference;

    public String sTransactionStatusDescription;

    public String sTransactionTypeDescription;



    /**
     * Returns the object recorded by the most recent non-null loadFromSoap call, or null if
     * nothing has been loaded yet.
     */
    public Object getOriginalXmlSource() {
        return source;
    }

    @Override
    public Object getProperty(int index) {
        // The index order here is the order ksoap2 uses when writing, and it must match
        // getPropertyInfo index for index: 0 is dAmount, 1 and 2 are the two dates, 3 is the UUID,
        // 4 to 7 are the Integers, 8 and 9 are the Longs, and 10 to 13 are the Strings.
        if (index == 0) {

            // The amount is sent as BigDecimal.toString text, which can use exponent notation. For
            // example, new BigDecimal("1E+3") is written as "1E+3", not "1000".
            if (this.dAmount != null)
                return dAmount.toString();
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 1) {
            // Outgoing dates are formatted with Helper.getDateTimeFormat(), while incoming ones
            // are parsed by Helper.ConvertFromWebService in loadProperty. A change to one side
            // should keep the other in step so that values round-trip.
            if (this.dtTransactionCompletedTime != null) {
                return Helper.getDateTimeFormat().format(this.dtTransactionCompletedTime);
            } else {
                return SoapPrimitive.NullSkip;
            }
        }
        if (index == 2) {
            if (this.dtTransactionStartTime != null) {
                return Helper.getDateTimeFormat().format(this.dtTransactionStartTime);
            } else {
                return SoapPrimitive.NullSkip;
            }
        }

        if (index == 3) {
            if (this.gExternalTransactionId != null)
                return gExternalTransactionId;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 4) {
            if (this.iAuthorize != null)
                return this.iAuthorize;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 5) {
            if (this.iCurrency != null)
                return this.iCurrency;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 6) {
            if (this.iTransactionStatus != null)
                return this.iTransactionStatus;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 7) {
            if (this.iTransactionType != null)
                return this.iTransactionType;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 8) {
            if (this.lOriginalTransactionId != null)
                return this.lOriginalTransactionId;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 9) {
            if (this.lTransactionId != null)
                return this.lTransactionId;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 10) {
            if (this.sMSISDN != null)
                return this.sMSISDN;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 11) {
            if (this.sTransactionReference != null)
                return this.sTransactionReference;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 12) {
            if (this.sTransactionStatusDescription != null)
                return this.sTransactionStatusDescription;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index == 13) {
            if (this.sTransactionTypeDescription != null)
                return this.sTransactionTypeDescription;
            else
                return SoapPrimitive.NullSkip;
        }

        // Any index outside 0 to 13 yields null rather than an exception.
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of indices handled in getProperty and getPropertyInfo, because
        // ksoap2 requests indices 0 through count minus 1.
        return 14;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Fills the caller-supplied info in place with type, name and namespace. The names must
        // match those checked in loadProperty so that a written value can be read back. An index
        // outside 0 to 13 leaves info untouched, and all 14 entries share one namespace.
        if (index == 0) {
            // Declared STRING_CLASS because getProperty sends the amount as text rather than as a
            // number.
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dtTransactionCompletedTime";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dtTransactionStartTime";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 3) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "gExternalTransactionId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 4) {
            // Indices 4 to 7 are declared INTEGER_CLASS and 8 and 9 LONG_CLASS, in step with the
            // Integer and Long field types.
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iAuthorize";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 5) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 6) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 7) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionType";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 8) {
            info.type = PropertyInfo.LONG_CLASS;
            info.name = "lOriginalTransactionId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 9) {
            info.type = PropertyInfo.LONG_CLASS;
            info.name = "lTransactionId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (index == 10) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMSISDN";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 11) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 12) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionStatusDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 13) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionTypeDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

    }

    /**
     * Null data returns at once and leaves source unchanged. Any other data must be an
     * AttributeContainer, or the cast throws ClassCastException. Only a SoapObject has its
     * children read; any other container is recorded as source but sets no field.
     */
    public void loadFromSoap(Object data, ExtendedSoapSerializationEnvelope envelope) {
        if (data == null)
            return;
        AttributeContainer inObj = (AttributeContainer) data;
        source = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject) inObj;
            int cnt = soapObject.getPropertyCount();
            // Children are walked in document order but matched by name, so element order does not
            // matter, and a name that appears twice ends with the later value. Fields absent from
            // the message keep their earlier values, so reusing one instance can mix data from two
            // loads.
            for (int i = 0; i < cnt; i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                // The boolean result is ignored here, so elements with unrecognised names are
                // skipped without error.
                loadProperty(info, soapObject, envelope);
            }
        }
    }

    /**
     * Each recognised element name returns true, even when its value is null or of an unexpected
     * type and no field changes. Only an unrecognised name returns false.
     */
    protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

        // The value is either a SoapPrimitive wrapping text or an object that is already typed. A
        // null value leaves the matching field as it was.
        Object propertyObj = info.getValue();

        if (info.name.equals("dAmount")) {

            if (propertyObj != null) {

                // This is an exact class comparison, so an instance of a SoapPrimitive subclass
                // skips this branch. It then reaches the instanceof check and, not being a
                // BigDecimal, changes nothing.
                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // BigDecimal keeps the scale of the text, so "12.50" becomes 12.50 with
                        // scale 2. Malformed text throws NumberFormatException, which propagates
                        // out of loadFromSoap.
                        this.dAmount = new BigDecimal(j.toString());
                    }
                } else if (propertyObj instanceof BigDecimal) {
                    this.dAmount = (BigDecimal) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("dtTransactionCompletedTime")) {

            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // How text that cannot be parsed is handled is left to
                        // Helper.ConvertFromWebService.
                        this.dtTransactionCompletedTime = Helper.ConvertFromWebService(j.toString());
                    }
                } else if (propertyObj instanceof Date) {
                    this.dtTransactionCompletedTime = (Date) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("dtTransactionStartTime")) {

            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.dtTransactionStartTime = Helper.ConvertFromWebService(j.toString());
                    }
                } else if (propertyObj instanceof Date) {
                    this.dtTransactionStartTime = (Date) propertyObj;
                }

            }
            return true;
        }

        if (info.name.equals("gExternalTransactionId")) {

            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // UUID.fromString throws IllegalArgumentException for text that is not in
                        // the dash-separated hexadecimal form.
                        this.gExternalTransactionId = UUID.fromString(j.toString());
                    }
                } else if (propertyObj instanceof UUID) {
                    this.gExternalTransactionId = (UUID) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("iAuthorize")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // Integer.parseInt accepts only an optional sign and decimal digits: "3"
                        // gives 3, while "", "3.0" or a value beyond the int range throws
                        // NumberFormatException.
                        this.iAuthorize = Integer.parseInt(j.toString());
                    }
                } else if (propertyObj instanceof Integer) {
                    this.iAuthorize = (Integer) propertyObj;
                }

            }
            return true;
        }

        if (info.name.equals("iCurrency")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.iCurrency = Integer.parseInt(j.toString());
                    }
                } else if (propertyObj instanceof Integer) {
                    this.iCurrency = (Integer) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("iTransactionStatus")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.iTransactionStatus = Integer.parseInt(j.toString());
                    }
                } else if (propertyObj instanceof Integer) {
                    this.iTransactionStatus = (Integer) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("iTransactionType")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.iTransactionType = Integer.parseInt(j.toString());
                    }
                } else if (propertyObj instanceof Integer) {
                    this.iTransactionType = (Integer) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("lOriginalTransactionId")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // Long.valueOf follows the same rule, so non-numeric text or a value
                        // beyond the long range throws NumberFormatException.
                        this.lOriginalTransactionId = Long.valueOf(j.toString());
                    }
                } else if (propertyObj instanceof Long) {
                    this.lOriginalTransactionId = (Long) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("lTransactionId")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.lTransactionId = Long.valueOf(j.toString());
                    }
                } else if (propertyObj instanceof Long) {
                    this.lTransactionId = (Long) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sMSISDN")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // String fields take the primitive's text exactly as received, with no
                        // trimming or conversion.
                        this.sMSISDN = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sMSISDN = (String) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sTransactionReference")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.sTransactionReference = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sTransactionReference = (String) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sTransactionStatusDescription")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.sTransactionStatusDescription = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sTransactionStatusDescription = (String) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sTransactionTypeDescription")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.sTransactionTypeDescription = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sTransactionTypeDescription = (String) propertyObj;
                }

            }
            return true;
        }

        return false;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

}
