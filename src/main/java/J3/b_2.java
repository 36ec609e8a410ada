/*
 * Minimal sequence type: anything that can hand out an Iterator.
 */
package J3;

import java.util.Iterator;

public interface b_2<T> {
   Iterator<T> iterator();
}
