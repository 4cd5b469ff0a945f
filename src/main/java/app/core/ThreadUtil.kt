/*
 * Gives shared scheduling helpers: a main-thread Handler and a scheduled pool of 4 core threads
 * whose idle threads exit after 600 seconds. runOnMain runs fn inline when already on the main
 * thread, while postToMain always queues it. The repeat variants post a new delayed run only after
 * fn returns true. getQueue returns named executors cached per name.
 */
package app.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

typealias Timer = ThreadUtil

object ThreadUtil {
    val instance get() = this

    fun getExecutor(): ScheduledThreadPoolExecutor = ThreadPools.executor

    fun getScheduler(): Scheduler = getQueue()

    /** Runs fn on the main thread after dur. */
    fun schedule(dur: Duration, fn: () -> Unit) = postDelayed(dur, fn)

    fun isMainThread(): Boolean = Looper.getMainLooper() == Looper.myLooper()

    fun runOnMain(fn: () -> Unit) {
        // On the main thread fn runs before runOnMain returns; from other threads it runs later,
        // in order with other posts.
        if (isMainThread()) fn() else ThreadPools.mainHandler.post { fn() }
    }
    fun postToMain(fn: () -> Unit) {
        ThreadPools.mainHandler.post { fn() }
    }

    fun executeAsync(fn: () -> Unit) {
        ThreadPools.executor.execute { fn() }
    }

    fun postDelayed(dur: Duration, fn: () -> Unit) {
        ThreadPools.mainHandler.postDelayed(fn, dur.inWholeMilliseconds)
    }

    fun postRepeat(dur: Duration, fn: () -> Boolean) {
        // The next delay starts after fn finishes, so runs are spaced by dur plus fn's own running
        // time, and returning false ends the chain.
        ThreadPools.mainHandler.postDelayed({ fn().takeIf { it }?.let { postRepeat(dur, fn)} }, dur.inWholeMilliseconds)
    }

    fun scheduleDelayed(dur: Duration, fn: () -> Unit) {
        ThreadPools.executor.schedule(fn, dur.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    fun scheduleRepeat(dur: Duration, fn: () -> Boolean) {
        // Runs on a pool thread; if fn throws, the executor keeps the exception in the future and
        // no next run is scheduled.
        ThreadPools.executor.schedule( { fn().takeIf { it }?.let { scheduleRepeat(dur, fn) } }, dur.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }
    
    object ThreadPools {
        val mainHandler = Handler(Looper.getMainLooper())
        val executor: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(4).apply {
            setKeepAliveTime(600L, TimeUnit.SECONDS)
            // Core threads may also time out, so the pool holds no threads while idle.
            allowCoreThreadTimeOut(true)
        }
        
        // Thread-safe map for per-thread queues
        val threadQueues = ConcurrentHashMap<String, HandlerExecutor>()
    }

    fun getQueue( thread: String = "") : Scheduler {
        if (thread == "") {
            // An empty name returns a new instance on every call, not a shared one.
            return SerialTaskQueue()
        }
        // The same name always returns the same cached HandlerExecutor.
        return ThreadPools.threadQueues.getOrPut(thread) { HandlerExecutor(thread) }
    }
}
