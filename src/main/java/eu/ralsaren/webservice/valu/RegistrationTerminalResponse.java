/*
 * Holds the reply to a terminal registration call in four nullable fields and maps them both ways
 * for ksoap2. On output, getPropertyCount, getPropertyInfo and getProperty describe the fields by
 * index 0..3, and the three must stay aligned index for index. On input, loadFromSoap walks the
 * children of a SoapObject and passes each one to loadProperty. loadProperty matches the child by
 * element name, converts its value and stores it. The certificate list is converted by the
 * envelope.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalResponse extends AttributeContainer implements KvmSerializable
{

	/**
	 * Node last passed to loadFromSoap, kept so callers can reach the raw reply; transient keeps
	 * it out of Java serialization.
	 */
	transient private Object __source;

	public Object getOriginalXmlSource()
	{
		return this.__source;
	}

	public Integer iResultCode;
	public Integer iTId;
	public ArrayOfSSLCertificate mSSLCertificate;
	public String sResultDescription;

	/**
	 * A null field comes back as SoapPrimitive.NullSkip rather than null. An index outside 0..3 returns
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
			Object value = this.iTId;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 2)
		{
			Object value = this.mSSLCertificate;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 3)
		{
			Object value = this.sResultDescription;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			return null;
	}

	/**
	 * Must equal the number of indices that getProperty and getPropertyInfo answer.
	 */
	@Override public int getPropertyCount() {
		return 4;
	}

	@Override public void setProperty(int propertyIndex, Object value) {
	}

	/**
	 * props is never read. An index outside 0..3 leaves props1 untouched. All four properties
	 * share one namespace string.
	 */
	@Override public void getPropertyInfo(int propertyIndex, Hashtable props, PropertyInfo props1) {
		if (propertyIndex == 0) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iResultCode";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (propertyIndex == 1) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iTId";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (propertyIndex == 2) {
			props1.type =  PropertyInfo.VECTOR_CLASS;
			props1.name = "mSSLCertificate";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (propertyIndex == 3) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sResultDescription";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}
	}

	/**
	 * Null input is ignored. A value that is not an AttributeContainer throws ClassCastException,
	 * and one that is not a SoapObject is stored as source but fills no field. Children are read
	 * in document order, so a repeated element name overwrites the earlier value.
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
	 * Returns true when the name matched a field, but loadFromSoap discards the result;
	 * headerPropertyAttributes is unused. A matched child whose value is null leaves the field as
	 * it was.
	 */
	@SuppressWarnings("UnusedParameters")
	protected boolean loadProperty(PropertyInfo headerProperty, SoapObject headerPropertyAttributes, ExtendedSoapSerializationEnvelope __envelope) {

		Object propertyObj = headerProperty.getValue();



		if (headerProperty.name.equals("iResultCode"))
		{
			if (propertyObj != null)
			{
				// Exact class test: a SoapPrimitive carries the element text, so "0" parses to 0,
				// while non-numeric text makes parseInt throw NumberFormatException.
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

		if (headerProperty.name.equals("iTId"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						iTId = Integer.parseInt(j.toString());
				}
				else if (propertyObj instanceof Integer)
				{
					iTId = (Integer)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("mSSLCertificate"))
		{
			if (propertyObj != null)
			{
				// Conversion to the list type is left to the envelope and the result is cast, so
				// any other return type throws ClassCastException.
				mSSLCertificate = (ArrayOfSSLCertificate) __envelope.get(propertyObj, ArrayOfSSLCertificate.class, false);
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

		return false;
	}

}
