/*
 * Public final class that inherits every static helper along the chain.
 */
package J3;

public final class c_2 extends h_2 {
}
