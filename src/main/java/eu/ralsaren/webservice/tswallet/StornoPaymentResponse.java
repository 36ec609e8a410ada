/*
 * Models a SOAP response holding an integer result code and a text description, mapped to ksoap2
 * property indexes 0 and 1. loadFromSoap walks each property of an incoming SoapObject and passes
 * it to loadProperty, which fills the matching field by name. getProperty and getPropertyInfo
 * expose the same two fields by index for serialization.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StornoPaymentResponse extends AttributeContainer implements KvmSerializable {
    /**
     * Holds the container passed to the last loadFromSoap call so getOriginalXmlSource can return
     * it; transient keeps it out of Java serialization.
     */
    private transient Object __source;

    public Integer iResultCode;

    public String sResultDescription;

    public Object getOriginalXmlSource() {
        return __source;
    }


    @Override
    public Object getProperty(int arg0) {

        if (arg0 == 0) {
            // An unset field yields the NullSkip marker instead of null.
            return iResultCode != null ? iResultCode : SoapPrimitive.NullSkip;
        }

        if (arg0 == 1) {
            return sResultDescription != null ? sResultDescription
                    : SoapPrimitive.NullSkip;
        }


        // Any index other than 0 or 1 yields null.
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable props, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }


        if (index == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }

    }

    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope version) {
        if (soapObject == null) {
            return;
        }

        // A non-null argument that is not an AttributeContainer throws ClassCastException here; a
        // container that is not a SoapObject is still stored as the source but fills no fields.
        AttributeContainer soap = (AttributeContainer) soapObject;
        __source = soap;

        if (soap instanceof SoapObject) {
            SoapObject so = (SoapObject) soap;
            int propCount = so.getPropertyCount();
            for (int i = 0; i < propCount; i++) {
                PropertyInfo info = so.getPropertyInfo(i);
                this.loadProperty(info, so, version);
            }

        }
    }

    protected boolean loadProperty(PropertyInfo info, SoapObject soap, ExtendedSoapSerializationEnvelope version) {
        Object obj = info.getValue();
        if (info.name.equals("iResultCode")) {
            if (obj != null) {
                // The exact class test means a SoapPrimitive subclass skips this branch and, not
                // being an Integer, is ignored.
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    // parseInt turns text "7" into 7 but throws NumberFormatException on
                    // non-numeric text.
                    if (j.toString() != null)
                        this.iResultCode = Integer.parseInt(j.toString());
                } else if (obj instanceof Integer) {
                    this.iResultCode = (Integer) obj;
                }

            }
            // A matched name reports true even when the value is null and the field stays
            // unchanged; unknown names fall through to false.
            return true;
        }
        if (info.name.equals("sResultDescription")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                        this.sResultDescription = j.toString();
                } else if (obj instanceof String) {
                    this.sResultDescription = (String) obj;
                }

            }
            return true;
        }


        return false;
    }

    /**
     * Does nothing, so fields change only through loadFromSoap or direct assignment.
     */
    public void setProperty(int arg0, Object arg1) {
    }
}
