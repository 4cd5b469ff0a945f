/*
 * Wraps Napier so each call site logs under a fixed class tag, optionally narrowed by a method
 * name; the short forms all funnel into the four level methods.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/**
 * Napier logger tagged with a class name; a method name, when given, is added to the tag. The
 * message lambdas run only when Napier logs.
 */
class Logger(type: KClass<*>) {
    /**
     * simpleName is null for anonymous classes.
     */
    private val tag: String? = type.simpleName

    /**
     * For example, tag "AdEventHub" with method "flush" gives "AdEventHub#flush"; a null tag gives
     * "null#flush".
     */
    private fun tagOf(method: String?): String? = if (method == null) tag else "$tag#$method"

    fun logDebugLazy(throwable: Throwable? = null, method: String? = null, msg: () -> String) =
        Napier.d(throwable, tagOf(method), msg)

    fun logInfoLazy(throwable: Throwable? = null, method: String? = null, msg: () -> String) =
        Napier.i(throwable, tagOf(method), msg)

    fun logWarningLazy(throwable: Throwable? = null, method: String? = null, msg: () -> String) =
        Napier.w(throwable, tagOf(method), msg)

    fun logErrorLazy(throwable: Throwable? = null, method: String? = null, msg: () -> String) =
        Napier.e(throwable, tagOf(method), msg)

    /**
     * The tag argument is passed on as the method name, so it is appended to the class tag.
     */
    fun logDebug(throwable: Throwable? = null, tag: String? = null, msg: () -> String) =
        logDebugLazy(throwable, tag, msg)

    fun debug(throwable: Throwable? = null, msg: () -> String) = logDebugLazy(throwable, null, msg)

    fun info(throwable: Throwable? = null, msg: () -> String) = logInfoLazy(throwable, null, msg)
}

/**
 * Logger<AdEventHub>() builds the same logger as Logger(AdEventHub::class).
 */
inline fun <reified T : Any> Logger(): Logger = Logger(T::class)
