/*
 * Holds one transaction record, with its identifiers, amount, last access time, error code and
 * description, and status, for ksoap2. The SoapObject constructor reads each named element of a
 * parsed response into its field. It converts numbers with Integer.parseInt and converts the time
 * through Helper.ConvertFromWebService. When the object is sent, getProperty returns field values
 * by index, getPropertyInfo gives the element name and type for the same index, and
 * getPropertyCount caps the range at 9. All three methods share the order TransactionId, TokenId,
 * ReferenceId, ExtReferenceId, Amount, LastAccess, ErrorCode, ErrorDescription, Status.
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

public class Transactions extends AttributeContainer  implements KvmSerializable, Serializable
{
	
  
    public String TransactionId;
    public String TokenId;
    public String ReferenceId;
    public String ExtReferenceId;
    /**
     * Kept as text in both directions; the constructor does not parse or check the amount, so its
     * format is whatever the response carries.
     */
    public String Amount;
    /**
     * Stored as a Date but exchanged as a string: it is formatted on output and converted back on
     * input through Helper.
     */
    public Date LastAccess;
    /**
     * ErrorCode and Status both start at 0, so an element missing from a response reads as 0
     * rather than null.
     */
    public Integer ErrorCode = 0;;
    public String ErrorDescription;
    public Integer Status = 0;
    

	public Transactions(){
		
	}
	public Object getProperty(int propertyIndex) {
		if(propertyIndex== 0){
			   // TransactionId has no NullSkip mapping, so a null id goes to ksoap2 as null.
			   return TransactionId;
		}else if(propertyIndex== 1){
	    	   // Null optional strings become NullSkip, which ksoap2 treats as an element to leave
	    	   // out.
	    	   return TokenId== null?SoapPrimitive.NullSkip:TokenId;
    	}else if(propertyIndex== 2){
			return ReferenceId== null?SoapPrimitive.NullSkip:ReferenceId;
		}else if(propertyIndex== 3){
			return ExtReferenceId== null?SoapPrimitive.NullSkip:ExtReferenceId;
		}else if(propertyIndex== 4){
			return Amount== null?SoapPrimitive.NullSkip:Amount;
		}else if(propertyIndex== 5){
			   // The date is turned into text with the format from Helper.getDateTimeFormat. A
			   // null LastAccess returns plain null rather than NullSkip, so it is handled
			   // differently from the optional strings.
			   return LastAccess == null ? null : Helper.getDateTimeFormat().format(LastAccess);
		}else if(propertyIndex== 6){
		   return ErrorCode;
		}else if(propertyIndex== 7){
			return ErrorDescription== null?SoapPrimitive.NullSkip:ErrorDescription;
		}else if(propertyIndex== 8){
		   return Status;			
    	}
		return null;
    }
    /**
     * Must match the nine index branches in getProperty and getPropertyInfo.
     */
    public int getPropertyCount() { return 9; }
    public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable arg1,  PropertyInfo info) {
    	if(propertyIndex==0){
		    	info.type = PropertyInfo.STRING_CLASS;
    	        info.name = "TransactionId";
    	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
    	if(propertyIndex==1){
	    	info.type = PropertyInfo.STRING_CLASS;
	        info.name = "TokenId";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
    	if(propertyIndex==2){
	    	info.type = PropertyInfo.STRING_CLASS;
	        info.name = "ReferenceId";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
    	if(propertyIndex==3){
	    	info.type = PropertyInfo.STRING_CLASS;
	        info.name = "ExtReferenceId";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
		if(propertyIndex==4){
	    	info.type = PropertyInfo.STRING_CLASS;
	        info.name = "Amount";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		// Declared as STRING_CLASS because getProperty hands over the formatted text, not the
		// Date.
		if(propertyIndex==5){
	    	info.type = PropertyInfo.STRING_CLASS;
	        info.name = "LastAccess";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
 		if(propertyIndex==6){
				info.type = PropertyInfo.INTEGER_CLASS;
        		info.name = "ErrorCode";
        		info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
 		}
		if(propertyIndex==7){
    	info.type = PropertyInfo.STRING_CLASS;
        info.name = "ErrorDescription";
        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==8){
				info.type = PropertyInfo.INTEGER_CLASS;
      		info.name = "Status";
      		info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
    }
    /**
     * A null paramObj returns with every field at its default, and a non-SoapObject makes the cast
     * throw ClassCastException. Each element is looked up by name, so missing elements keep their
     * defaults and element order in the response does not matter.
     */
    public Transactions(Object paramObj,  ExtendedSoapSerializationEnvelope __envelope )
    {
        if (paramObj == null)
            return;
        SoapObject soapObject = (SoapObject)paramObj;
        
		if (soapObject.hasProperty("TransactionId"))
        {
			Object obj = soapObject.getProperty("TransactionId");
            // Requires exactly SoapPrimitive, not a subclass; a value already decoded to String is
            // taken by the else branch instead.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() !=null)
                {
                    TransactionId = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                TransactionId = (String)obj;
            }
        }
		if (soapObject.hasProperty("TokenId"))
        {
			Object obj = soapObject.getProperty("TokenId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    TokenId = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                TokenId = (String)obj;
            }
        }
		if (soapObject.hasProperty("ReferenceId"))
        {
			Object obj = soapObject.getProperty("ReferenceId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    ReferenceId = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ReferenceId = (String)obj;
            }
        }
		if (soapObject.hasProperty("ExtReferenceId"))
        {
			Object obj = soapObject.getProperty("ExtReferenceId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    ExtReferenceId = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ExtReferenceId = (String)obj;
            }
        }
		if (soapObject.hasProperty("Amount"))
        {
			Object obj = soapObject.getProperty("Amount");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    Amount = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                Amount = (String)obj;
            }
        }
		if (soapObject.hasProperty("LastAccess"))
        {
			Object obj = soapObject.getProperty("LastAccess");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    // The element text goes through Helper.ConvertFromWebService; a value already
                    // decoded to Date is stored as it is in the branch below.
                    LastAccess = Helper.ConvertFromWebService(j.toString());
                }
            }
			else if (obj!= null && obj instanceof Date){
                LastAccess = (Date) obj;
            }
        }
		if (soapObject.hasProperty("ErrorCode"))
        {
            Object obj = soapObject.getProperty("ErrorCode");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    // Decimal parse, so "0" gives 0 and "12" gives 12. Empty or non-numeric text
                    // throws NumberFormatException and stops the constructor, leaving the later
                    // ErrorDescription and Status elements unread.
                    ErrorCode = Integer.parseInt(j.toString());
                }
            }
            else if (obj!= null && obj instanceof Integer){
                ErrorCode = (Integer)obj;
            }
        }
        if (soapObject.hasProperty("ErrorDescription"))
        {
        	Object obj = soapObject.getProperty("ErrorDescription");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                	ErrorDescription = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ErrorDescription = (String)obj;
            }
        }
        if (soapObject.hasProperty("Status"))
        {
            Object obj = soapObject.getProperty("Status");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    Status = Integer.parseInt(j.toString());
                }
            }
            else if (obj!= null && obj instanceof Integer){
                Status = (Integer)obj;
            }
        }
    }
	/**
	 * Empty, so values that ksoap2 passes by index are not stored; responses are read through the
	 * SoapObject constructor.
	 */
	public void setProperty(int arg0, Object arg1) {
		
	}
}
