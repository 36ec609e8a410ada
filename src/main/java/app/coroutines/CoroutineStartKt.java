/*
 * Starts or resumes a block through helpers in v3.b_2 and f_2, and sends any Throwable raised
 * while doing so to a completion object before rethrowing it. startCoroutineCancellable and
 * resumeUnitCancellable share that shape. The $default variant only clears onCancellation before
 * delegating.
 */
package app.coroutines;

import C3.p_2;

import kotlinx.coroutines.internal.f_2;

import r3.k_2;
import r3.l_2;
import r3.r_2;

import u3.d_2;

public final class CoroutineStartKt {
   /**
    * Hands the exception, wrapped by l_2.a and k_2.a, to the object's i method, then rethrows it,
    * so a caller never returns normally after an error.
    */
   private static final void resumeWithException(d_2<?> $this$resumeWithException, Throwable exception) {
      k_2.a_2 resultCompanion = k_2.a;
      $this$resumeWithException.i(k_2.a(l_2.a(exception)));
      throw sneakyThrow(exception);
   }

   public static final <R, T> void startCoroutineCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> $this$startCoroutineCancellable, R receiver, d_2<? super T> completion, C3.l_2<? super Throwable, r_2> onCancellation) {
      try {
         d_2 intercepted = v3.b_2.b(v3.b_2.a($this$startCoroutineCancellable, receiver, completion));
         k_2.a_2 resultCompanion = k_2.a;
         f_2.b(intercepted, k_2.a(r_2.a), onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   // Default-argument variant: bit 4 of the mask leaves onCancellation unset.
   public static void startCoroutineCancellable$default(p_2 block, Object receiver, d_2 completion, C3.l_2 onCancellation, int mask, Object handler) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, completion, onCancellation);
   }

   public static final void resumeUnitCancellable(d_2<? super r_2> $this$resumeUnitCancellable, d_2<?> uCont) {
      try {
         d_2 intercepted = v3.b_2.b($this$resumeUnitCancellable);
         k_2.a_2 resultCompanion = k_2.a;
         f_2.c(intercepted, k_2.a(r_2.a), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(uCont, e);
      }

   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so it never fails, and checked exceptions get past the
      // compiler's throws check.
      throw (T) thrown;
   }
}
