/*
 * Carries six values, namely three decimals, two integers and one string, between Java fields and
 * ksoap2 SOAP objects. loadFromSoap keeps the parsed object and passes each child element to
 * loadProperty, which chooses the field by element name and converts the text. For writing,
 * getPropertyCount, getProperty and getPropertyInfo describe the same fields by index 0 to 5, so
 * all three must keep one order.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.KvmSerializable;

public class Item extends AttributeContainer implements KvmSerializable {

    /**
     * The three BigDecimal fields keep decimal text exactly and are written back as text, which
     * matches the STRING_CLASS type that getPropertyInfo gives them.
     */
    public java.math.BigDecimal dAmount;

    public java.math.BigDecimal dTaxAmount;

    public java.math.BigDecimal dTaxClass;

    /**
     * The Integer and String fields stay null until a matching element with a usable value is
     * loaded.
     */
    public Integer iCount;

    public Integer iId;

    public String sName;

    /**
     * Returns the container from the last loadFromSoap call that had a non-null argument, or null
     * before any such call.
     */
    public Object getOriginalXmlSource() {
        return __source;
    }

    /**
     * Marked transient, so Java serialization leaves out the parsed tree.
     */
    private transient Object __source;

    public Item() {
    }

    /**
     * Indexes 0 to 2 return BigDecimal text, so a dTaxClass of 20 gives "20". A null field returns
     * SoapPrimitive.i, and any index outside 0 to 5 returns null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return this.dAmount!=null?this.dAmount.toString():SoapPrimitive.i;
        }
        if (propertyIndex == 1) {
            return this.dTaxAmount!=null?this.dTaxAmount.toString():SoapPrimitive.i;
        }
        if (propertyIndex == 2) {
            return this.dTaxClass!=null?this.dTaxClass.toString():SoapPrimitive.i;
        }
        if (propertyIndex == 3) {
            return this.iCount!=null?this.iCount:SoapPrimitive.i;
        }
        if (propertyIndex == 4) {
            return this.iId!=null?this.iId:SoapPrimitive.i;
        }
        if (propertyIndex == 5) {
            return this.sName!=null?this.sName:SoapPrimitive.i;
        }
        return null;
    }

    /**
     * Must match the six cases in getProperty and getPropertyInfo.
     */
    @Override
    public int getPropertyCount() {
        return 6;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    /**
     * A null argument leaves the object unchanged, and a non-AttributeContainer argument throws
     * ClassCastException. Fields are not reset, so values from an earlier load survive when the
     * new source lacks that element.
     */
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context) {
        if (soapObject == null) {
            return;
        }
        AttributeContainer ksoap = (AttributeContainer) soapObject;
        this.__source = ksoap;
        // Only a SoapObject has children to read. Any other container is kept as the source but
        // fills nothing.
        if (ksoap instanceof SoapObject) {
            SoapObject add = (SoapObject)ksoap;
            int count = add.getPropertyCount();
            // Elements are read in order, so a repeated name ends with its last usable value.
            // Names that loadProperty does not know return false, and that result is ignored.
            for (int i0=0;i0<count;i0++) {
                loadProperty(add.getPropertyInfo(i0),add,context);
            }
        }
    }

    /**
     * Matches the name exactly and returns true only for the six field names. A null value changes
     * nothing. A value of class SoapPrimitive exactly is parsed from its text, and a value already
     * of the target type is assigned directly. Any other value is ignored even though true is
     * returned.
     */
    protected boolean loadProperty(PropertyInfo element, SoapObject add, ExtendedSoapSerializationEnvelope context){
        Object property = element.getValue();
        if (element.name.equals("dAmount")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // "9.99" becomes 9.99. Text that is not a number throws
                        // NumberFormatException, which stops loadFromSoap, so fields loaded before
                        // it stay set and later ones stay unread.
                        this.dAmount = new java.math.BigDecimal(primitive.toString());
                    }
                }
                else if (property instanceof java.math.BigDecimal) {
                    this.dAmount = (java.math.BigDecimal)property; 
                }
            }
            return true;
        }
        if (element.name.equals("dTaxAmount")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.dTaxAmount = new java.math.BigDecimal(primitive.toString());
                    }
                }
                else if (property instanceof java.math.BigDecimal) {
                    this.dTaxAmount = (java.math.BigDecimal)property; 
                }
            }
            return true;
        }
        if (element.name.equals("dTaxClass")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.dTaxClass = new java.math.BigDecimal(primitive.toString());
                    }
                }
                else if (property instanceof java.math.BigDecimal) {
                    this.dTaxClass = (java.math.BigDecimal)property; 
                }
            }
            return true;
        }
        if (element.name.equals("iCount")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // "3" gives 3, while "3.0" or "3000000000", which is beyond int range,
                        // throws NumberFormatException.
                        this.iCount = Integer.parseInt(primitive.toString());
                    }
                }
                else if (property instanceof Integer) {
                    this.iCount = (Integer)property;
                }
            }
            return true;
        }
        if (element.name.equals("iId")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.iId = Integer.parseInt(primitive.toString());
                    }
                }
                else if (property instanceof Integer) {
                    this.iId = (Integer)property;
                }
            }
            return true;
        }
        if (element.name.equals("sName")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        // The text is stored exactly as the primitive gives it.
                        this.sName = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sName = (String)property;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gives the serializer a name, type and namespace for each index. The three decimals are typed
     * STRING_CLASS to match the text that getProperty returns. An index outside 0 to 5 leaves info
     * unchanged.
     */
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTaxAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTaxClass";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 3) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 4) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sName";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

}
