/*
 * Carries the terminal id and transaction reference of a payment status query and maps them to and
 * from ksoap2 SOAP data. Serialization reads the two fields by index through getProperty and
 * getPropertyInfo, with index 0 the id and index 1 the reference. Deserialization runs
 * loadFromSoap, which passes each property of the received SoapObject to loadProperty, where the
 * element name picks the field.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusRequest extends AttributeContainer implements KvmSerializable {

	public Integer iTId;
	public String sTransactionReference;

	/**
	 * Set by loadFromSoap to its argument and returned by getOriginalXmlSource; it is not one of
	 * the SOAP properties and is transient.
	 */
	private transient java.lang.Object __source;

	public java.lang.Object getOriginalXmlSource() { return __source; }

	public GetPaymentStatusRequest() {

	}

    /**
     * Null fields come back as SoapPrimitive.NullSkip, never as null. A null result means the index is
     * neither 0 nor 1.
     */
    @Override
    public java.lang.Object getProperty(int index) {
        if (index == 0)
        {
        	java.lang.Object __x = iTId;
        	if (__x == null)
        	    return SoapPrimitive.NullSkip;
        	return iTId;
        }
        if (index == 1)
        {
        	java.lang.Object __x = sTransactionReference;
        	if (__x == null)
        	    return SoapPrimitive.NullSkip;
        	return sTransactionReference;
        }
        return null;
	}

    @Override
    public int getPropertyCount()
    {
        // Kept equal to the number of indexes that getProperty answers, 0 and 1.
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0)
        {
        	info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTId";
    		info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1)
        {
        	info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
    		info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    // Values are only filled in through loadFromSoap
    @Override
    public void setProperty(int index, java.lang.Object value)
    {
    }

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope ee) {
		if (soapObject == null)
			return;
		// A non-null argument that is not an AttributeContainer throws ClassCastException. Other
		// AttributeContainer kinds are stored as the source but give no field values.
		AttributeContainer soapObj = (AttributeContainer)soapObject;
		__source = soapObj;
		if (soapObj instanceof SoapObject) {
			SoapObject bpos = (SoapObject)soapObj;
			int cnt = bpos.getPropertyCount();
			for (int i = 0; i < cnt; i++) {
				PropertyInfo mi = bpos.getPropertyInfo(i);
				loadProperty(mi, bpos, ee);
			}
		}
	}

	protected boolean loadProperty(PropertyInfo mi, SoapObject bpos, ExtendedSoapSerializationEnvelope ee) {
		java.lang.Object mip = mi.getValue();
		if (mi.name.equals("iTId")) {
			if (mip != null) {
				// Only an exact SoapPrimitive takes this branch. Its text becomes iTId through
				// Integer.parseInt, so "7" gives 7, while empty or non-numeric text throws
				// NumberFormatException.
				if (mip.getClass().equals(SoapPrimitive.class) ) {
					SoapPrimitive p = (SoapPrimitive)mip;
					if (p.toString() != null)
						iTId = Integer.parseInt(p.toString());
				}
				else if (mip instanceof Integer) {
					iTId = (Integer)mip;
				}
			}
			return true;
		} else if (mi.name.equals("sTransactionReference")) {
			if (mip != null) {
				if (mip.getClass().equals(SoapPrimitive.class) ) {
					SoapPrimitive p = (SoapPrimitive)mip;
					if (p.toString() != null)
						sTransactionReference = p.toString();
				}
				else if (mip instanceof String) {
					sTransactionReference = (String)mip;
				}
			}
			return true;
		}
		// Reached for any element name other than the two fields; loadFromSoap discards the
		// result.
		return false;
	}

}
