/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.AttributeInfo, one XML attribute of a SoapObject/SoapPrimitive.
 */
package org.ksoap2.serialization;

public class AttributeInfo extends PropertyInfo {
    private static final long serialVersionUID = 1L;
}
