/*
 * Carries one certificate file, as binary content and a file name, and maps it both ways for
 * ksoap2. getPropertyCount, getPropertyInfo and getProperty describe indices 0 and 1 and must
 * agree with each other. loadFromSoap walks a SoapObject's children, and loadProperty fills the
 * fields by element name. The binary content is handed to Helper.getBinary.
 */
package eu.ralsaren.webservice.valu;

import com.obrinia.exksoap2.mtom.MtomData;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SSLCertificate extends AttributeContainer implements KvmSerializable
{

	/**
	 * Last node given to loadFromSoap; transient, so Java serialization skips it.
	 */
	transient private Object __source;

	public Object getOriginalXmlSource()
	{
		return this.__source;
	}

	public MtomData bSSLCertFileContent;
	public String sSSLCertFileName;

	/**
	 * A null field comes back as SoapPrimitive.NullSkip. Any other index returns null.
	 */
	@Override public Object getProperty(int __index) {

		if (__index == 0)
		{
			Object value = this.bSSLCertFileContent;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 1)
		{
			Object value = this.sSSLCertFileName;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			return null;
	}

	@Override public int getPropertyCount() {
		return 2;
	}

	@Override public void setProperty(int propertyIndex, Object value) {
	}

	@Override public void getPropertyInfo(int propertyIndex, Hashtable props, PropertyInfo props1) {
		if (propertyIndex == 0) {
			// Declared with the MtomData class itself rather than a PropertyInfo constant,
			// matching the field's type.
			props1.type =  MtomData.class;
			props1.name = "bSSLCertFileContent";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (propertyIndex == 1) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sSSLCertFileName";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}
	}

	/**
	 * Null is ignored, and a value that is not an AttributeContainer throws ClassCastException.
	 * Later children with the same name overwrite earlier ones.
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
	 * The boolean result says whether the name matched; the caller discards it, and
	 * headerPropertyAttributes is unused. A null value keeps the current field.
	 */
	@SuppressWarnings("UnusedParameters")
	protected boolean loadProperty(PropertyInfo headerProperty, SoapObject headerPropertyAttributes, ExtendedSoapSerializationEnvelope __envelope) {

		Object propertyObj = headerProperty.getValue();



		if (headerProperty.name.equals("bSSLCertFileContent"))
		{
			if (propertyObj != null)
			{
				// Any non-null value, whether text or not, goes to Helper.getBinary for
				// conversion.
				bSSLCertFileContent = Helper.getBinary(propertyObj, false);
			}
			return true;
		}

		if (headerProperty.name.equals("sSSLCertFileName"))
		{
			if (propertyObj != null)
			{
				// Exact class test: a SoapPrimitive subclass fails this branch and is not a
				// String, so it is dropped and the name stays unchanged.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sSSLCertFileName = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sSSLCertFileName = (String)propertyObj;
				}
			}
			return true;
		}

		return false;
	}

}
