/*
 * Maps a cancellation reply element, carrying a transaction reference, a status, an error code and
 * an error description, between ksoap2 and plain fields. The two-argument constructor copies
 * values from a parsed SoapObject by element name. getPropertyCount, getProperty and
 * getPropertyInfo expose the same four fields by index, in the order the serializer writes them.
 * Status and ErrorCode start at 0 and stay there when their elements are missing.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TransactionCancellationWs extends AttributeContainer implements KvmSerializable, Serializable {

	/**
	 * Transaction reference
	 **/
	public String TransactionId;
	
	/**
	 * Status
	 **/
	public Integer Status = 0;
	
	/**
	 * Error code
	 **/
	public Integer ErrorCode = 0;
	
	/**
	 * Error description
	 **/
	public String ErrorDescription;
	
	

    /** Constructor definitions
     **/
    public TransactionCancellationWs() {
    }

    /**
     * Indexes 0 to 3 follow getPropertyInfo's order, and any other index returns null.
     * TransactionId is returned even when null, while a null ErrorDescription is replaced by the
     * NullSkip marker.
     */
    public Object getProperty(int propertyIndex) {
    	switch (propertyIndex)
    	{
    	case 0:
    	{
    		return this.TransactionId;
    	}
    	case 1:
    	{
    		return this.Status;
    	}
    	case 2:
    	{
    		return this.ErrorCode;
    	}
    	case 3:
    	{
    		return this.ErrorDescription != null ? this.ErrorDescription : SoapPrimitive.NullSkip;
    	}
    	}
    	return null;
    }

    public int getPropertyCount() {
      // Has to match the four indexes handled in getProperty and getPropertyInfo.
      return 4;
    }

    /**
     * Empty, so values passed by index are discarded; decoding goes through the SoapObject
     * constructor.
     */
    public void setProperty(int propertyIndex, Object value) {
    }

	/**
	 * Status and ErrorCode are declared INTEGER_CLASS and the two strings STRING_CLASS, all in one
	 * namespace; an index other than 0 to 3 leaves propertyInfo unchanged.
	 */
	public void getPropertyInfo(int propertyIndex,
                                    Hashtable hashtable,
                                    PropertyInfo propertyInfo) {
        if(propertyIndex == 0)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "TransactionId";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 1)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "Status";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 2)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "ErrorCode";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 3)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ErrorDescription";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
    }
    
    /**
     * A null input returns with TransactionId and ErrorDescription null and both integers at 0; a
     * non-SoapObject input throws ClassCastException. Each element is read from the text of a
     * value whose class is exactly SoapPrimitive, or stored directly when already a String or
     * Integer; values of other types are skipped.
     */
    public TransactionCancellationWs(java.lang.Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObject == null) return;
    	SoapObject soapObject = (SoapObject)paramObject;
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
		if (soapObject.hasProperty("Status"))
		{
			java.lang.Object j = soapObject.getProperty("Status");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Integer.parseInt turns "3" into 3 but throws NumberFormatException on empty
					// or non-numeric text, ending construction; ErrorCode is parsed the same way.
					this.Status =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.Status = (java.lang.Integer)j;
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
	}
}
