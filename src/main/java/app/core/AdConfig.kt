/*
 * Holds advertising settings in one process-wide object. loadFromMetaData fills every field from a
 * Bundle. applyRemoteFlags can afterwards blank the MTG app config or the app key. The getters and
 * setters read or overwrite single fields at any time. Each field is @Volatile, so a write on one
 * thread is seen by later reads on other threads, but fields are not updated together as a group.
 * Order matters: calling loadFromMetaData after applyRemoteFlags brings back any values the flags
 * had blanked.
 */
package app.core

import android.os.Bundle

object AdConfig {
    fun getStoreChannel(): String {
        return storeChannelValue
    }

    /**
     * Returns the same backing value as getStoreChannel, so it reflects setStoreChannel and
     * loadFromMetaData alike.
     */
    val chuanyinStore get() = storeChannelValue

    fun setStoreChannel(value: String) {
        storeChannelValue = value
    }

    /**
     * Every field starts as false, "" or a pair of two empty strings until loadFromMetaData or a
     * setter writes it.
     */
    @Volatile private var recordingScreen = false
    @Volatile private var storeChannelValue = ""
    @Volatile private var adAppKey = ""
    @Volatile private var admobEnabled = false
    @Volatile private var admobRewardUnionId = ""
    @Volatile private var admobInterUnionId = ""
    /**
     * The pair fields hold the two comma-separated parts produced by parsePair.
     */
    @Volatile private var mtgAppConfig: Pair<String, String> = "" to ""
    @Volatile private var mtgRewardUnionId: Pair<String, String> = "" to ""
    @Volatile private var mtgInterUnionId: Pair<String, String> = "" to ""
    @Volatile private var unityAdsAppKey = ""
    @Volatile private var unityAdsRewardUnionId = ""
    @Volatile private var unityAdsInterUnionId = ""

    val isAdmobEnabled: Boolean get() = admobEnabled
    fun setAdmobEnabled(value: Boolean) { admobEnabled = value }

    fun setRecordingScreen(value: Boolean) { recordingScreen = value }
    fun isRecordingScreen(): Boolean = recordingScreen

    fun getAdmobInterUnionId(): String = admobInterUnionId
    fun setAdmobInterUnionId(value: String) { admobInterUnionId = value }
    fun getAdmobRewardUnionId(): String = admobRewardUnionId
    fun setAdmobRewardUnionId(value: String) { admobRewardUnionId = value }

    fun getAdAppKey(): String = adAppKey
    fun setAdAppKey(value: String) { adAppKey = value }

    fun getMtgAppConfig(): Pair<String, String> = mtgAppConfig
    fun setMtgAppConfig(config: Pair<String, String>) { mtgAppConfig = config }
    fun getMtgInterUnionId(): Pair<String, String> = mtgInterUnionId
    fun setMtgInterUnionId(value: Pair<String, String>) { mtgInterUnionId = value }
    fun getMtgRewardUnionId(): Pair<String, String> = mtgRewardUnionId
    fun setMtgRewardUnionId(value: Pair<String, String>) { mtgRewardUnionId = value }

    fun getUnityAdsAppKey(): String = unityAdsAppKey
    fun setUnityAdsAppKey(value: String) { unityAdsAppKey = value }
    fun getUnityAdsInterUnionId(): String = unityAdsInterUnionId
    fun setUnityAdsInterUnionId(value: String) { unityAdsInterUnionId = value }
    fun getUnityAdsRewardUnionId(): String = unityAdsRewardUnionId
    fun setUnityAdsRewardUnionId(value: String) { unityAdsRewardUnionId = value }

    // Splits "first,second" into a pair; a missing second part becomes ""
    private fun parsePair(s: String?): Pair<String, String> {
        if (s.isNullOrEmpty()) return ("" to "")
        // limit = 2 keeps any later commas in the second part: "a,b,c" gives "a" to "b,c", and "a"
        // alone gives "a" to "".
        val list = s.split(',', limit = 2)
        return list[0] to (list.getOrNull(1) ?: "")
    }

    /**
     * Replaces every field, including values set earlier through setters or cleared by
     * applyRemoteFlags. Missing keys become "" or false. The two Boolean flags turn on only when
     * the value's text is exactly "1". An integer 1 turns them on, since toString gives "1", but
     * true or "yes" leaves them false.
     */
    fun loadFromMetaData(metaData: Bundle) {
        recordingScreen = metaData["RECORDING_SCREEN"]?.toString() == "1"
        storeChannelValue = metaData["CHUANYIN_STORE"]?.toString() ?: ""
        adAppKey = metaData["Foocats_AD_IS_APP_KEY"]?.toString() ?: ""
        admobEnabled = metaData["AdmobEnable"]?.toString() == "1"
        admobRewardUnionId = metaData["Foocats_AD_ADMOB_REWARD_UNION_ID"]?.toString() ?: ""
        admobInterUnionId = metaData["Foocats_AD_ADMOB_INTER_UNION_ID"]?.toString() ?: ""
        mtgAppConfig = parsePair(metaData["Foocats_AD_MTG_APP_CONFIG"]?.toString())
        mtgRewardUnionId = parsePair(metaData["Foocats_AD_MTG_REWARD_UNION_ID"]?.toString())
        mtgInterUnionId = parsePair(metaData["Foocats_AD_MTG_INTER_UNION_ID"]?.toString())
        unityAdsAppKey = metaData["Foocats_AD_UNITYADS_APP_KEY"]?.toString() ?: ""
        unityAdsRewardUnionId = metaData["Foocats_AD_UNITYADS_REWARD_UNION_ID"]?.toString() ?: ""
        unityAdsInterUnionId = metaData["Foocats_AD_UNITYADS_INTER_UNION_ID"]?.toString() ?: ""
    }

    /**
     * Calls the lookup once for each of the two keys. A result of exactly "1" for ad_mtg_disable
     * clears mtgAppConfig, and for ad_is_disable clears adAppKey. Any other result leaves the
     * field unchanged, so this can only switch things off, never back on.
     */
    fun applyRemoteFlags(get: (String) -> String) {
        if ("1" == get("ad_mtg_disable")) {
            mtgAppConfig = "" to ""
        }
        if ("1" == get("ad_is_disable")) {
            adAppKey = ""
        }
    }
}
