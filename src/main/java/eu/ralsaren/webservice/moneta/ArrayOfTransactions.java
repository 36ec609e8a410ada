/*
 * Holds a list of Transactions elements as a ksoap2 serializable array, reporting each entry as
 * one SOAP property with the same name and type. The second constructor builds the list from a
 * parsed SoapObject, converting each child through the envelope; setProperty ignores its input.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfTransactions extends Vector<Transactions> implements
		KvmSerializable {

	public ArrayOfTransactions() {

	}

	@Override
	public Object getProperty(int arg0) {
		// A null entry is returned as SoapPrimitive.NullNilElement instead of null.
		return get(arg0) != null ? get(arg0) : SoapPrimitive.NullNilElement;
	}

	@Override
	public int getPropertyCount() {
		return size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// Every index gets identical metadata, because all entries are Transactions elements.
		info.name = "Transactions";
		info.type = Transactions.class;
		info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";

	}

	@Override
	public void setProperty(int arg0, Object arg1) {
		// nothing -> read-only
	}

	/**
	 * A null obj leaves the list empty; any other obj must be a SoapObject, or the cast throws
	 * ClassCastException.
	 */
	public ArrayOfTransactions(Object obj, ExtendedSoapSerializationEnvelope __envelope) {
		if (obj == null){
			return;
		}
		SoapObject j_realSoapObject = (SoapObject) obj;
		int countIteration = j_realSoapObject.getPropertyCount();
		for (int iIterator = 0; iIterator < countIteration; iIterator++) {
			Object j_soapPrimitive =  j_realSoapObject.getProperty(iIterator);
			// Children that are not AttributeContainer are skipped, so the list can hold fewer
			// entries than countIteration.
			if (j_soapPrimitive != null && j_soapPrimitive instanceof AttributeContainer){

				Transactions j_inst = (Transactions) __envelope
						.get((AttributeContainer)j_realSoapObject.getProperty(iIterator), Transactions.class, false);		
				this.add(j_inst);

			}
		}
	}

}
