/*
 * Carries a numeric error code, a message and an ErrorCategory, and can turn them into an
 * SdkException.
 */
package app.core

class AppError (
    val code: Int,
    val msg: String,
    val type: ErrorCategory
) {
    override fun toString(): String= "[${type}=${code}]$msg"

    /**
     * With detail "d", the message becomes "d,error=[T=5]m"; without detail it is just the
     * toString form.
     */
    fun toLogEntry(name:String, detail: String?=null) : SdkException =
        SdkException(name, if (detail!=null) "$detail,error=$this" else toString())
}
