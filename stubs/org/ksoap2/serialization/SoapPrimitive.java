/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.SoapPrimitive, a simple-typed element read from XML (its text).
 */
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {
    private static final long serialVersionUID = 1L;

    /** Property value that is left out of the written XML entirely. */
    public static final Object NullSkip = new Object();
    /** Property value written as an empty element marked xsi:nil. */
    public static final Object NullNilElement = new Object();

    protected String namespace;
    protected String name;
    protected Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SoapPrimitive)) {
            return false;
        }
        SoapPrimitive p = (SoapPrimitive) o;
        boolean varsEqual = eq(name, p.name) && eq(namespace, p.namespace) && eq(value, p.value);
        return varsEqual && attributes.equals(p.attributes);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) ^ (namespace == null ? 0 : namespace.hashCode());
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
