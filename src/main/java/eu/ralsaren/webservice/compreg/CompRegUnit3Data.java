/*
 * Holds one company-register record exchanged through ksoap2 and renders it as a short address
 * string. The SoapObject constructor copies each known property that is present. It accepts either
 * a SoapPrimitive, parsed from its text, or an already typed value, and leaves the field null when
 * the property is absent or null. getProperty, getPropertyInfo and getPropertyCount expose the
 * twelve fields under fixed indexes 0 to 11, with their SOAP names and types, so the three must
 * stay in step. toString gives the full name, then a line of post code, post and street.
 */
package eu.ralsaren.webservice.compreg;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class CompRegUnit3Data implements KvmSerializable
{
    public String acLocalization;
    /**
     * Parsed with Integer.valueOf from SOAP text; stays null when the property is missing.
     */
    public Integer anUnit;
    public String acFullName;
    public String acStreet;
    public String acHouseNo;
    public String acHouseNoAdd;
    public String acPostCode;
    public String acPost;
    public String acRegNo;
    public String acVatCode;
    public String acVATCodePrefix;
    /**
     * The only Long field, described as LONG_CLASS at index 11.
     */
    public Long RowNumber;


    /**
     * No-argument constructor that leaves every field null.
     */
    public CompRegUnit3Data()
    {
    }

    public CompRegUnit3Data( SoapObject soapObject )
    {
        // A null argument gives the same all-null instance as the no-argument constructor.
        if ( soapObject == null )
            return;

        if (soapObject.hasProperty("acLocalization"))
        {
            Object obj = soapObject.getProperty("acLocalization");
            // The class must equal SoapPrimitive exactly; any other value that is not a String
            // leaves the field null.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acLocalization = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acLocalization = (String) obj;
            }
        }
        if (soapObject.hasProperty("anUnit"))
        {
            Object obj = soapObject.getProperty("anUnit");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                // Integer.valueOf throws NumberFormatException on non-numeric text such as an
                // empty value, and that exception leaves the constructor.
                anUnit =  Integer.valueOf(j.toString());
            }
            else if (obj!= null && obj instanceof Number){
                // The cast needs the Number to be an Integer; any other Number type throws
                // ClassCastException.
                anUnit = (Integer) obj;
            }
        }
        // The remaining String fields follow the same pattern: SoapPrimitive text or a plain
        // String is taken, and anything else is ignored.
        if (soapObject.hasProperty("acFullName"))
        {
            Object obj = soapObject.getProperty("acFullName");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acFullName = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acFullName = (String) obj;
            }
        }
        if (soapObject.hasProperty("acStreet"))
        {
            Object obj = soapObject.getProperty("acStreet");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acStreet = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acStreet = (String) obj;
            }
        }
        if (soapObject.hasProperty("acHouseNo"))
        {
            Object obj = soapObject.getProperty("acHouseNo");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acHouseNo = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acHouseNo = (String) obj;
            }
        }
        if (soapObject.hasProperty("acHouseNoAdd"))
        {
            Object obj = soapObject.getProperty("acHouseNoAdd");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acHouseNoAdd = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acHouseNoAdd = (String) obj;
            }
        }
        if (soapObject.hasProperty("acPostCode"))
        {
            Object obj = soapObject.getProperty("acPostCode");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acPostCode = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acPostCode = (String) obj;
            }
        }
        if (soapObject.hasProperty("acPost"))
        {
            Object obj = soapObject.getProperty("acPost");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acPost = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acPost = (String) obj;
            }
        }
        if (soapObject.hasProperty("acRegNo"))
        {
            Object obj = soapObject.getProperty("acRegNo");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acRegNo = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acRegNo = (String) obj;
            }
        }
        if (soapObject.hasProperty("acVatCode"))
        {
            Object obj = soapObject.getProperty("acVatCode");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acVatCode = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acVatCode = (String) obj;
            }
        }
        if (soapObject.hasProperty("acVATCodePrefix"))
        {
            Object obj = soapObject.getProperty("acVATCodePrefix");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                acVATCodePrefix = j.toString();
            }
            else if (obj!= null && obj instanceof String){
                acVATCodePrefix = (String) obj;
            }
        }
        if (soapObject.hasProperty("RowNumber"))
        {
            Object obj = soapObject.getProperty("RowNumber");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                // Parsed like anUnit but with Long.valueOf; e.g. the text "42" gives 42L.
                RowNumber = Long.valueOf(j.toString());
            }
            else if (obj!= null && obj instanceof Number){
                // As with anUnit, only a Long passes this cast.
                RowNumber = (Long) obj;
            }
        }
    }

    @Override
    public Object getProperty(int arg0)
    {
        // These indexes fix each field's position, from 0 acLocalization to 11 RowNumber; any
        // other index returns null.
        switch(arg0){
            case 0:
                return acLocalization;
            case 1:
                return anUnit;
            case 2:
                return acFullName;
            case 3:
                return acStreet;
            case 4:
                return acHouseNo;
            case 5:
                return acHouseNoAdd;
            case 6:
                return acPostCode;
            case 7:
                return acPost;
            case 8:
                return acRegNo;
            case 9:
                return acVatCode;
            case 10:
                return acVATCodePrefix;
            case 11:
                return RowNumber;
        }
        return null;
    }

    @Override
    public int getPropertyCount()
    {
        // Must equal the highest index handled by getProperty and getPropertyInfo plus one.
        return 12;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info)
    {
        // Names and types here must follow getProperty's index order; an index outside 0 to 11
        // leaves info unchanged.
        switch(propertyIndex){
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acLocalization";
                break;
            case 1:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "anUnit";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acFullName";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acStreet";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acHouseNo";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acHouseNoAdd";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acPostCode";
                break;
            case 7:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acPost";
                break;
            case 8:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acRegNo";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acVatCode";
                break;
            case 10:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "acVATCodePrefix";
                break;
            case 11:
                info.type = PropertyInfo.LONG_CLASS;
                info.name = "RowNumber";
                break;
        }
    }

    /**
     * Setting by index changes nothing; values come only from the SoapObject constructor or direct
     * field access.
     */
    @Override
    public void setProperty(int arg0, Object arg1)
    {

    }

    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        // Without a full name the result is empty, whatever the address fields hold.
        if (acFullName!=null)
            sb.append(acFullName);
        else
            return "";
        // The newline is added only when at least one address part follows; e.g. full name "A",
        // post code "1000", post "B" and no street give "A\n1000 B".
        if (acPostCode!=null || acPost!=null || acStreet!=null)
            sb.append("\n");
        if (acPostCode!=null)
            sb.append(acPostCode);
        // Parts are joined by single spaces, so with no post code the second line starts with a
        // space, e.g. " B".
        if (acPost!=null)
            sb.append(" ").append(acPost);
        if (acStreet!=null)
            sb.append(" ").append(acStreet);

        return sb.toString();
    }
}
