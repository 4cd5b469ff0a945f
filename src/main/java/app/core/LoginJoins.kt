package app.core

/**
 * The names the login and social files call, each joined to the member that holds it.
 */

typealias LoginError = CodedException

/** The session state and settings kept by ApiEndpoints. */
val AppContext.authStore get() = ApiEndpoints.tracker
val AppContext.tracker get() = ApiEndpoints.tracker
val AppContext.user get() = ApiEndpoints.tracker
val AppContext.appConfig get() = ApiEndpoints.service
/** The Firebase project id. */
val AppContext.project get() = ApiEndpoints.projectId
val AppContext.settings get() = ApiEndpoints.service
fun AppContext.buildUrl(path: String) = ApiEndpoints.buildUrl(path)
fun AppContext.apiUrl(path: String) = ApiEndpoints.buildRegionalUrl(path)
/** The device the social bind and invite reward are recorded for. */
fun AppContext.identity() = ApiEndpoints.store
fun DeviceInfo.id() = did

val AppConfig.providers get() = guestList
val AppConfig.salt get() = signKey
/** The fourth field of Foocats_APP_PARAM1 ("0" turns it off). */
val AppConfig.isFriendsEnabled get() = enabled

/** The state the social invite handler reads. */
internal object SdkContext {
    val tracker get() = ApiEndpoints.cache
    val user get() = ApiEndpoints.tracker
    val attribution get() = ApiEndpoints.attribution
    fun apiUrl(path: String) = ApiEndpoints.buildRegionalUrl(path)
}

internal fun LogReporter.log(event: String, data: Map<String, Any?>) = logEvent(event, data)

val SocialInviteHandler.bus get() = EventHub.bus
fun SocialInviteHandler.postAll(event: Int, ret: Int, text: Int, data: Any? = null) = EventHub.postAll(event, ret, text, data)
fun SocialInviteHandler.sendResult(id: Int, data: Any?) = EventHub.send(id, data)
