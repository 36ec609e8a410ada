/*
 * Holds the mTransactionData list of a service reply as a Vector that ksoap2 can write and that
 * loadFromSoap can fill from a SoapObject. Writing uses size for the count, the stored entries as
 * values and one fixed element description. Reading converts each AttributeContainer child through
 * the passed envelope and appends it after any existing entries.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfmTransactionData extends Vector<mTransactionData> implements KvmSerializable{
    private transient Object _originalSource;

    public ArrayOfmTransactionData() {
        super();
    }

    public Object getProperty(int index) {

        // Returns the nil marker for a null entry so the element is kept. Vector.get throws for an
        // index outside 0 to size minus 1.
        return this.get(index) != null ? this.get(index) :SoapPrimitive.NullNilElement;
    }

    public int getPropertyCount() {

        return this.size();
    }

    public void getPropertyInfo(int index,Hashtable properties,PropertyInfo info) {

        info.name = "mTransactionData";
        info.type =mTransactionData.class;
        info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
    }

    public Object getSourceObject() { return _originalSource; }

    public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope context)
    {

        if (soapObject == null)
            return;

        this._originalSource = soapObject;

        // The cast throws ClassCastException when the source is not a SoapObject. The source is
        // already stored by then.
        SoapObject mainObject = (SoapObject) soapObject;

        for (int i = 0; i < mainObject.getPropertyCount(); i++)
        {
            Object instance = mainObject.getProperty(i);
            // Only container children are converted. For example, a source with three children
            // where one is a SoapPrimitive yields two entries.
            if ((instance != null) && (instance instanceof AttributeContainer)) {
                this.add((mTransactionData) context.get(((AttributeContainer) mainObject.getProperty(i)), mTransactionData.class, false));
            }
        }
    }

    public void setProperty(int index,Object value) {


    }
}
