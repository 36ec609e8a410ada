/*
 * Represents one line item (amount, tax amount, tax class, count, id and name) and converts it to
 * and from ksoap2 SOAP objects. On the way out, ksoap2 iterates indexes 0 to 5, with
 * getPropertyInfo supplying name, type and namespace and getProperty supplying the value. The
 * index order in both methods must match, and getPropertyCount must return six. The three decimal
 * fields are declared STRING_CLASS and written with BigDecimal.toString, so their digits and scale
 * go into the message as text. On the way in, loadFromSoap records the raw source and loadProperty
 * matches child elements by name, parsing text into the typed fields.
 */
package eu.ralsaren.webservice.valu;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * A single item with amount, tax and count
 */
public class Item extends AttributeContainer implements KvmSerializable {

	/**
	 * Raw object last given to loadFromSoap. It is transient and stays null until a non-null
	 * response arrives.
	 */
	private transient Object originalSource;
	public Object getOriginalXmlSource() { return originalSource; }
	@Override
	public Object getProperty(int arg0) {
		if (arg0 == 0)
        {
            // BigDecimal.toString keeps scale, so 12.50 is sent as "12.50". It switches to
            // exponent notation for some values, e.g. new BigDecimal("1E+3") is sent as "1E+3".
            return this.dAmount != null ? this.dAmount.toString() : SoapPrimitive.NullSkip;
        }
        if (arg0 == 1)
        {
            return this.dTaxAmount != null ? this.dTaxAmount.toString() : SoapPrimitive.NullSkip;
        }
        if (arg0 == 2)
        {
            return this.dTaxClass != null ? this.dTaxClass.toString() : SoapPrimitive.NullSkip;
        }
        if (arg0 == 3)
        {
            // Integer and String fields are returned as objects, with NullSkip standing in for
            // null so the element is omitted.
            return this.iCount == null ? SoapPrimitive.NullSkip : this.iCount;
        }
        if (arg0 == 4)
        {
            return this.iId == null ? SoapPrimitive.NullSkip : this.iId;
        }
        if (arg0 == 5)
        {
            return this.sName == null ? SoapPrimitive.NullSkip : this.sName;
        }
        // Any index outside 0 to 5 returns null.
        return null;
	}

	@Override
	public int getPropertyCount() {        
        return 6;
	}

	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {
		// Any index outside 0 to 5 leaves arg2 untouched, and arg1 is not read.
		if (arg0 == 0)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "dAmount";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 1)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "dTaxAmount";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 2)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "dTaxClass";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 3)
        {
            arg2.type = PropertyInfo.INTEGER_CLASS;
            arg2.name = "iCount";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 4)
        {
            arg2.type = PropertyInfo.INTEGER_CLASS;
            arg2.name = "iId";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0 == 5)
        {
            arg2.type = PropertyInfo.STRING_CLASS;
            arg2.name = "sName";
            arg2.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
	}
	
    public void loadFromSoap(Object response, ExtendedSoapSerializationEnvelope __envelope)
    {
        // A null response leaves all six fields as they were.
        if (response == null)
        {
            return;
        }
        // A non-AttributeContainer response throws ClassCastException. A container that is not a
        // SoapObject sets only originalSource.
        AttributeContainer inObj = (AttributeContainer)response;
        originalSource = inObj;
        if (inObj instanceof SoapObject)
        {
            SoapObject soapObject = (SoapObject)inObj;
            int cnt = soapObject.getPropertyCount();
            for (int i = 0; i < cnt; i++)
            {
                PropertyInfo property = soapObject.getPropertyInfo(i);
                // The returned flag is dropped, so elements with unknown names are silently
                // ignored.
                loadProperty(property, soapObject, __envelope);
            }
        }
    }
    
    protected boolean loadProperty(PropertyInfo property, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
    {
        Object obj = property.getValue();
        // For each known name, a null value, null primitive text or an unexpected value type
        // leaves the field as it was, but the method still returns true.
        if (property.name.equals("dAmount"))
        {
            if (obj != null)
            {
                // The exact class test means a SoapPrimitive subclass is not parsed here and falls
                // through to the instanceof check.
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        // new BigDecimal throws NumberFormatException on text that is not a
                        // decimal number. "7.00" parses with scale 2 and keeps both trailing
                        // zeros.
                        this.dAmount = new BigDecimal(j.toString());
                    }
                }
                else if (obj instanceof BigDecimal)
                {
                    dAmount = (BigDecimal) obj;
                }
            }
            return true;
        }
        if (property.name.equals("dTaxAmount"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        this.dTaxAmount = new BigDecimal(j.toString());
                    }
                }
                else if (obj instanceof BigDecimal)
                {
                    dTaxAmount = (BigDecimal) obj;
                }
            }
            return true;
        }
        if (property.name.equals("dTaxClass"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        this.dTaxClass = new BigDecimal(j.toString());
                    }
                }
                else if (obj instanceof BigDecimal)
                {
                    dTaxClass = (BigDecimal) obj;
                }
            }
            return true;
        }
        if (property.name.equals("iCount"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        // parseInt throws on text outside the int range, e.g. "3000000000", as
                        // well as on non-numeric text.
                        this.iCount = Integer.parseInt(j.toString());
                    }
                }
                else if (obj instanceof Integer)
                {
                    iCount = (Integer) obj;
                }
            }
            return true;
        }
        if (property.name.equals("iId"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        this.iId = Integer.parseInt(j.toString());
                    }
                }
                else if (obj instanceof Integer)
                {
                    iId = (Integer) obj;
                }
            }
            return true;
        }
        if (property.name.equals("sName"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                    {
                        // The name is stored as given, with no trimming.
                        this.sName = j.toString();
                    }
                }
                else if (obj instanceof String)
                {
                    sName = (String) obj;
                }
            }
            return true;
        }
        // Unknown names return false, though loadFromSoap ignores the result.
        return false;
    }
    
    public BigDecimal   dAmount;
    public BigDecimal   dTaxAmount;
    public BigDecimal   dTaxClass;
    public Integer  iCount;
    public Integer  iId;
    public String  sName;

    /**
     * Incoming values are ignored; the fields change only through loadFromSoap or direct
     * assignment.
     */
    @Override
    public void setProperty(int arg0, Object arg1) {}
}
