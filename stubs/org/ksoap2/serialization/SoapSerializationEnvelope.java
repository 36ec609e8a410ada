/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.SoapSerializationEnvelope. Writes SoapObject/KvmSerializable bodies as
 * XML and reads a response body into SoapObject/SoapPrimitive trees (or mapped classes), SoapFault
 * for a Fault. Only the members the project calls.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    protected static final int QNAME_TYPE = 1;
    protected static final int QNAME_NAMESPACE = 0;
    protected static final int QNAME_MARSHAL = 3;
    protected static final String NULL_LABEL = "null";
    protected static final String NIL_LABEL = "nil";
    private static final String TYPE_LABEL = "type";
    private static final String ITEM_LABEL = "item";
    private static final String ID_LABEL = "id";
    private static final String HREF_LABEL = "href";
    private static final String ROOT_LABEL = "root";

    /** Property infos per class, passed to KvmSerializable.getPropertyInfo. */
    public Hashtable properties = new Hashtable();
    /** Objects read with an id attribute, for href references. */
    protected Hashtable idMap = new Hashtable();
    /** "{ns}name" -> Class or Marshal; Class -> {ns, name, null, marshal}. */
    protected Hashtable qNameToClass = new Hashtable();
    protected Hashtable classToQName = new Hashtable();

    /** When true no xsi:type attributes are written. */
    public boolean implicitTypes;
    /** When true the body element carries a default xmlns and children are unqualified (.NET style). */
    public boolean dotNet;
    /** When true the body element carries id and c:root attributes. */
    protected boolean addAdornments = true;
    /** When true an unknown element while reading a mapped class is skipped instead of failing. */
    public boolean avoidExceptionForUnknownProperty;
    /** When true null properties are left out instead of written as nil elements. */
    public boolean skipNullProperties;
    /** href references read before the element they point to: id -> {owner, index}. */
    private final Hashtable pendingRefs = new Hashtable();
    /** Objects written with an id attribute (multiRef properties), for later href references. */
    private final java.util.IdentityHashMap writtenIds = new java.util.IdentityHashMap();

    public SoapSerializationEnvelope(int version) {
        super(version);
        // ksoap2's constructor also registers its default marshal for xsd string, int, long and
        // boolean, but this stub maps only the encoding Array. So an element with xsi:type xsd:int
        // or xsd:string finds no mapping in readInstance and comes back from readUnknown as a
        // SoapPrimitive holding the text, not as an Integer or String.
        addMapping(enc, "Array", PropertyInfo.VECTOR_CLASS);
    }

    public boolean isAddAdornments() {
        return addAdornments;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setBodyOutEmpty(boolean emptyBody) {
        if (emptyBody) {
            bodyOut = null;
        }
    }

    /** The first property of the body, or a Vector of all when there are more; a Fault is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn == null) {
            return null;
        }
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // ksoap2 casts the body to KvmSerializable here and fails on any other body, such as a
        // SoapPrimitive; this stub returns such a body unchanged.
        if (!(bodyIn instanceof KvmSerializable)) {
            return bodyIn;
        }
        KvmSerializable ks = (KvmSerializable) bodyIn;
        if (ks.getPropertyCount() == 0) {
            return null;
        } else if (ks.getPropertyCount() == 1) {
            return ks.getProperty(0);
        } else {
            Vector ret = new Vector();
            for (int i = 0; i < ks.getPropertyCount(); i++) {
                ret.add(ks.getProperty(i));
            }
            return ret;
        }
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        qNameToClass.put(key(namespace, name), marshal == null ? (Object) clazz : marshal);
        classToQName.put(clazz.getName(), new Object[] {namespace, name, null, marshal});
    }

    public void addMapping(String namespace, String name, Class clazz) {
        addMapping(namespace, name, clazz, null);
    }

    public void addTemplate(SoapObject so) {
        qNameToClass.put(key(so.getNamespace(), so.getName()), so);
    }

    private static String key(String namespace, String name) {
        // ksoap2 keys this table by a SoapPrimitive whose equality tells a null namespace from an
        // empty one. This key writes both as {}, so a mapping added under null also matches "" and
        // a later one under either replaces it.
        return "{" + (namespace == null ? "" : namespace) + "}" + name;
    }

    // ---------------------------------------------------------------- reading

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Fault")) {
            SoapFault fault = new SoapFault(version);
            fault.parse(parser);
            bodyIn = fault;
            parser.nextTag();
            return;
        }
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            String rootAttr = parser.getAttributeValue(enc, ROOT_LABEL);
            Object o = read(parser, null, -1, parser.getNamespace(), parser.getName(), PropertyInfo.OBJECT_TYPE);
            // the first element is the body unless another one is marked root="1"
            if ("1".equals(rootAttr) || bodyIn == null) {
                bodyIn = o;
            }
            parser.nextTag();
        }
    }

    /** The id an href points at ("#id" gives "id"). */
    protected String getIdFromHref(String href) {
        String s = href.trim();
        return s.startsWith("#") ? s.substring(1) : s;
    }

    /**
     * Records obj under id and fills in the properties that referred to id before it was read
     * (a SoapObject's property value, a KvmSerializable property or a Vector element).
     */
    public void resolveReference(String id, Object obj) {
        // ksoap2 raises a double ID error when an id arrives a second time. This stub silently
        // replaces the earlier object in idMap, and it queues forward references in pendingRefs
        // rather than in idMap.
        idMap.put(id, obj);
        Vector refs = (Vector) pendingRefs.remove(id);
        if (refs == null) {
            return;
        }
        for (int i = 0; i < refs.size(); i++) {
            Object[] ref = (Object[]) refs.elementAt(i);
            Object owner = ref[0];
            int index = ((Integer) ref[1]).intValue();
            if (owner instanceof SoapObject) {
                SoapObject so = (SoapObject) owner;
                if (index < so.getPropertyCount()) {
                    so.getPropertyInfo(index).setValue(obj);
                } else {
                    // the property is added by the caller after read returns
                    so.pendingValues.put(Integer.valueOf(index), obj);
                }
            } else if (owner instanceof KvmSerializable) {
                ((KvmSerializable) owner).setProperty(index, obj);
            } else if (owner instanceof Vector) {
                Vector v = (Vector) owner;
                if (index < v.size()) {
                    v.setElementAt(obj, index);
                }
            }
        }
    }

    /** The object an unresolved href element (a SoapObject with an href attribute) points at. */
    public Object getReference(Object obj) {
        if (obj instanceof AttributeContainer) {
            AttributeContainer ac = (AttributeContainer) obj;
            if (ac.hasAttribute("href")) {
                Object href = ac.getAttribute("href");
                return href == null ? null : idMap.get(getIdFromHref(href.toString()));
            }
        }
        return null;
    }

    /**
     * Writes an href to obj when it was already written with an id in this envelope and returns
     * true; otherwise writes nothing and returns false.
     */
    protected boolean writeReferenceObject(XmlSerializer writer, Object obj) throws IOException {
        String id = (String) writtenIds.get(obj);
        if (id == null) {
            return false;
        }
        writer.attribute(null, HREF_LABEL, "#" + id);
        return true;
    }

    /**
     * Reads the attributes and children of the element the parser stands on into so; ends on the
     * element's end tag.
     */
    protected void readSerializable(XmlPullParser parser, SoapObject obj) throws IOException, XmlPullParserException {
        for (int counter = 0; counter < parser.getAttributeCount(); counter++) {
            // ksoap2 adds these attributes by name only and drops their namespace; this stub keeps
            // the namespace, so lookups that name one can match them.
            obj.addAttribute(parser.getAttributeNamespace(counter), parser.getAttributeName(counter),
                    parser.getAttributeValue(counter));
        }
        readSerializable(parser, (KvmSerializable) obj);
    }

    /**
     * Reads the children of the element the parser stands on into obj (by property name for a
     * mapped class, appended for a SoapObject); ends on the element's end tag.
     */
    protected void readSerializable(XmlPullParser parser, KvmSerializable obj) throws IOException, XmlPullParserException {
        int tag;
        while ((tag = parser.nextTag()) != XmlPullParser.END_TAG) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            // In ksoap2 a SoapObject is appended to this way only while implicitTypes is true;
            // otherwise its children are matched by name against existing properties, as for a
            // mapped class. This stub always appends, whatever implicitTypes holds.
            if (obj instanceof SoapObject) {
                SoapObject so = (SoapObject) obj;
                Object value = read(parser, obj, so.getPropertyCount(), ns, name, PropertyInfo.OBJECT_TYPE);
                PropertyInfo info = new PropertyInfo();
                info.name = name;
                info.namespace = ns;
                info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
                info.setValue(value);
                so.addProperty(info);
                continue;
            }
            int count = obj.getPropertyCount();
            boolean found = false;
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < count && !found; i++) {
                info.clear();
                obj.getPropertyInfo(i, properties, info);
                if (name.equals(info.name) && info.namespace == null || name.equals(info.name) && ns.equals(info.namespace)) {
                    found = true;
                    obj.setProperty(i, read(parser, obj, i, null, null, info));
                }
            }
            if (!found) {
                if (avoidExceptionForUnknownProperty) {
                    skipElement(parser);
                } else {
                    throw new RuntimeException("Unknown Property: " + name);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, null);
    }

    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int e = parser.next();
            if (e == XmlPullParser.START_TAG) {
                depth++;
            } else if (e == XmlPullParser.END_TAG) {
                depth--;
            } else if (e == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }

    /**
     * Reads an element of no known type: text becomes a SoapPrimitive, child elements a SoapObject.
     * Ends on the element's end tag.
     */
    protected Object readUnknown(XmlPullParser parser, String typeNamespace, String typeName)
            throws IOException, XmlPullParserException {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        Vector attrs = new Vector();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            AttributeInfo a = new AttributeInfo();
            a.setName(parser.getAttributeName(i));
            a.setValue(parser.getAttributeValue(i));
            a.setNamespace(parser.getAttributeNamespace(i));
            a.setType(parser.getAttributeType(i));
            attrs.addElement(a);
        }
        parser.next();
        String text = null;
        if (parser.getEventType() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.next();
        }
        Object result;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (text != null && text.trim().length() != 0) {
                // ksoap2 reports mixed content with a RuntimeException; this stub throws
                // XmlPullParserException instead.
                throw new XmlPullParserException("mixed content is not supported", parser, null);
            }
            SoapObject so = new SoapObject(typeNamespace != null ? typeNamespace : namespace,
                    typeName != null ? typeName : name);
            for (int i = 0; i < attrs.size(); i++) {
                so.addAttribute((AttributeInfo) attrs.elementAt(i));
            }
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                String childName = parser.getName();
                String childNs = parser.getNamespace();
                Object value = read(parser, so, so.getPropertyCount(), childNs, childName, PropertyInfo.OBJECT_TYPE);
                PropertyInfo info = new PropertyInfo();
                info.name = childName;
                info.namespace = childNs;
                info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
                info.setValue(value);
                so.addProperty(info);
                parser.nextTag();
            }
            result = so;
        } else {
            // An empty element with neither text nor children ends up here as a SoapPrimitive with
            // value ""; ksoap2 makes an empty SoapObject for it instead.
            SoapPrimitive sp = new SoapPrimitive(typeNamespace, typeName, text == null ? "" : text);
            for (int i = 0; i < attrs.size(); i++) {
                sp.addAttribute((AttributeInfo) attrs.elementAt(i));
            }
            result = sp;
        }
        parser.require(XmlPullParser.END_TAG, namespace, name);
        return result;
    }

    /**
     * Reads one element (the parser stands on its start tag, and ends on its end tag): nil, an href
     * reference, a mapped class/marshal by xsi:type or expected type, or an unknown element.
     */
    public Object read(XmlPullParser parser, Object owner, int index, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        String elementName = parser.getName();
        String href = parser.getAttributeValue(null, HREF_LABEL);
        Object obj;
        if (href != null) {
            if (owner == null) {
                throw new RuntimeException("href at root level?!?");
            }
            href = getIdFromHref(href);
            obj = idMap.get(href);
            if (obj == null && owner != null) {
                Vector refs = (Vector) pendingRefs.get(href);
                if (refs == null) {
                    refs = new Vector();
                    pendingRefs.put(href, refs);
                }
                refs.addElement(new Object[] {owner, Integer.valueOf(index)});
            }
            skipElement(parser);
        } else {
            String nullAttr = parser.getAttributeValue(xsi, NIL_LABEL);
            String id = parser.getAttributeValue(null, ID_LABEL);
            if (nullAttr == null) {
                nullAttr = parser.getAttributeValue(xsi, NULL_LABEL);
            }
            if (nullAttr != null && SoapEnvelope.stringToBoolean(nullAttr)) {
                obj = null;
                skipElement(parser);
            } else {
                String type = parser.getAttributeValue(xsi, TYPE_LABEL);
                if (type != null) {
                    int cut = type.indexOf(':');
                    name = type.substring(cut + 1);
                    String prefix = cut == -1 ? "" : type.substring(0, cut);
                    namespace = parser.getNamespace(prefix);
                } else if (name == null && namespace == null) {
                    if (parser.getAttributeValue(enc, "arrayType") != null) {
                        namespace = enc;
                        name = "Array";
                    } else {
                        Object[] names = getInfo(expected.type, null);
                        namespace = (String) names[0];
                        name = (String) names[1];
                    }
                }
                if (type == null) {
                    implicitTypes = true;
                }
                obj = readInstance(parser, namespace, name, expected);
                if (obj == null) {
                    obj = readUnknown(parser, namespace, name);
                }
            }
            if (id != null) {
                resolveReference(id, obj);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, elementName);
        return obj;
    }

    /** A mapped class or marshal for the type, or null when the type is not mapped. */
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        Object obj = qNameToClass.get(key(namespace, name));
        if (obj == null) {
            return null;
        }
        if (obj instanceof Marshal) {
            return ((Marshal) obj).readInstance(parser, namespace, name, expected);
        } else if (obj instanceof SoapObject) {
            obj = ((SoapObject) obj).newInstance();
        } else if (obj == SoapObject.class) {
            obj = new SoapObject(namespace, name);
        } else {
            try {
                obj = ((Class) obj).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        if (obj instanceof SoapObject) {
            readSerializable(parser, (SoapObject) obj);
        } else if (obj instanceof KvmSerializable) {
            readSerializable(parser, (KvmSerializable) obj);
        } else if (obj instanceof Vector) {
            readVector(parser, (Vector) obj, expected.elementType);
        } else {
            throw new RuntimeException("no deserializer for " + obj.getClass());
        }
        return obj;
    }

    protected void readVector(XmlPullParser parser, Vector v, PropertyInfo elementType)
            throws IOException, XmlPullParserException {
        String namespace = null;
        String name = null;
        if (elementType == null) {
            elementType = PropertyInfo.OBJECT_TYPE;
        }
        // ksoap2 reads soapenc:arrayType to fix the item type and array size, and it honours the
        // soapenc offset and position attributes. This stub ignores all three, appends each item
        // in document order and takes the item type only from elementType.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            v.addElement(read(parser, v, v.size(), namespace, name, elementType));
        }
        parser.require(XmlPullParser.END_TAG, null, null);
    }

    /**
     * {namespace, name, multiRef marker, marshal} of a type or instance: mapped classes first, then
     * the xsd simple types.
     */
    public Object[] getInfo(Object type, Object instance) {
        // ksoap2's getInfo returns its default marshal for a SoapPrimitive and falls back to
        // xsd:anyType for any unmapped type. This stub gives a SoapPrimitive no marshal. It also
        // resolves PropertyInfo types, "namespace^^name" strings and common Java classes to xsd
        // names itself.
        if (type == null) {
            if (instance instanceof SoapObject || instance instanceof SoapPrimitive) {
                type = instance;
            } else {
                type = instance.getClass();
            }
        }
        if (type instanceof SoapObject) {
            SoapObject so = (SoapObject) type;
            return new Object[] {so.getNamespace(), so.getName(), null, null};
        }
        if (type instanceof SoapPrimitive) {
            SoapPrimitive sp = (SoapPrimitive) type;
            return new Object[] {sp.getNamespace(), sp.getName(), null, null};
        }
        if (type instanceof Class && type != PropertyInfo.OBJECT_CLASS) {
            Object[] tmp = (Object[]) classToQName.get(((Class) type).getName());
            if (tmp != null) {
                return tmp;
            }
        }
        if (type instanceof PropertyInfo) {
            return getInfo(((PropertyInfo) type).type, instance);
        }
        if (type instanceof String) {
            String s = (String) type;
            int cut = s.indexOf("^^");
            if (cut >= 0) {
                return new Object[] {s.substring(0, cut), s.substring(cut + 2), null, null};
            }
            return new Object[] {xsd, s, null, null};
        }
        return new Object[] {xsd, simpleTypeName(type), null, null};
    }

    private static String simpleTypeName(Object type) {
        if (type == String.class) {
            return "string";
        } else if (type == Integer.class || type == int.class) {
            return "int";
        } else if (type == Long.class || type == long.class) {
            return "long";
        } else if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        } else if (type == Short.class || type == short.class) {
            return "short";
        } else if (type == Double.class || type == double.class) {
            return "double";
        } else if (type == Float.class || type == float.class) {
            return "float";
        } else if (type == java.math.BigDecimal.class) {
            return "decimal";
        } else if (type == byte[].class) {
            return "base64Binary";
        } else if (type == java.util.Date.class) {
            return "dateTime";
        }
        return "anyType";
    }

    // ---------------------------------------------------------------- writing

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        if (encodingStyle != null) {
            writer.attribute(env, "encodingStyle", encodingStyle);
        }
        Object[] qName = getInfo(null, bodyOut);
        String ns = (String) qName[QNAME_NAMESPACE];
        String name = (String) qName[QNAME_TYPE];
        writer.startTag(dotNet ? "" : ns, name);
        if (dotNet && ns != null && ns.length() > 0) {
            writer.attribute(null, "xmlns", ns);
        }
        if (addAdornments) {
            writer.attribute(null, ID_LABEL, qName[2] == null ? ("o" + 0) : (String) qName[2]);
            writer.attribute(enc, ROOT_LABEL, "1");
        }
        writeElement(writer, bodyOut, null, qName[QNAME_MARSHAL]);
        writer.endTag(dotNet ? "" : ns, name);
    }

    /** Writes the content of element (its attributes and children, or a marshal's text). */
    protected void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal) throws IOException {
        if (marshal != null) {
            ((Marshal) marshal).writeInstance(writer, element);
        } else if (element instanceof SoapObject) {
            writeObjectBody(writer, (SoapObject) element);
        } else if (element instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) element);
        } else if (element instanceof Vector) {
            writeVectorBody(writer, (Vector) element, type == null ? null : type.elementType);
        } else if (element instanceof SoapPrimitive) {
            Object v = ((SoapPrimitive) element).getValue();
            if (v != null) {
                writer.text(v.toString());
            }
        } else {
            writer.text(element.toString());
        }
    }

    public void writeObjectBody(XmlSerializer writer, SoapObject obj) throws IOException {
        for (int i = 0; i < obj.getAttributeCount(); i++) {
            AttributeInfo attr = new AttributeInfo();
            obj.getAttributeInfo(i, attr);
            if (attr.getValue() != null) {
                writer.attribute(attr.getNamespace(), attr.getName(), attr.getValue().toString());
            }
        }
        writeObjectBody(writer, (KvmSerializable) obj);
    }

    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
        int cnt = obj.getPropertyCount();
        PropertyInfo propertyInfo = new PropertyInfo();
        for (int i = 0; i < cnt; i++) {
            Object prop = obj.getProperty(i);
            propertyInfo.clear();
            obj.getPropertyInfo(i, properties, propertyInfo);
            if (prop instanceof SoapObject && !(obj instanceof SoapObject) && propertyInfo.name == null) {
                // nested SoapObject without its own property info: written under its own name
                SoapObject nested = (SoapObject) prop;
                Object[] qName = getInfo(null, nested);
                writer.startTag((String) qName[QNAME_NAMESPACE], (String) qName[QNAME_TYPE]);
                writeObjectBody(writer, nested);
                writer.endTag((String) qName[QNAME_NAMESPACE], (String) qName[QNAME_TYPE]);
                continue;
            }
            if ((propertyInfo.flags & PropertyInfo.TRANSIENT) != 0 || prop == SoapPrimitive.NullSkip) {
                continue;
            }
            if (prop == null && skipNullProperties) {
                continue;
            }
            String namespace = dotNet ? "" : propertyInfo.namespace;
            if (propertyInfo.namespace != null && propertyInfo.namespace.length() > 0 && !(obj instanceof SoapObject)) {
                namespace = propertyInfo.namespace;
            }
            if (namespace == null) {
                namespace = "";
            }
            writer.startTag(namespace, propertyInfo.name);
            writeProperty(writer, prop == SoapPrimitive.NullNilElement ? null : prop, propertyInfo);
            writer.endTag(namespace, propertyInfo.name);
        }
    }

    /** Writes the xsi:type/nil attributes and the content of one property's element. */
    protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null || obj == SoapPrimitive.NullNilElement) {
            writer.attribute(xsi, XSI1999.equals(xsi) ? NULL_LABEL : NIL_LABEL, "true");
            return;
        }
        if (writeReferenceObject(writer, obj)) {
            return;
        }
        Object[] qName = getInfo(null, obj);
        if (type != null && type.multiRef) {
            String id = "o" + writtenIds.size();
            writtenIds.put(obj, id);
            writer.attribute(null, ID_LABEL, id);
        }
        // ksoap2 writes xsi:type whenever implicitTypes is off or the value's class differs from
        // the property's declared type; this stub writes it only when implicitTypes is off.
        if (!implicitTypes) {
            String prefix = writer.getPrefix((String) qName[QNAME_NAMESPACE], true);
            writer.attribute(xsi, TYPE_LABEL, prefix + ":" + qName[QNAME_TYPE]);
        }
        writeElement(writer, obj, type, qName[QNAME_MARSHAL]);
    }

    protected void writeVectorBody(XmlSerializer writer, Vector vector, PropertyInfo elementType) throws IOException {
        String itemsTagName = ITEM_LABEL;
        String itemsNamespace = null;
        if (elementType == null) {
            elementType = PropertyInfo.OBJECT_TYPE;
        } else if (elementType.name != null) {
            itemsTagName = elementType.name;
            itemsNamespace = elementType.namespace;
        }
        int cnt = vector.size();
        for (int i = 0; i < cnt; i++) {
            Object item = vector.elementAt(i);
            writer.startTag(itemsNamespace, itemsTagName);
            if (item == null) {
                writer.attribute(xsi, NIL_LABEL, "true");
            } else {
                writeProperty(writer, item, elementType);
            }
            writer.endTag(itemsNamespace, itemsTagName);
        }
    }
}
