/*
 * Gives the network and storage code a second set of names: type aliases, extension members and
 * singleton objects, most of which forward in a single call to a package-level function or member
 * and keep no state or logic of their own. Both names reach the same code, so a wrapper's
 * parameters must keep matching its target's signature. JsonUtils, for instance, turns
 * receiver-style JsonObject helpers into static-style calls.
 */
package app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder

// Shared names of the network/storage layer: the forms the callers write, joined to the definitions.

typealias CipherSource = ByteSource

internal typealias LazyEncrypt = HashedKey

typealias JsonHelpers = JsonUtils

fun byteSourceOf(s: String): ByteSource = s.toByteString()

/**
 * The getter has no backing field, so every read calls getDefaultConfig again.
 */
val defaultConfig: Pair<ByteSource, String> get() = getDefaultConfig()

/**
 * Forwards to checkHttpStatus, while HttpHelper.checkResponse forwards to httpRetryCheckApi, so
 * these two checks are different code.
 */
fun httpRetryCheckErrorStatus(error: HttpError?, response: HttpResponse?): HttpError? = checkHttpStatus(error, response)

fun ApiRequest.getUrl(): String = url.value

/**
 * Returns its receiver unchanged, so no new object is made.
 */
fun ApiEndpoints.getInstance(): ApiEndpoints = this
fun ApiEndpoints.getService(): AppConfig = service
fun ApiEndpoints.getCache(): LogReporter = cache

val MmkvStore.Companion.instance: MmkvStore get() = MmkvStore.getInstance()

/**
 * Receives what ErrorReporter reports (ErrorReporter.setHandler).
 */
interface LogSink {
    fun writeThrowable(t: Throwable)
    fun writeMessage(msg: String)
}

object UrlEncoder {
    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c", with the space turned into '+'.
     */
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
}

object HttpHelper {
    fun buildQuery(params: Map<String, Any?>): String = app.core.buildQuery(params)
    fun checkResponse(error: HttpError?, response: HttpResponse?): HttpError? = httpRetryCheckApi(error, response)
    fun postWithRedirect(
        path: String,
        redirect: RegionPathProvider,
        req: ApiRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        responseCheck: (HttpError?, HttpResponse?) -> HttpError?
    ) = app.core.postWithRedirect(path, redirect, req, complete, responseCheck)
}

object CryptoUtils {
    /**
     * Without the JvmName, this getter would compile to getCurrentTimeMillis() and clash on the
     * JVM with the function below.
     */
    @get:JvmName("currentTimeMillisValue")
    val currentTimeMillis: Long get() = app.core.getCurrentTimeMillis()
    fun getCurrentTimeMillis(): Long = app.core.getCurrentTimeMillis()
    fun md5String(input: String): String = app.core.md5String(input)
    fun isDebuggable(): Boolean = app.core.isDebuggable()
    fun encryptAes(data: String): String? = app.core.encryptAes(data)
    fun decryptAes(data: String): String? = app.core.decryptAes(data)
    fun encodeBase64(data: ByteArray): String = app.core.encodeBase64(data)
    fun decodeBase64(data: String): ByteArray? = app.core.decodeBase64(data)
    fun exitApp() = app.core.exitApp()
}

object KString {
    fun formatDecimal(d: Double, digits: Int): String = d.formatDecimal(digits)
}

object JsonUtils {
    fun getObject(o: JsonObject, key: String): JsonObject? = o.getObject(key)
    fun getString(o: JsonObject, key: String): String? = o.getString(key)
    fun getStringOr(o: JsonObject, key: String, dft: String): String = o.getStringOr(key, dft)
    fun getArray(o: JsonObject, key: String) = o.getArray(key)
    fun getBoolean(o: JsonObject, key: String): Boolean? = o.getBoolean(key)
    fun getLong(o: JsonObject, key: String): Long? = o.getLong(key)
    fun getLongOr(o: JsonObject, key: String, dft: Long): Long = o.getLongOr(key, dft)
    fun asStringOrNull(e: JsonElement): String? = e.asStringOrNull()
    fun asLongOrNull(p: JsonPrimitive): Long? = p.asLongOrNull()
    fun parseJsonObject(s: String): JsonObject? = s.parseJsonObject()
    fun toJsonElement(v: Any?): JsonElement = v.toJsonElement()
    /**
     * Does the same conversion as toJsonElement.
     */
    fun mapToJson(v: Any?): JsonElement = v.toJsonElement()
}

object LogFormatter {
    fun formatLogMessage(tag: String?, throwable: Throwable?, message: String?): String = app.core.formatLogMessage(tag, throwable, message)
}

// The service secret that ends each signature
val AppConfig.secret: String get() = signKey

val DeviceInfo.deviceId: String get() = did

val DeviceInfo.appVersion: String? get() = appv
