package app.core

/**
 * Data class, so equality and copy depend only on eventQueue.
 */
internal data class EventHandlerContext(val eventQueue: EventQueue)
