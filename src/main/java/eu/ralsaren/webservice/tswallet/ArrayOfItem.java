/*
 * Holds a list of Item values for SOAP exchange. For output, the envelope reads it through the
 * KvmSerializable methods, which expose each element as one property named Item in the Mappsy
 * namespace. For input, loadFromSoap turns each child of a parsed SoapObject into an element by
 * calling the envelope's get.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfItem extends Vector<Item> implements KvmSerializable {
	private transient Object __source;

	public ArrayOfItem(){};

	@Override
    public Object getProperty(int modelIndex) {
        {
            // A null element is returned as SoapPrimitive.NullNilElement, which the envelope's
            // writeProperty writes as an xsi null or nil attribute with no content.
            return this.get(modelIndex) != null ? this.get(modelIndex) : SoapPrimitive.NullNilElement;
        }
    }

    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void setProperty(int modelIndex, Object value) {
    }

    @Override
    public void getPropertyInfo(int modelIndex, Hashtable modelProps, PropertyInfo propertyInfo) {
        propertyInfo.name = "Item";
        propertyInfo.type = eu.ralsaren.webservice.tswallet.Item.class;
        propertyInfo.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
    }

	 public Object getSourceObject() {
	    return __source;
	    }

	public void loadFromSoap(Object __obj, ExtendedSoapSerializationEnvelope __envelope) {
		if (__obj == null) return;
		__source = __obj;
		SoapObject __soapObject = (SoapObject)__obj;
		// Entries are appended, so a second call on the same instance adds to those already held;
		// children that are not AttributeContainer instances are skipped.
		for (int i = 0; i < __soapObject.getPropertyCount(); i++) {
			if(__soapObject.getProperty(i) != null && __soapObject.getProperty(i) instanceof AttributeContainer) {
				this.add((eu.ralsaren.webservice.tswallet.Item)__envelope.get((AttributeContainer)__soapObject.getProperty(i), eu.ralsaren.webservice.tswallet.Item.class, false));
			}
		}
    }
}
