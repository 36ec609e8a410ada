/*
 * Holds the four values of a payment status reply and maps them to and from ksoap2's indexed
 * property model. When writing, the serializer walks indices 0 to 3, taking each element's name,
 * type and namespace from getPropertyInfo and its value from getProperty, so those two methods
 * must keep the same index order. When reading, loadFromSoap walks the child elements of a parsed
 * SoapObject and passes each to loadProperty, which matches it by element name and fills the
 * matching field.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusResponse extends AttributeContainer implements KvmSerializable
{
    
    public Integer iResultCode;
    
    public Integer iTransactionStatus;
    
    public String sCustomerMSISDN;
    
    public String sResultDescription;
    
    public GetPaymentStatusResponse(){
    }
    
    /**
     * Returns the object last given to loadFromSoap. It stays null until a non-null object has
     * been loaded, and a later null argument leaves it unchanged.
     */
    public Object getOriginalXmlSource(){
        return __source;}
    
    private transient Object __source;
    /**
     * A null field yields SoapPrimitive.NullSkip, the ksoap2 marker for a value to leave out, so
     * unset fields are not written. An index outside 0 to 3 returns null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0){
            return iResultCode == null ? SoapPrimitive.NullSkip : iResultCode;
        }
        if (propertyIndex == 1){
            return iTransactionStatus == null ? SoapPrimitive.NullSkip : iTransactionStatus;
        }
        if (propertyIndex == 2){
            return sCustomerMSISDN == null ? SoapPrimitive.NullSkip : sCustomerMSISDN;
        }
        if (propertyIndex == 3){
            return sResultDescription == null ? SoapPrimitive.NullSkip : sResultDescription;
        }
        return null;}

    /**
     * Must equal the number of indices handled by getProperty and getPropertyInfo, or the
     * serializer reads past or stops short of the fields.
     */
    @Override
    public int getPropertyCount() {
        return 4;}

    /**
     * Indices 0 and 1 are typed as integers and 2 and 3 as strings. Any other index leaves info
     * exactly as it was passed in.
     */
    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if(index == 0){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 2){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sCustomerMSISDN";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 3){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        }
    @Override
    public void setProperty( int propertyIndex, Object value){
        }
    /**
     * A null argument returns before __source is touched. An argument that is not an
     * AttributeContainer throws ClassCastException. One that is an AttributeContainer but not a
     * SoapObject is recorded as the source, but no field is set.
     */
    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope){
        if (paramObj == null)
            return;
        AttributeContainer inObj = (AttributeContainer)paramObj;
        __source = inObj;
        if(inObj instanceof SoapObject){
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            // Children are read in document order, so if a name repeats, the last occurrence wins.
            // The boolean from loadProperty is ignored, so unknown elements are skipped without
            // notice.
            for (int i0=0;i0< size;i0++)
                {
                PropertyInfo info = soapObject.getPropertyInfo(i0);
                loadProperty(info, soapObject, __envelope);}
            }
        }
    /**
     * Returns true for any of the four known names, even when the value is null or of another type
     * and no field changes. Returns false for any other name.
     */
    protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
        {
        Object obj = info.getValue();
        if(info.name.equals("iResultCode")) {
            if(obj!= null){
                // The exact-class test sends a subclass of SoapPrimitive to the Integer branch
                // instead. Text "42" becomes 42, while "abc" or " 7" (parseInt does not trim)
                // throws NumberFormatException out of loadFromSoap.
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            iResultCode = Integer.parseInt(primitive.toString());}
                        }
                    }
                else if (obj instanceof Integer){
                    iResultCode =(Integer) obj;}
                }
            return true;}
        if(info.name.equals("iTransactionStatus")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            iTransactionStatus = Integer.parseInt(primitive.toString());}
                        }
                    }
                else if (obj instanceof Integer){
                    iTransactionStatus =(Integer) obj;}
                }
            return true;}
        // String fields take the primitive's text unchanged, with no trimming or parsing.
        if(info.name.equals("sCustomerMSISDN")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sCustomerMSISDN = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sCustomerMSISDN =(String) obj;}
                }
            return true;}
        if(info.name.equals("sResultDescription")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sResultDescription = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sResultDescription =(String) obj;}
                }
            return true;}
        return false;
        }
    }
