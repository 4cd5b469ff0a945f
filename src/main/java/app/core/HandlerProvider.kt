/*
 * Supplies interceptors; the observer list is empty unless an implementer overrides it.
 */
package app.core

interface HandlerProvider {
    val interceptors: List<EventHandler<*, *>>

    val handlers: List<EventObserver<*>> get() = emptyList()
}
