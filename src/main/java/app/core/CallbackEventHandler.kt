/*
 * Runs one enveloped event at a time and delivers its result to a callback taken from that
 * envelope. handle(data) marks the handler busy and keeps the callback. finish delivers a result
 * message, clears both, and returns the next queued envelope for the caller to run.
 * handle(context) starts an envelope only when the handler is idle.
 */
package app.core

class CallbackEventHandler<T>(event: Int, func: (Int, T, EventContext) -> Unit) :
        EventHandler<T, Envelope<*,*>>(event, func) {
    /**
     * This is true from handle until finish, and while it is set handle(context) starts nothing.
     */
    private var calling = false
    private var pendingCallback: ((CallbackMessage) -> Unit)? = null

    companion object{
        private val logger = Logger( CallbackEventHandler::class )
    }

    val isCalling
        get() = calling

    private val pending get() = events

    @Suppress("UNCHECKED_CAST")
    override fun handle(data: Envelope<*, *>, context: EventContext) {
        calling = true
        pendingCallback = data.createHandler()
        try {
            handler.invoke(data.event, data.data as T, context)
        } catch (e: Throwable) {    //failed to do other processing in this handler
            logger.logErrorLazy(e) { "handle exception,$data" }
            ErrorReporter.reportException(e, false)
            if (e is CodedException) {
                context.queue.sendCallback(CallbackMessage(data.event, 0, e.code))
            } else {
                context.queue.sendCallback(CallbackMessage(data.event, 0, EventQueue.NONE))
            }
        }
    }

    override fun handle(context: EventContext) {
        if (this.calling.not()) {
            handle(pending.removeFirst(), context)
        }
    }

    /**
     * The busy flag is read before it is reset, so a callback kept by handle is queued through
     * postTask rather than run inside finish.
     */
    fun finish( message: CallbackMessage,eventQueue: EventQueue): Envelope<*, *>? {
        invokeCallback(pendingCallback, calling, message,eventQueue)

        calling = false
        pendingCallback = null
        return if (pending.isEmpty().not())
            pending.removeFirst()
        else
            null
    }

    /**
     * Both paths catch and report callback errors so they do not reach the caller. With no
     * callback, the message is only logged as a warning.
     */
    private fun invokeCallback(callbackHolder: ((CallbackMessage) -> Unit)?,
                               calling: Boolean,
                               message: CallbackMessage,eventQueue: EventQueue) {
        if (callbackHolder != null) {
            if (calling) {
                eventQueue.postTask{
                    try {
                        logger.logDebugLazy{
                            "callback1 - $message"
                        }
                        callbackHolder.invoke(message)
                    } catch (e: Throwable) {
                        logger.logErrorLazy(e){
                            "callback fail,$message"
                        }
                        ErrorReporter.reportException(e, false)
                    }
                }
            } else {
                try {
                    logger.logDebugLazy{
                        "callback2 - $message"
                    }
                    callbackHolder.invoke(message)
                } catch (e: Throwable) {
                    logger.logErrorLazy(e){
                        "callback fail,$message"
                    }
                    ErrorReporter.reportException(e, false)
                }
            }
        } else {
            logger.logWarningLazy{
                "no callback,$message"
            }
        }
    }
}
