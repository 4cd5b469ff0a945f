package app.core

/**
 * Runs its function for every dispatch of eventId. While its required states are not all active a
 * dispatch waits in the queue, and the queue is drained once those states are dispatched.
 */
class TypedEventHandler<T>(event: Int, func: (Int, T, EventContext) -> Unit) :
        EventHandler<T, Pair<Int, Any?>>(event, func) {

    companion object {
        private val logger = Logger(TypedEventHandler::class)
    }

    /**
     * The cast is unchecked, as in EventObserver: a wrong data type fails inside the handler, where
     * it is logged and reported like any other exception.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handle(data: Pair<Int, Any?>, context: EventContext) {
        try {
            handler.invoke(data.first, data.second as T, context)
        } catch (e: Throwable) {
            logger.logErrorLazy(e) { "handle exception,event=${data.first}" }
            ErrorReporter.reportException(e, false)
        }
    }

    override fun handle(context: EventContext) {
        while (hasPending()) {
            handle(events.removeFirst(), context)
        }
    }

    fun handleData(data: Pair<Int, Any?>, context: EventContext) = handle(data, context)

    fun handleData(data: Pair<Int, Any?>) = enqueue(data)
}

typealias SimpleEventHandler<T> = TypedEventHandler<T>

typealias StateEventHandler<T> = CallbackEventHandler<T>
