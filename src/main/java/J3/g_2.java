/*
 * Empty link between f_2 and h_2 in the chain.
 */
package J3;

class g_2 extends f_2 {
}
