/*
 * Base for handlers bound to one event id. It keeps an optional set of required states and an
 * ArrayDeque of pending messages, and subclasses supply both handle overloads. Callers declare
 * states with onlyInStates or requireEvents, check matchesStates, and use enqueue and hasPending
 * for the queue.
 */
package app.core

typealias EventHandlerFunctionType<T> = (Int, T, EventContext) -> Unit

abstract class EventHandler<T1, T2>(val eventId: Int, protected val handler: EventHandlerFunctionType<T1>) {
    protected var requiredStates: MutableSet<Int>? = null
    protected val events = ArrayDeque<T2>()

    abstract fun handle(data: T2, context: EventHandlerContext)

    abstract fun handle(context: EventHandlerContext)

    var label: String? = null

    val id get() = eventId

    fun onlyInStates(vararg events: Int) = requireEvents(*events)
    
    /**
     * 获取所需的事件状态集合
     */
    fun getRequiredStateSet(): MutableSet<Int>? {
        return requiredStates
    }
    
    /**
     * 添加所需的事件状态
     */
    fun requireEvents(vararg events: Int): EventHandler<T1, T2> {
        // The set is created on the first call, and later calls add to it. Calling with no
        // arguments still creates an empty set.
        if (requiredStates == null) {
            requiredStates = mutableSetOf()
        }
        events.forEach { event ->
            requiredStates!!.add(event)
        }
        return this
    }

    /**
     * Returns true when no states were required. Otherwise every required state must be in
     * eventStates, and extra states are ignored. For example, required {1,2} matches {1,2,5} but
     * not {1}.
     */
    open fun matchesStates(eventStates: MutableSet<Int>): Boolean {
        return requiredStates?.all { state ->
            eventStates.contains(state)
        } ?: true // 如果没有要求状态，总是匹配
    }
    
    /**
     * 将事件添加到等待队列
     */
    fun enqueue(message: T2): Boolean {
        return events.add(message)
    }
    
    /**
     * 检查是否有待处理的事件
     */
    fun hasPending(): Boolean {
        return events.isNotEmpty()
    }
}
