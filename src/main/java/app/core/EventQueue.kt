/*
 * Routes integer-keyed events and request messages between registered handlers, observers and
 * generated one-shot callbacks. Each event id maps to a node with three groups: typed receivers,
 * callback handlers that wait on that state, and observers. dispatchEvent marks ids in the fixed
 * range as active and then runs those groups in that order. sendMessage finds the single callback
 * handler for a message's event and runs it only when it is idle and all its required states are
 * active; otherwise the message is queued on that handler. Until registerManagers runs, messages
 * and events are buffered, then replayed with messages first.
 */
package app.core

/**
 * 事件总线
 */
class EventQueue {

    companion object {
        private val logger = Logger<EventQueue>()

        /**
         * Handler and observer ids must lie in MIN_EVENT..MAX_EVENT, and only ids in this range
         * are marked active; ids generated by addFunctionCounted start just above it.
         */
        const val MIN_EVENT = 0
        const val MAX_EVENT = 9999

        /**
         * When nextId reaches this value, addFunctionCounted moves it back to MAX_EVENT + 1.
         * Because nextId starts at 10000 and only increments, it can only get here after wrapping
         * past Int.MAX_VALUE.
         */
        const val COUNTER_RESET = -9999

        /**
         * Passed as the last CallbackMessage argument when no caller exists, and compared against
         * event ids in LoginController.
         */
        const val NONE = -1

    }

    /**
     * Holds everything attached to one event id. The lists are created lazily, so an id that only
     * has observers never allocates the other two.
     */
    private class EventNode {
        companion object {
            fun newNode(): EventNode {
                return EventNode()
            }
        }

        private val receivers: MutableList<TypedEventHandler<*>> by lazy {
            ArrayList()
        }

        /**
         * These are callback handlers that list this id among their required states, not the
         * handler that owns the id.
         */
        private val callers: MutableList<EventHandler<*, *>> by lazy {
            ArrayList()
        }

        private val observers: MutableList<EventObserver<*>> by lazy {
            ArrayList()
        }

        fun observers(): MutableList<EventObserver<*>> {
            return observers
        }

        fun receivers(): MutableList<TypedEventHandler<*>> {
            return receivers
        }

        fun callers(): MutableList<EventHandler<*, *>> {
            return callers
        }

    }

    /**
     * 啟動EventQueue
     */
    fun registerManagers(vararg managers: HandlerProvider) {
        for (manager in managers) {
            registerManager(manager)
        }
        // started is set before the replay so that sendMessage and dispatchEvent run normally
        // instead of adding back into the lists being iterated.
        started = true
        pendingMessages?.forEach { sendMessage(it) }
        pendingMessages = null
        pendingEvents?.forEach { dispatchEvent(it.first, it.second) }
        pendingEvents = null
    }

    /**
     * This drops the whole node, so receivers, waiting callers and observers for the id all go.
     * The id's active mark is kept.
     */
    fun clearEvent(event: Int) {
        listenersByEvent.remove(event)
    }

    fun isEventActive(event: Int): Boolean {
        return activeEvents.contains(event)
    }

    private var started = false
    /**
     * There is one callback handler per event id, and a later registration for the same id
     * replaces the earlier one.
     */
    private val callers = LinkedHashMap<Int, CallbackEventHandler<*>>()
    private val listenersByEvent = LinkedHashMap<Int, EventNode>()

    /**
     * Holds the in-range ids that have been dispatched and not deactivated since. Handlers'
     * required states are checked against this set.
     */
    private val activeEvents = LinkedHashSet<Int>()

    /**
     * Starts at MAX_EVENT + 1, so generated ids stay out of the range-checked ids. For example,
     * the first call returns 10000 and the next returns 10001.
     */
    private var nextId = 10000
    private var pendingMessages: MutableList<Envelope<*, *>>? = ArrayList()
    private var pendingEvents: MutableList<Pair<Int, Any?>>? = ArrayList()

