/*
 * Loads and shows Mintegral rewarded videos for AdLoadable requests, keeping one SDK handler per
 * unit id. loadAd creates the handler on first use and registers one shared listener. The listener
 * maps each SDK callback back to that unit's entry and forwards load, show, reward, close and
 * click events to the AdLoadable stored there. showAd only works for a unit whose handler loadAd
 * has already created.
 */
package app.core

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

class MtgRewardVideo : AdProvider {
    override val name get() = MintegralAdapter.PLATFORM_NAME
    override val isEnabled get() = MintegralAdapter.isSdkReady()

    private val handlers = mutableMapOf<String, HandlerEntry>()
    private val listener by lazy { RewardListener() }

    /**
     * loadCallback is held until a load success or failure, and showCallback from show until close
     * or a show failure.
     */
    private class HandlerEntry(
        val handler: MBRewardVideoHandler,
        var loadCallback: AdLoadable? = null,
        var showCallback: AdLoadable? = null,
    )

    override fun showAd(vad: AdLoadable) {
        val pair = MintegralAdapter.parseUnionId(vad.unionId) ?: run {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("invalid unionId"))
            return
        }
        val (_, unitId) = pair
        val entry = handlers[unitId] ?: run {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("no handler"))
            return
        }
        /**
         * showCallback is stored before show so the listener can reach it.
         */
        if (entry.handler.isReady) {
            entry.showCallback = vad
            entry.handler.show()
        } else {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("not ready"))
        }
    }

    override fun loadAd(vad: AdLoadable) {
        val pair = MintegralAdapter.parseUnionId(vad.unionId) ?: run {
            vad.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception("invalid unionId"))
            return
        }
        val (appId, unitId) = pair
        val entry = handlers.getOrPut(unitId) {
            // Needs a current activity from ActivityTracker; appId is used only when the unit's
            // handler is first created.
            MBRewardVideoHandler(ActivityTracker.activity!!, appId, unitId).apply {
                setRewardVideoListener(listener)
            }.let { HandlerEntry(it) }
        }
        // A ready handler reports the load at once, without loading again or storing loadCallback.
        if (entry.handler.isReady) {
            vad.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
        } else {
            // A second load before the first returns replaces the stored callback, so only the
            // latest requester hears the result.
            entry.loadCallback = vad
            entry.handler.load()
        }
    }

    private inner class RewardListener : RewardVideoListener {
        /**
         * Load success is reported only from onVideoLoadSuccess.
         */
        override fun onLoadSuccess(ids: MBridgeIds?) {}

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            entry.loadCallback?.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
            entry.loadCallback = null
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            entry.loadCallback?.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception("load fail-$message"))
            entry.loadCallback = null
        }

        override fun onAdShow(ids: MBridgeIds?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            // showCallback stays set so that close and click callbacks can still reach it.
            entry.showCallback?.sendEvent(VideoAdEvent.VideoPlatformShow, AdRevenueInfo(name, unitId))
        }

        override fun onShowFail(ids: MBridgeIds?, message: String?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            entry.showCallback?.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("show fail-$message"))
            entry.showCallback = null
        }

        /**
         * The reward goes out before close and only on a complete view; either way the show
         * callback is then cleared.
         */
        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            entry.showCallback?.let { vad ->
                if (info?.isCompleteView == true) {
                    vad.sendEvent(VideoAdEvent.VideoPlatformReward, null)
                }
                vad.sendEvent(VideoAdEvent.VideoPlatformClose, null)
            }
            entry.showCallback = null
        }

        override fun onVideoComplete(ids: MBridgeIds?) {}

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            val unitId = ids?.unitId ?: return
            val entry = handlers[unitId] ?: return
            // The callback is not cleared here, so several clicks can be reported during one
            // showing.
            entry.showCallback?.reportClick(AdRevenueInfo(name, unitId))
        }

        override fun onEndcardShow(ids: MBridgeIds?) {}
    }
}
