/*
 * Exception with an integer code whose message prefixes the text ErrorReporter resolves for that
 * code.
 */
package app.core

class CodedException(val code: Int, message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    constructor(code: Int, cause: Throwable?) : this(code, null, cause)

    override val message: String
        get() {
            // A null message becomes "exception".
            val msg = super.message ?: "exception"
            return "${ErrorReporter.resolveText(code)},$msg"
        }
}
