/*
 * Holds the reply to a payment start call in seven nullable fields and maps them both ways for
 * ksoap2. getPropertyCount, getPropertyInfo and getProperty describe indices 0..6 and must stay
 * aligned index for index. loadFromSoap walks each child of a SoapObject and passes it to
 * loadProperty. loadProperty matches the child by element name and converts its text or typed
 * value into the field. The fields are Integer, Long and String.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentResponse extends AttributeContainer implements KvmSerializable
{

	/**
	 * Node last passed to loadFromSoap; transient, so Java serialization skips it.
	 */
	transient private Object __source;

	public Object getOriginalXmlSource()
	{
		return this.__source;
	}

	public Integer iResultCode;
	public Integer iTokenValidity;
	public Long lTransactionId;
	public String sRedirecturl;
	public String sResultDescription;
	public String sToken;
	public String sTransactionReference;

	/**
	 * A null field comes back as SoapPrimitive.NullSkip rather than null. An index outside 0..6 returns
	 * null.
	 */
	@Override public Object getProperty(int __index) {

		if (__index == 0)
		{
			Object value = this.iResultCode;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 1)
		{
			Object value = this.iTokenValidity;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 2)
		{
			Object value = this.lTransactionId;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 3)
		{
			Object value = this.sRedirecturl;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 4)
		{
			Object value = this.sResultDescription;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 5)
		{
			Object value = this.sToken;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 6)
		{
			Object value = this.sTransactionReference;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			return null;
	}

	/**
	 * Must equal the seven indices answered by getProperty and getPropertyInfo.
	 */
	@Override public int getPropertyCount() {
		return 7;
	}

	@Override public void setProperty(int propertyIndex, Object value) {
	}

	/**
	 * props is never read, and an index outside 0..6 leaves props1 untouched. All seven share one
	 * namespace string.
	 */
	@Override public void getPropertyInfo(int propertyIndex, Hashtable props, PropertyInfo props1) {
		if (propertyIndex == 0) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iResultCode";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 1) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iTokenValidity";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 2) {
			// Index 2 is the only property typed as long.
			props1.type =  PropertyInfo.LONG_CLASS;
			props1.name = "lTransactionId";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 3) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sRedirecturl";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 4) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sResultDescription";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 5) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sToken";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 6) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sTransactionReference";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
	}

	/**
	 * Null input is ignored, and a value that is not an AttributeContainer throws
	 * ClassCastException. A non-SoapObject is stored as source but fills no field. Children are
	 * read in document order, so a repeated name overwrites the earlier value.
	 */
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {

		if(paramObj == null)
			return;




		AttributeContainer soapObject = (AttributeContainer)paramObj;
		this.__source = soapObject;

		if (soapObject instanceof SoapObject)
		{
			SoapObject node = (SoapObject)soapObject;

			int size = node.getPropertyCount();
			for (int i = 0;i < size; i++)
			{
				PropertyInfo prop = node.getPropertyInfo(i);
				loadProperty(prop, node, __envelope);
			}
		}


	}

	/**
	 * Returns whether the name matched a field; loadFromSoap discards it, and
	 * headerPropertyAttributes is unused. A null value or an unknown name changes nothing.
	 */
	@SuppressWarnings("UnusedParameters")
	protected boolean loadProperty(PropertyInfo headerProperty, SoapObject headerPropertyAttributes, ExtendedSoapSerializationEnvelope __envelope) {

		Object propertyObj = headerProperty.getValue();



		if (headerProperty.name.equals("iResultCode"))
		{
			if (propertyObj != null)
			{
				// Exact class test on SoapPrimitive: text like "0" parses to 0, and non-numeric
				// text throws NumberFormatException. An Integer passes through, while a subclass
				// of SoapPrimitive or any other type is ignored.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						iResultCode = Integer.parseInt(j.toString());
				}
				else if (propertyObj instanceof Integer)
				{
					iResultCode = (Integer)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("iTokenValidity"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						iTokenValidity = Integer.parseInt(j.toString());
				}
				else if (propertyObj instanceof Integer)
				{
					iTokenValidity = (Integer)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("lTransactionId"))
		{
			if (propertyObj != null)
			{
				// Long.valueOf accepts text beyond the int range, such as "4000000000", and throws
				// NumberFormatException on non-numeric text.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						lTransactionId = Long.valueOf(j.toString());
				}
				else if (propertyObj instanceof Long)
				{
					lTransactionId = (Long)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sRedirecturl"))
		{
			if (propertyObj != null)
			{
				// Each of the four string fields stores the primitive's text or a String value
				// unchanged; other types leave the field as it was.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sRedirecturl = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sRedirecturl = (String)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sResultDescription"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sResultDescription = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sResultDescription = (String)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sToken"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sToken = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sToken = (String)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sTransactionReference"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sTransactionReference = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sTransactionReference = (String)propertyObj;
				}
			}
			return true;
		}

		return false;
	}

}
