/*
 * Adapts an OkHttp Response to BaseResponse, reading the body bytes once and caching them because
 * an OkHttp body can be consumed only once; a missing body becomes an empty array.
 */
package app.core

import okhttp3.Response

class ResponseWrapper(private val resp: Response) : BaseResponse() {

    private @Volatile var cachedBody: ByteArray? = null

    override val statusCode: Int
        get() = resp.code

    override val rawResponse: ByteSource
        get() {
            var cache = cachedBody
            if (cache == null) {
                cache = resp.body?.bytes() ?: ByteArray(0)
                cachedBody = cache
            }
            return ByteArrayContent(cache)
        }

    override fun getHeader(k: String): String? {
        return resp.header(k)
    }
}
