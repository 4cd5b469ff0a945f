/*
 * Describes one HTTP request through chainable setters, each of which returns the same instance.
 * The URL, query and body sit in atomicfu atomics, while headers is a plain mutable map that
 * starts with Accept-Language. buildUrl joins the URL and the query only when it is called, so
 * later setQuery calls change the result.
 */
package app.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

class ApiRequest(
    val method: String,
    url: String,
    val tries: Int = 1,
    val timeout: Duration = 5.seconds,
) {
    /**
     * A null body leaves the body atomic at null, the same as the primary constructor.
     */
    constructor(method: String, url: String, tries: Int, timeout: Duration, body: Any?) : this(method, url, tries, timeout) { body?.let { setBody(it) } }

    val url = atomic(url)
    val query = atomic<String?>(null)
    val body = atomic<Any?>(null)
    val headers = mutableMapOf(
        "Accept-Language" to PlatformInfo.localeTag
    )

    fun buildUrl(): String {
        val url = url.value
        // With a null query the URL comes back unchanged, but a non-null empty query still adds a
        // bare separator.
        if (query.value == null) return url
        // For example, "/a?b=1" with query "c=2" gives "/a?b=1&c=2", and "/a" gives "/a?c=2".
        return url + (if (url.contains('?')) '&' else '?') + query.value
    }

    fun setQuery(q: String): ApiRequest {
        query.value = q
        return this
    }

    fun setQueryParams(params: Map<String, Any>): ApiRequest {
        return setQuery(HttpHelper.buildQuery(params))
    }

    fun setBody(body: Any): ApiRequest {
        this.body.value = body
        return this
    }

    /**
     * A null value removes the key, which is also how the default Accept-Language header is
     * dropped.
     */
    fun addHeaders(vararg kvs: Pair<String, String?>): ApiRequest {
        for ((k, v) in kvs) {
            if (v != null) headers[k] = v
            else headers.remove(k)
        }
        return this
    }
}
