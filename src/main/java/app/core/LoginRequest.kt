package app.core

/**
 * Device-account login through the backend: the device uid goes in, and a Firebase custom token
 * for that uid, the API region and the country come back.
 */
class LoginRequest {

    class Response(val token: String, val displayName: String?, val countryCode: String?)

    /**
     * Answers null when the request fails or the response carries no token.
     */
    fun request(uid: String, tries: Int, complete: (Response?) -> Unit) {
        // The region is not known before this login, so the plain host is used.
        val request = ApiRequest("POST", ApiEndpoints.buildUrl(PATH), tries)
        val flags = RequestSigner.FLAG_OS or RequestSigner.FLAG_PACKAGE or RequestSigner.FLAG_TOKEN
        RequestSigner.send(request, mapOf("uid" to uid), flags) { error, response, _ ->
            if (error != null) {
                complete(null)
                return@send
            }
            val resp = try {
                val content = JsonUtils.getObject(response!!.jsonBody!!, "content")
                    ?: throw SdkException("${PATH}_error", "content empty")
                val token = JsonUtils.getString(content, "token")
                if (token.isNullOrEmpty()) {
                    throw SdkException("${PATH}_error", "content[token] empty")
                }
                Response(token, JsonUtils.getString(content, "api_region"), JsonUtils.getString(content, "country"))
            } catch (err: Throwable) {
                ErrorReporter.reportException(err)
                null
            }
            complete(resp)
        }
    }

    companion object {
        const val PATH = "/sdk/user/login"
    }
}
