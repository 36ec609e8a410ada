/*
 * Carries the result of a transaction data query: a result code, a description and a nested list
 * of transaction records. On the way out, ksoap2 reads indexes 0 to 2 through getPropertyInfo and
 * getProperty, which must agree with getPropertyCount. On the way in, loadFromSoap stores the raw
 * source and sends each child element to loadProperty by name. The nested list is not parsed field
 * by field here. It is handed to the envelope's get method together with the
 * ArrayOfmTransactionData class.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * A result object to wrap around transaction data responses
 */
public class GetTransactionsDataResponse extends AttributeContainer implements KvmSerializable {

	private transient Object originalSource;
	public Object getOriginalXmlSource() { return originalSource; }
	@Override
	public Object getProperty(int arg0) {
		if (arg0 == 0)
        {
            // A null field becomes NullSkip, so its element is omitted. The list object at index 1
            // is returned as it is, under the VECTOR_CLASS type declared for it.
            return this.iResultCode == null ? SoapPrimitive.NullSkip : this.iResultCode;
        }
        if (arg0 == 1)
        {
            return this.mTransactionData == null ? SoapPrimitive.NullSkip : this.mTransactionData;
        }
        if (arg0 == 2)
        {
            return this.sResultDescription == null ? SoapPrimitive.NullSkip : this.sResultDescription;
        }
        // Any index outside 0 to 2 returns null.
        return null;
	}

	@Override
	public int getPropertyCount() {         
        return 3;
	}

	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {
		if (arg0 == 0)
        {
            arg2.type = PropertyInfo.INTEGER_CLASS;
            arg2.name = "iResultCode";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 1)
        {
            arg2.type = PropertyInfo.VECTOR_CLASS;
            arg2.name = "mTransactionData";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 2)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "sResultDescription";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
	}
	
    public void loadFromSoap(Object response, ExtendedSoapSerializationEnvelope __envelope)
    {
        if (response == null)
        {
            return;
        }
        // A response that is not an AttributeContainer throws ClassCastException here. A container
        // that is not a SoapObject only updates originalSource.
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
        if (property.name.equals("iResultCode"))
        {
            // A null value, null primitive text or a value of an unexpected type leaves the field
            // unchanged, yet the name still counts as handled.
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        // parseInt throws NumberFormatException on non-numeric text, e.g. "OK";
                        // "0" gives 0.
                        this.iResultCode = Integer.parseInt(j.toString());
                    }
                }
                else if (obj instanceof Integer)
                {
                    iResultCode = (Integer) obj;
                }
            }
            return true;
        }
        if (property.name.equals("mTransactionData"))
        {
            if (obj != null)
            {
				// Any non-null value goes to the envelope, including a SoapPrimitive. The result
				// is cast to ArrayOfmTransactionData, so a result of another type throws
				// ClassCastException.
				this.mTransactionData = (ArrayOfmTransactionData) __envelope.get(obj, ArrayOfmTransactionData.class, false);
            }
            return true;
        }
        if (property.name.equals("sResultDescription"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        // The text is stored as given, with no trimming or conversion.
                        this.sResultDescription = j.toString();
                    }
                }
                else if (obj instanceof String)
                {
                    sResultDescription = (String) obj;
                }
            }
            return true;
        }
        // Unknown names return false, though loadFromSoap ignores the result.
        return false;
    }
    
    public Integer iResultCode;
    public ArrayOfmTransactionData mTransactionData;
    public String sResultDescription;

    @Override
    public void setProperty(int arg0, Object arg1) {}
}
