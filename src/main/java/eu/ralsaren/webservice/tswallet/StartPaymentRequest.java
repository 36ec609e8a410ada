/*
 * Builds a five-element SOAP request (amount, currency, item array and two URL strings) from
 * public fields and can also read the same structure back. Writing follows one shared index order,
 * 0 to 4, in getProperty and getPropertyInfo, with getPropertyCount giving its length. Reading
 * runs loadFromSoap over the children of a received SoapObject and lets loadProperty assign each
 * by name. The amount travels as text both ways, so its scale is kept.
 */
package eu.ralsaren.webservice.tswallet;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentRequest extends AttributeContainer implements KvmSerializable {
	public BigDecimal dTotalAmount;
	
	public Integer iCurrency;
	
	public ArrayOfItem mItemData;
	
	public String sUrlFailed;
	
	public String sUrlSuccess;
	
	/**
	 * Keeps the object handed to loadFromSoap; null until a non-null argument arrives.
	 */
	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		// An index outside 0..4 returns null, and any null field yields SoapPrimitive.i instead.
		Object retObj = null;
		
		if(index==0){
			// The amount is sent as its decimal text, so new BigDecimal("19.90") goes out as
			// "19.90" with its trailing zero intact.
			retObj = (this.dTotalAmount != null) ? this.dTotalAmount.toString() : SoapPrimitive.i;
		}
		if(index==1){
			retObj = this.iCurrency;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==2){
			retObj = this.mItemData;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==3){
			retObj = this.sUrlFailed;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==4){
			retObj = this.sUrlSuccess;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		
		return retObj;
	
	}
	
	@Override
	public int getPropertyCount() {
		// Must stay equal to the number of branches in getProperty and getPropertyInfo.
		return 5;
	}
	
	
	@Override
	public void setProperty(int index, Object obj) {
		
	
	}
	
	
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		
        if(index==0){
        	// dTotalAmount is declared with the same constant as the two URL strings at indexes 3
        	// and 4, matching the text value getProperty returns for it.
        	info.j = PropertyInfo.n;
        	info.f = "dTotalAmount";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==1){
        	info.j = PropertyInfo.o;
        	info.f = "iCurrency";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==2){
        	// The item array at index 2 gets its own constant, unlike the scalar slots.
        	info.j = PropertyInfo.r;
        	info.f = "mItemData";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==3){
        	info.j = PropertyInfo.n;
        	info.f = "sUrlFailed";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
		
        if(index==4){
        	info.j = PropertyInfo.n;
        	info.f = "sUrlSuccess";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
	}
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		if(paramObj==null)
			return;
		// A non-null argument that is not an AttributeContainer throws ClassCastException.
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.k(i);
				// The result of loadProperty is ignored. Unknown children pass silently, a
				// repeated child overwrites the earlier value, and a missing child leaves its
				// field unchanged.
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.d();
		if(info.f.equals("dTotalAmount")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// Parsing the text "19.90" gives a BigDecimal of scale 2, the same value
						// getProperty sends. Text that is not a decimal number throws
						// NumberFormatException out of loadFromSoap.
						dTotalAmount = new BigDecimal(j.toString());
					}
				}
				else if(ins instanceof BigDecimal){
					dTotalAmount = (BigDecimal)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("iCurrency")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// For example, "978" parses to 978. A value beyond the int range, such as
						// "3000000000", throws NumberFormatException.
						iCurrency = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iCurrency = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("mItemData")){
			if(ins!=null) {
				// The cast assumes the envelope's get returns an ArrayOfItem.
				mItemData = (ArrayOfItem)envelope.get(ins, ArrayOfItem.class, false);
			}
			return true;
		}
		
		if(info.f.equals("sUrlFailed")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sUrlFailed = j.toString();
					}
				}
				else if(ins instanceof String){
					sUrlFailed = (String)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("sUrlSuccess")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sUrlSuccess = j.toString();
					}
				}
				else if(ins instanceof String){
					sUrlSuccess = (String)ins;
				}
			}
			return true;
		}
		
		return false;
	}
	
	
}
