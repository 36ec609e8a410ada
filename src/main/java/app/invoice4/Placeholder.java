/*
 * Declares an empty public class with no fields or methods.
 */
package app.invoice4;

public class Placeholder {
}
