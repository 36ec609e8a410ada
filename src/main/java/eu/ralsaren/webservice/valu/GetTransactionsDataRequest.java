/*
 * Maps a terminal's transaction query between Java fields and a ksoap2 SOAP object, in both
 * directions. For outgoing messages ksoap2 walks indexes 0 to 3: getPropertyInfo supplies each
 * element's name, type and namespace, and getProperty supplies its value. Those two methods and
 * getPropertyCount must stay in step. For incoming messages loadFromSoap keeps the raw source and
 * hands each child property to loadProperty, which matches it by name. The four public fields are
 * the only state that both directions share.
 */
package eu.ralsaren.webservice.valu;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * SOAP request for transaction data of a terminal within a date range
 */
public class GetTransactionsDataRequest extends AttributeContainer implements KvmSerializable 
{
	/**
	 * Raw object last passed to loadFromSoap. It is transient, so Java serialization leaves it
	 * out, and it stays null until a non-null response has been loaded.
	 */
	private transient Object originalSource;
	public Object getOriginalXmlSource() { return originalSource; }

	@Override
	public Object getProperty(int arg0) {
		if (arg0 == 0)
        {
            // A null field yields SoapPrimitive.NullSkip, so the element is left out of the
            // message. A date is sent as text from Helper's formatter, which matches the
            // STRING_CLASS type declared for indexes 0 and 1.
            return this.dtDateFrom != null ? Helper.getDateTimeFormat().format(this.dtDateFrom) : SoapPrimitive.NullSkip;
        }
        if (arg0 == 1)
        {
            return this.dtDateUntil != null ? Helper.getDateTimeFormat().format(this.dtDateUntil) : SoapPrimitive.NullSkip;
        }
        if (arg0 == 2)
        {
            return this.iTId == null ? SoapPrimitive.NullSkip : this.iTId;
        }
        if (arg0 == 3)
        {
            return this.lLastTransactionId == null ? SoapPrimitive.NullSkip : this.lLastTransactionId;
        }
        // Any index outside 0 to 3 returns null.
        return null;
	}

	@Override
	public int getPropertyCount() {        
        return 4;
	}

	@Override
	public void getPropertyInfo(int arg0, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo arg2) {
		// Any index outside 0 to 3 leaves arg2 unchanged, and the arg1 table is never read.
		if (arg0 == 0)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "dtDateFrom";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 1)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "dtDateUntil";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 2)
        {
            arg2.type = PropertyInfo.INTEGER_CLASS;
            arg2.name = "iTId";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 3)
        {
            arg2.type = PropertyInfo.LONG_CLASS;
            arg2.name = "lLastTransactionId";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
	}
	
    public void loadFromSoap(Object response, ExtendedSoapSerializationEnvelope __envelope)
    {
        // A null response leaves every field as it was.
        if (response == null)
        {
            return;
        }
        
        // Input that is not an AttributeContainer fails this cast with ClassCastException. An
        // AttributeContainer that is not a SoapObject only sets originalSource.
        AttributeContainer inObj = (AttributeContainer)response;
        this.originalSource = inObj;
        
        if (inObj instanceof SoapObject)
        {
            SoapObject soapObject = (SoapObject)inObj;
            int cnt = soapObject.getPropertyCount();
            for (int i = 0; i < cnt; i++)
            {
                PropertyInfo property = soapObject.getPropertyInfo(i);
                // The boolean from loadProperty is ignored, so unknown element names are skipped
                // silently.
                this.loadProperty(property, soapObject, __envelope);
            }
        }
    }
    
    // Copies one SOAP property into the matching field; false if the name is unknown
    protected boolean loadProperty(PropertyInfo property, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
    {
        Object obj = property.getValue();
        // For each known name, any of these leaves the field unchanged but still returns true: a
        // null value, a SoapPrimitive whose text is null, or a value of some other type. The exact
        // class check sends a SoapPrimitive subclass to the instanceof branch instead.
        if (property.name.equals("dtDateFrom"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                    	this.dtDateFrom = Helper.ConvertFromWebService(j.toString());
                    }
                }
                else if (obj instanceof Date)
                {
                	this.dtDateFrom = (Date) obj;
                }
            }
            return true;
        }
        else if (property.name.equals("dtDateUntil"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                    	this.dtDateUntil = Helper.ConvertFromWebService(j.toString());
                    }
                }
                else if (obj instanceof Date)
                {
                	this.dtDateUntil = (Date) obj;
                }
            }
            return true;
        }
        else if (property.name.equals("iTId"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                    	// Integer.parseInt throws NumberFormatException on text such as "12a" or
                    	// an empty string; "42" gives 42.
                    	this.iTId = Integer.parseInt(j.toString());
                    }
                }
                else if (obj instanceof Integer)
                {
                	this.iTId = (Integer) obj;
                }
            }
            return true;
        }
        else if (property.name.equals("lLastTransactionId"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                    	// Long.valueOf likewise throws on non-numeric text. "9000000000" parses
                    	// here, although it would overflow an int.
                    	this.lLastTransactionId = Long.valueOf(j.toString());
                    }
                }
                else if (obj instanceof Long)
                {
                	this.lLastTransactionId = (Long) obj;
                }
            }
            return true;
        }
        return false;
    }
	
    public Date  dtDateFrom;
    public Date  dtDateUntil;
    public Integer  iTId;
    public Long  lLastTransactionId;

    /**
     * Incoming values are ignored; the fields are filled only by loadFromSoap or by direct
     * assignment.
     */
    @Override
    public void setProperty(int arg0, Object arg1) {}
}
