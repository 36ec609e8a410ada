package eu.ralsaren.webservice.tswallet;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The three fields map to indexes 0 to 2 in getProperty and getPropertyInfo. getPropertyCount must
 * stay equal to that number.
 */
public class StornoPaymentRequest extends AttributeContainer implements KvmSerializable {
	
	public BigDecimal dAmount;
	
	public Integer iCurrency;
	
	public String sTransactionReference;

	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		Object retObj = null;
		
		if(index==0){
			// The amount is sent as BigDecimal.toString text, which keeps its scale: 5.00 goes out
			// as "5.00". An unset amount is replaced like the other fields.
			retObj = (this.dAmount != null) ? this.dAmount.toString() : SoapPrimitive.i;
		}
		if(index==1){
			retObj = this.iCurrency;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==2){
			retObj = this.sTransactionReference;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		
		return retObj;
	
	}
	
	@Override
	public int getPropertyCount() {
		return 3;
	}
	
	
	@Override
	public void setProperty(int index, Object obj) {
		
	
	}
	
	
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		
        if(index==0){
        	// Index 0 uses the same type constant as sTransactionReference, which fits the text
        	// value that getProperty returns.
        	info.j = PropertyInfo.n;
        	info.f = "dAmount";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==1){
        	info.j = PropertyInfo.o;
        	info.f = "iCurrency";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==2){
        	info.j = PropertyInfo.n;
        	info.f = "sTransactionReference";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
		
        
	}
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		if(paramObj==null)
			return;
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		// A container that is not a SoapObject is kept in source without loading any field.
		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.k(i);
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.d();
		// A matched name returns true even when the value is null. In that case dAmount keeps its
		// earlier value.
		if(info.f.equals("dAmount")){
			if(ins!=null) {
				// This tests the exact class, so a SoapPrimitive subclass is not assigned.
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// "5.00" loads with scale 2. Text such as "5,00" throws
						// NumberFormatException and stops the rest of the load.
						dAmount = new BigDecimal(j.toString());
					}
				}
				else if(ins instanceof BigDecimal){
					dAmount = (BigDecimal)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("iCurrency")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						iCurrency = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iCurrency = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("sTransactionReference")){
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
		
		
		// Unknown names return false, and loadFromSoap ignores them.
		return false;
	}
	
	
}
