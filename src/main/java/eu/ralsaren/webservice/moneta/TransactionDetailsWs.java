/*
 * Maps a transaction details reply between ksoap2 and seventeen public fields. The two-argument
 * constructor copies each element it finds in a parsed SoapObject by name. getPropertyCount,
 * getProperty and getPropertyInfo expose the fields by index for writing. The index order is not
 * the field declaration order: SerialNumber is index 11, between CardType and IssuerName, and TID
 * is 14, after AcquirerName. Both constructors set Status, ErrorCode, SerialNumber and TID to 0
 * first, so a new object never has them null.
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

public class TransactionDetailsWs extends AttributeContainer implements KvmSerializable, Serializable {

	/**
	 * Transaction reference
	 **/
	public String TransactionId;
	
	/**
	 * Status
	 **/
	public Integer Status;
	
	public String ReferenceId;
	
	public String ExtReferenceId;
	
	/**
	 * Amount
	 **/
	public String Amount;
	
	/**
	 * Error description
	 **/
	public String ErrorDescription;
	
	/**
	 * Error code
	 **/
	public Integer ErrorCode;
	
	/**
	 * Read from date text through Helper.ConvertFromWebService and written back as text with
	 * Helper's date-time format, so index 7 is declared STRING_CLASS.
	 */
	public Date LastAccess;
	
	/**
	 * Virtual Card Number
	 **/
	public String VCN;
	
	/**
	 * Written at index 9 as a string, with the NullSkip marker when null.
	 */
	public String MPCode;
	
	/**
	 * Card type
	 **/
	public String CardType;
	
	/**
	 * Card issuer
	 **/
	public String IssuerName;
	
	/**
	 * Card acquirer
	 **/
	public String AcquirerName;
	
	public String TaxNumber;
	
	public String LoyaltyMemberId;
	
	/**
	 * Declared after TaxNumber and LoyaltyMemberId but written at index 11; it defaults to 0
	 * rather than null when the reply omits it.
	 */
	public Integer SerialNumber;
	
	/**
	 * Terminal ID
	 **/
	public Integer TID;
	
	

    /** Constructor definitions
     **/
    public TransactionDetailsWs() {
    	// Covers every Integer field, so on a fresh object getProperty returns 0 for these four
    	// indexes instead of null; the String and Date fields stay null.
    	this.Status = 0;
    	this.ErrorCode = 0;
    	this.SerialNumber = 0;
    	this.TID = 0;
    }

    /**
     * Maps index 0 to 16 to a field value in the same order as getPropertyInfo; any other index
     * returns null.
     */
    public Object getProperty(int propertyIndex) {
    	switch (propertyIndex)
    	{
    	case 0:
    	{
    		// TransactionId, Status, ErrorCode, LastAccess (as date-time text), SerialNumber and TID
    		// are returned even when null. Every other string field swaps null for the NullSkip marker.
    		return this.TransactionId;
    	}
    	case 1:
    	{
    		// Returned as the Integer it holds; it is null only if a caller assigns null after
    		// construction.
    		return this.Status;
    	}
    	case 2:
    	{
    		return this.ReferenceId != null ? this.ReferenceId : SoapPrimitive.NullSkip;
    	}
    	case 3:
    	{
    		return this.ExtReferenceId != null ? this.ExtReferenceId : SoapPrimitive.NullSkip;
    	}
    	case 4:
    	{
    		return this.Amount != null ? this.Amount : SoapPrimitive.NullSkip;
    	}
    	case 5:
    	{
    		return this.ErrorDescription != null ? this.ErrorDescription : SoapPrimitive.NullSkip;
    	}
    	case 6:
    	{
    		return this.ErrorCode;
    	}
    	case 7:
    	{
    		// A null date stays null here rather than becoming NullSkip; otherwise it goes out as
    		// formatted text.
    		return this.LastAccess == null ? null : Helper.getDateTimeFormat().format(this.LastAccess);
    	}
    	case 8:
    	{
    		return this.VCN != null ? this.VCN : SoapPrimitive.NullSkip;
    	}
    	case 9:
    	{
    		return this.MPCode != null ? this.MPCode : SoapPrimitive.NullSkip;
    	}
    	case 10:
    	{
    		return this.CardType != null ? this.CardType : SoapPrimitive.NullSkip;
    	}
    	case 11:
    	{
    		// Placed between CardType and IssuerName in the written order; moving it means
    		// changing getPropertyInfo index 11 in step.
    		return this.SerialNumber;
    	}
    	case 12:
    	{
    		return this.IssuerName != null ? this.IssuerName : SoapPrimitive.NullSkip;
    	}
    	case 13:
    	{
    		return this.AcquirerName != null ? this.AcquirerName : SoapPrimitive.NullSkip;
    	}
    	case 14:
    	{
    		// Written after AcquirerName and before TaxNumber, again not in declaration order.
    		return this.TID;
    	}
    	case 15:
    	{
    		return this.TaxNumber != null ? this.TaxNumber : SoapPrimitive.NullSkip;
    	}
    	case 16:
    	{
    		return this.LoyaltyMemberId != null ? this.LoyaltyMemberId : SoapPrimitive.NullSkip;
    	}
    	}
    	return null;
    }

    public int getPropertyCount() {
      // Must equal the number of indexes handled in getProperty and getPropertyInfo: 0 through 16
      // is 17 entries.
      return 17;
    }

    /**
     * Empty, so values given by index are dropped; incoming data is read by the SoapObject
     * constructor.
     */
    public void setProperty(int propertyIndex, Object value) {
    }

	/**
	 * Sets name, type and one shared namespace per index. The four Integer fields use
	 * INTEGER_CLASS and every other index, LastAccess included, uses STRING_CLASS. Each index has
	 * its own if, and an index outside 0 to 16 leaves propertyInfo unchanged.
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
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ReferenceId";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 3)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ExtReferenceId";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 4)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "Amount";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 5)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "ErrorDescription";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 6)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "ErrorCode";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 7)
        {
        	// STRING_CLASS because getProperty sends LastAccess as formatted text, not as a Date.
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "LastAccess";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 8)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "VCN";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 9)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "MPCode";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 10)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "CardType";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 11)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "SerialNumber";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 12)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "IssuerName";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 13)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "AcquirerName";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 14)
        {
        	propertyInfo.type = PropertyInfo.INTEGER_CLASS;
        	propertyInfo.name = "TID";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 15)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "TaxNumber";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if(propertyIndex == 16)
        {
        	propertyInfo.type = PropertyInfo.STRING_CLASS;
        	propertyInfo.name = "LoyaltyMemberId";
            propertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
    }
    
    public TransactionDetailsWs(java.lang.Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
		// Defaults are set before the null check, so a null argument still yields 0 for these four
		// fields rather than null.
		this.Status = 0;
    	this.ErrorCode = 0;
    	this.SerialNumber = 0;
    	this.TID = 0;
    	if (paramObject == null) return;
    	// A non-null argument that isn't a SoapObject throws ClassCastException here.
    	SoapObject soapObject = (SoapObject)paramObject;
		// Elements are looked up by name, so their order in the reply doesn't matter, and a
		// missing element leaves its field at the default. A value whose class is exactly
		// SoapPrimitive is read through its text; one already decoded as the field's String,
		// Integer or Date type is stored directly; anything else, such as a nested SoapObject, is
		// skipped.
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
					// Integer.parseInt turns "2" into 2 but throws NumberFormatException for "" or
					// "2.0", which aborts the constructor so no object is returned; ErrorCode,
					// SerialNumber and TID are parsed the same way.
					this.Status =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.Status = (java.lang.Integer)j;
			}
		}
		if (soapObject.hasProperty("ReferenceId"))
		{
			java.lang.Object j = soapObject.getProperty("ReferenceId");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.ReferenceId =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.ReferenceId = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("ExtReferenceId"))
		{
			java.lang.Object j = soapObject.getProperty("ExtReferenceId");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.ExtReferenceId =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.ExtReferenceId = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("Amount"))
		{
			java.lang.Object j = soapObject.getProperty("Amount");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Kept as the raw element text with no numeric parsing, so "12.50" stays
					// "12.50".
					this.Amount =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.Amount = (java.lang.String)j;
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
		if (soapObject.hasProperty("LastAccess"))
		{
			java.lang.Object j = soapObject.getProperty("LastAccess");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Converts the element text to a Date through Helper.ConvertFromWebService; a
					// value already decoded as a Date skips that step.
					this.LastAccess =Helper.ConvertFromWebService(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.util.Date)
			{
				this.LastAccess = (java.util.Date)j;
			}
		}
		if (soapObject.hasProperty("VCN"))
		{
			java.lang.Object j = soapObject.getProperty("VCN");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.VCN =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.VCN = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("MPCode"))
		{
			java.lang.Object j = soapObject.getProperty("MPCode");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.MPCode =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.MPCode = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("CardType"))
		{
			java.lang.Object j = soapObject.getProperty("CardType");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.CardType =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.CardType = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("SerialNumber"))
		{
			java.lang.Object j = soapObject.getProperty("SerialNumber");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Parsed like Status; without this element SerialNumber keeps the 0 set at the
					// top of the constructor.
					this.SerialNumber =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.SerialNumber = (java.lang.Integer)j;
			}
		}
		if (soapObject.hasProperty("IssuerName"))
		{
			java.lang.Object j = soapObject.getProperty("IssuerName");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.IssuerName =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.IssuerName = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("AcquirerName"))
		{
			java.lang.Object j = soapObject.getProperty("AcquirerName");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.AcquirerName =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.AcquirerName = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("TID"))
		{
			java.lang.Object j = soapObject.getProperty("TID");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					// Same parsing as SerialNumber; an absent TID stays 0.
					this.TID =Integer.parseInt(j_cast.toString());
				}
			}
			else if (j != null && j instanceof java.lang.Integer)
			{
				this.TID = (java.lang.Integer)j;
			}
		}
		if (soapObject.hasProperty("TaxNumber"))
		{
			java.lang.Object j = soapObject.getProperty("TaxNumber");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.TaxNumber =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				this.TaxNumber = (java.lang.String)j;
			}
		}
		if (soapObject.hasProperty("LoyaltyMemberId"))
		{
			java.lang.Object j = soapObject.getProperty("LoyaltyMemberId");
			if (j != null && j.getClass().equals(SoapPrimitive.class))
			{
				SoapPrimitive j_cast =(SoapPrimitive) j;
				if(j_cast.toString() != null)
				{
					this.LoyaltyMemberId =j_cast.toString();
				}
			}
			else if (j != null && j instanceof java.lang.String)
			{
				// The last block; because each block reads and sets only its own field, the order
				// of these blocks has no effect on the result.
				this.LoyaltyMemberId = (java.lang.String)j;
			}
		}
	}
}
