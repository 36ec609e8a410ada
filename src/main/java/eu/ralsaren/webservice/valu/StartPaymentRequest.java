/*
 * Holds a payment start request and maps it both ways for ksoap2. Its fields are a total, an
 * authorize flag, a currency, a terminal id, an item list and three URLs. Sending uses
 * getPropertyCount, getPropertyInfo and getProperty over indices 0..7, which must stay aligned by
 * index. Reading uses loadFromSoap, which passes each child of a SoapObject to loadProperty to be
 * matched by name and converted. The total goes out as text and is parsed back with BigDecimal,
 * which keeps its scale.
 */
package eu.ralsaren.webservice.valu;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentRequest extends AttributeContainer implements KvmSerializable
{

	/**
	 * Node last passed to loadFromSoap, exposed through getOriginalXmlSource; transient, so Java
	 * serialization skips it.
	 */
	transient private Object __source;

	public Object getOriginalXmlSource()
	{
		return this.__source;
	}

	public BigDecimal dTotalAmount;
	public Integer iAuthorize;
	public Integer iCurrency;
	public Integer iTId;
	public ArrayOfItem mItemData;
	public String sUrlFailed;
	public String sUrlStatusWebhook;
	public String sUrlSuccess;

	/**
	 * Index 0 is the one converted value: a BigDecimal 12.50 is sent as the text "12.50", keeping
	 * its scale, to match the string type declared for it. A value with negative scale prints in
	 * exponent form, such as "1E+3". A null total also gives NullSkip, and any index past 7
	 * returns null.
	 */
	@Override public Object getProperty(int __index) {

		if (__index == 0)
		{
			BigDecimal value = this.dTotalAmount;
			return value != null ? value.toString() : SoapPrimitive.NullSkip;
		}

			
		// A null field comes back as SoapPrimitive.NullSkip rather than null. The same holds for indices
		// 2 to 7.
		if (__index == 1)
		{
			Object value = this.iAuthorize;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 2)
		{
			Object value = this.iCurrency;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 3)
		{
			Object value = this.iTId;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 4)
		{
			Object value = this.mItemData;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 5)
		{
			Object value = this.sUrlFailed;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 6)
		{
			Object value = this.sUrlStatusWebhook;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			
		if (__index == 7)
		{
			Object value = this.sUrlSuccess;
			return (value == null) ? SoapPrimitive.NullSkip : value;
		}

			return null;
	}

	/**
	 * Must match the eight indices answered by getProperty and getPropertyInfo.
	 */
	@Override public int getPropertyCount() {
		return 8;
	}

	@Override public void setProperty(int propertyIndex, Object value) {
	}

	/**
	 * props is never read, and indices outside 0..7 leave props1 unchanged. Index 0 is declared as
	 * a string because getProperty sends text for it. All eight use one namespace, which differs
	 * from the one used in RegistrationTerminalResponse.
	 */
	@Override public void getPropertyInfo(int propertyIndex, Hashtable props, PropertyInfo props1) {
		if (propertyIndex == 0) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "dTotalAmount";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 1) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iAuthorize";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 2) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iCurrency";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 3) {
			props1.type =  PropertyInfo.INTEGER_CLASS;
			props1.name = "iTId";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 4) {
			// Declared as a vector, while getProperty returns the ArrayOfItem object itself for
			// this index.
			props1.type =  PropertyInfo.VECTOR_CLASS;
			props1.name = "mItemData";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 5) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sUrlFailed";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 6) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sUrlStatusWebhook";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

		if (propertyIndex == 7) {
			props1.type =  PropertyInfo.STRING_CLASS;
			props1.name = "sUrlSuccess";
			props1.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
	}

	/**
	 * Null input is ignored, and a value that is not an AttributeContainer throws
	 * ClassCastException. A non-SoapObject is stored as source but fills nothing. Children are
	 * read in document order, so a later duplicate name overwrites the earlier value.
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
	 * Returns whether the name matched one of the eight fields; loadFromSoap discards it, and
	 * headerPropertyAttributes is unused. Unknown names and null values change nothing.
	 */
	@SuppressWarnings("UnusedParameters")
	protected boolean loadProperty(PropertyInfo headerProperty, SoapObject headerPropertyAttributes, ExtendedSoapSerializationEnvelope __envelope) {

		Object propertyObj = headerProperty.getValue();



		if (headerProperty.name.equals("dTotalAmount"))
		{
			if (propertyObj != null)
			{
				// Text such as "12.50" becomes BigDecimal 12.50, and non-decimal text makes the
				// constructor throw NumberFormatException. A value already of type BigDecimal is
				// kept as it is, and any other type is ignored.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						dTotalAmount = new BigDecimal(j.toString());
				}
				else if (propertyObj instanceof BigDecimal)
				{
					dTotalAmount = (BigDecimal)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("iAuthorize"))
		{
			if (propertyObj != null)
			{
				// The three integer fields follow one pattern: text like "2" is parsed by
				// parseInt, an Integer passes through, and other types are skipped.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						iAuthorize = Integer.parseInt(j.toString());
				}
				else if (propertyObj instanceof Integer)
				{
					iAuthorize = (Integer)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("iCurrency"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						iCurrency = Integer.parseInt(j.toString());
				}
				else if (propertyObj instanceof Integer)
				{
					iCurrency = (Integer)propertyObj;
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

		if (headerProperty.name.equals("mItemData"))
		{
			if (propertyObj != null)
			{
				// The envelope converts the raw child to ArrayOfItem, and the cast throws if it
				// returns another type.
				mItemData = (ArrayOfItem) __envelope.get(propertyObj, ArrayOfItem.class, false);
			}
			return true;
		}

		if (headerProperty.name.equals("sUrlFailed"))
		{
			if (propertyObj != null)
			{
				// The URL strings store the primitive's text unchanged, with no trimming or
				// checks.
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sUrlFailed = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sUrlFailed = (String)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sUrlStatusWebhook"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sUrlStatusWebhook = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sUrlStatusWebhook = (String)propertyObj;
				}
			}
			return true;
		}

		if (headerProperty.name.equals("sUrlSuccess"))
		{
			if (propertyObj != null)
			{
				if (propertyObj.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j = (SoapPrimitive)propertyObj;
					if (j.toString() != null)
						sUrlSuccess = j.toString();
				}
				else if (propertyObj instanceof String)
				{
					sUrlSuccess = (String)propertyObj;
				}
			}
			return true;
		}

		return false;
	}

}
