/*
 * Singleton Scheduler that hands each call to ThreadUtil, as an immediate main-thread post, a
 * delayed post or a repeating post.
 */
package app.core

import kotlin.time.Duration

class TaskScheduler private constructor() : Scheduler {

    private object Holder {
        val INSTANCE = TaskScheduler()
    }

    companion object {
        @JvmField val instance: TaskScheduler = Holder.INSTANCE

        fun getInstance(): TaskScheduler {
            return instance
        }
    }

    /**
     * How fn's Boolean result controls repetition is decided by ThreadUtil.postRepeat, not here.
     */
    override fun scheduleUntil(dur: Duration, fn: () -> Boolean) {
        ThreadUtil.postRepeat(dur, fn)
    }

    override fun runNow(fn: () -> Unit) {
        ThreadUtil.postToMain(fn)
    }

    override fun schedule(dur: Duration, fn: () -> Unit) {
        ThreadUtil.postDelayed(dur, fn)
    }
}
