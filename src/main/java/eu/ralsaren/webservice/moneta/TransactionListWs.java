/*
 * Maps a SOAP response holding an error code, an error description and a list of transactions to
 * and from ksoap2. The SoapObject constructor reads the three elements from a parsed response and
 * hands the list element to ArrayOfTransactions. When the object is serialized, getPropertyCount,
 * getProperty and getPropertyInfo describe the same three fields by index. The order 0 ErrorCode,
 * 1 ErrorDescription, 2 List has to stay the same across those three methods.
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

public class TransactionListWs extends AttributeContainer  implements KvmSerializable, Serializable
{
	
    /**
     * Starts at 0, so a response without an ErrorCode element reads as code 0, and index 0 gives 0
     * rather than null.
     */
    public Integer ErrorCode = 0;;
    /**
     * Starts as an empty list; the SoapObject constructor replaces it only when the response has a
     * List element.
     */
    public ArrayOfTransactions List = new ArrayOfTransactions();
    public String ErrorDescription;
    

	public TransactionListWs(){
		
	}
	public Object getProperty(int propertyIndex) {
		if(propertyIndex== 0){
	    	   return ErrorCode;
		}else if(propertyIndex== 1){
			// A null description becomes SoapPrimitive.NullSkip, which ksoap2 takes as a signal to
			// leave the element out instead of writing it empty.
			return ErrorDescription== null?SoapPrimitive.NullSkip:ErrorDescription;
   		}else if(propertyIndex== 2){
	    	   return List== null?SoapPrimitive.NullSkip:List;
    	}
		return null;
    }
    public int getPropertyCount() { return 3; }
    /**
     * Fills info for the index ksoap2 asks about; an index outside 0 to 2 leaves info as it was
     * passed in.
     */
    public void getPropertyInfo(int propertyIndex, @SuppressWarnings("rawtypes") Hashtable arg1,  PropertyInfo info) {
    	if(propertyIndex==0){
		    	info.type = PropertyInfo.INTEGER_CLASS;
    	        info.name = "ErrorCode";
    	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
    	if(propertyIndex==1){
		    	info.type = PropertyInfo.STRING_CLASS;
    	        info.name = "ErrorDescription";
    	        info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    	}
		if(propertyIndex==2){
				info.type = PropertyInfo.VECTOR_CLASS;
        		info.name = "List";
        		info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
    }
    public TransactionListWs(Object paramObj,  ExtendedSoapSerializationEnvelope __envelope )
    {
        if (paramObj == null)
            return;
        SoapObject soapObject = (SoapObject)paramObj;
        
		if (soapObject.hasProperty("ErrorCode"))
        {
            Object obj = soapObject.getProperty("ErrorCode");
            // The class must be exactly SoapPrimitive; its text is parsed as a decimal int, so "7"
            // gives 7, while non-numeric text throws NumberFormatException out of the constructor.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                {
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
                if(j.toString() !=null)
                {
                	ErrorDescription = j.toString();
                }
            }
			else if (obj!= null && obj instanceof String){
                ErrorDescription = (String)obj;
            }
        }
        if (soapObject.hasProperty("List"))
        {
        	Object obj = soapObject.getProperty("List");
				// Whatever the List element holds is passed, together with the envelope, to
				// ArrayOfTransactions.
				List = new ArrayOfTransactions(obj, __envelope);
			}
        
    }
	public void setProperty(int arg0, Object arg1) {
		
	}

}
