/*
 * An exception whose message is "[name]msg", plus the cause's message when a cause exists.
 * messageText returns msg alone.
 */
package app.core

open class SdkException(
    val name: String,
    private val msg: String = "",
    cause: Throwable? = null,
) : Exception(cause) {

    override val message: String
        get() {
            return if (this.cause != null) {
                "[$name]$msg,cause=${cause?.message}"
            } else {
                "[$name]$msg"
            }
        }

    val messageText: String
        get() {
            return msg
        }
}
