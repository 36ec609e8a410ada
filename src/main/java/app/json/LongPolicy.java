/*
 * Enumerates two constants, DEFAULT and STRING, each declared with an empty body.
 */
package app.json;

public enum LongPolicy {
  DEFAULT {},

  STRING {}
}
