/*
 * Collects a sequence into a collection. c drains the iterator into the given destination and
 * returns that same destination. e does the same into a new ArrayList, and d hands e's list to
 * m_2.f.
 */
package J3;

import D3.i_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import s3.m_2;

class h_2 extends g_2 {
   public static final <T, C extends Collection<? super T>> C c(b_2<? extends T> sequence, C destination) {
      i_2.e(sequence, "<this>");
      i_2.e(destination, "destination");
      // iterator() is called once, so an a_2 passed here cannot be collected a second time.
      Iterator<? extends T> iterator = sequence.iterator();

      while(iterator.hasNext()) {
         destination.add(iterator.next());
      }

      return destination;
   }

   public static <T> List<T> d(b_2<? extends T> sequence) {
      i_2.e(sequence, "<this>");
      return m_2.f(e(sequence));
   }

   public static final <T> List<T> e(b_2<? extends T> sequence) {
      i_2.e(sequence, "<this>");
      return c(sequence, new ArrayList<T>());
   }
}
