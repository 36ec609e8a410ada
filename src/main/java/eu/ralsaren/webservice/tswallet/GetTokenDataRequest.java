/*
 * Carries the transaction reference for a token data query. For output, the envelope writes it
 * through the KvmSerializable methods as one property, sTransactionReference, in the Mappsy
 * namespace. For input, loadFromSoap passes each child of a parsed SoapObject to loadProperty,
 * which keeps only that one name.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTokenDataRequest extends AttributeContainer implements KvmSerializable {
	private transient Object __source;

	public GetTokenDataRequest(){};
	public String sTransactionReference;

	 public Object getOriginalXmlSource() {
	    return __source;
	    }

	@Override
    public Object getProperty(int modelIndex) {

        if (modelIndex == 0)
        {
            // An unset reference yields SoapPrimitive.NullSkip; index 0 is the only index with a
            // value, and others yield null.
            return this.sTransactionReference == null ? SoapPrimitive.NullSkip : this.sTransactionReference;
        }

        return null;
    }

    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void setProperty(int modelIndex, Object value) {
    }

    @Override
    public void getPropertyInfo(int modelIndex, Hashtable modelProps, PropertyInfo propertyInfo) {
        // For other indexes propertyInfo keeps whatever the caller put in it.
        if (modelIndex == 0)
        {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sTransactionReference";
            propertyInfo.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

	/**
	 * The source is recorded before the type check, so a non-SoapObject container is remembered
	 * but contributes no data. Anything else throws ClassCastException at the cast.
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
	 * Returns true for the sTransactionReference name even when the value is null or of an
	 * unexpected type; other names return false.
	 */
	protected boolean loadProperty(PropertyInfo property, SoapObject bp, ExtendedSoapSerializationEnvelope __envelope)
	{
		Object _property = property.getValue();
		if (property.name.equals("sTransactionReference")) {
			if(_property != null) {
				if (_property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive p = (SoapPrimitive) _property;
					if (p.toString() != null)
						this.sTransactionReference = p.toString();
				}
				else if (_property instanceof String)
				{
					this.sTransactionReference = (String) _property;
				}
			}
			return true;
		}
		return false;
	}

}
