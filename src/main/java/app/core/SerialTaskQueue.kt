/*
 * Runs tasks one at a time, in submission order, on the shared ThreadUtil executor. enqueue adds
 * to the queue and submits this object only when no drain is active. Delayed work waits on the
 * executor's schedule first, then joins the queue.
 */
package app.core

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

class SerialTaskQueue : Scheduler, Runnable {
    companion object {
        private const val MAX_BATCH = 5
    }

    private val queue = LinkedBlockingQueue<Runnable>()
    private val running = AtomicBoolean(false)
    /**
     * Enqueuers take the read lock and the drainer the write lock. Clearing running on an empty
     * queue therefore cannot interleave with an add that would see running still true and skip
     * submitting.
     */
    private val lock = ReentrantReadWriteLock()

    private fun enqueue(r: Runnable) {
        lock.read {
            queue.add(r)
            if (running.compareAndSet(false, true)) {
                ThreadUtil.instance.getExecutor().execute(this)
            }
        }
    }

    override fun run() {
        var count = 0
        while (true) {
            val r = lock.write {
                if (queue.isEmpty()) {
                    running.set(false)
                    null
                } else {
                    // With 7 queued tasks, tasks 1 to 5 run, and the sixth pass resubmits this and
                    // exits. running stays true, so the next run drains tasks 6 and 7.
                    count++
                    if (count > MAX_BATCH) {
                        // 放弃调度权，再次投递
                        ThreadUtil.instance.getExecutor().execute(this)
                        null
                    } else {
                        queue.poll()
                    }
                }
            } ?: break
            // Tasks run outside the lock, so a task can enqueue more work without deadlocking.
            r.run()
        }
    }

    override fun scheduleUntil(dur: Duration, fn: () -> Boolean) {
        ThreadUtil.instance.getExecutor().schedule(
            Runnable { pollRepeat(this, fn, dur) },
            dur.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    override fun runNow(fn: () -> Unit) {
        enqueue {
            runTask(fn)
        }
    }

    override fun schedule(dur: Duration, fn: () -> Unit) {
        ThreadUtil.instance.getExecutor().schedule(
            Runnable { postTask(this, fn) },
            dur.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    private fun invokeCallback(fn: () -> Unit) {
        fn()
    }

    private fun runTask(fn: () -> Unit) {
        fn()
    }

    private fun postTask(c: SerialTaskQueue, function: () -> Unit) {
        c.enqueue {
            c.invokeCallback(function)
        }
    }

    private fun pollRepeat(c: SerialTaskQueue, function: () -> Boolean, dur: Duration) {
        c.enqueue {
            pollCheck(function, c, dur)
        }
    }

    private fun pollCheck(fn: () -> Boolean, c: SerialTaskQueue, dur: Duration) {
        if (fn()) {
            c.scheduleUntil(dur, fn)
        }
    }
}
