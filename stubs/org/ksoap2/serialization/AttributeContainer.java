/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.AttributeContainer, the XML attributes of an element.
 */
package org.ksoap2.serialization;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds an element's attributes as AttributeInfo entries in a Vector, in the order they were
 * added. Every lookup by name scans from the start and uses the first match, so duplicate names
 * added with addAttribute stay hidden behind the first. A missing name throws in getAttribute but
 * gives null or "" in the Safely variants, and setAttribute replaces the first match or else
 * appends.
 */
public class AttributeContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Vector attributes = new Vector();

    public void getAttributeInfo(int index, AttributeInfo attributeInfo) {
        AttributeInfo p = (AttributeInfo) attributes.elementAt(index);
        attributeInfo.name = p.name;
        attributeInfo.namespace = p.namespace;
        attributeInfo.flags = p.flags;
        attributeInfo.type = p.type;
        attributeInfo.elementType = p.elementType;
        attributeInfo.value = p.getValue();
    }

    public Object getAttribute(int index) {
        return ((AttributeInfo) attributes.elementAt(index)).getValue();
    }

    public String getAttributeAsString(int index) {
        Object v = getAttribute(index);
        return v == null ? null : v.toString();
    }

    public Object getAttribute(String name) {
        return getAttribute(null, name);
    }

    public Object getAttribute(String namespace, String name) {
        Integer i = attributeIndex(namespace, name);
        if (i == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getAttribute(i.intValue());
    }

    public String getAttributeAsString(String name) {
        Object v = getAttribute(name);
        return v == null ? null : v.toString();
    }

    public boolean hasAttribute(String name) {
        return attributeIndex(null, name) != null;
    }

    public boolean hasAttribute(String namespace, String name) {
        return attributeIndex(namespace, name) != null;
    }

    public Object getAttributeSafely(String name) {
        Integer i = attributeIndex(null, name);
        return i == null ? null : getAttribute(i.intValue());
    }

    public Object getAttributeSafelyAsString(String name) {
        Integer i = attributeIndex(null, name);
        if (i == null) {
            return "";
        }
        Object v = getAttribute(i.intValue());
        return v == null ? "" : v.toString();
    }

    // namespace null matches any namespace
    private Integer attributeIndex(String namespace, String name) {
        for (int i = 0; i < attributes.size(); i++) {
            AttributeInfo a = (AttributeInfo) attributes.elementAt(i);
            if (name.equals(a.getName()) && (namespace == null || namespace.equals(a.getNamespace()))) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public void addAttribute(String name, Object value) {
        addAttribute(null, name, value);
    }

    public void addAttribute(String namespace, String name, Object value) {
        AttributeInfo attributeInfo = new AttributeInfo();
        attributeInfo.name = name;
        attributeInfo.namespace = namespace;
        attributeInfo.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        attributeInfo.setValue(value);
        addAttribute(attributeInfo);
    }

    public void addAttribute(AttributeInfo attributeInfo) {
        attributes.addElement(attributeInfo);
    }

    public void addAttributeIfValue(String name, Object value) {
        if (value != null) {
            addAttribute(name, value);
        }
    }

    public void setAttribute(AttributeInfo attributeInfo) {
        Integer i = attributeIndex(attributeInfo.namespace, attributeInfo.name);
        if (i == null) {
            attributes.addElement(attributeInfo);
        } else {
            attributes.setElementAt(attributeInfo, i.intValue());
        }
    }
}
