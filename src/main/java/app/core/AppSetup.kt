/*
 * Gathers app settings from the current activity's manifest meta-data and string resources, builds
 * device info, and offers UI helpers plus a request-code-to-event map. buildConfig decrypts two
 * keys with the app key through Rc4Cipher and packs all values into AppConfig. initDevice passes
 * the device id to the native layer, then fills screen size and network on a background thread.
 * checkWhiteDevice posts the device ids and sends the caller's event through EventHub only when
 * the decrypted reply matches. Helpers calling requireActivity()!! throw if no activity is
 * available.
 */
package app.core

import android.content.pm.PackageManager
import android.widget.Toast
import com.f.Foocats_Native
import io.github.aakira.napier.Napier
import java.util.concurrent.ConcurrentHashMap

object AppSetup {
/**
 * Request code to event; Foocats_SDKAndroid.onActivityResult fires and removes the entry. This is
 * the live shared map, not a copy.
 */
val codeEvents = ConcurrentHashMap<Int, Int>()

/**
 * Missing meta-data keys become empty strings. Auto start is true only for the exact text "1".
 * ai.metaData itself must be non-null.
 */
fun buildConfig(): AppConfig {
    val pm = AppContext.requireActivity()!!.packageManager
    val ai = pm.getApplicationInfo(AppContext.requireActivity()!!.packageName, PackageManager.GET_META_DATA)
    val appKey = ai.metaData.get("Foocats_APP_KEY")?.toString() ?: ""
    val encodedApplovinKey = ai.metaData.get("applovin.sdk.key")?.toString().orEmpty()
    val encodedAfDevKey = ResourceUtil.getStringByName(AppContext.requireActivity()!!, "foocats_res_app_flyer_dev_key")
    // The app key is the decryption key here. A missing dev key resource is passed to decryptText
    // as an empty string.
    val afDevKey = Rc4Cipher.instance.decryptText(appKey, encodedAfDevKey ?: "").decodeToString()
    val applovinSdkKey = run {
        // A value of two characters or fewer is used as it is, without decrypting.
        if (encodedApplovinKey.length > 2) {
            // the last two characters are left out before decrypting
            val cut = encodedApplovinKey.substring(0, encodedApplovinKey.length - 2)
            Rc4Cipher.instance.decryptText(appKey, cut).decodeToString()
        } else encodedApplovinKey
    }
    AdConfig.loadFromMetaData(ai.metaData)
    val ad_reward_union_id = ai.metaData.get("Foocats_AD_REWARD_UNION_ID")?.toString() ?: ""
    val ad_inter_union_id = ai.metaData.get("Foocats_AD_INTER_UNION_ID")?.toString() ?: ""
    val ad_banner_union_id = ai.metaData.get("Foocats_AD_BANNER_UNION_ID")?.toString() ?: ""
    val ad_app_open_union_id = ai.metaData.get("Foocats_AD_APP_OPEN_UNION_ID")?.toString() ?: ""
    val auto_start = ai.metaData.get("Foocats_AUTO_START")?.toString() == "1"
    val appId = ai.metaData.get("Foocats_APP_ID")?.toString() ?: ""
    val appParam1 = ai.metaData.get("Foocats_APP_PARAM1")?.toString() ?: ""
    return AppConfig(
        appId,
        appKey,
        appParam1,
        afDevKey,
        applovinSdkKey,
        "",
        ad_reward_union_id,
        ad_inter_union_id,
        ad_banner_union_id,
        ad_app_open_union_id,
        auto_start
    )
}

/**
 * ss and net are set later on another thread, so a caller reading them right after return may not
 * see them yet. A failing native setDeviceId is only logged.
 */
fun initDevice(): DeviceInfo {
    val deviceInfo = DeviceInfo(
        DeviceInfo2.deviceId,
        DeviceInfo2.osVersion, DeviceInfo2.deviceModel, DeviceInfo2.packageVersion
    )
    try {
        Foocats_Native.setDeviceId(deviceInfo.did)
    } catch (e: Throwable) {
        Napier.e(e, Foocats_Native::class.simpleName, DeviceIdFailMessage.instance)
    }
    ThreadUtil.instance.executeAsync {
        deviceInfo.ss = DeviceInfo2.screenSize
        deviceInfo.net = NetworkInfo.instance.getNetwork(AppContext.requireActivity()!!)
    }
    return deviceInfo
}

fun getApiHost(): String = Config.host

fun getIndexUrl(): String = Config.indexUrl

fun getUserUrl(): String = Config.userUrl

fun checkWhiteDevice(event: Int) {
    val endpoints = ApiEndpoints.instance
    val url = endpoints.buildUrl("/sdk/api/checkWhiteDevice")
    val req = HttpRequest("POST", url, Int.MAX_VALUE)
    // The payload is a comma before did and a comma before adid, with a missing adid sent as an
    // empty field. For example, did d1 with no adid gives ",d1,".
    val data = mapOf("data" to HashedKey("," + endpoints.store.did + "," + (endpoints.store.adid ?: "")))
    RequestSigner.send(req, data, 0) { err, res, params ->
        if (err != null) return@send
        res!!.jsonBody!!.let {
            val content = JsonUtils.getObject(it, "content")
            val idstr = if (content != null) {
                JsonUtils.getString(content, "result")
            } else null
            if (idstr.isNullOrEmpty()) return@send
            // skip the first two characters, then compare the second "_^" field with the sent device id
            CryptoUtils.decryptAes(idstr.substring(2))?.split("_^")?.let {
                if (it.getOrNull(1) == params["did"]) {
                    EventHub.send(event)
                }
            }
        }
    }
}

/**
 * Exceptions never propagate. They are reported and the event is still sent, without data, so a
 * counted registration waiting on it completes.
 */
fun runSafely(event: Int, fn: () -> Unit) {
    try {
        fn()
    } catch (e: Throwable) {
        ErrorReporter.reportException(e)
        // Nothing is sent here when fn returns normally.
        EventHub.send(event)
    }
}

fun showToast(txt: String) {
    Toast.makeText(AppContext.requireActivity()!!, txt, Toast.LENGTH_SHORT).show()
}

fun showMessage(content: String, exit: Boolean) {
    // Posting to the main thread lets callers on any thread use this.
    ThreadUtil.instance.runOnMain {
        UpdateNoticeDialog(
            content,
            exit,
            null,
            false
        ).show()
    }
}

fun showPopup(message: String? = null) {
    // If the loading dialog is already showing, only its message changes. Otherwise it is shown
    // and message is not applied.
    ThreadUtil.instance.runOnMain { if (LoadingDialog.instance.isShowing) LoadingDialog.instance.setMessage(message) else LoadingDialog.instance.show() }
}

fun dismissDialog() {
    ThreadUtil.instance.runOnMain(DismissDialogAction.instance)
}

fun localize(text: ResTextKey): String {
    // Looks up the resource named "foocats_" plus the key's label. If that resource is missing, it
    // falls back to text.name.
    return ResourceUtil.getStringByName(AppContext.requireActivity()!!, "foocats_" + text.label) ?: text.name
}

fun unregisterEvent(code: Int) {
    codeEvents.remove(code)
}

/**
 * Registering a code that is already present replaces its earlier event.
 */
fun registerEvent(code: Int, event: Int) {
    codeEvents.put(code, event)
}
}
