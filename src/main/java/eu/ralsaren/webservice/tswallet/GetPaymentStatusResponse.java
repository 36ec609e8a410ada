/*
 * Holds the result of a payment status query: two integer codes and a description. For output, the
 * KvmSerializable methods expose the fields as properties 0 to 2 in the Mappsy namespace. For
 * input, loadFromSoap walks a parsed SoapObject and hands each child to loadProperty, which
 * matches it by exact element name and converts its value.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusResponse extends AttributeContainer implements KvmSerializable {
	private transient Object __source;

	public GetPaymentStatusResponse(){};
	public Integer iResultCode;
	public Integer iTransactionStatus;
	public String sResultDescription;

	 public Object getOriginalXmlSource() {
	    return __source;
	    }

	@Override
    public Object getProperty(int modelIndex) {

        // The index order 0 iResultCode, 1 iTransactionStatus, 2 sResultDescription must agree
        // with getPropertyInfo and getPropertyCount. A null field yields NullSkip, and any other
        // index yields null.
        if (modelIndex == 0)
        {
            return this.iResultCode == null ? SoapPrimitive.NullSkip : this.iResultCode;
        }

        if (modelIndex == 1)
        {
            return this.iTransactionStatus == null ? SoapPrimitive.NullSkip : this.iTransactionStatus;
        }

        if (modelIndex == 2)
        {
            return this.sResultDescription == null ? SoapPrimitive.NullSkip : this.sResultDescription;
        }

        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    @Override
    public void setProperty(int modelIndex, Object value) {
    }

    @Override
    public void getPropertyInfo(int modelIndex, Hashtable modelProps, PropertyInfo propertyInfo) {
        // Indexes outside 0 to 2 leave propertyInfo as the caller passed it.
        if (modelIndex == 0)
        {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iResultCode";
            propertyInfo.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (modelIndex == 1)
        {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iTransactionStatus";
            propertyInfo.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (modelIndex == 2)
        {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sResultDescription";
            propertyInfo.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

	/**
	 * Only fields present in the source are overwritten, so fields missing from the response keep
	 * their earlier values. A source that is not an AttributeContainer throws ClassCastException.
	 */
	public void loadFromSoap(Object __obj, ExtendedSoapSerializationEnvelope __envelope) {
		if (__obj == null) return;
		AttributeContainer __soapObject = (AttributeContainer)__obj;
		__source = __soapObject;
		if (__soapObject instanceof SoapObject) {
			SoapObject bp = (SoapObject) __soapObject;
			for (int i = 0; i < bp.getPropertyCount(); i++) {
				loadProperty(bp.getPropertyInfo(i), bp, __envelope);
			}
		}
	}

	/**
	 * A matched name returns true even when nothing is assigned; an unmatched name returns false.
	 */
	protected boolean loadProperty(PropertyInfo property, SoapObject bp, ExtendedSoapSerializationEnvelope __envelope)
	{
		Object _property = property.getValue();
		if (property.name.equals("iResultCode")) {
			if(_property != null) {
				if (_property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive p = (SoapPrimitive) _property;
					// The primitive's text is parsed as a decimal integer, so "3" gives 3.
					// Non-numeric text throws NumberFormatException; when the envelope's get built
					// this object, get catches it and returns null instead.
					if (p.toString() != null)
						this.iResultCode = Integer.parseInt(p.toString());
				}
				else if (_property instanceof Integer)
				{
					this.iResultCode = (Integer)_property;
				}
			}
			return true;
		}
		else if (property.name.equals("iTransactionStatus")) {
			if(_property != null) {
				if (_property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive p = (SoapPrimitive) _property;
					if (p.toString() != null)
						this.iTransactionStatus = Integer.parseInt(p.toString());
				}
				else if (_property instanceof Integer)
				{
					this.iTransactionStatus = (Integer)_property;
				}
			}
			return true;
		}
		else if (property.name.equals("sResultDescription")) {
			if(_property != null) {
				// Only the exact SoapPrimitive class is read as text; a String value is taken
				// directly.
				if (_property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive p = (SoapPrimitive) _property;
					if (p.toString() != null)
						this.sResultDescription = p.toString();
				}
				else if (_property instanceof String)
				{
					this.sResultDescription = (String) _property;
				}
			}
			return true;
		}
		return false;
	}

}
