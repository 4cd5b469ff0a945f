// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks), written for this
// project from the calls its code makes; not the vendor's code.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

/** Listener for a task that finished, whether it succeeded or failed. */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** Listener for a task that finished with a result. */
fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

/** Thrown by Task.result when the task failed; the task's exception is its cause. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/**
 * The result of an asynchronous operation. It is completed once, by a TaskCompletionSource, and its
 * listeners then run on the Android main looper, including listeners added after completion.
 */
abstract class Task<T> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val exception: Exception?

    /** The result of a successful task; throws when the task failed or is still running. */
    abstract val result: T

    /** The result, or the task's exception rethrown when it is of type [type]. */
    abstract fun <X : Throwable> getResult(type: Class<X>): T

    abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
    abstract fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T>
    abstract fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T>
}

/** Creates a Task and completes it: the producer side of the Tasks API. */
class TaskCompletionSource<T> {
    private val impl = TaskImpl<T>()

    val task: Task<T> get() = impl

    fun setResult(result: T?) {
        impl.complete(result, null)
    }

    fun setException(e: Exception) {
        impl.complete(null, e)
    }
}

/** Ready-made tasks. */
object Tasks {
    @JvmStatic
    fun <T> forResult(result: T?): Task<T> = TaskCompletionSource<T>().also { it.setResult(result) }.task

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().also { it.setException(e) }.task

    /**
     * A task completed on the main looper with what [block] returns, or with what it throws, so
     * listeners see the work happen asynchronously as with the real services.
     */
    @JvmStatic
    fun <T> onMain(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            try {
                source.setResult(block())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}

private class TaskImpl<T> : Task<T>() {
    private val lock = Any()
    private var done = false
    private var value: Any? = null
    private var error: Exception? = null
    private val pending = mutableListOf<(Task<T>) -> Unit>()
    private val main: Handler get() = Handler(Looper.getMainLooper())

    fun complete(result: T?, e: Exception?) {
        val toRun: List<(Task<T>) -> Unit>
        synchronized(lock) {
            if (done) return
            done = true
            value = result
            error = e
            toRun = pending.toList()
            pending.clear()
        }
        toRun.forEach { dispatch(it) }
    }

    private fun dispatch(fn: (Task<T>) -> Unit) {
        main.post { fn(this) }
    }

    private fun listen(fn: (Task<T>) -> Unit): Task<T> {
        val now = synchronized(lock) {
            if (!done) pending.add(fn)
            done
        }
        if (now) dispatch(fn)
        return this
    }

    override val isComplete: Boolean get() = synchronized(lock) { done }
    override val isSuccessful: Boolean get() = synchronized(lock) { done && error == null }
    override val exception: Exception? get() = synchronized(lock) { error }

    @Suppress("UNCHECKED_CAST")
    override val result: T
        get() = synchronized(lock) {
            check(done) { "Task is not yet complete" }
            error?.let { throw RuntimeExecutionException(it) }
            value as T
        }

    @Suppress("UNCHECKED_CAST")
    override fun <X : Throwable> getResult(type: Class<X>): T = synchronized(lock) {
        check(done) { "Task is not yet complete" }
        error?.let {
            if (type.isInstance(it)) throw type.cast(it)!!
            throw RuntimeExecutionException(it)
        }
        value as T
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> =
        listen { listener.onComplete(it) }

    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> =
        listen { if (!activity.isDestroyed) listener.onComplete(it) }

    override fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        listen { if (it.isSuccessful) listener.onSuccess(it.result) }
}
