/*
 * Runs Scheduler callbacks on one daemon HandlerThread, so all tasks from one instance execute
 * serially on that thread's looper. The thread is created and started on the first scheduling
 * call, not at construction.
 */
package app.core

import android.os.Handler
import android.os.HandlerThread
import kotlin.time.Duration

class HandlerExecutor(val name: String) : Scheduler {
    private val handlerLazy = lazy {
        val thread = HandlerThread("${Config.getSdkName()}#handler#$name")
        thread.isDaemon = true
        thread.start()
        Handler(thread.looper)
    }

    private fun getHandler(): Handler {
        return handlerLazy.value
    }

    override fun runNow(fn: () -> Unit) {
        getHandler().post { fn() }
    }

    override fun schedule(dur: Duration, fn: () -> Unit) {
        getHandler().postDelayed({ fn() }, dur.inWholeMilliseconds)
    }

    override fun scheduleUntil(dur: Duration, fn: () -> Boolean) {
        getHandler().postDelayed({
            // Each true result reposts after another full dur; false stops the chain.
            if (fn()) {
                scheduleUntil(dur, fn)
            }
        }, dur.inWholeMilliseconds)
    }
}
