/*
 * Maps a token reply element between ksoap2 and six public fields. The two-argument constructor
 * copies each element it finds in a parsed SoapObject, looked up by name. getPropertyCount,
 * getProperty and getPropertyInfo expose the same fields by index so the serializer can write
 * them, and that index order is the element order on output. The date is parsed from text on the
 * way in and formatted back to text on the way out. setProperty leaves the object unchanged, so
 * incoming values reach the fields through the constructor, not through the index interface.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.Helper;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TokenObject extends AttributeContainer implements KvmSerializable, Serializable {

	public String Token;
	
	/**
	 * Due date
	 **/
	public Date ValidUntil;
	
	/**
	 * Transaction reference
	 **/
	public String TransactionId;
	
	/**
	 * Validity duration
	 **/
	public Integer ValidMinutes = 0;
	
	/**
	 * Error description
	 **/
	public String ErrorDescription;
	
	/**
	 * Error code
	 **/
	public Integer ErrorCode = 0;
	
	

    /** Constructor definitions
     **/
    public TokenObject() {
    }

    /**
     * Valid indexes are 0 to 5, matching getPropertyCount; any other index falls through to the
     * final null.
     */
    public Object getProperty(int propertyIndex) {
    	switch (propertyIndex)
    	{
    	case 0:
    	{
    		// A null string is returned as the NullSkip marker instead of null. ValidUntil (as
    		// date-time text) and TransactionId are returned even when null.
    		return this.Token != null ? this.Token : SoapPrimitive.NullSkip;
    	}
    	case 1:
    	{
    		// Formats the date with Helper's shared date-time format, which is why getPropertyInfo
    		// declares index 1 as STRING_CLASS rather than a date type.
    		return this.ValidUntil == null ? null : Helper.getDateTimeFormat().format(this.ValidUntil);
    	}
    	case 2:
    	{
    		return this.TransactionId;
    	}
    	case 3:
    	{
    		return this.ValidMinutes;
    	}
    	case 4:
    	{
    		return this.ErrorDescription != null ? this.ErrorDescription : SoapPrimitive.NullSkip;
    	}
    	case 5:
    	{
    		return this.ErrorCode;
    	}
    	}
    	return null;
    }

    public int getPropertyCount() {
      // Must equal the number of indexes handled in both getProperty and getPropertyInfo; a count
      // of 7 would make index 6 return null with its PropertyInfo left as passed.
      return 6;
    }

    /**
     * Empty, so values handed over by index are dropped; decoding relies on the SoapObject
     * constructor below.
     */
    public void setProperty(int propertyIndex, Object value) {
    }

	/**
	 * Sets the XML name, the ksoap2 type and one shared namespace for one index; each index has
	 * its own if, and an index outside 0 to 5 leaves propertyInfo as the caller passed it.
	 */
	public void getPropertyInfo(int propertyIndex,
                                    Hashtable hashtable,
                                    PropertyInfo propertyInfo) {
        if(propertyIndex == 0)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "Token";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 1)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ValidUntil";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 2)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "TransactionId";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 3)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "ValidMinutes";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 4)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ErrorDescription";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 5)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "ErrorCode";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
    }
    
    /**
     * A null argument returns at once, leaving the four string and date fields null and
     * ValidMinutes and ErrorCode at 0; a non-null argument that isn't a SoapObject throws
     * ClassCastException at the cast. Elements are read by name, so their order in the reply
     * doesn't matter.
     */
    public TokenObject(java.lang.Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObject == null) return;
    	SoapObject soapObject = (SoapObject)paramObject;
		if (soapObject.hasProperty("Token"))
		{
			java.lang.Object j = soapObject.getProperty("Token");
			// The exact-class test matches SoapPrimitive itself, not subclasses, and takes its
			// text; a value already decoded as a String is stored directly; any other type, such
			// as a nested SoapObject, is skipped and the field keeps its default.
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.Token =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.Token = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("ValidUntil"))
		{
			java.lang.Object j = soapObject.getProperty("ValidUntil");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Date text goes through Helper.ConvertFromWebService; a value already decoded
					// as a Date is stored as is.
					this.ValidUntil =Helper.ConvertFromWebService(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.util.Date)
			{
				this.ValidUntil = (java.util.Date)j;
			}
		}
		if (soapObject.hasProperty("TransactionId"))
		{
			java.lang.Object j = soapObject.getProperty("TransactionId");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.TransactionId =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.TransactionId = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("ValidMinutes"))
		{
			java.lang.Object j = soapObject.getProperty("ValidMinutes");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Integer.parseInt turns "15" into 15 but throws NumberFormatException on ""
					// or "7.5", which aborts the whole constructor; ErrorCode below is parsed the
					// same way.
					this.ValidMinutes =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.ValidMinutes = (java.lang.Integer)j;
			}
		}
		if (soapObject.hasProperty("ErrorDescription"))
		{
			java.lang.Object j = soapObject.getProperty("ErrorDescription");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.ErrorDescription =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.ErrorDescription = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("ErrorCode"))
		{
			java.lang.Object j = soapObject.getProperty("ErrorCode");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.ErrorCode =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.ErrorCode = (java.lang.Integer)j;
			}
		}
	}
}