    /**
     * The error is reported and then thrown, so a failing registration stops midway and keeps
     * whatever it already added.
     */
    private fun checkEventRange(event: Int) {
        if (event < MIN_EVENT || event > MAX_EVENT) {
            val e = RuntimeException("event($event)必须在[$MIN_EVENT,$MAX_EVENT]范围内")
            ErrorReporter.report(e)
            throw e
        }
    }

    /**
     * 註冊事件管理器
     */
    fun registerManager(manager: HandlerProvider) {
        for (k in manager.interceptors) {
            checkEventRange(k.eventId)
            k.label = manager::class.qualifiedName
            // Because this is an else-if, a CallbackEventHandler goes only into callers, even if
            // it is also a TypedEventHandler.
            if (k is CallbackEventHandler<*>) {
                callers[k.eventId] = k
            } else if (k is TypedEventHandler<*>) {
                listenersByEvent.getOrPut(k.eventId) { EventNode.newNode() }.run {
                    receivers().add(k)
                }
            }
            // The handler is also listed under each required state event. Dispatching that state
            // can then resume its pending work through handle.
            k.getRequiredStateSet()?.let { set ->
                for (v in set) {
                    checkEventRange(v)
                    listenersByEvent.getOrPut(v) { EventNode.newNode() }.run {
                        callers().add(k)
                    }
                }
            }
        }
        // The manager's plain handlers become observers only after all its interceptors are
        // registered.
        manager.handlers.takeIf { it.isNotEmpty() }?.let {
            addObservers(*it.toTypedArray())
        }
    }

    /**
     * 添加觀察者
     */
    fun addObservers(vararg observers: EventObserver<*>) {
        for (n in observers) {
            // An observer is added once per listed id, so a repeated id adds it twice to that
            // node.
            for (s in n.getEventIds()) {
                checkEventRange(s)
                listenersByEvent.getOrPut(s) { EventNode.newNode() }.observers().add(n)
            }
        }
    }

    /**
     * Matches are collected by identity first and removed afterwards, so the list is not changed
     * while it is being iterated. Empty nodes stay in the map.
     */
    fun removeObserver(observer: EventObserver<*>) {
        for (i in observer.getEventIds()) {
            val node = listenersByEvent[i] ?: continue
            val matches = ArrayList<EventObserver<*>>()
            for (n in node.observers()) {
                if (n === observer) {
                    matches.add(n)
                }
            }
            if (matches.isNotEmpty()) {
                node.observers().removeAll(matches)
            }
        }
    }

    /**
     * 輔助方法：註冊單次消費回調
     * @return 返回事件號
     */
    fun <T> addFunction(
        func: (event: Int, T?, ctx: EventContext) -> Unit
    ): Int {
        return addFunctionCounted(1, func)
    }

    fun <T> addFunctionCounted(
        counter: Int,
        func: (event: Int, T?, ctx: EventContext) -> Unit
    ): Int {
        if (nextId == COUNTER_RESET) {
            // 避免覆盖已定义的事件值
            nextId = MAX_EVENT + 1
        }
        // The id is read before the increment, so the returned id is the one the counted handler
        // was stored under.
        val id = nextId++
        val o = CountedEventHandler<T>(id, func, counter)
        listenersByEvent.getOrPut(id) { EventNode.newNode() }.run {
            observers().add(o)
        }
        return id
    }

    /**
     * 取消事件
     */
    fun deactivateEvents(vararg events: Int) {
        // Only the active mark is removed. Listeners stay, and handlers that require the id queue
        // their work until it is dispatched again.
        for (event in events) {
            activeEvents.remove(event)
        }
    }

    fun postTask(fn: () -> Unit) {
        ThreadUtil.postToMain(fn)
    }

