/*
 * Stand-in for the Mirivo fiscal printer SDK com.mirivo.fiscalprinter (vendor SDK, not served by
 * any registry): FiscalResponse, the named fields of one printer reply.
 */
package com.mirivo.fiscalprinter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FiscalResponse {
    private final Map<String, String> fields;

    public FiscalResponse(int capacity) {
        fields = new LinkedHashMap<String, String>(Math.max(capacity, 1));
    }

    public String get(String name) {
        return fields.get(name);
    }

    public void put(String name, String value) {
        fields.put(name, value);
    }

    /** Field names in the order the reply gave them. */
    public java.util.List<String> getKeys() {
        return new java.util.ArrayList<String>(fields.keySet());
    }

    public boolean containsKey(String name) {
        return fields.containsKey(name);
    }

    public int size() {
        return fields.size();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
