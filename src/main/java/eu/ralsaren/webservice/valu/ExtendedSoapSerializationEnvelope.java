/*
 * Maps XML data-contract types to Java classes for a ksoap2 envelope with MTOM support, and uses
 * that mapping in both directions. Incoming SoapObjects become typed objects: a "namespace^^name"
 * key is looked up in classNames, and createObject fills a new instance through its loadFromSoap
 * method or a two-argument constructor. Outgoing objects go through writeProperty, which looks the
 * class up in the same map in reverse to write an xsi:type attribute. The kdom helpers turn fault
 * and header elements into SoapObjects by writing them to text and parsing them back. The maps are
 * static and filled once when the class loads, so all envelopes share them.
 */
package eu.ralsaren.webservice.valu;

import eu.ralsaren.webservice.tswallet.StornoPaymentRequest;
import eu.ralsaren.webservice.tswallet.StornoPaymentResponse;

import com.obrinia.exksoap2.mtom.MtomData;
import com.obrinia.exksoap2.mtom.MtomEnvelope;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import org.kxml2.kdom.Element;
import org.kxml2.io.KXmlParser;

/*
 * This class extends class for serialize/deserialize MTOM data
 */

public class ExtendedSoapSerializationEnvelope extends MtomEnvelope {

	/**
	 * Read only by getAny; while it is false, getAny returns property values unchanged.
	 */
	public boolean createClassesForAny = false;
	
	static HashMap<String, Class> classNames = new HashMap<String, Class>();
	/**
	 * Optional remapping of an element key to a type key, consulted by getAny before classNames,
	 * in the same "namespace^^name" format.
	 */
	static HashMap<String, String> elementNames = new HashMap<String, String>();
	
	static {

		// Keys are "namespace^^typeName" of the XML types mapped to the generated classes
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^wsMessageContext", wsMessageContext.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalRequest", RegistrationTerminalRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalResponse", RegistrationTerminalResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^SSLCertificate", SSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentRequest", StartPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^Item", Item.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentResponse", StartPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^AuthorizePaymentRequest", AuthorizePaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^AuthorizePaymentResponse", AuthorizePaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ConfirmPaymentRequest", ConfirmPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ConfirmPaymentResponse", ConfirmPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentRequest", StornoPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentResponse", StornoPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusRequest", GetPaymentStatusRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusResponse", GetPaymentStatusResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataRequest", GetTokenDataRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataResponse", GetTokenDataResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTransactionsDataRequest", GetTransactionsDataRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTransactionsDataResponse", GetTransactionsDataResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^mTransactionData", mTransactionData.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTerminalProfileRequest", GetTerminalProfileRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTerminalProfileResponse", GetTerminalProfileResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^ArrayOfSSLCertificate", ArrayOfSSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ArrayOfItem", ArrayOfItem.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ArrayOfmTransactionData", ArrayOfmTransactionData.class);
	}
	
	public ExtendedSoapSerializationEnvelope() {
		// 110 is ksoap2's SOAP 1.1 version number; writeProperty compares version with 120 to
		// choose the name of the nil attribute.
		this(110);
	}

