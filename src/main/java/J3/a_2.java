/*
 * Wraps a b_2 so its iterator can be taken only once. iterator() atomically swaps the held
 * sequence for null, so the first caller gets the iterator, even when calls are concurrent, and
 * every later call throws IllegalStateException.
 */
package J3;

import D3.i_2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sequence that hands out its iterator only once.
 */
public final class a_2<T> implements b_2<T> {
   private final AtomicReference<b_2<T>> a;

   @SuppressWarnings("unchecked")
   public a_2(b_2<? extends T> sequence) {
      i_2.e(sequence, "sequence");
      this.a = new AtomicReference<>((b_2<T>) sequence);
   }

   @Override
   public Iterator<T> iterator() {
      b_2<T> andSet = this.a.getAndSet(null);
      if (andSet == null) {
         throw new IllegalStateException("This sequence can be consumed only once.");
      }

      return andSet.iterator();
   }
}
