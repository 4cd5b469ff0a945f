package app.core

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

typealias HttpRequest = ApiRequest
typealias HubRequest = ApiRequest
typealias HttpError = AppError
typealias ApiError = AppError
typealias HttpResponse = BaseResponse
typealias ResponseInfo = BaseResponse

/**
 * NETWORK: the request did not complete (connection, timeout); CHECK: a response check rejected it.
 */
enum class ErrorCategory {
    NETWORK,
    CHECK
}

/**
 * The SDK's HTTP client over OkHttp. A request is made up to req.tries times, each within
 * req.timeout, until the check function passes; complete then gets the last error and response.
 */
object HttpClient {
    private const val RETRY_PAUSE_MS = 1000L

    private val client: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Runs on the calling thread and calls complete there.
     */
    fun execute(
        req: ApiRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::checkHttpStatus
    ) {
        var error: HttpError? = null
        var response: HttpResponse? = null
        for (attempt in 1..maxOf(req.tries, 1)) {
            if (attempt > 1) {
                Thread.sleep(RETRY_PAUSE_MS)
            }
            response = null
            error = try {
                response = call(req)
                null
            } catch (e: Throwable) {
                HttpError(-1, "${e::class.simpleName}-${e.message}", ErrorCategory.NETWORK)
            }
            error = check(error, response)
            if (error == null) {
                break
            }
        }
        complete(error, response)
    }

    /**
     * Runs execute on a worker thread.
     */
    fun send(
        req: ApiRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError? = ::checkHttpStatus
    ) {
        ThreadUtil.instance.executeAsync { execute(req, complete, check) }
    }

    private fun call(req: ApiRequest): HttpResponse {
        var body: RequestBody? = when (val b = req.body.value) {
            is FormPayloadBuilder -> b.build() as RequestBody
            is RequestBody -> b
            else -> null
        }
        if (body == null && req.method != "GET" && req.method != "HEAD") {
            body = ByteArray(0).toRequestBody(null)
        }
        val builder = Request.Builder().url(req.buildUrl()).method(req.method, body)
        for ((k, v) in req.headers) {
            builder.header(k, v)
        }
        val call = client.newCall(builder.build())
        call.timeout().timeout(req.timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        // The body is read before the response is closed; ResponseWrapper keeps the bytes.
        return call.execute().use { resp -> ResponseWrapper(resp).also { it.rawResponse } }
    }
}
