/*
 * Wraps an EventQueue and exposes it under both the queue and bus aliases.
 */
package app.core

data class EventHandlerContext(val eventQueue: EventQueue) {
    val queue get() = eventQueue
    val bus get() = eventQueue
}

typealias EventContext = EventHandlerContext
