/*
 * Holds the three result fields of a payment authorization reply and converts them to and from
 * ksoap2 objects. loadFromSoap casts the received object, records it as the source, then feeds
 * each child property of a SoapObject to loadProperty. loadProperty matches the element name and
 * parses the text into an Integer or keeps it as a String. The index methods let the same fields
 * be written out in the fixed order iResultCode, iTransactionStatus, sResultDescription.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class AuthorizePaymentResponse extends AttributeContainer implements KvmSerializable  {

    /**
     * The object last passed to loadFromSoap, kept for getOriginalXmlSource and excluded from Java
     * serialization.
     */
    private transient Object _originalSource;
    public Integer iResultCode;
    public Integer iTransactionStatus;
    public String sResultDescription;

    public Object getOriginalXmlSource() {
        return  _originalSource;
    }

    @Override
    public Object getProperty(int propertyIndex) {
        // Null fields map to NullSkip so their element is omitted when written. Indexes other than
        // 0 to 2 return null.
        if (propertyIndex == 0) {
            return  this.iResultCode == null ? SoapPrimitive.NullSkip : this.iResultCode;
        }

        if (propertyIndex == 1)
        {
            return this.iTransactionStatus == null ? SoapPrimitive.NullSkip : this.iTransactionStatus;
        }

        if (propertyIndex == 2)
        {
            return this.sResultDescription == null ? SoapPrimitive.NullSkip : this.sResultDescription;
        }

        return null;
    }

    @Override
    public int getPropertyCount() {
        // This count must match the three indexes handled in getProperty and getPropertyInfo.
        return 3;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
        // The types declared here must agree with the values getProperty returns for the same
        // index: Integer for 0 and 1, String for 2.
        if (propertyIndex == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (propertyIndex == 1)
        {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (propertyIndex == 2)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

    }

    @Override
    public void setProperty(int index, Object value) {

    }

    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context)
    {

        if (soapObject == null)
            return;

        // Throws ClassCastException if the object is not an AttributeContainer. A non-SoapObject
        // container is kept as the source without loading fields.
        AttributeContainer _member = (AttributeContainer)soapObject;
        this._originalSource = _member;

        if (_member instanceof SoapObject)
        {
            SoapObject _member2 = (SoapObject)(_member);
            int count = _member2.getPropertyCount();
            for (
                    int i = 0; i < count; i++
                    ) {
                PropertyInfo _property = _member2.getPropertyInfo(i);
                // Later children overwrite earlier ones with the same name, and the return value
                // is not checked.
                loadProperty(_property, _member2, context);
            }
        }
    }

    protected boolean loadProperty(PropertyInfo _property, SoapObject objSoap, ExtendedSoapSerializationEnvelope context)
    {
        boolean retVal = true;
        // When the value is null, no field changes, so a reply missing iResultCode leaves it at
        // its previous value, null on a new object.
        Object obj = _property.getValue();

        if (_property.name.equals("iResultCode"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive =(SoapPrimitive)obj;
                    // Numeric text such as "0" gives 0. Non-numeric text throws
                    // NumberFormatException out of loadFromSoap, leaving fields loaded before it
                    // already set.
                    if (primitive.toString() != null)
                        this.iResultCode = Integer.parseInt(primitive.toString());
                }
                else if (obj instanceof Integer)
                {
                    this.iResultCode = (Integer)obj;
                }

            }
        }
        else
        if (_property.name.equals("iTransactionStatus"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive = (SoapPrimitive)obj;
                    if (primitive.toString() != null)
                        this.iTransactionStatus = Integer.parseInt(primitive.toString());
                }
                else if (obj instanceof  Integer)
                    this.iTransactionStatus = (Integer)obj;

            }
        }
        else
        if (_property.name.equals("sResultDescription"))
        {
            if (obj != null)
            {
                // The check is on the exact class, so only a plain SoapPrimitive is read as text.
                // Otherwise only a String value is accepted.
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive =(SoapPrimitive)obj;
                    if (primitive.toString() != null)
                        this.sResultDescription = primitive.toString();
                }
                else if (obj instanceof String)
                    this.sResultDescription = (String)obj;

            }
        }

        else
        {
            // An unrecognised element name makes loadProperty return false without touching any
            // field.
            retVal = false;

        }
        return retVal;
    }
}
