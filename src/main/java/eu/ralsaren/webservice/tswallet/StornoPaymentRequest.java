/*
 * Builds a three-element SOAP request (an amount, a currency code and a transaction reference)
 * from public fields, and can load the same fields back from a received SoapObject. Writing uses
 * getPropertyCount, getPropertyInfo and getProperty in the order dAmount, iCurrency,
 * sTransactionReference. Reading runs loadFromSoap, which hands each child to loadProperty to
 * match by name. The envelope type is imported from a sibling package, not the one the other types
 * here use.
 */
package eu.ralsaren.webservice.tswallet;

import java.math.BigDecimal;
import java.util.Hashtable;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StornoPaymentRequest extends AttributeContainer implements KvmSerializable {
	
	public BigDecimal dAmount;
	
	public Integer iCurrency;
	
	public String sTransactionReference;

	/**
	 * Holds the object given to loadFromSoap; null until one arrives.
	 */
	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		// An index outside 0..2 returns null.
		Object retObj = null;
		
		if(index==0){
			// The amount goes out as decimal text, for example new BigDecimal("5.00") as "5.00",
			// and a null amount becomes SoapPrimitive.NullSkip.
			retObj = (this.dAmount != null) ? this.dAmount.toString() : SoapPrimitive.NullSkip;
		}
		if(index==1){
			retObj = this.iCurrency;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
		}
		if(index==2){
			retObj = this.sTransactionReference;
			if(retObj == null)
				retObj = SoapPrimitive.NullSkip;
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
        	// STRING_CLASS here matches the text value getProperty returns for the BigDecimal
        	// amount.
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "dAmount";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==1){
        	info.type = PropertyInfo.INTEGER_CLASS;
        	info.name = "iCurrency";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        
        if(index==2){
        	info.type = PropertyInfo.STRING_CLASS;
        	info.name = "sTransactionReference";
        	info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
		
        
	}
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		if(paramObj==null)
			return;
		// Throws ClassCastException when given a non-null object that is not an
		// AttributeContainer.
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.getPropertyInfo(i);
				// Children matching no known name are passed over because the result of
				// loadProperty is discarded; a repeated child overwrites the earlier value.
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.getValue();
		if(info.name.equals("dAmount")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// The text "5.00" becomes a BigDecimal of scale 2, the same value
						// getProperty writes. Non-numeric text throws NumberFormatException out of
						// loadFromSoap.
						dAmount = new BigDecimal(j.toString());
					}
				}
				else if(ins instanceof BigDecimal){
					dAmount = (BigDecimal)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("iCurrency")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						// A currency text beyond the int range, or one that is not a number,
						// throws NumberFormatException.
						iCurrency = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iCurrency = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.name.equals("sTransactionReference")){
			if(ins!=null) {
				// The class test is exact, so only a plain SoapPrimitive or a String sets the
				// reference; any other value type leaves it unchanged.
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
