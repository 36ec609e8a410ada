/*
 * Holds a request id, a sender id and a sender password for ksoap2. It writes them to SOAP through
 * the KvmSerializable index methods and reads them back from a response in loadFromSoap. Indices
 * 0, 1 and 2 map to lRequestId, sSenderId and sSenderPass in both getProperty and getPropertyInfo,
 * so a new field must take the same index in each and raise getPropertyCount. On reading,
 * loadFromSoap hands each property of the incoming SoapObject to loadProperty. loadProperty
 * matches the property by name and accepts either a SoapPrimitive or a value of the field's own
 * type.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class wsMessageContext extends AttributeContainer implements KvmSerializable	
{
    /**
     * Set by loadFromSoap to the object it read from; transient keeps it out of Java
     * serialisation.
     */
    private transient Object source;

    public Object getOriginalXmlSource() { return this.source; }
    
	public Long lRequestId;

	public String sSenderId;

	public String sSenderPass;


	public Object getProperty(int index)
	{
		if(index == 0)
		{
			// A null field is returned as SoapPrimitive.NullSkip rather than null, and an index
			// outside 0 to 2 gives null.
			return lRequestId != null ? (Object)lRequestId : (Object)SoapPrimitive.NullSkip;
		}
		if(index == 1)
		{
			return sSenderId != null ? (Object)sSenderId : (Object)SoapPrimitive.NullSkip;
		}
		if(index == 2)
		{
			return sSenderPass != null ? (Object)sSenderPass : (Object)SoapPrimitive.NullSkip;
		}
		return null;
	}

	public int getPropertyCount()
	{
		return 3;
	}

	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
	{
		// Each index sets type, name and the shared data contract namespace; any other index
		// leaves info unchanged.
		if(index == 0)
		{
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "lRequestId";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";

		}
		if(index == 1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sSenderId";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";

		}
		if(index == 2)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sSenderPass";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";

		}
	}
	public void setProperty(int index, Object value)
	{
	}

	public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope)
	{

		if (paramObj == null) return;
	
		// The cast throws ClassCastException for anything that isn't an AttributeContainer, and
		// for a non-SoapObject such as a primitive only source is kept.
		AttributeContainer inObj = (AttributeContainer) paramObj;
	
		this.source = inObj;
	
		if (inObj instanceof SoapObject)
		{
		    SoapObject soap = (SoapObject)inObj;
		    int size = soap.getPropertyCount();
		    for (int i0=0;i0< size;i0++)
		    {
		        PropertyInfo info = soap.getPropertyInfo(i0);
		        loadProperty(info, soap, __envelope);
			}
        }
	}

	protected boolean loadProperty(PropertyInfo info, SoapObject soap, ExtendedSoapSerializationEnvelope __envelope)
	{

		Object obj = info.getValue();
				
		// Returns true once the name matches, even when the value was null or of another type and
		// the field kept its old value; false means the name is none of the three.
		if (info.name.equals("lRequestId"))
		{
			
			if (obj!=null) {
				// The exact class is compared, so a subclass of SoapPrimitive falls through to the
				// Long check; Long.valueOf throws NumberFormatException for non-numeric text.
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString()!=null)
						this.lRequestId = Long.valueOf(j.toString());
				}
				else if (obj instanceof Long){
					this.lRequestId = (Long)obj;
				}
			}
			return true;
		}
			
		if (info.name.equals("sSenderId"))
		{
			
			if (obj!=null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString()!=null)
						this.sSenderId = j.toString();
				}
				else if (obj instanceof String){
					this.sSenderId = (String)obj;
				}
			}
			return true;
		}
			
		if (info.name.equals("sSenderPass"))
		{
			
			if (obj!=null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString()!=null)
						this.sSenderPass = j.toString();
				}
				else if (obj instanceof String){
					this.sSenderPass = (String)obj;
				}
			}
			return true;
		}
		return false;
	}

	
}
