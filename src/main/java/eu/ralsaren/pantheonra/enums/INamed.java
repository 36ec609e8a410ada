/*
 * Lets the enums expose a stored code and a plain display name in the same way.
 */
package eu.ralsaren.pantheonra.enums;

public interface INamed {
    String getCode();
    String getName();
}
