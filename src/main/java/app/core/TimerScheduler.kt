/*
 * Implements Scheduler by passing each call straight to ThreadUtil: a delayed run, a repeating run
 * of a Boolean-returning function, and an immediate async run. The private constructor leaves the
 * single holder instance, reached through the companion, as the only one.
 */
package app.core

import kotlin.time.Duration

class TimerScheduler private constructor() : Scheduler {
    override fun schedule(dur: Duration, fn: () -> Unit) {
        ThreadUtil.scheduleDelayed(dur, fn)
    }

    override fun scheduleUntil(dur: Duration, fn: () -> Boolean) {
        ThreadUtil.scheduleRepeat(dur, fn)
    }

    override fun runNow(fn: () -> Unit) {
        ThreadUtil.executeAsync(fn)
    }

    private object SingletonHolder {
        val instance: TimerScheduler = TimerScheduler()
    }

    companion object {
        val instance: TimerScheduler = SingletonHolder.instance

        @JvmName("instanceOf") fun getInstance(): TimerScheduler = instance
    }
}
