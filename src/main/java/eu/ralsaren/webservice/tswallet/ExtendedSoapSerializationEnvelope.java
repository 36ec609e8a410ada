/*
 * Converts between ksoap2 SoapObject trees and the generated service classes. The static
 * classNames table maps a "namespace^^name" key to a class. get, getAny and getSpecificType look
 * up an incoming element's key there and build the class through createObject, which calls its
 * loadFromSoap with this envelope, so nested values come back through get as well. On output,
 * writeProperty passes the object's class to Helper.getKeyByValue over the same table to choose
 * the xsi:type attribute.
 */
package eu.ralsaren.webservice.tswallet;

import com.obrinia.exksoap2.mtom.b_2;
import com.obrinia.exksoap2.serialization.a_2;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.j_2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import xmldom.XmlElement;
import xmlparser.XmlParser;

public class ExtendedSoapSerializationEnvelope extends a_2
{
    protected static final int QNAME_NAMESPACE = 0;
    private static final String TYPE_LABEL = "type";

    /**
     * Keys join the XML namespace and the local type name with ^^. For example, the Mappsy
     * namespace followed by ^^Item selects Item.class. A key must match exactly.
     */
    static HashMap<String, Class> classNames = new HashMap<String, Class>();
	/**
	 * Consulted only by getAny: a hit replaces the element key before the classNames lookup.
	 */
	static HashMap<String, String> elementNames = new HashMap<String, String>();

    static
	{
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^wsMessageContext", wsMessageContext.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalRequest", RegistrationTerminalRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalResponse", RegistrationTerminalResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^SSLCertificate", SSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentRequest", StartPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^Item", Item.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentResponse", StartPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentRequest", StornoPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentResponse", StornoPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusRequest", GetPaymentStatusRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusResponse", GetPaymentStatusResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataRequest", GetTokenDataRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataResponse", GetTokenDataResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^ArrayOfSSLCertificate", ArrayOfSSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ArrayOfItem", ArrayOfItem.class);
	}

	/**
	 * While false, getAny returns any-typed properties untouched; when true, a SoapObject value
	 * with a mapped key is replaced by the built class.
	 */
	public boolean createClassesForAny = false;

    public ExtendedSoapSerializationEnvelope() {
        // The default version 110 is below 120, so writeProperty marks absent values with null
        // rather than nil.
        this(110);
    }

	public ExtendedSoapSerializationEnvelope(int version)
	{
		super(version);

		// Each instance starts with implicit types on, so writeProperty can omit xsi:type where
		// the declared type already fits, and registers MarshalGuid and j_2 with itself.
		implicitTypes = true;
		setAddAdornments(false);
		mtomMode = 2;
		new MarshalGuid().register(this);
		new j_2().register(this);
	}

	/**
	 * clazz needs a public no-argument constructor and a public loadFromSoap(Object,
	 * ExtendedSoapSerializationEnvelope). Otherwise, or if loadFromSoap throws, a reflection
	 * exception reaches the caller.
	 */
	private Object createObject(Object soapObject, Class clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		Object obj = clazz.newInstance();
		Method method = obj.getClass().getMethod("loadFromSoap", Object.class, ExtendedSoapSerializationEnvelope.class);
		method.invoke(obj, soapObject, this);
		return obj;
	}

	/**
	 * Gives a schema name for String, the boxed numeric and boolean types and BigDecimal.
	 * Otherwise it gives the key Helper.getKeyByValue finds for the class, and failing that the
	 * Class itself, so callers get a String or a Class; null gives null.
	 */
	public static Object getXSDType(Object obj)
	{
		if (obj == null)
			return null;

		Class clazz = obj.getClass();

		if (clazz.equals(String.class))
			return "string";
		if (clazz.equals(int.class) || clazz.equals(Integer.class))
			return "int";
		if (clazz.equals(float.class) || clazz.equals(Float.class))
			return "float";
		if (clazz.equals(double.class) || clazz.equals(Double.class))
			return "double";
		if (clazz.equals(BigDecimal.class))
			return "decimal";
		if (clazz.equals(short.class) || clazz.equals(Short.class))
			return "short";
		if (clazz.equals(long.class) || clazz.equals(Long.class))
			return "long";
		if (clazz.equals(boolean.class) || clazz.equals(Boolean.class))
			return "boolean";

		String name = Helper.getKeyByValue(classNames, clazz);
		if (name != null)
			return name;

		return clazz;
	}

	/**
	 * Parses the child matching name and namespace with GetSoapObject; returns null when indexOf
	 * gives -1 or parsing fails.
	 */
	public SoapObject GetExceptionDetail(XmlElement response, String name, String namesapce)
	{
		int index = response.indexOf(name, namesapce, QNAME_NAMESPACE);
		if (index > -1)
		{
			return GetSoapObject(response.getElement(index));
		}
		return null;
	}

    public Object GetHeader(XmlElement response)
	{
		// An element whose first child is present and which holds no child elements is wrapped as
		// a SoapPrimitive. Anything else is parsed as a structured object.
		if (response.getChildCount() > 0 && response.getChild(0) != null && !hasChildElement(response))
		{
			SoapPrimitive obj = new SoapPrimitive(response.getNamespace(), response.getName(), response.getChild(0));
			return obj;
		}
		return GetSoapObject(response);
	}

	private static boolean hasChildElement(XmlElement element)
	{
		for (int i = 0; i < element.getChildCount(); i++)
		{
			if (element.getChild(i) instanceof XmlElement)
				return true;
		}
		return false;
	}

