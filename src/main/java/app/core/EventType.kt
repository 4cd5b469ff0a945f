/*
 * Declares four event kinds; their ordinals follow the declared order.
 */
package app.core

enum class EventType {
    Reg, Login, AdRevenue, AdClick
}
