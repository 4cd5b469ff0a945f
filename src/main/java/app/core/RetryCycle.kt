package app.core

import kotlin.time.Duration

/**
 * Runs step on scheduler again and again: DELAY runs it again after interval, SUSPEND waits until
 * next/resume/schedule is called (usually from a request's callback), STOP makes the cycle idle
 * until start/restart.
 */
class RetryCycle(
    val interval: Duration,
    private val scheduler: Scheduler,
    private val step: () -> RetryCycleState
) {
    private enum class Phase { IDLE, SCHEDULED, RUNNING, SUSPENDED }

    private val lock = Any()
    private var phase = Phase.IDLE
    // A scheduled run whose generation is no longer current was replaced and is dropped
    private var generation = 0
    // A continuation asked for while step is still running, applied when it returns
    private var pendingDelay: Duration? = null

    /**
     * Starts the cycle after delay if it is idle; a running or waiting cycle is left as it is.
     */
    fun start(delay: Duration = Duration.ZERO) {
        synchronized(lock) {
            if (phase == Phase.IDLE) post(delay)
        }
    }

    /**
     * Runs the step after delay whatever the cycle is doing, replacing a run already scheduled.
     */
    fun restart(delay: Duration = Duration.ZERO) {
        synchronized(lock) {
            if (phase == Phase.RUNNING) pendingDelay = delay else post(delay)
        }
    }

    /**
     * Continues a suspended cycle after delay.
     */
    fun next(delay: Duration = Duration.ZERO) {
        synchronized(lock) {
            if (phase == Phase.RUNNING) pendingDelay = delay
            else if (phase == Phase.SUSPENDED) post(delay)
        }
    }

    fun resume(delay: Duration = Duration.ZERO) = next(delay)

    fun schedule(delay: Duration) = restart(delay)

    // Called with lock held
    private fun post(delay: Duration) {
        phase = Phase.SCHEDULED
        val gen = ++generation
        val run = { runStep(gen) }
        if (delay <= Duration.ZERO) scheduler.runNow(run) else scheduler.schedule(delay, run)
    }

    private fun runStep(gen: Int) {
        synchronized(lock) {
            if (gen != generation || phase != Phase.SCHEDULED) return
            phase = Phase.RUNNING
            pendingDelay = null
        }
        val state = try {
            step()
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            RetryCycleState.STOP
        }
        synchronized(lock) {
            if (gen != generation) return
            val requested = pendingDelay
            pendingDelay = null
            when {
                requested != null -> post(requested)
                state == RetryCycleState.DELAY -> post(interval)
                state == RetryCycleState.SUSPEND -> phase = Phase.SUSPENDED
                else -> phase = Phase.IDLE
            }
        }
    }
}
