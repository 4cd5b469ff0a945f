/*
 * Collects key-value pairs into an OkHttp form body, dropping nulls and converting other values
 * with toString, and the companion wraps raw bytes or text as request bodies with no media type,
 * all returned as Any.
 */
package app.core

import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody

class FormPayloadBuilder() {
    private val builder = FormBody.Builder()

    constructor(data: Map<String, Any?>) : this() {
        data.forEach { (k, v) -> addValue(k, v) }
    }

    fun addField(k: String, v: String) { builder.add(k, v) }

    fun addValue(k: String, v: Any?) { v?.let { builder.add(k, it.toString()) } }

    fun build(): Any = builder.build()

    companion object RequestBodies {
        // The data must be a ByteArrayContent or the cast throws, and byteCount limits the body to
        // its first size bytes.
        fun fromPayload(data: ByteSource): Any = (data as ByteArrayContent).bytes.toRequestBody(byteCount = data.size)

        fun fromBytes(data: ByteArray): Any = data.toRequestBody(null)

        fun fromText(data: String): Any = data.toRequestBody(null)
    }
}
