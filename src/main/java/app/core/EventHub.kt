/*
 * EventHub is a static front for one shared EventQueue. It has several aliases for the same queue
 * and calls. Each register, send or result call hands its work to ThreadUtil's main-thread helpers
 * and then calls the matching EventQueue method.
 */
package app.core

typealias EventBus = EventHub

object EventHub {
    val bus = EventQueue()

    val queue get() = bus
    val instance get() = bus
    @JvmName("bus") fun getBus() = bus
    fun queue() = bus
    fun registry() = bus

    fun <R> request(event: Int, fn: (Int, String, R) -> Unit) = register(event, fn)

    /**
     * reEntry is passed straight through as send's sync flag.
     */
    fun sendAll(id: Int, data: Any? = null, reEntry: Boolean = false) = send(id, data, reEntry)

    fun sendResult(event: Int, ret: Int, text: Int, data: Any? = null) = postAll(event, ret, text, data)

    /**
     * Every Envelope is queued through runOnMain, so registration never touches the bus from the
     * caller's own stack.
     */
    fun <T, R> postEvent(message: Envelope<T, R>) {
        //统一到主线程处理
        ThreadUtil.instance.runOnMain {
            bus.sendMessage(
                message
            )
        }
    }

    fun <R> register(event: Int, fn: (Int, String, R) -> Unit) {
        postEvent(UnitEvent(event, fn))
    }

    fun <T, R> register(event: Int, data: T, fn: (Int, String, R) -> Unit) {
        postEvent(Envelope(event, data, fn))
    }

    fun postAll(event: Int, ret: Int, text: Int, data: Any? = null) {
        ThreadUtil.instance.runOnMain {
            bus.sendCallback(CallbackMessage(event,ret,text,data))
        }
    }

    /**
     * With sync true the dispatch goes through runOnMain. Otherwise it is always posted with
     * postToMain.
     */
    fun send(id: Int, data: Any? = null,sync:Boolean=false) {
        if (sync){
            ThreadUtil.instance.runOnMain {
                bus.dispatchEvent(id, data)
            }
        }else{
            ThreadUtil.instance.postToMain {
                bus.dispatchEvent(id, data)
            }
        }

    }

    /**
     * This only deactivates the given id through the bus. It sends nothing.
     */
    fun sendIds(id: Int) {
        ThreadUtil.instance.runOnMain {
            bus.deactivateEvents(id)
        }
    }

}
