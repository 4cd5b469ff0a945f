/*
 * Names the three states a retry cycle can take; no behaviour is attached here.
 */
package app.core

enum class RetryCycleState {
    SUSPEND,
    DELAY,
    STOP
}
