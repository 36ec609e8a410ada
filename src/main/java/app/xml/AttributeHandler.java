package app.xml;

import parse.ParseResult;
import registry.ClassRegistry;

import java.util.Map;

/**
 * Base class for handlers of XML attributes.
 * 
 */
public abstract class AttributeHandler {
  /**
   * Options looked up by name; may be null.
   */
  protected Map<String, String> options = null;

  /**
   * Subclasses must override matches and parse, because these base versions always throw.
   */
  public boolean matches(AttributeInfo attribute) {
    throw new UnsupportedOperationException();
  }
  
  public boolean isOptional() {
    return false;
  }

  public ParseResult parse(AttributeInfo attribute) throws XmlException {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Returns null when no options are set or the name is absent.
   */
  public String lookup(String localName) {
    if (options == null) return null;
    return options.get(localName);
  }

  static { ClassRegistry.register(AttributeHandler.class); }
}