	/*
	 * Try to create class described in second param by using data in first param (SoapObject)
	 * Including overload for the class to deserialize its structure
	 */
	private java.lang.Object createObject(java.lang.Object o, Class c) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Needs a public no-argument constructor and a public loadFromSoap(Object,
		// ExtendedSoapSerializationEnvelope). An exception thrown inside loadFromSoap arrives
		// wrapped in InvocationTargetException.
		// The Moneta classes read the SOAP object in a constructor of the same two arguments.
		if (!java.util.Arrays.stream(c.getMethods()).anyMatch(x -> x.getName().equals("loadFromSoap")))
			return c.getConstructor(java.lang.Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(o, this);
		java.lang.Object instance = c.newInstance();
		// The method is looked up again with these exact parameter types, so a loadFromSoap
		// overload with other parameters passes the name check above and then fails here with
		// NoSuchMethodException.
		Method m = instance.getClass().getMethod("loadFromSoap", new Class[] { java.lang.Object.class, ExtendedSoapSerializationEnvelope.class });
		m.invoke(instance, new java.lang.Object[]{o, this });
		return instance;
	}
	/*
	 * Get proper SOAP type name
	 */
	public static java.lang.Object getXSDType(Object o) {
		// Returns a String for the listed wrapper types and for mapped classes (the full
		// "namespace^^name" key), but the Class object itself for an unmapped type, so callers
		// must check which one they got.
		if (o == null)
			return null;
		Class objTyp = o.getClass();
		if (objTyp.equals(String.class))
			return "string";
		if (objTyp.equals(int.class) || objTyp.equals(Integer.class))
			return "int";
		if (objTyp.equals(float.class) || objTyp.equals(Float.class))
			return "float";
		if (objTyp.equals(double.class) || objTyp.equals(Double.class))
			return "double";
		if (objTyp.equals(BigDecimal.class))
			return "decimal";
		if (objTyp.equals(short.class) || objTyp.equals(Short.class))
			return "short";
		if (objTyp.equals(long.class) || objTyp.equals(Long.class))
			return "long";
		if (objTyp.equals(boolean.class) || objTyp.equals(Boolean.class))
			return "boolean";

		// Reverse lookup in classNames by class; for example, Item.class yields its
		// "namespace^^Item" key.
		String name = Helper.getKeyByValue(classNames, objTyp);
		if (name == null)
			return objTyp;
		return name;
	}
	
    /*
	 * Convert SOAP fault exception to an object
     */
	
    public SoapObject GetExceptionDetail(Element fault, String ns, String name) {
    	// indexOf gives -1 when fault has no child with this namespace and name, and the result
    	// then stays null.
    	int cnt = fault.indexOf(ns, name, 0);
    	SoapObject r = null;
    	if (cnt > -1) {
    		Element res = fault.getElement(cnt);
    		r = GetSoapObject(res);
    	}
    	return r;
    }
    
	/**
	 * Callers get either a SoapPrimitive or a SoapObject, or null when parsing fails, and must
	 * test which one it is.
	 */
	public java.lang.Object GetHeader(Element header) {
		java.lang.Object r = null;
		int cnt = header.getChildCount();
		
		// A header whose first child is present and which holds no child elements becomes a
		// SoapPrimitive around that child. Otherwise it is parsed as a structure, which may yield null.
		if (cnt > 0 && header.getChild(0) != null && !hasChildElement(header)) {
			r = new SoapPrimitive(header.getNamespace(), header.getName(), header.getChild(0));
		} else {
			return GetSoapObject(header);
		}
		return r;
		
	}

	/**
	 * Text children are not Element instances, so an element holding only text returns false.
	 */
	private static boolean hasChildElement(Element element) {
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getChild(i) instanceof Element)
				return true;
		}
		return false;
	}

	public SoapObject GetSoapObject(Element obj) {
		
		SoapObject returnObj = null;
		
		try {
			// Serialize the element to XML text and parse it back as a SoapObject
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			obj.write(serializer);
			serializer.flush();
			
			KXmlParser parser = new KXmlParser();
			// Namespace processing must be on so that the parser reports each element's namespace
			// URI for the SoapObject properties.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

			parser.setInput(new StringReader(writer.toString()));
			// Moves to the root start tag; readSerializable then reads its children into
			// returnObj.
			parser.nextTag();
		    
			returnObj = new SoapObject(obj.getNamespace(), obj.getName());
			readSerializable(parser, returnObj);
		
		} catch (Exception e) {
			// Any failure in writing or parsing is printed and becomes a null result.
			e.printStackTrace();
            returnObj = null;
		}
		return returnObj;
	}
	
	/*
	 * Try to create class specified in second param by using SoapObject instance (deserialize)
	 */
	public java.lang.Object get(java.lang.Object obj, Class expectedClass, boolean supressUserTypes) {
		if (obj == null)
			return null;
		java.lang.Object instance = null;
		try {
			// With supressUserTypes, the reference lookup and the classNames mapping are skipped
			// and expectedClass is built directly.
			if (supressUserTypes) {
				instance = createObject(obj, expectedClass);
			} else {
				instance = getReference(obj);
				if (instance != null)
					return instance;

				if (obj instanceof SoapObject) {
					if (expectedClass == SoapObject.class)
						return obj;

					// For example, a SoapObject with namespace N and name "Item" gives the key
					// "N^^Item". When that key is found, the mapped class replaces expectedClass;
					// otherwise expectedClass is kept.
					String key = String.format("%s^^%s", ((SoapObject)obj).getNamespace(), ((SoapObject)obj).getName());
					if (classNames.containsKey(key)) {
						Class type = classNames.get(key);
						expectedClass = type;
					}
				}
				instance = createObject(obj, expectedClass);
			}
		} catch (Exception e) {
			// Any failure, including a class with neither loadFromSoap nor a suitable constructor,
			// yields null instead of an exception.
			e.printStackTrace();
			instance = null;
		}
		return instance;
	}

	/*
	 * Try to find instance class and use it for deserializing of data
	 */
	public PropertyInfo getAny(PropertyInfo i) {
		if (i == null)
			return null;
		try {
			// The PropertyInfo is changed in place and the same object is returned; if creation
			// fails, its value stays the original SoapObject.
			if (createClassesForAny && i.getValue() instanceof SoapObject) {
				String n = String.format("%s^^%s", i.getNamespace(), i.getName());
				Class t = null;
				if (elementNames.containsKey(n))
					n = elementNames.get(n);
				if (classNames.containsKey(n))
					t = classNames.get(n);
				if (t != null)
					i.setValue(createObject(i.getValue(), t));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
    
	/*
	 * Load data from any variable and try to find its instance typeName
	 */
	public java.lang.Object getSpecificType(java.lang.Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof SoapObject) {
			SoapObject bso = (SoapObject)obj;
			String key = bso.getNamespace() + "^^" + bso.getName();
			if (classNames.containsKey(key)) {
				Class type = classNames.get(key);
				try {
					// On failure, execution falls through and returns the SoapObject itself, as it
					// does for unmapped keys and non-SoapObject values.
					return createObject(bso, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
	
    private static final String TYPE_LABEL = "type";
    protected static final int QNAME_NAMESPACE = 0;
	
	@Override
	protected void writeProperty(XmlSerializer writer, java.lang.Object obj, PropertyInfo type) throws IOException {
        // Both null and NullNilElement become an element marked nil; versions from 120 up use the
        // attribute name "nil", lower versions "null".
        if (obj == null || obj == SoapPrimitive.NullNilElement)
        {
            writer.attribute(xsi, version >= 120 ? "nil" : "null", "true");
            return;
        }
        
        if (writeReferenceObject(writer, obj))
        	return;

        Object[] qName = getInfo(null, obj);
        // Multi-reference properties, values whose getInfo entry at index 2 is set, and MTOM data
        // are written by the superclass instead.
        if (type.multiRef || qName[2] != null || obj instanceof MtomData)
        {
        	super.writeProperty(writer, obj, type);
        }
		else
		{
			boolean writeType = false;
			if (implicitTypes)
			{
				// With implicit types, the type attribute is written only when the runtime class
				// differs from the declared type, the value is not a Vector and the declared type
				// is not String. For example, an Integer declared as INTEGER_CLASS gets no
				// attribute.
				if (obj.getClass() != type.type
					&& !(obj instanceof Vector)
					&& type.type != String.class)
					writeType = true;
			}
			else
			{
				writeType = true;
			}

			if (writeType)
			{
				String accommodatedClassName = Helper.getKeyByValue(classNames, obj.getClass());

				if (accommodatedClassName != null)
				{
					// The key "N^^Item" splits into N, whose prefix is declared if needed, and
					// "Item", giving xsi:type="p:Item".
					String childNamespace = accommodatedClassName.split("\\^\\^")[QNAME_NAMESPACE];
					String childPrefix = writer.getPrefix(childNamespace, true);
					writer.attribute(xsi, TYPE_LABEL,
						childPrefix + ":" + accommodatedClassName.split("\\^\\^")[1]);
				}
				else if (type.type instanceof String)
				{
					// A declared type written as "ns^^Name" uses the prefix of ns; a plain name
					// such as "int" stays under the XSD prefix.
					String prefix = writer.getPrefix(xsd, true);
					String n = (String)type.type;
					String[] parts = n.split("\\^\\^");
					if (parts.length == 2) {
						prefix = writer.getPrefix(parts[0], true);
						n = parts[1];
					}
					writer.attribute(xsi, TYPE_LABEL, prefix + ":" + n);
				}
				else 
				{
					// Last resort: the class's simple name under the prefix of type.namespace.
					String prefix = writer.getPrefix(type.namespace, true);
					writer.attribute(xsi, TYPE_LABEL, prefix + ":" + obj.getClass().getSimpleName());
				}
			}

			// The getInfo entry at index 3 is passed on to writeElement.
			writeElement(writer, obj, type, qName[3]);
		}		

}
	
	public ExtendedSoapSerializationEnvelope(int version) {
		super(version);
		// With implicitTypes set, writeProperty omits xsi:type when the value's class matches the
		// declared type.
		implicitTypes = true;
		setAddAdornments(false);
		mtomMode = 2;
		new MarshalGuid().register(this);
	    // MarshalFloat is ksoap2's marshal for float, double and BigDecimal values.
	    new MarshalFloat().register(this);
	}
}
