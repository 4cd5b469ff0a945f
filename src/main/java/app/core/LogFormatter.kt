/*
 * Builds one log line from an optional tag, message and throwable, with "throwable" as filler when
 * parts are missing. For example, tag "A" with no message and IOException("x") gives
 * "[A]throwable=IOException-x".
 */
package app.core

fun formatLogMessage(tag: String?, throwable: Throwable?, message: String?): String {
    val errorInfo = throwable?.let { "${it::class.simpleName}-${it.message}" }
    return when {
        tag != null && errorInfo != null ->
            if (message.isNullOrEmpty()) "[$tag]throwable=$errorInfo" else "[$tag]$message,err=$errorInfo"

        tag != null && message != null -> "[$tag]$message"
        tag != null -> "[$tag]throwable"
        errorInfo != null ->
            if (message.isNullOrEmpty()) "throwable=$errorInfo" else "$message,err=$errorInfo"

        message != null -> message
        else -> "throwable"
    }
}
