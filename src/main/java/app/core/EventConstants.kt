/*
 * Shared event id constants. NONE is the sentinel -1.
 */
package app.core

object EventConstants {
    const val NONE = -1
}
