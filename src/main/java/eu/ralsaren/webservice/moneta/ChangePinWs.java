/*
 * Carries an error code and an error description as the two properties, at indexes 0 and 1, of a
 * ksoap2 serializable object. getProperty and getPropertyInfo must use the same index order for
 * serialization. The second constructor fills both fields from a parsed SoapObject by name,
 * accepting either a SoapPrimitive holding text or an already typed value. Fields missing from the
 * response keep their defaults.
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

public class ChangePinWs  extends AttributeContainer implements KvmSerializable , Serializable {
	// element
	public  Integer ErrorCode = 0; //Integer
	// element
	public  String ErrorDescription; //String

	public ChangePinWs() {

	}

	@Override
	public Object getProperty(int arg0) {
		switch (arg0) {
		case 0:
			return ErrorCode;
		case 1:
			// A null description is returned as SoapPrimitive.NullSkip rather than null.
			return ErrorDescription != null ? ErrorDescription : SoapPrimitive.NullSkip;
		}

		// Indexes other than 0 and 1 yield null.
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// Indexes other than 0 and 1 leave info unchanged.
		if (index == 0) {
			info.type = PropertyInfo.INTEGER_CLASS ;
			info.name = "ErrorCode";
			info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if (index == 1) {
			info.type = PropertyInfo.STRING_CLASS ;
			info.name = "ErrorDescription";
			info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
		// nothing -> read-only
	}
	/**
	 * A null obj keeps the defaults; any other obj must be a SoapObject, or the cast throws
	 * ClassCastException.
	 */
	public ChangePinWs(Object obj, ExtendedSoapSerializationEnvelope __envelope) {
		if (obj == null){
			return;
		}
		SoapObject j_realSoapObject = (SoapObject) (AttributeContainer) obj;
		if (j_realSoapObject.hasProperty("ErrorCode") == true) {
			Object j_inst = j_realSoapObject.getProperty("ErrorCode");
			// The exact class is compared, so subclasses of SoapPrimitive do not take this branch.
			if (j_inst != null && j_inst.getClass().equals(SoapPrimitive.class)) {
				SoapPrimitive j_soapPrimitive = (SoapPrimitive) j_inst;
				if (j_soapPrimitive.toString() != null) { 
					// Text "12" gives 12, while non-numeric text throws NumberFormatException out
					// of the constructor.
					this.ErrorCode = Integer.parseInt(j_soapPrimitive.toString());
				}
			} else if(j_inst != null && j_inst instanceof Integer){
				this.ErrorCode = (Integer) j_inst;
			}
		}
		if (j_realSoapObject.hasProperty("ErrorDescription") == true) {
			Object j_inst = j_realSoapObject.getProperty("ErrorDescription");
			// Same pattern as ErrorCode, but the text is kept as it is, with no parsing.
			if (j_inst != null && j_inst.getClass().equals(SoapPrimitive.class)) {
				SoapPrimitive j_soapPrimitive = (SoapPrimitive) j_inst;
				if (j_soapPrimitive.toString() != null) { 
					this.ErrorDescription = j_soapPrimitive.toString();
				}
			} else if(j_inst != null && j_inst instanceof String){
				this.ErrorDescription = (String) j_inst;
			}
		}

	}
}
