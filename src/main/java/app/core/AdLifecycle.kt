package app.core

/**
 * Implementers free what they hold in release; this is the only lifecycle step declared.
 */
interface AdLifecycle {
    fun release()
}
