/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.serialization.KvmSerializable, a class the envelope writes and reads by index.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
