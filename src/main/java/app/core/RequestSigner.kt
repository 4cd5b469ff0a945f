/*
 * Builds signed form requests: each send copies the caller's map, adds shared fields and an MD5
 * signature, sets the form body, then runs the HTTP call on the current thread or through
 * ThreadUtil. One path uses HttpClient with the request's URL, the other HttpHelper's redirect
 * post with a path and region provider; both share addCommonParams and the throttled failure
 * reporting. parseList separately unpacks an encrypted comma-separated list.
 */
package app.core

import kotlinx.atomicfu.atomic

object RequestSigner {
    const val FLAG_OS: Int = 1
    const val FLAG_PACKAGE: Int = 2
    const val FLAG_TOKEN: Int = 4

    /**
     * Joins key=value for each non-null entry in sorted key order, with nothing between pairs,
     * appends the service secret and hashes with MD5; for {b=2, a=1, c=null} the hashed input is
     * a=1b=2 followed by the secret.
     */
    private fun buildSignature(commonParams: Map<String, Any?>): String {
        val sb = StringBuilder()
        val sortedKeys = commonParams.keys.sorted()

        for (key in sortedKeys) {
            if (commonParams[key] != null) {
                sb.append(key).append('=').append(commonParams[key]?.toString() ?: "")
            }
        }
        return CryptoUtils.md5String(sb.toString() + ApiEndpoints.instance.service.secret)
    }

    /**
     * Drops the first two characters, decrypts the rest, splits on "_^" and comma-splits the
     * second segment, so a decrypted x_^a,b yields [a, b]; two characters or fewer, failed
     * decryption or no "_^" give an empty list.
     */
    fun parseList(s: String): List<String> {
        if (s.length <= 2) {
            return emptyList()
        }

        val encryptedData = s.substring(2)
        val decrypted = CryptoUtils.decryptAes(encryptedData) ?: return emptyList()

        val parts = decrypted.split("_^")
        if (parts.size < 2) {
            return emptyList()
        }
        return parts[1].split(',')
    }

    private fun addCommonParams(data: MutableMap<String, Any?>, flags: Int) {
        // Values wrapped in LazyEncrypt are replaced by their encrypted form before signing
        val hashedKeyParams = mutableMapOf<String, Any?>()
        // Matching entries are collected first and written back afterwards, so data is not changed
        // while it is being iterated.
        for ((key, value) in data) {
            if (value is LazyEncrypt) {
                hashedKeyParams[key] = value
            }
        }
        for ((key, value) in hashedKeyParams) {
            data[key] = (value as LazyEncrypt).hashedKey
        }
        data["app_id"] = ApiEndpoints.instance.service.appId
        // Whole seconds from the millisecond clock, fraction dropped.
        data["time"] = ((CryptoUtils.getCurrentTimeMillis() / 1000).toString())

        // Optional fields follow flags as a bit set; flags 5 (FLAG_OS or FLAG_TOKEN) adds os and
        // token but no package.
        if ((flags and FLAG_OS) != 0) {
            data["os"] = ApiEndpoints.instance.store.toString()
        }

        data["did"] = ApiEndpoints.instance.store.deviceId
        data["appv"] = ApiEndpoints.instance.store.appVersion

        if ((flags and FLAG_PACKAGE) != 0) {
            data["package"] = CryptoUtils.encryptAes("," + ApiEndpoints.instance.store.deviceId)
        }

        if ((flags and FLAG_TOKEN) != 0) {
            data["token"] = ApiEndpoints.instance.tracker.token
        }
        // Signed last so the signature covers every field above, including time; sign itself is
        // not in the hashed input.
        data["sign"] = buildSignature(data)
    }

    fun dispatch(
        req: ApiRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (ApiError?, ResponseInfo?, Map<String, Any?>) -> Unit
    ) {
        // Works on a copy, so the caller's map is never changed and complete receives the copy
        // with the added fields and sign; failCounter is created per run, so failures are counted
        // per dispatch.
        val run: () -> Unit = {
            val requestUrl = req.getUrl()
            val failCounter = atomic(0)
            val mutableData: MutableMap<String, Any?> = data.toMutableMap()
            addCommonParams(mutableData, flags)
            req.setBody(FormPayloadBuilder(mutableData))
            HttpClient.execute(
                req,
                { error, response -> complete(error, response, mutableData) },
                { error, response ->
                    val checkedError = HttpHelper.checkResponse(error, response)
                    if (checkedError != null) {
                        val failCount = failCounter.incrementAndGet()
                        // Report the first failure and then every fifth one
                        if (failCount % 5 == 1) {
                            ThreadUtil.instance.executeAsync {
                                ErrorReporter.reportException(
                                    checkedError.toLogEntry(requestUrl.toString() + "_fail", "times=" + failCount)
                                )
                            }
                        }
                    }
                    checkedError
                }
            )
        }

        // With sync the whole build and call run on the current thread; otherwise the work is
        // queued on ThreadUtil.
        if (sync) {
            run.invoke()
        } else {
            ThreadUtil.instance.executeAsync(run)
        }
    }

    /**
     * Always asynchronous.
     */
    fun send(req: ApiRequest, data: Map<String, Any?>, flags: Int, complete: (ApiError?, ResponseInfo?, Map<String, Any?>) -> Unit) {
        dispatch(req, data, flags, false, complete)
    }

    /**
     * Same flow as dispatch, but posts through HttpHelper.postWithRedirect, and failure reports
     * are tagged with path instead of the request URL.
     */
    fun dispatchWithRedirect(
        path: String,
        redirect: RegionPathProvider,
        req: ApiRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (ApiError?, ResponseInfo?, Map<String, Any?>) -> Unit
    ) {
        val run: () -> Unit = {
            val failCounter = atomic(0)
            val mutableData: MutableMap<String, Any?> = data.toMutableMap()
            addCommonParams(mutableData, flags)
            req.setBody(FormPayloadBuilder(mutableData))
            HttpHelper.postWithRedirect(
                path,
                redirect,
                req,
                { error, response -> complete(error, response, mutableData) },
                { error, response ->
                    val checkedError = HttpHelper.checkResponse(error, response)
                    if (checkedError != null) {
                        val failCount = failCounter.incrementAndGet()
                        // Report the first failure and then every fifth one
                        if (failCount % 5 == 1) {
                            ThreadUtil.instance.executeAsync {
                                ErrorReporter.reportException(
                                    checkedError.toLogEntry(path + "_fail", "times=" + failCount)
                                )
                            }
                        }
                    }
                    checkedError
                }
            )
        }

        if (sync) {
            run.invoke()
        } else {
            ThreadUtil.instance.executeAsync(run)
        }
    }

    /**
     * Always asynchronous.
     */
    fun sendWithRedirect(
        path: String,
        redirect: RegionPathProvider,
        req: ApiRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (ApiError?, ResponseInfo?, Map<String, Any?>) -> Unit
    ) {
        dispatchWithRedirect(path, redirect, req, data, flags, false, complete)
    }
}
