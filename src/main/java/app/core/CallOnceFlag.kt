/*
 * Pairs an event id with an atomic flag that starts as false.
 */
package app.core

import kotlinx.atomicfu.atomic

internal class CallOnceFlag(val callEvent: Int) {
    val called = atomic(false)
}
