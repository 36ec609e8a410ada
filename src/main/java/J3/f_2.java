/*
 * Turns an Iterator into a one-shot b_2. a wraps the iterator in a sequence that always returns
 * that same iterator, then passes it to b. b wraps any sequence in a_2 unless it already is one,
 * so wrappers never nest.
 */
package J3;

import D3.i_2;

import java.util.Iterator;

class f_2 extends e_2 {
   public static <T> b_2<T> a(Iterator<? extends T> iterator) {
      i_2.e(iterator, "<this>");
      return b(new b_2<T>() {
         @Override
         @SuppressWarnings("unchecked")
         public Iterator<T> iterator() {
            return (Iterator<T>) iterator;
         }
      });
   }

   @SuppressWarnings("unchecked")
   public static final <T> b_2<T> b(b_2<? extends T> sequence) {
      i_2.e(sequence, "<this>");
      b_2<T> result;
      if (!(sequence instanceof a_2)) {
         result = new a_2<T>(sequence);
      } else {
         result = (b_2<T>) sequence;
      }

      return result;
   }
}
