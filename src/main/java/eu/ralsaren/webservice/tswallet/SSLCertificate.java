/*
 * Binds a two-element SOAP structure, a binary content field of type b_2 and a file-name string,
 * to public fields for ksoap2. Writing uses getPropertyCount, getPropertyInfo and getProperty with
 * index 0 for the content and 1 for the name. Reading runs loadFromSoap, which passes each child
 * of a received SoapObject to loadProperty.
 */
package eu.ralsaren.webservice.tswallet;

import com.obrinia.exksoap2.mtom.b_2;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SSLCertificate extends AttributeContainer implements KvmSerializable {
	
	public b_2 bSSLCertFileContent;
	
	public String sSSLCertFileName;
	
	/**
	 * Set only by loadFromSoap to the object it was given; null until then.
	 */
	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		// A null field becomes SoapPrimitive.i. An index other than 0 or 1 returns null.
		Object retObj = null;
		
		if(index==0){
			retObj = this.bSSLCertFileContent;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==1){
			retObj = this.sSSLCertFileName;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		
		return retObj;
	
	}
	
	@Override
	public int getPropertyCount() {
		return 2;
	}
	
	
	@Override
	public void setProperty(int index, Object obj) {
		
	
	}
	
	
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		
        if(index==0){
        	// Index 0 is typed by b_2.class itself rather than a PropertyInfo constant, matching
        	// the b_2 value getProperty returns.
        	info.j = b_2.class;
        	info.f = "bSSLCertFileContent";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        
        if(index==1){
        	info.j = PropertyInfo.n;
        	info.f = "sSSLCertFileName";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
		
        
	}
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		if(paramObj==null)
			return;
		// Throws ClassCastException for a non-null argument that is not an AttributeContainer.
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.k(i);
				// Children whose info.f matches neither literal are skipped without error.
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.d();
		if(info.f.equals("bSSLCertFileContent")){
			if(ins!=null) {
				// Conversion of the binary child is left wholly to Helper.getBinary; only a null
				// value is screened out first.
				bSSLCertFileContent = Helper.getBinary(ins, false);
			}
			return true;
		}
		
		if(info.f.equals("sSSLCertFileName")){
			if(ins!=null) {
				// The class test is exact, so a subclass of SoapPrimitive falls to the String
				// check and is ignored.
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						sSSLCertFileName = j.toString();
					}
				}
				else if(ins instanceof String){
					sSSLCertFileName = (String)ins;
				}
			}
			return true;
		}
		
		
		return false;
	}
	
	
}
