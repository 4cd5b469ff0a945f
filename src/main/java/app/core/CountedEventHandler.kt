/*
 * Observes one event and counts down from counter. When the count reaches zero, it clears that
 * event from the context's queue and forwards the call as EventQueue.NONE.
 */
package app.core

internal class CountedEventHandler<T>(
    event: Int,
    func: (eventId: Int, data: T?, context: EventContext) -> Unit,
    counter: Int,
) : EventObserver<T>(func) {
    private var remaining = counter

    init {
        listen(event)
    }

    override fun handle(event: Int, data: Any?, context: EventContext) {
        // This is a pre-decrement, so a counter of 3 makes the third call the last. A counter of 0
        // or below never reaches zero here.
        val last = --remaining == 0
        if (last) {
            context.queue.clearEvent(event)
        }
        // the last counted call is passed on with event id -1
        super.handle(if (last) EventQueue.NONE else event, data, context)
    }
}
