/*
 * Wraps a handler of event id, data and context together with the set of event ids it listens to.
 * handle runs the handler and contains any exception it throws.
 */
package app.core

open class EventObserver<T>(func: (Int, T, EventContext) -> Unit) {
    companion object {
        private val LOG = Logger(EventObserver::class)
    }

    private val handler: (Int, T, EventContext) -> Unit
    private var eventIds: MutableSet<Int> = mutableSetOf()

    init {
        handler = func
    }
    protected fun getHandler(): (Int, T, EventContext) -> Unit {
        return handler
    }

    protected fun getEventIdSet(): MutableSet<Int> {
        return eventIds
    }

    public fun getEventIds(): Set<Int> {
        return eventIds
    }


    protected fun setEventIds(ids: MutableSet<Int>) {
        this.eventIds = ids
    }

    /**
     * Adds the ids to the set and returns this, so calls can chain; duplicate ids collapse.
     */
    fun listen(vararg events: Int): EventObserver<T> {
        events.forEach {x ->
            eventIds.add(x)
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    open fun handle(event:Int, data: Any?, context: EventContext) {
        try {
            handler(event, data as T, context)
        } catch (e:Throwable) {
            LOG.logErrorLazy(e) {"handle exception,event=${event}"}
            // false skips the Napier log because LOG has already logged the error.
            ErrorReporter.reportException(e, false)
        }
    }

}
