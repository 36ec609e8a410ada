/*
 * Holds a list of CompanyInfo records as a ksoap2 serializable vector. The constructor turns each
 * nested SoapObject child into a CompanyInfo, and the property methods expose the elements by
 * position.
 */
package app.companyreg;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CompanyList extends Vector<CompanyInfo> implements KvmSerializable {
	
	public CompanyList() {
	}
	
	public Object getProperty(int index) {
		return get(index);
	}

	public int getPropertyCount() {
		return size();
	}
	
	/**
	 * Every index reports the same name, "responsedata", and the type CompanyInfo.
	 */
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = "responsedata"; 
		info.type = CompanyInfo.class;
	}
	
	public void setProperty(int index, Object value) {
	}
	
	public CompanyList(SoapObject root_elements) {
		if (root_elements == null) {
			return;
		}
		Object j;
		int size = root_elements.getPropertyCount();
		for (int i = 0; i < size; i++) {
			j = root_elements.getProperty(i);
			// Children that are not exactly SoapObject, such as primitives, are skipped, so the
			// list can be shorter than the child count.
			if (j != null && j.getClass().equals(SoapObject.class)) {
				j = (Object)root_elements.getProperty(i);
				CompanyInfo inner_response = new CompanyInfo((SoapObject) j);
				add(inner_response);
			}
		}
	}
}
