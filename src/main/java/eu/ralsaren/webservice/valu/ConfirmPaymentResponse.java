/*
 * Holds the three result values of a payment confirmation reply and converts them to and from
 * ksoap2 SOAP data. For writing, the KvmSerializable methods expose the fields by index 0 to 2 in
 * a fixed order, with their names, types and namespace. For reading, loadFromSoap walks the
 * received SoapObject's properties and hands each one to loadProperty, which matches it by element
 * name. setProperty does nothing, so incoming data reaches the fields only through loadFromSoap.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ConfirmPaymentResponse extends AttributeContainer implements KvmSerializable {

	public Integer iResultCode;
	public Integer iTransactionStatus;
	public String sResultDescription;

	/**
	 * Holds whatever object was last passed to loadFromSoap, for getOriginalXmlSource; being
	 * transient, it is left out of Java serialization.
	 */
	private transient java.lang.Object __source;

	public java.lang.Object getOriginalXmlSource() { return __source; }

	public ConfirmPaymentResponse() {

	}

    /**
     * A null field is never returned as null but as SoapPrimitive.NullSkip, so a null result only means
     * an index outside 0..2.
     */
    @Override
    public java.lang.Object getProperty(int index) {
        if (index == 0)
        {
        	java.lang.Object __x = iResultCode;
        	if (__x == null)
        	    return SoapPrimitive.NullSkip;
        	return iResultCode;
        }
        if (index == 1)
        {
        	java.lang.Object __x = iTransactionStatus;
        	if (__x == null)
        	    return SoapPrimitive.NullSkip;
        	return iTransactionStatus;
        }
        if (index == 2)
        {
        	java.lang.Object __x = sResultDescription;
        	if (__x == null)
        	    return SoapPrimitive.NullSkip;
        	return sResultDescription;
        }
        return null;
	}

    @Override
    public int getPropertyCount()
    {
        // Must match the indexes that getProperty and getPropertyInfo handle, 0 to 2.
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // An index outside 0..2 leaves info unchanged.
        if (index == 0)
        {
        	info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
    		info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1)
        {
        	info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
    		info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 2)
        {
        	info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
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
		// A non-null argument that is not an AttributeContainer throws ClassCastException here.
		// The source is recorded before the SoapObject check, so it is kept even when no fields
		// are read.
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

	/**
	 * Returns true when the element name is one of the three fields, even if the value is null or
	 * of another type and nothing is assigned. Unknown names return false, and loadFromSoap
	 * ignores them.
	 */
	protected boolean loadProperty(PropertyInfo mi, SoapObject bpos, ExtendedSoapSerializationEnvelope ee) {
		java.lang.Object mip = mi.getValue();
		if (mi.name.equals("iResultCode")) {
			if (mip != null) {
				// This is an exact class test, so a SoapPrimitive subclass skips this branch. The
				// text is parsed as a decimal integer: "42" gives 42, and non-numeric text throws
				// NumberFormatException.
				if (mip.getClass().equals(SoapPrimitive.class) ) {
					SoapPrimitive p = (SoapPrimitive)mip;
					if (p.toString() != null)
						iResultCode = Integer.parseInt(p.toString());
				}
				else if (mip instanceof Integer) {
					iResultCode = (Integer)mip;
				}
			}
			return true;
		} else if (mi.name.equals("iTransactionStatus")) {
			if (mip != null) {
				if (mip.getClass().equals(SoapPrimitive.class) ) {
					SoapPrimitive p = (SoapPrimitive)mip;
					if (p.toString() != null)
						iTransactionStatus = Integer.parseInt(p.toString());
				}
				else if (mip instanceof Integer) {
					iTransactionStatus = (Integer)mip;
				}
			}
			return true;
		} else if (mi.name.equals("sResultDescription")) {
			if (mip != null) {
				if (mip.getClass().equals(SoapPrimitive.class) ) {
					SoapPrimitive p = (SoapPrimitive)mip;
					if (p.toString() != null)
						sResultDescription = p.toString();
				}
				else if (mip instanceof String) {
					sResultDescription = (String)mip;
				}
			}
			return true;
		}
		return false;
	}

}
