/*
 * Holds one company row from the search reply, built from a SoapObject whose child elements are
 * named acLocalization, anUnit, acFullName and so on. The constructor copies each element that is
 * present into a field, accepting either a SoapPrimitive, converted from its text, or an already
 * typed value. The KvmSerializable methods expose the same twelve fields to ksoap2 by index, with
 * getPropertyInfo giving each index its element name and type, so getProperty, getPropertyCount
 * and getPropertyInfo must stay in the same order. toString produces a two-line label for display.
 */
package app.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class CompanyRecord implements KvmSerializable {

    /**
     * Every field stays null when its element is absent from the reply.
     */
    public String localization;
    public Integer unit;
    public String fullName;
    public String street;
    public String houseNo;
    public String houseNoAdd;
    public String postCode;
    public String post;
    public String regNo;
    public String vatCode;
    public String vatCodePrefix;
    public Long rowNumber;

    /**
     * Leaves every field null; the SoapObject constructor is the one that fills them.
     */
    public CompanyRecord(){}

    @Override
    public Object getProperty(int index) {
        // Index order here must match getPropertyInfo: index 0 is acLocalization and index 11 is
        // RowNumber. Any other index yields null.
        switch(index){
            case 0:
                return localization;
            case 1:
                return unit;
            case 2:
                return fullName;
            case 3:
                return street;
            case 4:
                return houseNo;
            case 5:
                return houseNoAdd;
            case 6:
                return postCode;
            case 7:
                return post;
            case 8:
                return regNo;
            case 9:
                return vatCode;
            case 10:
                return vatCodePrefix;
            case 11:
                return rowNumber;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases handled by getProperty and getPropertyInfo, currently
        // indexes 0 to 11.
        return 12;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Names are the XML element names, the same ones the SoapObject constructor looks up, and
        // types tell ksoap2 how to serialize each value.
        switch(index){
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
     * Does nothing, so ksoap2 cannot fill a record through this interface; records get their
     * values only from the SoapObject constructor.
     */
    @Override
    public void setProperty(int index, Object value) {
    }
    
    @Override
    public String toString() {
        // With fullName "Acme", postCode "1000", post "Town" and street null the result is
        // "Acme\n1000 Town". Without a full name it returns "" even when the other fields are set.
        StringBuilder builder = new StringBuilder();
        if (fullName == null)
            return "";
        builder.append(fullName);
        // The line break is added only when at least one address part follows, so a record with
        // just a name prints a single line.
        if (postCode != null || post != null || street != null)
            builder.append("\n");
        if (postCode != null)
            builder.append(postCode);
        if (post != null)
            builder.append(" " + post);
        if (street != null)
            builder.append(" " + street);
        return builder.toString();
    }
    
    /**
     * Null input yields a record with every field null, the same as the no-argument constructor.
     */
    public CompanyRecord(SoapObject soapObject){
        if (soapObject == null)
            return;
        // Each block follows the same rule: the element must exist and be non-null, then a
        // SoapPrimitive is converted from its text, while a plain value of the expected type is
        // taken directly.
        if (soapObject.hasProperty("acLocalization")){
            Object property =soapObject.getProperty("acLocalization");
            // The check matches the exact SoapPrimitive class and not subclasses, which are
            // handled by the second branch only if they are Strings.
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                localization= primitive.toString();
            }
            else if (property != null && property instanceof String){
                localization = (String) property;
            }}
        if (soapObject.hasProperty("anUnit")){
            Object property =soapObject.getProperty("anUnit");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                // Text that is not a valid int, such as an empty element, throws
                // NumberFormatException out of this constructor and up through CompanyRecordList
                // into fetch's catch block.
                unit= Integer.valueOf(primitive.toString());
            }
            else if (property != null && property instanceof Number){
                unit = (Integer) property;
            }}
        if (soapObject.hasProperty("acFullName")){
            Object property =soapObject.getProperty("acFullName");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                fullName= primitive.toString();
            }
            else if (property != null && property instanceof String){
                fullName = (String) property;
            }}
        if (soapObject.hasProperty("acStreet")){
            Object property =soapObject.getProperty("acStreet");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                street= primitive.toString();
            }
            else if (property != null && property instanceof String){
                street = (String) property;
            }}
        if (soapObject.hasProperty("acHouseNo")){
            Object property =soapObject.getProperty("acHouseNo");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                houseNo= primitive.toString();
            }
            else if (property != null && property instanceof String){
                houseNo = (String) property;
            }}
        if (soapObject.hasProperty("acHouseNoAdd")){
            Object property =soapObject.getProperty("acHouseNoAdd");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                houseNoAdd= primitive.toString();
            }
            else if (property != null && property instanceof String){
                houseNoAdd = (String) property;
            }}
        if (soapObject.hasProperty("acPostCode")){
            Object property =soapObject.getProperty("acPostCode");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                postCode= primitive.toString();
            }
            else if (property != null && property instanceof String){
                postCode = (String) property;
            }}
        if (soapObject.hasProperty("acPost")){
            Object property =soapObject.getProperty("acPost");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                post= primitive.toString();
            }
            else if (property != null && property instanceof String){
                post = (String) property;
            }}
        if (soapObject.hasProperty("acRegNo")){
            Object property =soapObject.getProperty("acRegNo");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                regNo= primitive.toString();
            }
            else if (property != null && property instanceof String){
                regNo = (String) property;
            }}
        if (soapObject.hasProperty("acVatCode")){
            Object property =soapObject.getProperty("acVatCode");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                vatCode= primitive.toString();
            }
            else if (property != null && property instanceof String){
                vatCode = (String) property;
            }}
        if (soapObject.hasProperty("acVATCodePrefix")){
            Object property =soapObject.getProperty("acVATCodePrefix");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                vatCodePrefix= primitive.toString();
            }
            else if (property != null && property instanceof String){
                vatCodePrefix = (String) property;
            }}
        // RowNumber is read as a long, unlike anUnit, matching the LONG_CLASS type given in
        // getPropertyInfo.
        if (soapObject.hasProperty("RowNumber")){
            Object property =soapObject.getProperty("RowNumber");
            if (property != null && property.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive primitive =(SoapPrimitive) property;
                rowNumber= Long.valueOf(primitive.toString());
            }
            else if (property != null && property instanceof Number){
                rowNumber = (Long) property;
            }}
    }


}
