/*
 * Declares an empty final class with no fields or methods.
 */
package accessibility;

public final class AccessibilityConstantsG {
}
