/*
 * Sends errors and messages to a LogSink and turns text ids into strings through a provider
 * function. Both the sink and the provider are kept in GlobalState, set at run time and read again
 * on each call.
 */
package app.core

import io.github.aakira.napier.Napier

object ErrorReporter {
    private val isEnable get() = GlobalState.enabled
    private val textProvider get() = GlobalState.messageProvider
    private val sink get() = GlobalState.handlerRef

    fun report(t: Throwable, log: Boolean = true) = reportException(t, log)

    fun setEnabled(flag: Boolean) {
        isEnable.value = flag
    }

    fun isEnabled(): Boolean {
        return isEnable.value
    }

    fun setTextProvider(fn: (Int)->String) {
        textProvider.value = fn
    }

    fun resolveText(text: Int): String {
        // Returns an empty string until setTextProvider has been called.
        return textProvider.value?.invoke(text) ?: ""
    }


    fun setHandler(handler: LogSink) {
        sink.value = handler
    }

    fun reportException(t: Throwable, shouldLog: Boolean = true) {
        // With no handler set, the throwable goes nowhere here, though shouldLog still logs it
        // through Napier.
        sink.value?.writeThrowable(t)
        if (shouldLog) {
            Napier.e("", t, "pushException")
        }

    }

    fun reportMessage(msg:String) {
        sink.value?.writeMessage(msg)
    }
}
