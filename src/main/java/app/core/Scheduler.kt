package app.core

/**
 * Work is passed as lambdas; timing and thread are left to implementations.
 */
interface Scheduler {
    fun runNow(fn: () -> Unit)
    fun schedule(dur: Long, fn: () -> Unit): Unit
    fun scheduleUntil(dur: Long, fn: () -> Boolean): Unit
}
