/*
 * Iterable collection of j_2 items supporting add, remove and lookup by attribute name.
 */
package app.tree;

import java.util.Iterator;

import y8.j_2;

public interface NodeList2 extends Iterable<j_2> {
    j_2 findAttribute(String name);

    void add(j_2 item);
    void remove(j_2 item);

    @Override
    Iterator<j_2> iterator();

}
