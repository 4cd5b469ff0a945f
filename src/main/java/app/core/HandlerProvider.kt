package app.core

interface HandlerProvider {
    fun getInterceptors(): List<EventHandler<*, *>>

    /**
     * Defaults to empty, so implementers need only supply interceptors.
     */
    fun getHandlers(): List<EventHandler2<*>> = emptyList()
}
