/*
 * Contract for a cancellable task that passes its result and any error to one callback.
 */
package app.core

interface AsyncTask<T> {
    fun cancel()

    fun onFinish(finish: (T, Throwable?) -> Unit)
}
