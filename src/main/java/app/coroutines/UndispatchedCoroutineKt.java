/*
 * Calls a two-argument block directly and passes on its outcome. startCoroutineUndispatched sets a
 * value on the completion's context through z_2.c and calls the block with the object from g_2.a.
 * It restores the old value in finally, then delivers a result or caught exception to that object
 * unless the block returned the v3.b_2.c marker. startUndispatchedOrReturn turns a thrown
 * exception into a q_2 value and hands any non-marker result to S. It then returns the marker,
 * rethrows a q_2's exception or returns the k0_2.h value.
 */
package app.coroutines;

import C3.p_2;

import D3.r_2;

import L3.k0_2;
import L3.q_2;

import kotlinx.coroutines.internal.u_2;
import kotlinx.coroutines.internal.z_2;

import r3.k_2;
import r3.l_2;

import u3.d_2;

import w3.g_2;

public final class UndispatchedCoroutineKt {
   public static final <R, T> void startCoroutineUndispatched(p_2<? super R, ? super d_2<? super T>, ? extends Object> $this$startCoroutineUndispatched, R receiver, d_2<? super T> completion) {
      d_2 intercepted = g_2.a(completion);

      Object result;
      try {
         u3.g_2 context = completion.c();
         Object oldValue = z_2.c(context, (Object)null);

         try {
            result = ((p_2) r_2.a($this$startCoroutineUndispatched, 2)).e(receiver, intercepted);
         } finally {
            z_2.a(context, oldValue);
         }
      } catch (Throwable e) {
         k_2.a_2 resultCompanion = k_2.a;
         intercepted.i(k_2.a(l_2.a(e)));
         // Returning here keeps an exception from also reaching the result check below.
         return;
      }

      if (result != v3.b_2.c()) {
         intercepted.i(k_2.a(result));
      }

   }

   public static final <T, R> Object startUndispatchedOrReturn(u_2<? super T> $this$startUndispatchedOrReturn, R receiver, p_2<? super R, ? super d_2<? super T>, ? extends Object> block) {
      Object uCont;
      label24: {
         Object result;
         try {
            result = ((p_2) r_2.a(block, 2)).e(receiver, $this$startUndispatchedOrReturn);
         } catch (Throwable e) {
            result = new q_2(e, false, 2, null);
         }

         if (result == v3.b_2.c()) {
            uCont = v3.b_2.c();
         } else {
            uCont = $this$startUndispatchedOrReturn.S(result);
            // A k0_2.b answer from S is treated like a marker result from the block.
            if (uCont == k0_2.b) {
               uCont = v3.b_2.c();
            } else {
               if (uCont instanceof q_2) {
                  throw sneakyThrow(((q_2)uCont).a);
               }

               uCont = k0_2.h(uCont);
               break label24;
            }
         }

         return uCont;
      }

      return uCont;
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
