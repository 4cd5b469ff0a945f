/*
 * Wraps one url with value equality and holds the FLOW_GUARD string constant.
 */
package app.core

data class GuardVideoAdWebView(val url: String) {
    companion object {
        const val FLOW_GUARD = "flow_guard"
    }
}
