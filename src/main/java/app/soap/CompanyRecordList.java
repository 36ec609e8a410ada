/*
 * Collects CompanyRecord rows from a NewDataSet node and exposes them to ksoap2 as an indexed
 * list, in the order the rows appear in the reply.
 */
package app.soap;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class CompanyRecordList extends Vector<CompanyRecord> implements KvmSerializable {


    public CompanyRecordList() {
    }

    @Override
    public Object getProperty(int index) {
        return this.get(index);
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Every element reports the same name and the CompanyRecord type, whatever its index.
        info.name = "responsedata";
        info.type = CompanyRecord.class;

    }

    @Override
    public void setProperty(int index, Object value) {
    }

    public CompanyRecordList(SoapObject soapObject) {
        if (soapObject == null)
            return;
        int propertyCount = soapObject.getPropertyCount();
        for (int i = 0; i < propertyCount; i++) {
            Object property = soapObject.getProperty(i);
            // Only children whose class is exactly SoapObject become records; primitive children
            // are skipped, so the list can be shorter than the property count.
            if (property != null && property.getClass().equals(SoapObject.class)) {
                SoapObject child = (SoapObject) soapObject.getProperty(i);
                add(new CompanyRecord(child));
            }
        }
    }


}
