/*
 * Holds one SOAP response of ten fields, which ksoap2 can both write and read. getPropertyCount,
 * getProperty and getPropertyInfo expose the fields by index 0–9 in one fixed order, each with a
 * name, a type and one shared namespace, so an index must mean the same field in all three.
 * loadFromSoap reads a parsed SoapObject by walking its child properties and handing each to
 * loadProperty. loadProperty picks the field by element name and converts text values into
 * BigDecimal, Integer or String.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTokenDataResponse extends AttributeContainer implements KvmSerializable {
	
	/**
	 * The object last passed to loadFromSoap, returned as is by getOriginalXmlSource. It stays
	 * null until loadFromSoap gets a non-null argument, and transient keeps it out of Java
	 * serialization.
	 */
	private transient Object __source;
	/**
	 * The amount goes on the wire as its decimal text (index 0 is declared STRING_CLASS), not as a
	 * numeric type.
	 */
	public java.math.BigDecimal dTotalAmount;
	public java.lang.Integer iAuthorize;
	public java.lang.Integer iCurrency;
	public java.lang.Integer iResultCode;
	public java.lang.Integer iTokenValidity;
	public java.lang.String sMerchantName;
	public java.lang.String sResultDescription;
	public java.lang.String sToken;
	public java.lang.String sUrlFailed;
	public java.lang.String sUrlSuccess;

	public Object getOriginalXmlSource() { return __source; }
	@Override
	public Object getProperty(int index) {
		if (index == 0) {
			// BigDecimal.toString can use exponent form: new BigDecimal("1E+3") is sent as "1E+3",
			// not "1000".
			return dTotalAmount != null ? dTotalAmount.toString() : SoapPrimitive.NullSkip;
		}
		if (index == 1) {
			// Null numbers and strings are sent as SoapPrimitive.NullSkip. Indexes beyond 9 yield null.
			return iAuthorize != null ? iAuthorize  : SoapPrimitive.NullSkip;
		}
		if (index == 2) {
			return iCurrency != null ? iCurrency  : SoapPrimitive.NullSkip;
		}
		if (index == 3) {
			return iResultCode != null ? iResultCode  : SoapPrimitive.NullSkip;
		}
		if (index == 4) {
			return iTokenValidity != null ? iTokenValidity  : SoapPrimitive.NullSkip;
		}
		if (index == 5) {
			return sMerchantName != null ? sMerchantName : SoapPrimitive.NullSkip;
		}
		if (index == 6) {
			return sResultDescription != null ? sResultDescription : SoapPrimitive.NullSkip;
		}
		if (index == 7) {
			return sToken != null ? sToken : SoapPrimitive.NullSkip;
		}
		if (index == 8) {
			return sUrlFailed != null ? sUrlFailed : SoapPrimitive.NullSkip;
		}
		if (index == 9) {
			return sUrlSuccess != null ? sUrlSuccess : SoapPrimitive.NullSkip;
		}
		return null;
	}
	@Override
	public int getPropertyCount() {
		// This count must equal the number of index branches in getProperty and getPropertyInfo,
		// since the serializer asks for indexes 0 up to count minus 1.
		return 10;
	}
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		if (index == 0) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dTotalAmount";
			// All ten fields share this namespace, so changing it means changing every branch
			// below.
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 1) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iAuthorize";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 2) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iCurrency";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 3) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iResultCode";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 4) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iTokenValidity";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 5) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sMerchantName";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 6) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sResultDescription";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 7) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sToken";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 8) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sUrlFailed";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (index == 9) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sUrlSuccess";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
	}

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		// A null argument returns at once and leaves both the fields and __source unchanged.
		if (soapObject == null)
		{ return; }
		// The cast throws ClassCastException if the argument is not an AttributeContainer. A
		// container that is not a SoapObject is still stored as the source, but no field is read
		// from it.
		AttributeContainer source = (AttributeContainer) soapObject;
		this.__source = soapObject;
		if(source instanceof SoapObject)
		{
			SoapObject bp = (SoapObject) source;
			int propCount = bp.getPropertyCount();
			// Fields missing from the response keep their earlier values. If a name appears twice,
			// the later value wins. loadProperty's result is ignored, so unknown element names are
			// skipped.
			for (int i=0; i<propCount; ++i)
			{
				PropertyInfo property = bp.getPropertyInfo(i);
				loadProperty(property,bp,envelope);
			}
		}
	}
    /**
     * Returns true when the name matches one of the ten fields, even if the value was null or of a
     * type it does not handle. It returns false otherwise, which lets a subclass override it and
     * try more names after calling this one.
     */
    protected boolean loadProperty(PropertyInfo property, SoapObject source, ExtendedSoapSerializationEnvelope envelope) {

		Object propertyValue = property.getValue();

					if (property.name.equals("dTotalAmount")) {
								// A null value leaves the field as it was rather than clearing it.
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										// This compares the exact class, so a subclass of
										// SoapPrimitive falls to the instanceof branch and, being
										// no BigDecimal, is ignored.
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) { 
												// The BigDecimal constructor keeps the text's scale:
												// "12.50" gives scale 2. Empty or non-numeric text
												// throws NumberFormatException, which escapes
												// through loadFromSoap and leaves later properties
												// unread.
												this.dTotalAmount = new java.math.BigDecimal(data.toString());
											}
										}
										else if (propertyValue instanceof java.math.BigDecimal) {
											this.dTotalAmount = (java.math.BigDecimal) propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("iAuthorize")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) { 
												// Integer.parseInt takes only plain decimal integers
												// in int range. "42" works, but "4.0", " 4" or
												// "3000000000" throw NumberFormatException, which
												// aborts the rest of loadFromSoap.
												this.iAuthorize = Integer.parseInt(data.toString());
											}
										}
										else if (propertyValue instanceof java.lang.Integer) {
											this.iAuthorize = (java.lang.Integer) propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("iCurrency")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) { 
												// Parsed the same way as iAuthorize, so non-integer
												// text throws and stops loading.
												this.iCurrency = Integer.parseInt(data.toString());
											}
										}
										else if (propertyValue instanceof java.lang.Integer) {
											this.iCurrency = (java.lang.Integer) propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("iResultCode")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) { 
												// Same parsing rules as iAuthorize. Whatever value
												// the service sends is stored without any range
												// check.
												this.iResultCode = Integer.parseInt(data.toString());
											}
										}
										else if (propertyValue instanceof java.lang.Integer) {
											this.iResultCode = (java.lang.Integer) propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("iTokenValidity")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) { 
												// Same integer parsing as the fields above. The
												// number is stored without interpretation or bounds.
												this.iTokenValidity = Integer.parseInt(data.toString());
											}
										}
										else if (propertyValue instanceof java.lang.Integer) {
											this.iTokenValidity = (java.lang.Integer) propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("sMerchantName")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) {
												// String fields take the primitive's text exactly,
												// with no trimming, so surrounding whitespace in the
												// element is kept.
												this.sMerchantName = data.toString();
											}
										}
										else if (propertyValue instanceof java.lang.String) { 
											this.sMerchantName = (java.lang.String)propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("sResultDescription")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) {
												// Same text copy as sMerchantName. A non-String,
												// non-SoapPrimitive value is ignored.
												this.sResultDescription = data.toString();
											}
										}
										else if (propertyValue instanceof java.lang.String) { 
											this.sResultDescription = (java.lang.String)propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("sToken")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) {
												// Copied verbatim from the element text, like the
												// other string fields.
												this.sToken = data.toString();
											}
										}
										else if (propertyValue instanceof java.lang.String) { 
											this.sToken = (java.lang.String)propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("sUrlFailed")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) {
												// Stored exactly as received, with no URL parsing or
												// validation here.
												this.sUrlFailed = data.toString();
											}
										}
										else if (propertyValue instanceof java.lang.String) { 
											this.sUrlFailed = (java.lang.String)propertyValue;
										}
								}
								return true;
					}

					if (property.name.equals("sUrlSuccess")) {
								if(propertyValue != null){
									Class propertyClass = propertyValue.getClass();
										if (propertyClass == SoapPrimitive.class) {
											SoapPrimitive data = (SoapPrimitive) propertyValue;
											if (data.toString() != null) {
												// Stored exactly as received, like sUrlFailed.
												this.sUrlSuccess = data.toString();
											}
										}
										else if (propertyValue instanceof java.lang.String) { 
											this.sUrlSuccess = (java.lang.String)propertyValue;
										}
								}
								return true;
					}
		// No field has this element name, so the caller may handle it itself.
		return false;
	}
    @Override
    public void setProperty(int index, Object value) {
	}

}
