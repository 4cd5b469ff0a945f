// Stand-in for the Mintegral interstitial (com.mbridge.msdk.newinterstitial.out), written for this
// project from the calls its code makes; not the vendor's code.
package com.mbridge.msdk.newinterstitial.out

import android.content.Context
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(ids: MBridgeIds?)
    fun onResourceLoadSuccess(ids: MBridgeIds?)
    fun onResourceLoadFail(ids: MBridgeIds?, message: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)
    fun onShowFail(ids: MBridgeIds?, message: String?)
    fun onAdClicked(ids: MBridgeIds?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?)
    fun onEndcardShow(ids: MBridgeIds?)
}

/** An interstitial for one ad unit. */
class MBNewInterstitialHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: NewInterstitialListener? = null

    var isReady = false
        private set

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) {
        this.listener = listener
    }

    fun load() {
        MBridgeSDKFactory.load(ids.unitId ?: "") { error ->
            if (error != null) {
                listener?.onResourceLoadFail(ids, error)
            } else {
                listener?.onLoadCampaignSuccess(ids)
                isReady = true
                listener?.onResourceLoadSuccess(ids)
            }
        }
    }

    /**
     * Every show callback runs in one main-thread message with nothing on screen, and
     * onAdCloseWithNIReward is never called here. The real handler shows a full-screen ad and
     * calls onAdClose only when the user closes it.
     */
    fun show() {
        MBridgeSDKFactory.main.post {
            if (!isReady) {
                listener?.onShowFail(ids, "no ad ready")
                return@post
            }
            isReady = false
            listener?.onAdShow(ids)
            listener?.onVideoComplete(ids)
            listener?.onAdClose(ids, RewardInfo(false))
        }
    }
}