	/**
	 * Round-trips the element through text: it is serialized, then reparsed with namespace
	 * processing on, and the root's namespace and name become the new SoapObject's. Any failure
	 * prints the stack trace and yields null.
	 */
	public SoapObject GetSoapObject(XmlElement response)
	{
		try
		{
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			response.write(serializer);
			serializer.flush();
			XmlPullParser parser = new XmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(writer.toString()));
			parser.nextTag();
			SoapObject obj = new SoapObject(response.getNamespace(), response.getName());
			readSerializable(parser, obj);
			return obj;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolution order: forceNew builds clazz directly. Otherwise an object getReference already
	 * holds wins, and a SoapObject requested as SoapObject.class is returned raw. Last, a mapped
	 * key overrides clazz, so a caller passing Item.class gets whatever class the element's key
	 * names. Errors print and give null.
	 */
	public Object get(Object soapObject, Class clazz, boolean forceNew)
	{
		if (soapObject == null)
			return null;

		try
		{
			if (forceNew)
			{
				return createObject(soapObject, clazz);
			}

			Object obj = getReference(soapObject);
			if (obj != null)
				return obj;

			if (soapObject instanceof SoapObject)
			{
				if (clazz == SoapObject.class)
					return soapObject;

				String name = String.format("%s^^%s", ((SoapObject) soapObject).getNamespace(), ((SoapObject) soapObject).getName());
				if (classNames.containsKey(name))
					clazz = classNames.get(name);
			}

			return createObject(soapObject, clazz);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

    /**
     * Always returns the same PropertyInfo. Its value is swapped for a built object only when
     * createClassesForAny is set, the value is a SoapObject and the key resolves to a class; a
     * failure prints and leaves the value unchanged.
     */
    public PropertyInfo getAny(PropertyInfo propertyInfo)
    {
        if (propertyInfo == null)
            return null;

        try
        {
            if (createClassesForAny && (propertyInfo.getValue() instanceof SoapObject))
            {
                Class clazz = null;
                String name = String.format("%s^^%s", propertyInfo.getNamespace(), propertyInfo.getName());
                if (elementNames.containsKey(name))
                    name = elementNames.get(name);

                if (classNames.containsKey(name))
                    clazz = classNames.get(name);

                if (clazz != null)
                {
                    propertyInfo.setValue(createObject(propertyInfo.getValue(), clazz));
                }
            }
		}
		catch (Exception ex)
		{
	        ex.printStackTrace();
	    }

        return propertyInfo;
    }

	/**
	 * Returns a built object for a mapped SoapObject; otherwise, including when building fails, it
	 * returns the argument itself, so callers must check the result's type.
	 */
	public Object getSpecificType(Object soapObject)
	{
		if (soapObject == null)
			return null;

		if(soapObject instanceof SoapObject)
		{
			SoapObject soap = (SoapObject)soapObject;
			String name = soap.getNamespace() + "^^" + soap.getName();
			if(classNames.containsKey(name))
			{
				Class clazz = classNames.get(name);
				try
				{
					return createObject(soap, clazz);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return soapObject;
	}

	@Override
    protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException
    {
        // With version 120 or higher the attribute is xsi:nil, below that xsi:null; no content
        // follows.
        if (obj == null || obj == SoapPrimitive.NullNilElement)
        {
            writer.attribute(xsi, version >= 120 ? "nil" : "null", "true");
            return;
        }

        if (writeReferenceObject(writer, obj))
			return;

        Object[] qName = getInfo(null, obj);
        // Here the values are written whose type is not multiRef, whose getInfo entry at index 2
        // is null and which are not b_2; everything else goes to the superclass.
        if (!type.multiRef && qName[2] == null && !(obj instanceof b_2))
        {
            // with implicit types the type attribute is left out for matching classes, vectors and strings
            if (!implicitTypes || (obj.getClass() != type.type && !(obj instanceof Vector) && type.type != String.class))
            {
                // The type attribute comes from, in order: the classNames key for the object's
                // class, split into namespace and local name; then a String declared type;
                // otherwise the declared namespace with the class's simple name.
                String name = Helper.getKeyByValue(classNames, obj.getClass());
                if(name != null)
                {
                    String[] classNameNamespace = name.split("\\^\\^");
                    String prefix = writer.getPrefix(classNameNamespace[0], true);
                    writer.attribute(xsi, "type", prefix + ":" + classNameNamespace[1]);
                }
                else if(type.type instanceof String)
	            {
		            String prefix = writer.getPrefix(xsd, true);
		            String value = (String)type.type;
		            String[] classNameNamespace = value.split("\\^\\^");

		            // A declared type without ^^, such as "int", keeps the xsd prefix. "ns^^Foo"
		            // splits in two and uses the prefix bound to ns with Foo.
		            if(classNameNamespace.length == 2)
		            {
			            prefix = writer.getPrefix(classNameNamespace[0], true);
		            	value = classNameNamespace[1];
		            }
		            writer.attribute(xsi, "type", prefix + ":" + value);
	            }
	            else
                {
                    String prefix = writer.getPrefix(type.namespace, true);
                    writer.attribute(xsi, "type", prefix + ":" + obj.getClass().getSimpleName());
                }
            }

            writeElement(writer, obj, type, qName[3]);
        }
        else
        {
            super.writeProperty(writer, obj, type);
        }
    }
}
