/*
 * Carries the status of one transaction, with its identifiers and an error code and description,
 * between Java fields and ksoap2. The SoapObject constructor copies each known element of a parsed
 * response into its field. When the object is serialized, getPropertyCount, getProperty and
 * getPropertyInfo expose the same six fields by index. The three index-based methods must agree on
 * the order TransactionId, Status, ReferenceId, ExtReferenceId, ErrorDescription, ErrorCode, so
 * adding a field means changing all three and the count.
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

public class TransactionStatusWs extends AttributeContainer  implements KvmSerializable, Serializable
{
	
    public String TransactionId;
    /**
     * Defaults to 0, so a missing Status element still serializes as a number.
     */
    public Integer Status = 0;
    public String ReferenceId;
    public String ExtReferenceId;
    public String ErrorDescription;
    public Integer ErrorCode = 0;
    

	public TransactionStatusWs(){
		
	}
	public Object getProperty(int propertyIndex) {
		if(propertyIndex== 0){
			   // Unlike the other strings, TransactionId is returned as it is, so a null id is
			   // passed to ksoap2 as null rather than as NullSkip.
			   return TransactionId;
		}else if(propertyIndex== 1){
	    	   return Status;
    	}else if(propertyIndex== 2){
			// Optional strings map null to NullSkip, so ksoap2 leaves the element out entirely.
			return ReferenceId== null?SoapPrimitive.NullSkip:ReferenceId;
		}else if(propertyIndex== 3){
			return ExtReferenceId== null?SoapPrimitive.NullSkip:ExtReferenceId;
		}else if(propertyIndex== 4){
			return ErrorDescription== null?SoapPrimitive.NullSkip:ErrorDescription;
   		}else if(propertyIndex== 5){
	    	   return ErrorCode;
    	}
		// ksoap2 asks only for indexes below getPropertyCount, so this null is reached only by a
		// direct call with another index.
		return null;
    }
    /**
     * Must equal the number of index branches in getProperty and getPropertyInfo, here 6.
     */
    public int getPropertyCount() { return 6; }
    public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable arg1,  PropertyInfo info) {
    	if(propertyIndex==0){
		    	info.type = PropertyInfo.STRING_CLASS;
    	        info.name = "TransactionId";
    	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
    	if(propertyIndex==1){
		    	info.type = PropertyInfo.INTEGER_CLASS;
    	        info.name = "Status";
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
	        info.name = "ErrorDescription";
	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
		if(propertyIndex==5){
				info.type = PropertyInfo.INTEGER_CLASS;
        		info.name = "ErrorCode";
        		info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
    }
    /**
     * A null paramObj leaves every field at its default; any other object must be a SoapObject, or
     * the cast throws ClassCastException. Elements that are missing from the response also keep
     * their defaults.
     */
    public TransactionStatusWs(Object paramObj,  ExtendedSoapSerializationEnvelope __envelope )
    {
        if (paramObj == null)
            return;
        SoapObject soapObject = (SoapObject)paramObj;
        
		if (soapObject.hasProperty("TransactionId"))
        {
			Object obj = soapObject.getProperty("TransactionId");
            // Only an object of exactly class SoapPrimitive takes this branch, and its text
            // becomes the value; a value already decoded to String is taken by the else branch
            // instead.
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
		if (soapObject.hasProperty("Status"))
        {
            Object obj = soapObject.getProperty("Status");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
                    // Parsed as a decimal int, so "3" gives 3, while empty or non-numeric text
                    // throws NumberFormatException and ends the constructor with the remaining
                    // elements unread.
                    Status = Integer.parseInt(j.toString());
                }
            }
            else if (obj!= null && obj instanceof Integer){
                Status = (Integer)obj;
            }
        }
		if (soapObject.hasProperty("ReferenceId"))
        {
			Object obj = soapObject.getProperty("ReferenceId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() !=null)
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
                if(j.toString() !=null)
                {
                	ExtReferenceId = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ExtReferenceId = (String)obj;
            }
        }
		if (soapObject.hasProperty("ErrorDescription"))
        {
			Object obj = soapObject.getProperty("ErrorDescription");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() !=null)
                {
                	ErrorDescription = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ErrorDescription = (String)obj;
            }
        }
		// Each element is looked up by name and sets only its own field, so the order of elements
		// in the response does not matter.
		if (soapObject.hasProperty("ErrorCode"))
        {
            Object obj = soapObject.getProperty("ErrorCode");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj;
                if(j.toString() !=null)
                {
                	ErrorCode = Integer.parseInt(j.toString());
                }
            }
            else if (obj!= null && obj instanceof Integer){
            	ErrorCode = (Integer)obj;
            }
        }
        
    }
	/**
	 * Left empty: fields are filled through the SoapObject constructor, not through ksoap2's
	 * setProperty callback.
	 */
	public void setProperty(int arg0, Object arg1) {
		
	}

}
