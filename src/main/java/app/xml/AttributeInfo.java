/*
 * Bundles an XML attribute node with its local name and a required flag, and reads its value once
 * at construction, or null when no attribute is given.
 */
package app.xml;

import org.w3c.dom.Attr;

/**
 * Describes an XML attribute and its value.
 * 
 */
public class AttributeInfo {
  public final Attr attribute;
  public final String localName;
  public final String value;
  public final boolean required;
  
  public AttributeInfo(Attr attribute, String localName, boolean required) {
    this.attribute = attribute;
    this.localName = localName;
    this.required = required;
    this.value = attribute != null ? attribute.getValue() : null;
  }
}
