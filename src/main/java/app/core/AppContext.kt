package app.core

import android.app.Activity
import com.f.Foocats_Native
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

typealias ActivityHolder = AppContext
typealias ActivityTracker = AppContext

val activity: Activity? get() = AppContext.activity

object AppContext {
/**
 * Volatile, so a write from one thread is seen by others.
 */
@Volatile
var activity: Activity? = null
/**
 * The advertising id handed to the reporter; atomic, so AppContext.instance.token.value reads it.
 */
val token: AtomicRef<String?> = atomic(null)

/**
 * The activity is stored before the store initialization and the native init run.
 */
fun initialize(reporter: ErrorReporter, c: Activity) {
    activity = c
    MmkvStore.initialize()
    Foocats_Native.init()
}

fun setTokenFor(reporter: ErrorReporter, s: String?) {
    token.value = s
}

val instance get() = this
@JvmName("currentActivityOrNull") fun getActivity(): Activity? = activity
fun get(): Activity? = activity
fun requireActivity(): Activity? = activity
fun currentActivity(): Activity? = activity

// The state kept by ApiEndpoints, under the names the start-up code reads it by.
fun launchTimeMillis(): Long = ApiEndpoints.startTime
fun sdkConfig(): AppConfig = ApiEndpoints.service
fun appInfo(): DeviceInfo = ApiEndpoints.store
fun attribution(): AtomicRef<AttributionData?> = ApiEndpoints.attribution
internal fun reporter(): LogReporter = ApiEndpoints.cache
fun background(): AtomicBoolean = ApiEndpoints.background
fun useRegion(): AtomicBoolean = ApiEndpoints.useRegion
fun recordingScreen(): AtomicBoolean = ApiEndpoints.ready
fun adGuardSkip(): AtomicBoolean = ApiEndpoints.adGuardSkip
fun skipThirdAdRevenue(): AtomicBoolean = ApiEndpoints.skipThirdAdRevenue
fun apiUrl(): AtomicRef<String> = ApiEndpoints.host
fun adGuardWebViewUrl(): AtomicRef<String?> = ApiEndpoints.adGuardWebViewUrl
}
