/*
 * Holds the nine values of a token-data reply as public fields and maps them to and from ksoap2
 * SOAP objects in both directions. Reading starts at loadFromSoap, which keeps the parsed object
 * and passes each child element to loadProperty. loadProperty picks the field by element name and
 * converts the element's text. Writing goes through getPropertyCount, getProperty and
 * getPropertyInfo, which ksoap2 calls by index 0 to 8. Those three must keep the same index order,
 * so adding a field means changing all three plus loadProperty.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.KvmSerializable;

public class GetTokenDataResponse extends AttributeContainer implements KvmSerializable {

    /**
     * Kept as BigDecimal so decimal text from the wire is held exactly. It is sent as its toString
     * text, which is why getPropertyInfo declares it STRING_CLASS.
     */
    public java.math.BigDecimal dTotalAmount;

    /**
     * This and the other boxed or String fields stay null until an element of that name with a
     * usable value is loaded. While a field is null, getProperty falls back to SoapPrimitive.i for
     * it.
     */
    public Integer iCurrency;

    public Integer iResultCode;

    public Integer iTokenValidity;

    public String sMerchantName;

    public String sResultDescription;

    public String sToken;

    public String sUrlFailed;

    public String sUrlSuccess;

    /**
     * Returns the container given to the last loadFromSoap call that passed its null check, or
     * null if there has been none. Any attributes or elements that this class does not map stay
     * reachable through it.
     */
    public Object getOriginalXmlSource() {
        return __source;
    }

    /**
     * Marked transient, so Java serialization skips the parsed tree and the field is null after
     * deserialization.
     */
    private transient Object __source;

    public GetTokenDataResponse() {
    }

    /**
     * Uses the same index order as getPropertyInfo, from 0 for dTotalAmount to 8 for sUrlSuccess.
     * The amount is returned as BigDecimal text, so 12.50 becomes "12.50". A null field yields
     * SoapPrimitive.i, and an index outside 0 to 8 yields null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return this.dTotalAmount!=null?this.dTotalAmount.toString():SoapPrimitive.i;
        }
        if (propertyIndex == 1) {
            return this.iCurrency!=null?this.iCurrency:SoapPrimitive.i;
        }
        if (propertyIndex == 2) {
            return this.iResultCode!=null?this.iResultCode:SoapPrimitive.i;
        }
        if (propertyIndex == 3) {
            return this.iTokenValidity!=null?this.iTokenValidity:SoapPrimitive.i;
        }
        if (propertyIndex == 4) {
            return this.sMerchantName!=null?this.sMerchantName:SoapPrimitive.i;
        }
        if (propertyIndex == 5) {
            return this.sResultDescription!=null?this.sResultDescription:SoapPrimitive.i;
        }
        if (propertyIndex == 6) {
            return this.sToken!=null?this.sToken:SoapPrimitive.i;
        }
        if (propertyIndex == 7) {
            return this.sUrlFailed!=null?this.sUrlFailed:SoapPrimitive.i;
        }
        if (propertyIndex == 8) {
            return this.sUrlSuccess!=null?this.sUrlSuccess:SoapPrimitive.i;
        }
        return null;
    }

    /**
     * Must equal the number of indexes that getProperty and getPropertyInfo handle. Raising it
     * without adding cases makes getProperty return null and leaves info untouched for the extra
     * index.
     */
    @Override
    public int getPropertyCount() {
        return 9;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    /**
     * Fills the fields from a parsed reply. A null argument changes nothing, and an argument that
     * is not an AttributeContainer throws ClassCastException. Fields are not cleared first, so a
     * reused instance keeps its old values for any element the new reply lacks.
     */
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context) {
        if (soapObject == null) {
            return;
        }
        AttributeContainer ksoap = (AttributeContainer) soapObject;
        this.__source = ksoap;
        // Only a SoapObject has child elements to walk. Any other container is still stored as the
        // source but sets no field.
        if (ksoap instanceof SoapObject) {
            SoapObject add = (SoapObject)ksoap;
            int count = add.getPropertyCount();
            // Children are visited in document order, so if a name repeats, the last usable value
            // wins. The result of loadProperty is ignored, so unknown element names are skipped
            // silently.
            for (int i0=0;i0<count;i0++) {
                loadProperty(add.getPropertyInfo(i0),add,context);
            }
        }
    }

    /**
     * Matches the element name exactly and case-sensitively, returning true for the nine known
     * names and false otherwise. A null value leaves the field as it was. A value whose class is
     * exactly SoapPrimitive is converted from its text, and a value already of the field's type is
     * assigned as is. Any other value is dropped, although the method still returns true.
     */
    protected boolean loadProperty(PropertyInfo element, SoapObject add, ExtendedSoapSerializationEnvelope context){
        Object property = element.getValue();
        if (element.name.equals("dTotalAmount")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // Text such as "150.75" gives BigDecimal 150.75 with scale 2. Non-numeric
                        // text throws NumberFormatException, which ends loadFromSoap and leaves
                        // the later elements unread.
                        this.dTotalAmount = new java.math.BigDecimal(primitive.toString());
                    }
                }
                else if (property instanceof java.math.BigDecimal) {
                    this.dTotalAmount = (java.math.BigDecimal)property; 
                }
            }
            return true;
        }
        if (element.name.equals("iCurrency")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // Integer.parseInt accepts only a whole number in int range. "978" gives
                        // 978, while "978.0" or empty text throws NumberFormatException.
                        this.iCurrency = Integer.parseInt(primitive.toString());
                    }
                }
                else if (property instanceof Integer) {
                    this.iCurrency = (Integer)property;
                }
            }
            return true;
        }
        if (element.name.equals("iResultCode")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.iResultCode = Integer.parseInt(primitive.toString());
                    }
                }
                else if (property instanceof Integer) {
                    this.iResultCode = (Integer)property;
                }
            }
            return true;
        }
        if (element.name.equals("iTokenValidity")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.iTokenValidity = Integer.parseInt(primitive.toString());
                    }
                }
                else if (property instanceof Integer) {
                    this.iTokenValidity = (Integer)property;
                }
            }
            return true;
        }
        if (element.name.equals("sMerchantName")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // String fields take the primitive's text as given, and this code does no
                        // trimming or checking.
                        this.sMerchantName = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sMerchantName = (String)property;
                }
            }
            return true;
        }
        if (element.name.equals("sResultDescription")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.sResultDescription = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sResultDescription = (String)property;
                }
            }
            return true;
        }
        if (element.name.equals("sToken")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.sToken = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sToken = (String)property;
                }
            }
            return true;
        }
        if (element.name.equals("sUrlFailed")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.sUrlFailed = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sUrlFailed = (String)property;
                }
            }
            return true;
        }
        if (element.name.equals("sUrlSuccess")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.sUrlSuccess = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sUrlSuccess = (String)property;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Describes each index to the serializer. dTotalAmount is declared STRING_CLASS because
     * getProperty sends it as text, while the integer fields use INTEGER_CLASS. All nine share one
     * namespace, and an index outside 0 to 8 leaves info as it was passed in.
     */
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTotalAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 2) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 3) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTokenValidity";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 4) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMerchantName";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 6) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sToken";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 7) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlFailed";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 8) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlSuccess";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

}
