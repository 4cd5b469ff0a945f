/*
 * Envelope carries an event id, a data payload and an optional callback. CallbackMessage results
 * reach the callback through the handler from createHandler or through dispatch.
 */
package app.core

import io.github.aakira.napier.Napier

open class Envelope<T, R>(val event: Int, val data: T, val callback: ((Int,String,R)->Unit)? = null) {
    fun createHandler():(CallbackMessage)->Unit={
        callback?.invoke(it.ret,ErrorReporter.resolveText(it.text),it.data as R)
    }

    override fun toString(): String {
        return Envelope::class.simpleName+"="+"event-$event"
    }

    /**
     * Unlike createHandler, this always passes null as the data. If the callback throws, the
     * exception is logged and reported instead of propagating to the caller.
     */
    fun dispatch(message: CallbackMessage) {
        try {
            callback?.invoke(
                message.ret,
                ErrorReporter.resolveText(message.text),
                null as R
            )
        } catch (throwable: Throwable) {
            Napier.e(tag = Envelope::class.simpleName) { "doCallback exception,"+message }
            ErrorReporter.reportException(throwable, false)
        }
    }
}
