/*
 * Empty base class at the root of the helper chain.
 */
package J3;

class d_2 {
}
