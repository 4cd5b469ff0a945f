package app.core

import kotlinx.serialization.json.JsonObject

abstract class BaseResponse {
    abstract fun getRawResponse(): Cipher
    abstract fun getHeader(name: String): String
    abstract fun getStatusCode(): Int
    /**
     * The first call parses the raw response. Kotlin lazy caches nothing when parsing throws, so
     * the next call parses again.
     */
    fun getJsonBody(): JsonObject {
        return jsonBody
    }

    // Parsed once, on first access
    private val jsonBody: JsonObject by lazy { getRawResponse().toJson() }

    override fun toString(): String {
        return "status=${getStatusCode()},body=${getRawResponse()}"
    }
}
