package app.core

/**
 * Implementers reload their expired ads in refreshCache, which AdEventHub's tick calls.
 */
interface AdLifecycle {
    fun refreshCache()
}
