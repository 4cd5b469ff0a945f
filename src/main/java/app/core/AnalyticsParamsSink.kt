package app.core

/**
 * Receives ad data maps keyed by [AdDataKey].
 */
interface AnalyticsParamsSink {
    /**
     * All four take the same AdDataKey-keyed map; the caller picks the method by the scope the
     * params belong to.
     */
    fun sendEventParams(params: Map<AdDataKey, Any?>)
    fun sendUserParams(params: Map<AdDataKey, Any?>)
    fun sendDeviceParams(params: Map<AdDataKey, Any?>)
    fun sendSessionParams(params: Map<AdDataKey, Any?>)
}
