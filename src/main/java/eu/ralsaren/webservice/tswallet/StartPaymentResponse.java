/*
 * Reads and writes a seven-element SOAP result holding a result code, a token validity, a long
 * transaction id and four strings, using ksoap2's named PropertyInfo fields. Writing uses one
 * index order, 0 to 6, shared by getProperty and getPropertyInfo, with getPropertyCount giving the
 * length. Reading goes through loadFromSoap, which passes each child of a received SoapObject to
 * loadProperty to match by name. Unlike the request types, missing values are written as
 * SoapPrimitive.NullSkip.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentResponse extends AttributeContainer implements KvmSerializable {
	
	public Integer iResultCode;
	
	public Integer iTokenValidity;
	
	public Long lTransactionId;
	
	public String sRedirecturl;
	
	public String sResultDescription;
	
	public String sToken;
	
	public String sTransactionReference;
	
	/**
	 * Refers to the object last given to loadFromSoap, so the raw response stays reachable; null
	 * before that.
	 */
	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		// Any null field returns SoapPrimitive.NullSkip rather than null. An index outside 0..6
		// returns null.
		Object retObj = null;
		
		if(index==0){
			retObj = this.iResultCode;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==1){
			retObj = this.iTokenValidity;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==2){
			retObj = this.lTransactionId;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==3){
			retObj = this.sRedirecturl;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==4){
			retObj = this.sResultDescription;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==5){
			retObj = this.sToken;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==6){
			retObj = this.sTransactionReference;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		
		return retObj;
	
	}
	
	@Override
	public int getPropertyCount() {
		// Must equal the seven index branches below; adding a field means extending getProperty,
		// getPropertyInfo and loadProperty together.
		return 7;
	}
	
	
	@Override
	public void setProperty(int index, Object obj) {
		
	
	}
	
	
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		
        if(index==0){
        	// The type of each slot follows its Java field: INTEGER_CLASS for the two Integers,
        	// LONG_CLASS for lTransactionId, and STRING_CLASS for the rest.
        	info.type = PropertyInfo.INTEGER_CLASS;
        	info.name = "iResultCode";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==1){
        	info.type = PropertyInfo.INTEGER_CLASS;
        	info.name = "iTokenValidity";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==2){
        	info.type = PropertyInfo.LONG_CLASS;
        	// The name strings set here must match the literals in loadProperty exactly, including
        	// the lowercase u in sRedirecturl.
        	info.name = "lTransactionId";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==3){
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "sRedirecturl";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==4){
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "sResultDescription";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==5){
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "sToken";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==6){
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "sTransactionReference";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
	}
	
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		// A null argument returns with the fields untouched.
		if(paramObj==null)
			return;
		// Throws ClassCastException for a non-null value that is not an AttributeContainer; a
		// non-SoapObject container is stored in source but sets no field.
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.getPropertyInfo(i);
				// The return value is discarded, so unknown children are skipped. Later duplicates
				// replace earlier values, and absent children leave their fields as they were.
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.getValue();
		// Comparison is exact and case-sensitive. Integer slots parse a SoapPrimitive's text, so
		// "15" gives 15, while "abc" or a value beyond the int range throws NumberFormatException
		// out of loadFromSoap.
		if(info.name.equals("iResultCode")){
			if(ins!=null) {
				// The class test is exact, so a SoapPrimitive subclass skips this branch and is
				// kept only if it is an Integer.
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						iResultCode = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iResultCode = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("iTokenValidity")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						iTokenValidity = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iTokenValidity = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("lTransactionId")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// Long.valueOf accepts ids past the int range: "5000000000" gives
						// 5000000000L, whereas Integer.parseInt on the same text would throw.
						lTransactionId = Long.valueOf(j.toString());
					}
				}
				else if(ins instanceof Long){
					lTransactionId = (Long)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("sRedirecturl")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sRedirecturl = j.toString();
					}
				}
				else if(ins instanceof String){
					sRedirecturl = (String)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("sResultDescription")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sResultDescription = j.toString();
					}
				}
				else if(ins instanceof String){
					sResultDescription = (String)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("sToken")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sToken = j.toString();
					}
				}
				else if(ins instanceof String){
					sToken = (String)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("sTransactionReference")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sTransactionReference = j.toString();
					}
				}
				else if(ins instanceof String){
					sTransactionReference = (String)ins;
				}
			}
			return true;
		}
		
		return false;
	}
	
	
}
