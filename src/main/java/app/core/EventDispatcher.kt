/*
 * Passes an event's parameter map to every AnalyticsParamsSink that ModuleRegistry returns, and
 * picks which sink method to call from the event type.
 */
package app.core

object EventDispatcher {

    /**
     * Fetched once, when the object is first used.
     */
    private val listeners: List<AnalyticsParamsSink> = ModuleRegistry.getModules()
    fun dispatch(event: EventType, map: Map<AdDataKey, Any?>) {
        // Each type maps to one method; for example, AdRevenue calls sendSessionParams on every
        // listener. Any other type is ignored.
        when(event) {
            EventType.Reg -> {
                listeners.forEach { listener ->
                    listener.sendEventParams(map)
                }
            }
            EventType.Login -> {
                listeners.forEach { listener ->
                    listener.sendDeviceParams(map)
                }
            }
            EventType.AdRevenue -> {
                listeners.forEach { listener ->
                    listener.sendSessionParams(map)
                }
            }
            EventType.AdClick -> {
                listeners.forEach { listener ->
                    listener.sendUserParams(map)
                }
            }
            else -> {
            }
        }
    }
}
