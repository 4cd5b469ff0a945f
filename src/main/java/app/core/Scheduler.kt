/*
 * Abstracts running callbacks immediately, or after a given Duration.
 */
package app.core

import kotlin.time.Duration

interface Scheduler {
    fun runNow(fn: () -> Unit)
    fun schedule(dur: Duration, fn: () -> Unit): Unit
    fun scheduleUntil(dur: Duration, fn: () -> Boolean): Unit
}
