/*
 * Builds form-style query strings and runs HTTP requests through a response check. That check
 * turns bad status codes, non-JSON bodies and a zero ret field into HttpError values.
 * postWithRedirect sends a request, and if the JSON content names a redirect_api_region it stores
 * that region and resends a copy once to the new path.
 */
package app.core

import io.github.aakira.napier.Napier

/**
 * Nested maps become key[sub] and lists become key[], so {a: {b: 1}, c: [2, 3]} gives
 * a[b]=1&c[]=2&c[]=3. Null values are dropped. Nested keys are always encoded, while top-level
 * keys are encoded only when skipKeyEncode is false.
 */
fun buildQuery(params: Map<String, Any?>, skipKeyEncode: Boolean = true): String {
    val sb = mutableListOf<String>()

    fun appendParam(v: Any?, key: String) {
        if (v == null) {
            return
        }
        if (v is Map<*, *>) {
            v.forEach { (t, u) ->
                if (t != null) {
                    val k = key + "[" + UrlEncoder.encode(t.toString()) + "]"
                    appendParam(u, k)
                }
            }
        } else if (v is List<*>) {
            v.forEach {
                val k = key + "[]"
                appendParam(it, k)
            }
        } else {
            val quotedValue = UrlEncoder.encode(v.toString())
            sb.add("$key=$quotedValue")
        }
    }

    params.forEach {
        val k = if (skipKeyEncode) {
            it.key
        } else {
            UrlEncoder.encode(it.key)
        }
        appendParam(it.value, k)
    }
    return sb.joinToString("&")
}

/**
 * When error is null a non-null response is required; any status from 200 to 399 passes.
 */
fun checkHttpStatus(error: HttpError?, response: HttpResponse?): HttpError? {
    if (error != null) {
        return error
    }
    if (response!!.statusCode !in 200..399) {
        return HttpError(response.statusCode, "HTTPStatusError", ErrorCategory.CHECK)
    }
    return null
}

fun httpRetryCheckApi(error: HttpError?, response: HttpResponse?): HttpError? {
    var err = checkHttpStatus(error, response)
    if (err != null) {
        return err
    }

    val jsonBody = response!!.jsonBody
    if (jsonBody == null) {
        err = HttpError(-1, "body not json - ${response.rawResponse}", ErrorCategory.CHECK)
        return err
    }
    // A missing ret reads as -1 and passes; only ret equal to 0 is rejected.
    val ret = JsonUtils.getLongOr(jsonBody, "ret", -1)
    if (0L == ret) {
        err = HttpError(-1, "body - ${response.rawResponse}", ErrorCategory.CHECK)
        return err
    }

    return null
}

fun postWithRedirect(
    path: String,
    redirect: RegionPathProvider,
    req: ApiRequest,
    complete: (HttpError?, HttpResponse?) -> Unit,
    responseCheck: (HttpError?, HttpResponse?) -> HttpError? = ::httpRetryCheckApi
) {
    req.url.value = redirect.resolvePath(path)
    HttpClient.execute(req, { error, response ->
        if (error != null) {
            complete(error, null)
            return@execute
        }
        // The double assertion relies on responseCheck having already rejected bodies that are not
        // JSON, as httpRetryCheckApi does.
        val jsonContent = response!!.jsonBody!!
        // 有redirect_api_region 则设置，并在新的redirect_api_region基础上再次发送
        val content = JsonUtils.getObject(jsonContent, "content")
        if (content == null) {
            complete(null, response)
            return@execute
        }
        val region = JsonUtils.getString(content, "redirect_api_region")
        Napier.i(tag = "httpPostRedirectRegion") { "path=${path},redirect_api_region=${region}" }

        if (region.isNullOrEmpty()) {
            complete(null, response)
            return@execute
        }
        redirect.setRegion(region)
        val nr = ApiRequest("POST", redirect.resolvePath(path), req.tries, req.timeout, null)
        nr.query.value = req.query.value
        nr.body.value = req.body.value
        nr.headers.putAll(req.headers)

        // The resent request gets complete directly, so at most one redirect is followed per call.
        HttpClient.execute(nr, complete, responseCheck)
    }, responseCheck)
}
