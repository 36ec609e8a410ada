/*
 * Runs a suspend block directly on the calling thread, without going through a dispatcher.
 * startCoroutineUndispatched reports the outcome to a given continuation. A throw resumes it with
 * the exception, and an immediate value resumes it with success. If the block suspends, resumption
 * is left to the block. startCoroutineUndispatchedResult returns the outcome instead:
 * COROUTINE_SUSPENDED while anything is pending, otherwise the unboxed state or a rethrown
 * failure.
 */
package app.coroutine

import core.DebugFlags
import core.ExceptionalCompletion
import core.JobStates
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.s_2
import kotlinx.coroutines.internal.t_2
import kotlinx.coroutines.internal.y_2

object CoroutineStarter {

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <R, T> startCoroutineUndispatched(
        block: suspend R.() -> T, receiver: R,
        c: Continuation<T>
    ) {
        // Resumptions go directly to the continuation, without its interceptor
        val completion: Continuation<T> = c
        val result = try {
            val originalContext = c.context
            val updatedContext = y_2.c(originalContext, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, completion)
            } finally {
                // The context returned by y_2.c is always handed back to y_2.a here, so this step
                // also runs when the block throws.
                y_2.a(originalContext, updatedContext)
            }
        } catch (e: Throwable) {
            completion.resumeWithException(e)
            // Returning here keeps the success resume below from running after the continuation
            // was already resumed with the exception.
            return
        }

        // Resume only when the block finished without suspending
        if (result !== COROUTINE_SUSPENDED) {
            completion.resumeWith(Result.success(result as T))
        }
    }


    /**
     * Runs [block] in [coroutine] without dispatching and returns its unboxed result,
     * or [COROUTINE_SUSPENDED] while the coroutine has not completed.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T, R> startCoroutineUndispatchedResult(
        coroutine: s_2<T>, receiver: R,
        block: suspend R.() -> T
    ): Any? {
        val result = try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // The throwable is wrapped as a state, so a failure goes through coroutine.T just like
            // a normal value.
            ExceptionalCompletion(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = coroutine.T(result)
        // A COMPLETING_WAITING state means the result is not final yet, so the caller sees a
        // suspension rather than a value.
        return if (state === JobStates.COMPLETING_WAITING) {
            COROUTINE_SUSPENDED
        } else {
            if (state is ExceptionalCompletion) {
                val exception = state.cause
                val uCont = coroutine.h
                // Stack trace recovery through t_2.a applies only when the debug flag is on and
                // the continuation is a CoroutineStackFrame; otherwise the original exception is
                // thrown.
                throw if (DebugFlags.recoverStackTraces()
                    && uCont is CoroutineStackFrame)
                    t_2.a(exception, uCont)
                else
                    exception
            }
            JobStates.unboxState(state)
        }
    }
}
