/*
 * Base for responses exposing a status code, headers and a raw body. The body is parsed to a
 * JsonObject on first access, and both getJsonBody and jsonBody return that one result.
 */
package app.core

import kotlinx.serialization.json.JsonObject

abstract class BaseResponse {
    abstract val rawResponse: ByteSource
    abstract fun getHeader(name: String): String?
    abstract val statusCode: Int
    fun getJsonBody(): JsonObject? {
        return jsonBody
    }

    // Parsed once, on first access
    @get:JvmName("jsonBodyValue")
    val jsonBody: JsonObject? by lazy { rawResponse.toJson() }

    override fun toString(): String {
        return "status=${statusCode},body=${rawResponse}"
    }
}
