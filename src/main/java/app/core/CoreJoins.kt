package app.core

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import io.github.aakira.napier.Napier
import java.util.UUID

typealias Analytics2 = MmkvStore

object Clock {
    fun currentTimeMillis(): Long = CryptoUtils.getCurrentTimeMillis()
}

/** The SDK's own version, the project version in pom.xml. */
object SdkInfo {
    const val version: String = "1.0.0"
}

object NetworkInfo {
    val instance get() = this

    /** The transport of the active network: "wifi", "mobile", "ethernet" or "other"; null when offline. */
    fun getNetwork(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}

/**
 * The device values DeviceInfo is built from, read from the current activity. The device id is
 * made once and kept in the store, so it stays the same across runs.
 */
object DeviceInfo2 {
    val deviceId: String by lazy {
        val store = MmkvStore.getInstance()
        store.getString(CacheKeys.deviceIdKey) ?: UUID.randomUUID().toString().also {
            store.putString(CacheKeys.deviceIdKey, it, true)
        }
    }

    val osVersion: String get() = Build.VERSION.RELEASE ?: ""

    val deviceModel: String get() = Build.MODEL ?: ""

    val packageVersion: String
        get() = AppContext.requireActivity()!!.let {
            it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
        }

    /** Width x height of the display in pixels. */
    val screenSize: String
        get() = AppContext.requireActivity()!!.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    @JvmName("deviceIdOf") fun getDeviceId(): String = deviceId

    fun isLandscape(): Boolean =
        AppContext.requireActivity()!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * Asks Firebase Cloud Messaging for this install's push token at init; the outcome is logged.
 */
class PushTokenManager private constructor() {
    companion object {
        val instance: PushTokenManager by lazy { PushTokenManager() }
    }

    fun requestToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    Napier.i { "Push token received" }
                } else {
                    Napier.i { "Push token fail:" + task.exception?.message }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportException(t)
        }
    }
}
