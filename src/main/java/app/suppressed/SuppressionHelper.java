/*
 * Looks up Throwable.addSuppressed(Throwable) once by reflection and calls it to attach one
 * exception to another, doing nothing when no such method was found. The lookup runs in a nested
 * holder's static initializer, so it happens on first use of addSuppressed and the result is
 * shared by all instances.
 */
package app.suppressed;

import java.lang.reflect.Method;

import h7.a_2;
import s7.f_2;
import app.random.b_2;
import app.random.c_2;

public class SuppressionHelper{

    private static final class AddSuppressedHolder {

        public static final Method addSuppressedMethod;

        private AddSuppressedHolder() {
        }

        static {
            new AddSuppressedHolder();
            Method[] throwableMethods = Throwable.class.getMethods();
            f_2.c(throwableMethods, "throwableMethods");
            int length = throwableMethods.length;

            int tmp_ind = 0;
            Method currentMethod = null;

            // Find addSuppressed(Throwable)
            while (true) {
                if (tmp_ind >= length) {
                    // Reaching the end without a match leaves addSuppressedMethod null, which
                    // turns addSuppressed into a no-op.
                    currentMethod = null;
                    break;
                }
                 currentMethod = throwableMethods[tmp_ind];

                f_2.c(currentMethod, "it");
                String methodName = currentMethod.getName();

                // A name match alone is not enough; the parameter type returned by a_2.f must also
                // equal Throwable.
                if (f_2.a(methodName, "addSuppressed")) {
                    Class<?>[] parameterTypes = currentMethod.getParameterTypes();
                    f_2.c(parameterTypes, "it.parameterTypes");
                    Class<?> lastArgument = (Class)a_2.f(parameterTypes);
                    if (f_2.a(lastArgument, Throwable.class)) {
                        break;
                    }
                }

                ++tmp_ind;
            }

            addSuppressedMethod = currentMethod;

            // Scan for getSuppressed; the result is not kept
            int getCount = 0;

            while (true) {
                if (getCount >= length) {
                    currentMethod = null;
                    break;
                }
                currentMethod = throwableMethods[getCount];
                f_2.c(currentMethod, "it");
                String methodName = currentMethod.getName();
                if (f_2.a(methodName, "getSuppressed")) {
                    break;
                }

                ++getCount;
            }
        }
    }

    // Calls Throwable.addSuppressed reflectively when it is available
    public void addSuppressed(Throwable cause, Throwable exception) {
        f_2.d(cause, "cause");
        f_2.d(exception, "exception");
        Method addSuppressedMethod = AddSuppressedHolder.addSuppressedMethod;
        if (addSuppressedMethod != null) {
            try {
                addSuppressedMethod.invoke(cause, exception);
            } catch (Throwable throwable) {
                // Any failure from invoke, including an InvocationTargetException wrapping the
                // real error, is rethrown unchanged and unchecked.
                throw rethrow(throwable);
            }
        }

    }

    public c_2 getStrategy(){
        return new b_2();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is even when
        // checked; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
