/*
 * Carries the six request fields of a payment confirmation call for a SOAP service used through
 * ksoap2. Outgoing, the serializer reads six indexes, taking the element name, type and namespace
 * from getPropertyInfo and the value from getProperty; index positions must line up between the
 * two. Incoming, loadFromSoap iterates the child properties of a SoapObject, and loadProperty
 * picks the field by element name. It parses SoapPrimitive text into BigDecimal, Integer or
 * String, or accepts a value already of the field's type.
 */
package eu.ralsaren.webservice.valu;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ConfirmPaymentRequest extends AttributeContainer implements KvmSerializable {

    public BigDecimal dAmount;
    public Integer iCurrency;
    public Integer iTId;
    public Integer iToken;
    public String sMessage;
    public String sTransactionReference;

    /**
     * Records what loadFromSoap last received for getOriginalXmlSource. It is transient, so Java
     * serialization skips it.
     */
    private transient Object _originalSource;

    public Object getOriginalXmlSource() {
        return  _originalSource;
    }

    @Override
    public Object getProperty(int propertyIndex) {
        // The index order is dAmount, iCurrency, iTId, iToken, sMessage, sTransactionReference.
        // Null fields yield NullSkip so the element is not written, and indexes beyond 5 yield
        // null.
        if (propertyIndex == 0) {
            // The amount is sent as its decimal text to match the STRING_CLASS declaration. For
            // example, 100.00 goes out as "100.00".
            return  this.dAmount != null ? this.dAmount.toString() : SoapPrimitive.NullSkip;
        }

        if (propertyIndex == 1)
        {
            return this.iCurrency == null ? SoapPrimitive.NullSkip : this.iCurrency;
        }

        if (propertyIndex == 2)
        {
            return this.iTId == null ? SoapPrimitive.NullSkip : this.iTId;
        }

        if (propertyIndex == 3)
        {
            return this.iToken == null ? SoapPrimitive.NullSkip : this.iToken;
        }
        if (propertyIndex == 4)
        {
            return this.sMessage == null ? SoapPrimitive.NullSkip : this.sMessage;
        }
        if (propertyIndex == 5)
        {
            return this.sTransactionReference == null ? SoapPrimitive.NullSkip : this.sTransactionReference;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // This value must equal the number of indexes covered by getProperty and getPropertyInfo.
        return 6;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
        // Each block sets type, name and namespace on the passed PropertyInfo. An index outside 0
        // to 5 changes nothing.
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (propertyIndex == 1)
        {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (propertyIndex == 2)
        {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

        if (propertyIndex == 3)
        {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iToken";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 4)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMessage";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 5)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int index, Object value) {

    }

    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context)
    {

        // A null source returns at once, leaving fields and the recorded source as they were.
        if (soapObject == null)
            return;

        // The cast fails with ClassCastException for a non-container. A container that is not a
        // SoapObject is recorded but supplies no fields.
        AttributeContainer _member = (AttributeContainer)soapObject;
        this._originalSource = _member;

        if (_member instanceof SoapObject)
        {
            SoapObject _member2 = (SoapObject)(_member);
            int count = _member2.getPropertyCount();
            for (
                    int i = 0; i < count; i++
                    ) {
                PropertyInfo _property = _member2.getPropertyInfo(i);
                // Children are read in order, so duplicates overwrite earlier values. Unknown
                // names are ignored because the result is discarded.
                loadProperty(_property, _member2, context);
            }
        }
    }

    /**
     * Returns true for any of the six known names, whether or not a value was assigned, and false
     * for anything else. objSoap and context are unused.
     */
    protected boolean loadProperty(PropertyInfo _property, SoapObject objSoap, ExtendedSoapSerializationEnvelope context)
    {
        boolean retVal = true;
        // Null values leave the field unchanged, so absent or null elements keep earlier values.
        Object obj = _property.getValue();

        if (_property.name.equals("dAmount"))
        {
            if (obj != null)
            {
                // An exact class test: SoapPrimitive subclasses are not parsed here.
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive =(SoapPrimitive)obj;
                    // The BigDecimal constructor throws NumberFormatException on text that is not
                    // a decimal, and this aborts the rest of the load. For example, "7.5" gives
                    // 7.5.
                    if (primitive.toString() != null)
                        this.dAmount = new BigDecimal(primitive.toString());
                }
                else if (obj instanceof BigDecimal)
                {
                    this.dAmount = (BigDecimal)obj;
                }

            }
        }
        else
        if (_property.name.equals("iCurrency"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive = (SoapPrimitive)obj;
                    // parseInt rejects decimals and values beyond int range. For example, "978"
                    // gives 978, but "978.0" throws NumberFormatException.
                    if (primitive.toString() != null)
                        this.iCurrency = Integer.parseInt(primitive.toString());
                }
                else if (obj instanceof  Integer)
                    this.iCurrency = (Integer)obj;

            }
        }
        else
        if (_property.name.equals("iTId"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive =(SoapPrimitive)obj;
                    if (primitive.toString() != null)
                        this.iTId = Integer.parseInt(primitive.toString());
                }
                else if (obj instanceof Integer)
                {
                    this.iTId = (Integer)obj;
                }

            }
        }
        else
        if (_property.name.equals("iToken"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive =(SoapPrimitive)obj;
                    if (primitive.toString() != null)
                        this.iToken = Integer.parseInt(primitive.toString());
                }
                else if (obj instanceof  Integer)
                    this.iToken = (Integer)obj;

            }
        }
        else
        if (_property.name.equals("sMessage"))
        {
            if (obj != null)
            {
                if (obj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive primitive = (SoapPrimitive)obj;
                    // The message text is stored exactly as received.
                    if (primitive.toString() != null)
                        this.sMessage = primitive.toString();
                }
                else if (obj instanceof  String)
                    this.sMessage = (String)obj;
            }
        }
        else
            if (_property.name.equals("sTransactionReference"))
            {
                if (obj != null)
                {
                    if (obj.getClass().equals(SoapPrimitive.class))
                    {
                        SoapPrimitive primitive =(SoapPrimitive)obj;
                        if (primitive.toString() != null)
                            this.sTransactionReference = primitive.toString();
                    }
                    else
                    if (obj instanceof String)
                    {
                        this.sTransactionReference = (String)obj;
                    }
                }
            }
        else
        {
            // This final else pairs with the sTransactionReference test, so it runs only for a
            // name matching none of the six, and no field changes.
            retVal = false;

        }
        return retVal;
    }
}
