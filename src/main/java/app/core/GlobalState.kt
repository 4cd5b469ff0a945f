/*
 * Holds process-wide atomic state: an optional log sink, an optional id-to-text message provider,
 * and an enabled flag that starts false.
 */
package app.core

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object GlobalState {
    internal val handlerRef: AtomicRef<LogSink?> = atomic(null)
    internal val messageProvider: AtomicRef<((Int) -> String)?> = atomic(null)
    internal val enabled: AtomicBoolean = atomic(false)
}
