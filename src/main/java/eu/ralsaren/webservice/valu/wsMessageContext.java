/*
 * Carries three request values (lRequestId, sSenderId and sSenderPass) to and from ksoap2 SOAP
 * messages, following the same scheme as mTransactionData. getPropertyCount, getPropertyInfo and
 * getProperty describe three indexed elements for output, and loadFromSoap passes each incoming
 * child to loadProperty, which matches it by element name. Null fields are sent as
 * SoapPrimitive.NullSkip, so their elements are omitted.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class wsMessageContext extends AttributeContainer implements KvmSerializable {

    /**
     * Holds the object recorded by loadFromSoap. It is transient, so Java serialization leaves it
     * out.
     */
    private transient Object source;

    public Long lRequestId;

    public String sSenderId;

    public String sSenderPass;



    public Object getOriginalXmlSource() {
        return source;
    }

    @Override
    public Object getProperty(int index) {
        // Index 0 is lRequestId, 1 is sSenderId and 2 is sSenderPass, matching getPropertyInfo.
        // Any other index returns null.
        if (index == 0) {
            if (this.lRequestId != null)
                return this.lRequestId;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 1) {
            if (this.sSenderId != null)
                return this.sSenderId;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 2) {
            if (this.sSenderPass != null)
                return this.sSenderPass;
            else
                return SoapPrimitive.NullSkip;
        }

        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must match the three indices handled in getProperty and getPropertyInfo.
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // The namespace used here differs from the one in mTransactionData, so entries copied
        // between the two classes need their namespace checked.
        if (index == 0) {
            info.type = PropertyInfo.LONG_CLASS;
            info.name = "lRequestId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSenderId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSenderPass";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }

    }

    /**
     * Null data returns without change, non-AttributeContainer data throws ClassCastException, and
     * only a SoapObject has its children read, each in turn by name.
     */
    public void loadFromSoap(Object data, ExtendedSoapSerializationEnvelope envelope) {
        if (data == null)
            return;
        AttributeContainer inObj = (AttributeContainer) data;
        source = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject) inObj;
            int cnt = soapObject.getPropertyCount();
            for (int i = 0; i < cnt; i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                loadProperty(info, soapObject, envelope);
            }
        }
    }

    protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {

        Object propertyObj = info.getValue();

        if (info.name.equals("lRequestId")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // Long.valueOf throws NumberFormatException for text that is not a plain
                        // decimal long, and this propagates out of loadFromSoap.
                        this.lRequestId = Long.valueOf(j.toString());
                    }
                } else if (propertyObj instanceof Long) {
                    this.lRequestId = (Long) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sSenderId")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        // The text is stored exactly as received.
                        this.sSenderId = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sSenderId = (String) propertyObj;
                }

            }
            return true;
        }
        if (info.name.equals("sSenderPass")) {
            if (propertyObj != null) {

                if (propertyObj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) propertyObj;
                    if (j.toString() != null) {
                        this.sSenderPass = j.toString();
                    }
                } else if (propertyObj instanceof String) {
                    this.sSenderPass = (String) propertyObj;
                }

            }
            return true;
        }

        // Reached only for an unrecognised element name; loadFromSoap ignores the result.
        return false;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

}
