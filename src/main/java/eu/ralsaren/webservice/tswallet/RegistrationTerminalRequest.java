/*
 * Carries a single string, sSerialNumber, between a Java field and ksoap2 SOAP objects.
 * loadFromSoap stores the parsed object and passes each child element to loadProperty.
 * getProperty, getPropertyCount and getPropertyInfo describe the one field at index 0 for writing.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalRequest extends AttributeContainer implements KvmSerializable {

    public String sSerialNumber;

    /**
     * Returns the container from the last loadFromSoap call with a non-null argument, or null if
     * there has been none.
     */
    public Object getOriginalXmlSource() {
        return __source;
    }

    private transient Object __source;

    public RegistrationTerminalRequest() {
    }

    /**
     * Only index 0 is defined. A null sSerialNumber is sent as SoapPrimitive.i, and any other
     * index gives null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return this.sSerialNumber!=null?this.sSerialNumber:SoapPrimitive.i;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    /**
     * A null argument is ignored, and a non-AttributeContainer argument throws ClassCastException.
     * The field is not cleared first, and if several sSerialNumber elements appear, the last
     * usable one wins.
     */
    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context) {
        if (soapObject == null) {
            return;
        }
        AttributeContainer ksoap = (AttributeContainer) soapObject;
        this.__source = ksoap;
        if (ksoap instanceof SoapObject) {
            SoapObject add = (SoapObject)ksoap;
            int count = add.getPropertyCount();
            for (int i0=0;i0<count;i0++) {
                loadProperty(add.getPropertyInfo(i0),add,context);
            }
        }
    }

    /**
     * Returns true only for the exact name sSerialNumber, whose text is stored unchanged. A null
     * value, or a value that is neither a SoapPrimitive nor a String, leaves the field as it was.
     */
    protected boolean loadProperty(PropertyInfo element, SoapObject add, ExtendedSoapSerializationEnvelope context){
        Object property = element.getValue();
        if (element.name.equals("sSerialNumber")) {
            if (property==null) {
            }
            else {
                if (property.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive =(SoapPrimitive) property;
                    if (primitive.toString()==null) {
                    }
                    else {
                        this.sSerialNumber = primitive.toString();
                    }
                }
                else if (property instanceof String) {
                    this.sSerialNumber = (String)property;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The namespace here lacks the final segment that GetTokenDataResponse and Item use, so this
     * field is written under a different namespace from theirs.
     */
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSerialNumber";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
    }

}