    /**
     * 發送請求消息
     */
    fun sendMessage(message: Envelope<*, *>) {
        // Buffered messages are replayed by registerManagers once started is set.
        if (!started) {
            pendingMessages?.add(message)
            return
        }
        val caller = callers[message.event]
        if (caller == null) {
            logger.logErrorLazy(method = "privateCall") {
                "caller not found,$message"
            }
            ErrorReporter.report(
                SdkException(
                    "EventQueue=caller_not_found",
                    message.toString(),
                ), false
            )
            // The sender still gets a reply for the same event even though no handler will process
            // the message.
            message.dispatch(
                CallbackMessage(
                    message.event, 0, NONE
                )
            )
            return
        }
        // A handler already in progress, or one whose required states are not all active, gets the
        // message queued until it can run.
        if (caller.isCalling) {
            logger.logInfoLazy(method = "privateCall") {
                "caller is calling,${caller.id},$message"
            }
            caller.enqueue(message)
            return
        }

        if (!caller.matchesStates(activeEvents)) {
            logger.logDebugLazy(method = "privateCall") {
                "caller watch events not ready,${caller.id},$message"
            }
            caller.enqueue(message)
            return
        }

        caller.handle(message, EventContext(this))
    }

    /**
     * 發送響應消息
     */
    fun sendCallback(message: CallbackMessage) {
        // Unlike sendMessage, this does not wait for started.
        val caller = callers[message.event]
        if (caller == null) {
            logger.logErrorLazy(method = "privateCallback") {
                "caller not found,$message"
            }
            ErrorReporter.report(
                SdkException(
                    "EventQueue=caller_not_found",
                    message.toString(),
                ), false
            )
            return
        }
        // The result is dispatched as an event first, so the id becomes active and listeners see
        // the data before finish runs. If finish returns another queued state, it runs now when
        // the required states match and is queued again otherwise.
        dispatchEvent(message.event, message.ret)
        caller.finish(message, this)?.let { state ->
            if (!caller.matchesStates(activeEvents)) {
                caller.enqueue(state)
                return
            }
            caller.handle(state, EventContext(this))
        }

    }

    /**
     * 分發事件
     */
    fun dispatchEvent(event: Int, data: Any?) {
        if (!started) {
            pendingEvents?.add(event to data)
            return
        }
        // Generated ids (10000 and up) are delivered to their listeners but never marked active.
        if (event in MIN_EVENT..MAX_EVENT) {
            activeEvents.add(event)
        }
        // With no node nothing else happens, but an in-range id has already been marked active.
        val node = listenersByEvent[event] ?: return
        val pair = event to data
        // Receivers whose states are not all active still get the data, through the overload
        // without an EventContext.
        for (q in node.receivers()) {
            if (q.matchesStates(activeEvents)) {
                q.handleData(pair, EventContext(this))
            } else {
                logger.logDebugLazy(method = "privateSend") {
                    "receiver watch events not ready,${q.id},$pair"
                }
                q.handleData(pair)
            }
        }

        // Callers waiting on this event resume only if they have queued work and all of their
        // required states are now active.
        for (k in node.callers()) {
            if (k.hasPending() && k.matchesStates(activeEvents)) {
                k.handle(EventContext(this))
            }
        }

        for (n in node.observers()) {
            n.handle(event, data, EventContext(this))
        }
    }

    /**
     * These are aliases that delegate straight to the methods named on the right.
     */
    fun <T> register(func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunction(func)
    fun <T> enqueue(func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunction(func)
    fun <T> addListener(func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunction(func)
    fun <T> registerCallback(func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunction(func)
    fun <T> register(counter: Int, func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunctionCounted(counter, func)
    fun <T> registerAll(counter: Int, func: (event: Int, T?, ctx: EventContext) -> Unit) = addFunctionCounted(counter, func)
    fun register(manager: HandlerProvider) = registerManager(manager)
    fun register(managers: Array<out HandlerProvider>) = registerManagers(*managers)
    fun listen(vararg events: Int) = deactivateEvents(*events)
    fun requireEvents(vararg events: Int) = deactivateEvents(*events)
    fun remove(event: Int) = clearEvent(event)

}
