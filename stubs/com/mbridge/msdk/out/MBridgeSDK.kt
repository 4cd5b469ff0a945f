// Stand-in for the Mintegral SDK (com.mbridge.msdk.out), written for this project from the calls its
// code makes; not the vendor's code. Init finishes after a post to the main looper; ads then load
// and show by running their callbacks in order.
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper

class MBridgeIds(val placementId: String?, val unitId: String?) {
    override fun toString(): String = "MBridgeIds(placementId=$placementId, unitId=$unitId)"
}

/** What a closed ad earned: isCompleteView is true when the video was watched to its end. */
class RewardInfo internal constructor(val isCompleteView: Boolean)

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(message: String?)
}

interface RewardVideoListener {
    fun onLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadFail(ids: MBridgeIds?, message: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onShowFail(ids: MBridgeIds?, message: String?)
    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onVideoAdClicked(ids: MBridgeIds?)
    fun onEndcardShow(ids: MBridgeIds?)
}

class MBridgeSDK internal constructor() {
    @Volatile
    internal var isInitialized = false
        private set

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf(KEY_APP_ID to appId, KEY_APP_KEY to appKey)

    fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener?) {
        MBridgeSDKFactory.main.post {
            if (config[KEY_APP_ID].isNullOrEmpty() || config[KEY_APP_KEY].isNullOrEmpty()) {
                listener?.onInitFail("appId or appKey is empty")
            } else {
                isInitialized = true
                listener?.onInitSuccess()
            }
        }
    }

    private companion object {
        const val KEY_APP_ID = "ID_MBRIDGE_APPID"
        const val KEY_APP_KEY = "ID_MBRIDGE_APPKEY"
    }
}

object MBridgeSDKFactory {
    internal val main: Handler get() = Handler(Looper.getMainLooper())
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk

    /** Posts a load: null when it fills, else the failure message. */
    internal fun load(unitId: String, done: (String?) -> Unit) {
        main.post {
            done(
                when {
                    !sdk.isInitialized -> "sdk not initialized"
                    unitId.isEmpty() -> "unitId is empty"
                    else -> null
                }
            )
        }
    }
}

/** A rewarded video for one ad unit. */
class MBRewardVideoHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: RewardVideoListener? = null

    var isReady = false
        private set

    fun setRewardVideoListener(listener: RewardVideoListener?) {
        this.listener = listener
    }

    fun load() {
        MBridgeSDKFactory.load(ids.unitId ?: "") { error ->
            if (error != null) {
                listener?.onVideoLoadFail(ids, error)
            } else {
                listener?.onLoadSuccess(ids)
                isReady = true
                listener?.onVideoLoadSuccess(ids)
            }
        }
    }

    fun show() {
        MBridgeSDKFactory.main.post {
            if (!isReady) {
                listener?.onShowFail(ids, "no ad ready")
                return@post
            }
            isReady = false
            listener?.onAdShow(ids)
            listener?.onVideoComplete(ids)
            listener?.onEndcardShow(ids)
            listener?.onAdClose(ids, RewardInfo(true))
        }
    }
}
