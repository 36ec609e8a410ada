/*
 * Empty link between d_2 and f_2 in the chain.
 */
package J3;

class e_2 extends d_2 {
}
