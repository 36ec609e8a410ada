/*
 * Builds a main-looper Handler whose messages are asynchronous where the platform allows, and
 * wraps it once in a HandlerContext when the object initializes. createHandler chooses by API
 * level. It returns a plain Handler when async is not requested or below Jelly Bean. From P it
 * calls createAsync through reflection. In between it uses the three-argument constructor, or a
 * plain Handler if that constructor is absent.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

object MainThreadHandler {

    // Context bound to an async main-thread handler, or null when it could not be created
    private val handlerWithFailoff: CommandBase?

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // runCatching turns any reflection failure into a null field instead of failing object
        // initialization.
        handlerWithFailoff = runCatching {
            HandlerContext(createHandler(Looper.getMainLooper(), true))
        }.getOrNull()
    }

    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Plain handler when no async one is wanted or the platform offers none
            Handler(looper)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            ).invoke(null, looper) as Handler
        } else {
            try {
                // The trailing true argument is the async flag.
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                ).newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                Handler(looper)
            }
        }
    }

}
