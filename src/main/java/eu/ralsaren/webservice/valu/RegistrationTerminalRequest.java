/*
 * Carries a single terminal serial number as a ksoap2 SOAP object. It is written out through index
 * 0 of getPropertyInfo and getProperty and read back by loadFromSoap, which keeps the raw source
 * and passes each child element to loadProperty.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * SOAP request carrying the serial number of a terminal to register
 */
public class RegistrationTerminalRequest extends AttributeContainer implements KvmSerializable {

	private transient Object originalSource;
	public Object getOriginalXmlSource() { return originalSource; }
	@Override
	public Object getProperty(int arg0) {
		if (arg0 == 0)
        {
            // A null serial number returns NullSkip, so the element is omitted from the message.
            return this.sSerialNumber == null ? SoapPrimitive.NullSkip : this.sSerialNumber;
        }
        // Any index other than 0 returns null.
        return null;
	}

	@Override
	public int getPropertyCount() {   
		return 1;
	}

	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {
		if (arg0 == 0)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "sSerialNumber";
            // This namespace lacks the ".Mappsy" suffix used by the transaction classes, so this
            // element is qualified differently from theirs.
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
	}
	
    public void loadFromSoap(Object response, ExtendedSoapSerializationEnvelope __envelope)
    {
        if (response == null)
        {
            return;
        }
        // A response that is not an AttributeContainer throws ClassCastException. A container that
        // is not a SoapObject only sets originalSource.
        AttributeContainer inObj = (AttributeContainer)response;
        originalSource = inObj;
        if (inObj instanceof SoapObject)
        {
            SoapObject soapObject = (SoapObject)inObj;
            int cnt = soapObject.getPropertyCount();
            for (int i = 0; i < cnt; i++)
            {
                PropertyInfo property = soapObject.getPropertyInfo(i);
                loadProperty(property, soapObject, __envelope);
            }
        }
    }
    
    protected boolean loadProperty(PropertyInfo property, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
    {
        Object obj = property.getValue();
        if (property.name.equals("sSerialNumber"))
        {
            // A null value, null primitive text or a value of another type leaves the field
            // unchanged, yet the name is still reported as handled.
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        this.sSerialNumber = j.toString();
                    }
                }
                else if (obj instanceof String)
                {
                    sSerialNumber = (String) obj;
                }
            }
            return true;
        }
        // Any other element name returns false, which loadFromSoap ignores.
        return false;
    }
    public String  sSerialNumber;

    /**
     * Incoming values are ignored; sSerialNumber is set only by loadFromSoap or direct assignment.
     */
    @Override
    public void setProperty(int arg0, Object arg1) {}
}
