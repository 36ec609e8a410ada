/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.SoapObject, a complex element (namespace, name, ordered properties,
 * attributes) built for a request or read from a response.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

public class SoapObject extends AttributeContainer implements KvmSerializable {
    private static final long serialVersionUID = 1L;

    protected String namespace;
    protected String name;
    /** PropertyInfo entries (or nested SoapObjects added with addSoapObject). */
    protected Vector properties = new Vector();
    /** Values of href references resolved before their property was added (index -> value). */
    transient java.util.Hashtable pendingValues = new java.util.Hashtable();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public Object getProperty(int index) {
        Object prop = properties.elementAt(index);
        if (prop instanceof PropertyInfo) {
            return ((PropertyInfo) prop).getValue();
        }
        return prop;
    }

    public String getPropertyAsString(int index) {
        PropertyInfo info = getPropertyInfo(index);
        return info.getValue() == null ? null : info.getValue().toString();
    }

    public Object getProperty(String name) {
        Integer index = propertyIndex(name);
        if (index == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getProperty(index.intValue());
    }

    public Object getProperty(String namespace, String name) {
        Integer index = propertyIndex(namespace, name);
        if (index == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getProperty(index.intValue());
    }

    public String getPropertyAsString(String name) {
        Object v = getProperty(name);
        return v == null ? null : v.toString();
    }

    public boolean hasProperty(String name) {
        return propertyIndex(name) != null;
    }

    public boolean hasProperty(String namespace, String name) {
        return propertyIndex(namespace, name) != null;
    }

    public Object getPropertySafely(String name) {
        Integer index = propertyIndex(name);
        return index == null ? null : getProperty(index.intValue());
    }

    public String getPropertySafelyAsString(String name) {
        Integer index = propertyIndex(name);
        if (index == null) {
            return "";
        }
        Object v = getProperty(index.intValue());
        return v == null ? "" : v.toString();
    }

    public Object getPropertySafely(String name, Object defaultThing) {
        Integer index = propertyIndex(name);
        return index == null ? defaultThing : getProperty(index.intValue());
    }

    private Integer propertyIndex(String name) {
        return propertyIndex(null, name);
    }

    // namespace null matches any namespace
    private Integer propertyIndex(String namespace, String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < properties.size(); i++) {
            PropertyInfo info = getPropertyInfo(i);
            if (name.equals(info.getName()) && (namespace == null || namespace.equals(info.getNamespace()))) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        getPropertyInfo(index, info);
    }

    public void getPropertyInfo(int index, PropertyInfo info) {
        PropertyInfo p = getPropertyInfo(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.flags = p.flags;
        info.type = p.type;
        info.elementType = p.elementType;
        info.multiRef = p.multiRef;
        info.value = p.getValue();
    }

    /** The PropertyInfo at index (a nested SoapObject added bare gets a PropertyInfo made for it). */
    public PropertyInfo getPropertyInfo(int index) {
        Object element = properties.elementAt(index);
        if (element instanceof PropertyInfo) {
            return (PropertyInfo) element;
        }
        SoapObject obj = (SoapObject) element;
        PropertyInfo p = new PropertyInfo();
        p.name = obj.getName();
        p.namespace = obj.getNamespace();
        p.type = SoapObject.class;
        p.value = obj;
        return p;
    }

    public SoapObject newInstance() {
        SoapObject o = new SoapObject(namespace, name);
        for (int i = 0; i < properties.size(); i++) {
            Object prop = properties.elementAt(i);
            if (prop instanceof PropertyInfo) {
                PropertyInfo src = (PropertyInfo) prop;
                PropertyInfo p = new PropertyInfo();
                p.name = src.name;
                p.namespace = src.namespace;
                p.type = src.type;
                p.flags = src.flags;
                p.elementType = src.elementType;
                p.multiRef = src.multiRef;
                p.value = src.getValue() instanceof SoapObject ? ((SoapObject) src.getValue()).newInstance() : src.getValue();
                o.addProperty(p);
            } else {
                o.addSoapObject(((SoapObject) prop).newInstance());
            }
        }
        for (int i = 0; i < getAttributeCount(); i++) {
            AttributeInfo a = new AttributeInfo();
            getAttributeInfo(i, a);
            o.addAttribute(a);
        }
        return o;
    }

    @Override
    public void setProperty(int index, Object value) {
        Object prop = properties.elementAt(index);
        if (prop instanceof PropertyInfo) {
            ((PropertyInfo) prop).setValue(value);
        }
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.name = name;
        propertyInfo.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public SoapObject addProperty(String namespace, String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.name = name;
        propertyInfo.namespace = namespace;
        propertyInfo.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public SoapObject addPropertyIfValue(String name, Object value) {
        return value != null ? addProperty(name, value) : this;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo, Object value) {
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        // ksoap2's addProperty only appends. This stub first takes any value that the envelope's
        // resolveReference stored for this index before the property existed, and that value
        // replaces the one propertyInfo carries.
        Object pending = pendingValues.remove(Integer.valueOf(properties.size()));
        if (pending != null) {
            propertyInfo.setValue(pending);
        }
        properties.addElement(propertyInfo);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        properties.addElement(soapObject);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SoapObject)) {
            return false;
        }
        SoapObject other = (SoapObject) obj;
        if (!eq(name, other.name) || !eq(namespace, other.namespace)) {
            return false;
        }
        int n = properties.size();
        if (n != other.properties.size()) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            PropertyInfo a = getPropertyInfo(i);
            PropertyInfo b = other.getPropertyInfo(i);
            if (!eq(a.name, b.name) || !eq(a.getValue(), b.getValue())) {
                return false;
            }
        }
        // ksoap2 compares attributes by name and value, in any order. Here Vector.equals compares
        // the AttributeInfo entries with the equals they inherit from Object, since PropertyInfo
        // does not override it. So two objects with separately built attributes are unequal unless
        // neither has any.
        return attributes.equals(other.attributes);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + properties.size();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(name == null ? "" : name).append("{");
        for (int i = 0; i < getPropertyCount(); i++) {
            PropertyInfo p = getPropertyInfo(i);
            // ksoap2 prints a nested SoapObject that was added bare by its own toString alone;
            // this stub prints it as name=value like the other properties.
            buf.append(p.getName()).append("=").append(p.getValue()).append("; ");
        }
        buf.append("}");
        return buf.toString();
    }
}
