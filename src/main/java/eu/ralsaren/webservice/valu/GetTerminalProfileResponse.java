/*
 * Holds the twelve values of a terminal profile reply and converts them between fields and
 * ksoap2's indexed property model. Four integer fields sit at indices 0 to 3 and eight string
 * fields at 4 to 11. getPropertyInfo and getProperty must agree on that order, and
 * getPropertyCount must match it, because the serializer pairs them index by index. Reading goes
 * the other way: loadFromSoap walks a parsed SoapObject's children and loadProperty routes each
 * one by element name, so the order of incoming elements does not matter.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTerminalProfileResponse extends AttributeContainer implements KvmSerializable
{
    
    /**
     * Integer fields are boxed so that null can mean the element was absent. getProperty turns a
     * null into NullSkip instead of writing a value.
     */
    public Integer iMerchantId;
    
    public Integer iPosId;
    
    public Integer iResultCode;
    
    public Integer iStatus;
    
    /**
     * String fields are stored as received. An element that arrives with a null value leaves the
     * field unchanged rather than clearing it.
     */
    public String sMerchantAddress;
    
    public String sMerchantCity;
    
    public String sMerchantName;
    
    public String sPosAddress;
    
    public String sPosCity;
    
    public String sPosName;
    
    public String sResultDescription;
    
    public String sStatusDescription;
    
    public GetTerminalProfileResponse(){
    }
    
    /**
     * Gives back the tree passed to the last non-null loadFromSoap call, or null if none has been
     * loaded yet.
     */
    public Object getOriginalXmlSource(){
        return __source;}
    
    /**
     * Transient, so Java serialization of this object leaves the parsed tree out.
     */
    private transient Object __source;
    /**
     * Each index returns its field or SoapPrimitive.NullSkip when that field is null. For example,
     * with only iPosId set, index 1 returns its Integer and every other valid index returns
     * NullSkip.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0){
            return iMerchantId == null ? SoapPrimitive.NullSkip : iMerchantId;
        }
        if (propertyIndex == 1){
            return iPosId == null ? SoapPrimitive.NullSkip : iPosId;
        }
        if (propertyIndex == 2){
            return iResultCode == null ? SoapPrimitive.NullSkip : iResultCode;
        }
        if (propertyIndex == 3){
            return iStatus == null ? SoapPrimitive.NullSkip : iStatus;
        }
        if (propertyIndex == 4){
            return sMerchantAddress == null ? SoapPrimitive.NullSkip : sMerchantAddress;
        }
        if (propertyIndex == 5){
            return sMerchantCity == null ? SoapPrimitive.NullSkip : sMerchantCity;
        }
        if (propertyIndex == 6){
            return sMerchantName == null ? SoapPrimitive.NullSkip : sMerchantName;
        }
        if (propertyIndex == 7){
            return sPosAddress == null ? SoapPrimitive.NullSkip : sPosAddress;
        }
        if (propertyIndex == 8){
            return sPosCity == null ? SoapPrimitive.NullSkip : sPosCity;
        }
        if (propertyIndex == 9){
            return sPosName == null ? SoapPrimitive.NullSkip : sPosName;
        }
        if (propertyIndex == 10){
            return sResultDescription == null ? SoapPrimitive.NullSkip : sResultDescription;
        }
        if (propertyIndex == 11){
            return sStatusDescription == null ? SoapPrimitive.NullSkip : sStatusDescription;
        }
        // Indices below 0 or above 11 fall through to here and return null.
        return null;}

    /**
     * Raising this without adding the matching index to both getProperty and getPropertyInfo would
     * make the serializer ask for a property neither method describes.
     */
    @Override
    public int getPropertyCount() {
        return 12;}

    /**
     * Each branch sets type, name and namespace together. An index outside 0 to 11 leaves info
     * untouched, so a caller would see whatever info held before the call.
     */
    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if(index == 0){
            // The name written here must match the name tested in loadProperty, or a value written
            // out would not be read back into this field.
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iMerchantId";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iPosId";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 2){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 3){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iStatus";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        // From index 4 on, every property is typed as a string.
        if(index == 4){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMerchantAddress";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 5){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMerchantCity";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 6){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sMerchantName";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 7){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sPosAddress";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 8){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sPosCity";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 9){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sPosName";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 10){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        if(index == 11){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sStatusDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";}
        }
    @Override
    public void setProperty( int propertyIndex, Object value){
        }
    /**
     * A null argument returns at once. Anything that is not an AttributeContainer throws
     * ClassCastException. A container that is not a SoapObject is kept as the source but fills no
     * field.
     */
    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope){
        if (paramObj == null)
            return;
        AttributeContainer inObj = (AttributeContainer)paramObj;
        __source = inObj;
        if(inObj instanceof SoapObject){
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            // Each child is handed to loadProperty in document order. A repeated element name
            // overwrites the earlier value, and names loadProperty does not know are passed over.
            for (int i0=0;i0< size;i0++)
                {
                PropertyInfo info = soapObject.getPropertyInfo(i0);
                loadProperty(info, soapObject, __envelope);}
            }
        }
    /**
     * Tests the element name against each field in turn and returns at the first match. Returns
     * true for a known name even if nothing was assigned, and false when no name matches.
     */
    protected boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
        {
        Object obj = info.getValue();
        if(info.name.equals("iMerchantId")) {
            if(obj!= null){
                // Only an object whose class is exactly SoapPrimitive takes this path. Its text is
                // parsed with Integer.parseInt, so "1024" becomes 1024, while "x1" or text with
                // spaces throws NumberFormatException and stops the load.
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            iMerchantId = Integer.parseInt(primitive.toString());}
                        }
                    }
                else if (obj instanceof Integer){
                    iMerchantId =(Integer) obj;}
                }
            return true;}
        // Same handling as iMerchantId: parse the primitive's text or take an Integer as is.
        if(info.name.equals("iPosId")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            iPosId = Integer.parseInt(primitive.toString());}
                        }
                    }
                else if (obj instanceof Integer){
                    iPosId =(Integer) obj;}
                }
            return true;}
        if(info.name.equals("iResultCode")) {
            if(obj!= null){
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
        // Last of the integer fields. Each later branch assigns the primitive's text as a string
        // and does not parse it.
        if(info.name.equals("iStatus")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            iStatus = Integer.parseInt(primitive.toString());}
                        }
                    }
                else if (obj instanceof Integer){
                    iStatus =(Integer) obj;}
                }
            return true;}
        // The primitive's toString text is stored directly, so surrounding whitespace in the
        // element is kept.
        if(info.name.equals("sMerchantAddress")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sMerchantAddress = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sMerchantAddress =(String) obj;}
                }
            return true;}
        if(info.name.equals("sMerchantCity")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sMerchantCity = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sMerchantCity =(String) obj;}
                }
            return true;}
        if(info.name.equals("sMerchantName")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sMerchantName = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sMerchantName =(String) obj;}
                }
            return true;}
        if(info.name.equals("sPosAddress")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sPosAddress = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sPosAddress =(String) obj;}
                }
            return true;}
        if(info.name.equals("sPosCity")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sPosCity = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sPosCity =(String) obj;}
                }
            return true;}
        if(info.name.equals("sPosName")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sPosName = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sPosName =(String) obj;}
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
        // Final known name. Reaching the return below means the element matched none of the twelve
        // field names.
        if(info.name.equals("sStatusDescription")) {
            if(obj!= null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    if(primitive != null){
                        if(primitive.toString() != null){
                            sStatusDescription = primitive.toString();}
                        }
                    }
                else if (obj instanceof String){
                    sStatusDescription =(String) obj;}
                }
            return true;}
        return false;
        }
    }
