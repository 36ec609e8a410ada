/*
 * Holds one company record exchanged with a SOAP service and maps it to and from the indexed
 * property form that ksoap2 uses. getProperty, getPropertyCount and getPropertyInfo list the same
 * twelve fields at indexes 0 to 11, each under a wire name such as acFullName, so those three
 * methods must stay aligned. The SoapObject constructor reads the same wire names back into the
 * fields. toString builds a short label of the name and address.
 */
package app.companyreg;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class CompanyInfo implements KvmSerializable {

	/**
	 * Each field stays null unless the SoapObject constructor finds its property, and unit and
	 * rowNumber are boxed so that an absent value can also be null.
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

	public CompanyInfo() {
	}

	/**
	 * Returns the field at propId in the order that getPropertyInfo names them; any index outside
	 * 0 to 11 gives null.
	 */
	public Object getProperty(int propId) {
		switch(propId) {
			case 0:
				return this.localization;
			case 1:
				return this.unit;
			case 2:
				return this.fullName;
			case 3:
				return this.street;
			case 4:
				return this.houseNo;
			case 5:
				return this.houseNoAdd;
			case 6:
				return this.postCode;
			case 7:
				return this.post;
			case 8:
				return this.regNo;
			case 9:
				return this.vatCode;
			case 10:
				return this.vatCodePrefix;
			case 11:
				return this.rowNumber;
			default:
				return null;
		}
	}

	/**
	 * Must match the number of cases in getProperty and getPropertyInfo, because ksoap2 walks the
	 * indexes from 0 up to this count minus one.
	 */
	public int getPropertyCount() {
		return 12;
	}

	/**
	 * Fills info with the wire name and type for propId and does not use the properties table; an
	 * unknown index leaves info unchanged.
	 */
	public void getPropertyInfo(int propId, Hashtable properties, PropertyInfo info) {
		switch(propId) {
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
				// The capitalization differs from the field name and must match the key that the
				// constructor looks up.
				info.name = "acVATCodePrefix";
				break;
			case 11:
				// Index 11 goes out as a long named "RowNumber", without the ac or an prefix the
				// other names carry.
				info.type = PropertyInfo.LONG_CLASS;
				info.name = "RowNumber";
			default:
				break;
		}

	}

	/**
	 * Gives "" whenever fullName is null, whatever else is set. For example, fullName "Acme",
	 * postCode "1000", post "City" and street null give "Acme\n1000 City". House number, VAT and
	 * registration fields are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (fullName==null) return "";
		sb.append(fullName);
		// The newline is added only when one of the three address parts exists, so a name-only
		// record has no trailing newline; with postCode null and post "City" the second line
		// starts with a space, as " City".
		if (postCode!=null || post!=null || street!=null)
			sb.append("\n");
		if (postCode!=null)
			sb.append(postCode);
		if (post!=null)
			sb.append(" ").append(post);
		if (street!=null)
			sb.append(" ").append(street);
		return sb.toString();
	}

	public void setProperty(int index, Object value) {
	}

	/**
	 * Reads each wire property only if it is present, taking either a SoapPrimitive's text or a
	 * value that is already a String or Number; any other value leaves the field null. A null root
	 * yields a record with every field null.
	 */
	public CompanyInfo(SoapObject root_element) {
		if (root_element == null) {
			return;
		}
		if (root_element.hasProperty( "acLocalization")) {
			Object j = root_element.getProperty("acLocalization");
			// The exact class test means a subclass of SoapPrimitive is not taken as text; it then
			// fails the String test as well and the field stays null.
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.localization = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.localization = (String) j;
			}
		}
		if (root_element.hasProperty( "anUnit")) {
			Object j = root_element.getProperty("anUnit");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				// Integer.valueOf throws NumberFormatException for non-numeric text such as "abc",
				// and that exception leaves the constructor.
				this.unit = Integer.valueOf(((SoapPrimitive) j).toString());
			} else if (j != null && j instanceof Number) {
				this.unit = (Integer) j;
			}
		}
		if (root_element.hasProperty( "acFullName")) {
			Object j = root_element.getProperty("acFullName");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.fullName = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.fullName = (String) j;
			}
		}
		if (root_element.hasProperty( "acStreet")) {
			Object j = root_element.getProperty("acStreet");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.street = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.street = (String) j;
			}
		}
		if (root_element.hasProperty( "acHouseNo")) {
			Object j = root_element.getProperty("acHouseNo");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.houseNo = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.houseNo = (String) j;
			}
		}
		if (root_element.hasProperty( "acHouseNoAdd")) {
			Object j = root_element.getProperty("acHouseNoAdd");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.houseNoAdd = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.houseNoAdd = (String) j;
			}
		}
		if (root_element.hasProperty( "acPostCode")) {
			Object j = root_element.getProperty("acPostCode");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.postCode = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.postCode = (String) j;
			}
		}
		if (root_element.hasProperty( "acPost")) {
			Object j = root_element.getProperty("acPost");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.post = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.post = (String) j;
			}
		}
		if (root_element.hasProperty( "acRegNo")) {
			Object j = root_element.getProperty("acRegNo");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.regNo = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.regNo = (String) j;
			}
		}
		if (root_element.hasProperty( "acVatCode")) {
			Object j = root_element.getProperty("acVatCode");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.vatCode = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.vatCode = (String) j;
			}
		}
		if (root_element.hasProperty( "acVATCodePrefix")) {
			Object j = root_element.getProperty("acVATCodePrefix");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				this.vatCodePrefix = ((SoapPrimitive) j).toString();
			} else if (j != null && j instanceof String) {
				this.vatCodePrefix = (String) j;
			}
		}
		if (root_element.hasProperty( "RowNumber")) {
			Object j = root_element.getProperty("RowNumber");
			if (j != null && j.getClass().equals(SoapPrimitive.class)) {
				// As with anUnit, text that is not a whole number makes Long.valueOf throw out of
				// the constructor.
				this.rowNumber = Long.valueOf(((SoapPrimitive) j).toString());
			} else if (j != null && j instanceof Number) {
				this.rowNumber = (Long) j;
			}
		}

	}

}
