/*
 * Holds the device and app fields sent with requests and serializes them as one flat JSON object.
 * The constructor fixes four identity fields, and os and sdkv are read from PlatformInfo and
 * SdkInfo once, at creation. Nine nullable fields can be set later from any thread through atomic
 * slots.
 */
package app.core

import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class DeviceInfo(
    val did: String,
    val osv: String,
    val dn: String,
    val pkgv: String
) : JsonConvertible {
    val os: String = PlatformInfo.platform

    val sdkv: String = SdkInfo.version

    /**
     * Slot order is fixed: each index backs exactly one delegated property below, so reusing an
     * index would make two fields share one value.
     */
    private val values = atomicArrayOfNulls<String?>(9)
    var idfa: String? by values[0]
    var net: String? by values[1]
    var ss: String? by values[2]
    var oaid: String? by values[3]
    var adid: String? by values[4]
    var appv: String? by values[5]
    var faid: String? by values[6]
    var ab: String? by values[7]
    var afid: String? by values[8]

    fun deviceId(): String = did
    fun channelId(): String = sdkv
    /**
     * The JvmName keeps this method's JVM signature apart from the setter Kotlin generates for
     * appv, which would otherwise also be setAppv(String?).
     */
    @JvmName("updateAppv") fun setAppv(value: String?) { appv = value }
    fun setAbId(value: String?) { ab = value }

    override fun toString(): String = toJsonElement().toString()

    /**
     * Emits all fifteen keys every time, including unset ones, which are passed to
     * JsonUtils.toJsonElement as null.
     */
    override fun toJsonElement(): JsonElement {
        val map = mutableMapOf<String, JsonElement>()
        map.put("did", JsonUtils.toJsonElement(did))
        map.put("osv", JsonUtils.toJsonElement(osv))
        map.put("dn", JsonUtils.toJsonElement(dn))
        map.put("pkgv", JsonUtils.toJsonElement(pkgv))
        map.put("ss", JsonUtils.toJsonElement(ss))
        map.put("os", JsonUtils.toJsonElement(os))
        map.put("sdkv", JsonUtils.toJsonElement(sdkv))
        map.put("idfa", JsonUtils.toJsonElement(idfa))
        map.put("net", JsonUtils.toJsonElement(net))
        map.put("oaid", JsonUtils.toJsonElement(oaid))
        map.put("adid", JsonUtils.toJsonElement(adid))
        map.put("appv", JsonUtils.toJsonElement(appv))
        map.put("faid", JsonUtils.toJsonElement(faid))
        map.put("ab", JsonUtils.toJsonElement(ab))
        map.put("afid", JsonUtils.toJsonElement(afid))
        return JsonObject(map)
    }

    companion object {
        /**
         * Guards the back-from-background flow start: true once init has set the app version, so it
         * never goes out ahead of the first flow start that init sends.
         */
        fun hasAppVersion(): Boolean = ApiEndpoints.store.appv != null
    }
}
