/*
 * Maps a SOAP result of four elements (iResultCode, iTId, a nested ArrayOfSSLCertificate and
 * sResultDescription) to and from public fields through ksoap2's KvmSerializable contract. For
 * writing, getPropertyCount, getPropertyInfo and getProperty share one index order, 0 to 3. For
 * reading, loadFromSoap walks the received SoapObject's children and hands each one to
 * loadProperty, which matches it by name.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalResponse extends AttributeContainer implements KvmSerializable {
	
	public Integer iResultCode;
	
	public Integer iTId;
	
	public ArrayOfSSLCertificate mSSLCertificate;
	
	public String sResultDescription;
	
	/**
	 * Holds the object last passed to loadFromSoap, so callers can reach the raw tree; it stays
	 * null until a non-null argument arrives and is dropped by Java serialization.
	 */
	private transient Object source;
	
	public Object getOriginalXmlSource(){
		return source;
	}
	
	@Override
	public Object getProperty(int index) {
		// Index order must match getPropertyInfo. A null field yields SoapPrimitive.i instead of
		// null, and an index outside 0..3 returns null.
		Object retObj = null;
		
		if(index==0){
			retObj = this.iResultCode;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==1){
			retObj = this.iTId;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==2){
			retObj = this.mSSLCertificate;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		if(index==3){
			retObj = this.sResultDescription;
			if(retObj == null)
				retObj = SoapPrimitive.i;
		}
		
		return retObj;
	
	}
	
	@Override
	public int getPropertyCount() {
		// Must equal the number of index branches in getProperty and getPropertyInfo.
		return 4;
	}
	
	
	@Override
	public void setProperty(int index, Object obj) {
		
	
	}
	
	
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		
        // The literals written to info.f are the same ones loadProperty compares against, so
        // renaming a field on one side alone stops it being read back.
        if(index==0){
        	info.j = PropertyInfo.o;
        	info.f = "iResultCode";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        
        if(index==1){
        	info.j = PropertyInfo.o;
        	info.f = "iTId";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        
        if(index==2){
        	info.j = PropertyInfo.r;
        	info.f = "mSSLCertificate";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        
        if(index==3){
        	info.j = PropertyInfo.n;
        	info.f = "sResultDescription";
        	info.g = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
		
        
	}
	
	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope paramSoapSerializationEnvelope) {

		if(paramObj==null)
			return;
		// A null argument returns early with every field unchanged; an argument that is not an
		// AttributeContainer throws ClassCastException here.
		AttributeContainer soapObject = (AttributeContainer) paramObj;
		source = soapObject;

		if (soapObject instanceof SoapObject) {
			SoapObject paramSoapObject = (SoapObject) soapObject;
			int propertyCount = paramSoapObject.getPropertyCount();
			for(int i = 0; i < propertyCount; i++) {
				PropertyInfo info = paramSoapObject.k(i);
				// The boolean result is dropped, so unmatched children are skipped silently. A
				// repeated child overwrites the earlier value, and an absent child leaves its
				// field as it was.
				loadProperty(info, paramSoapObject, paramSoapSerializationEnvelope); 
			}
		} 
	}
	
	
	protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

		Object ins = info.d();
		// Matching is exact and case-sensitive. A SoapPrimitive is parsed from its text, so "7"
		// gives 7 and "abc" throws NumberFormatException out of loadFromSoap. An Integer is taken
		// as is, and any other value type is ignored.
		if(info.f.equals("iResultCode")){
			if(ins!=null) {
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
		
		if(info.f.equals("iTId")){
			if(ins!=null) {
				if(ins.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive)ins;
					if(j.toString() != null){
						iTId = Integer.parseInt(j.toString());
					}
				}
				else if(ins instanceof Integer){
					iTId = (Integer)ins;
				}
			}
			return true;
		}
		
		if(info.f.equals("mSSLCertificate")){
			if(ins!=null) {
				// The cast assumes the envelope's get returns an ArrayOfSSLCertificate for this
				// request.
				mSSLCertificate = (ArrayOfSSLCertificate)envelope.get(ins, ArrayOfSSLCertificate.class, false);
			}
			return true;
		}
		
		if(info.f.equals("sResultDescription")){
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
		
		return false;
	}
	
	
}
