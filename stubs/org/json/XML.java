/*
 * Stand-in for org.json.XML (the Maven artifact org.json:json, which would also bring a second copy of the
 * org.json classes that Android itself provides). Only the member the program calls: toString, which
 * writes a JSON value as XML elements, one element per key, arrays as repeated elements.
 */
package org.json;

import java.util.Iterator;

public class XML {

    public static String toString(Object value) throws JSONException {
        return toString(value, null);
    }

    public static String toString(Object value, String tagName) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (tagName != null) sb.append('<').append(tagName).append('>');
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                // Every key, including one named content, becomes its own element here, whereas
                // org.json.XML writes the value of a content key as bare text inside the parent
                // element.
                String key = keys.next();
                Object child = object.opt(key);
                if (child instanceof JSONArray) {
                    JSONArray array = (JSONArray) child;
                    for (int i = 0; i < array.length(); i++) {
                        sb.append(toString(array.opt(i), key));
                    }
                } else {
                    sb.append(toString(child, key));
                }
            }
            if (tagName != null) sb.append("</").append(tagName).append('>');
            return sb.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                sb.append(toString(array.opt(i), tagName == null ? "array" : tagName));
            }
            return sb.toString();
        }
        // A Java null passed with no tag name comes out as an empty quoted string here, where
        // org.json.XML writes the word null in quotes.
        String text = value == null || value == JSONObject.NULL ? "" : escape(value.toString());
        if (tagName == null) return "\"" + text + "\"";
        if (text.isEmpty()) return "<" + tagName + "/>";
        return "<" + tagName + ">" + text + "</" + tagName + ">";
    }

    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
