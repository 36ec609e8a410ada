/*
 * Carries one string, sTransactionReference, for a token data request in ksoap2's indexed property
 * form. getPropertyInfo describes index 0 as a string property and getProperty returns its value,
 * so these two methods and the count of 1 must stay in step. loadFromSoap reads the same field
 * back from a parsed SoapObject by passing each child element to loadProperty, which matches on
 * the element name.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTokenDataRequest extends AttributeContainer implements KvmSerializable
{
    
    public String sTransactionReference;
    
    public GetTokenDataRequest(){
    }
    
    public Object getOriginalXmlSource(){
        return __source;}
    
    private transient Object __source;
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0){
            // A null reference becomes SoapPrimitive.NullSkip so the element is left out when
            // written. Any other index returns null.
            return sTransactionReference == null ? SoapPrimitive.NullSkip : sTransactionReference;
        }
        return null;}

    @Override
    public int getPropertyCount() {
        return 1;}

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if(index == 0){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        }
    @Override
    public void setProperty( int propertyIndex, Object value){
        }
    /**
     * Null input returns without change. A non-AttributeContainer argument throws
     * ClassCastException, and a non-SoapObject container is kept as the source but sets nothing.
     */
    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope){
        if (paramObj == null)
            return;
        AttributeContainer inObj = (AttributeContainer)paramObj;
        __source = inObj;
        if(inObj instanceof SoapObject){
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            for (int i0=0;i0< size;i0++)
                {
                PropertyInfo info = soapObject.getPropertyInfo(i0);
                loadProperty(info, soapObject, __envelope);}
            }
        }
    protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
        {
        Object obj = info.getValue();
        if(info.name.equals("sTransactionReference")) {
            if(obj!= null){
                // The primitive's text is taken without parsing or trimming. A String value is
                // taken as is, and other types are ignored.
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sTransactionReference = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sTransactionReference =(String) obj;}
                }
            // True tells the caller the name was recognised even if the value was null and the
            // field kept its earlier content.
            return true;}
        return false;
        }
    }
