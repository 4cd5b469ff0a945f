/*
 * Adapts the Mintegral interstitial SDK to AdProvider. loadAd creates and caches one SDK handler
 * per unit id, and showAd plays a ready one. A single shared listener turns SDK callbacks into
 * VideoAdEvent notifications on the waiting AdLoadable. Each holder keeps at most one pending load
 * callback and one pending show callback, and terminal callbacks clear their slot so a waiter gets
 * its result once. showAd only finds units that loadAd has already created.
 */
package app.core

import android.app.Activity
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

/**
 * Mintegral 插屏广告平台适配器
 */
internal class MintegralInterstitialPlatform : AdProvider {
    override val name: String get() = MintegralAdapter.PLATFORM_NAME

    /**
     * True only after MintegralAdapter's SDK init has succeeded.
     */
    override val isEnabled: Boolean get() = MintegralAdapter.isSdkReady()

    /**
     * Pairs an SDK handler with the AdLoadable waiting on its load and the one waiting on its
     * show. A newer call replaces an earlier waiter.
     */
    private class HandlerHolder(
        val handler: MBNewInterstitialHandler,
        var loadCallback: AdLoadable?,
        var showCallback: AdLoadable?
    )

    /**
     * Keyed by unit id alone, so union ids with the same unit id but different app ids share one
     * handler.
     */
    private val handlers = mutableMapOf<String, HandlerHolder>()

    /**
     * One listener instance is set on every handler, and callbacks find their holder through
     * MBridgeIds.unitId.
     */
    private val listener by lazy { InterstitialListener() }

    private inner class InterstitialListener : NewInterstitialListener {
        /**
         * Show is not terminal, so showCallback is kept for the later close, click or show
         * failure.
         */
        override fun onAdShow(p0: MBridgeIds?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            holder.showCallback?.sendEvent(VideoAdEvent.VideoPlatformShow, AdRevenueInfo(name, unitId))
        }

        override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            // Clearing showCallback makes a repeated close a no-op. onAdCloseWithNIReward also
            // arrives here.
            val vad = holder.showCallback
            if (vad != null) {
                vad.sendEvent(VideoAdEvent.VideoPlatformClose, null)
                holder.showCallback = null
            }
        }

        override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
            onAdClose(p0, p1)
        }

        override fun onShowFail(p0: MBridgeIds?, p1: String?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            val vad = holder.showCallback
            if (vad != null) {
                // p1 is the SDK message; a null message yields "show fail-null".
                vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("show fail-$p1"))
                holder.showCallback = null
            }
        }

        override fun onAdClicked(p0: MBridgeIds?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            holder.showCallback?.reportClick(AdRevenueInfo(name, unitId))
        }

        override fun onResourceLoadSuccess(p0: MBridgeIds?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            val vad = holder.loadCallback
            // Only the first load result reaches the waiter. Later load callbacks are ignored
            // until loadAd sets a new one.
            if (vad != null) {
                vad.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
                holder.loadCallback = null
            }
        }

        override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
            if (p0 == null) {
                return
            }
            val unitId = p0.unitId ?: return
            val holder = handlers[unitId] ?: return
            val vad = holder.loadCallback
            if (vad != null) {
                vad.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception("load fail-$p1"))
                holder.loadCallback = null
            }
        }

        override fun onEndcardShow(p0: MBridgeIds?) {
            // 可选实现
        }

        override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
            // 可选实现
        }

        override fun onVideoComplete(p0: MBridgeIds?) {
            // 可选实现
        }
    }

    override fun showAd(vad: AdLoadable) {
        // An invalid union id, an unknown unit or a handler that is not ready each fail at once
        // with VideoPlatformShowError, and no load is started.
        val unionId = MintegralAdapter.parseUnionId(vad.unionId)
        if (unionId == null) {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("invalid unionId"))
            return
        }
        val unitId = unionId.second
        val holder = handlers[unitId]
        if (holder == null) {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("no handler"))
            return
        }
        if (holder.handler.isReady) {
            // The callback is stored before show() so SDK callbacks fired during show can find it.
            holder.showCallback = vad
            holder.handler.show()
        } else {
            vad.sendEvent(VideoAdEvent.VideoPlatformShowError, Exception("not ready"))
        }
    }

    override fun loadAd(vad: AdLoadable) {
        val unionId = MintegralAdapter.parseUnionId(vad.unionId)
        if (unionId == null) {
            vad.sendEvent(VideoAdEvent.VideoPlatformLoadError, Exception("invalid unionId"))
            return
        }
        val appId = unionId.first
        val unitId = unionId.second
        var holder = handlers[unitId]
        if (holder == null) {
            // Creating a handler needs a current activity; `!!` throws if there is none.
            val activity: Activity = AppContext.getActivity()!!
            val handler = MBNewInterstitialHandler(activity, appId, unitId)
            handler.setInterstitialVideoListener(listener)
            holder = HandlerHolder(handler, null, null)
            handlers[unitId] = holder
        }
        // A handler that already holds an ad reports VideoPlatformLoad at once, without loading
        // again or storing the callback.
        if (holder.handler.isReady) {
            vad.sendEvent(VideoAdEvent.VideoPlatformLoad, true)
        } else {
            // Replaces any earlier pending load callback for this unit, so that earlier waiter
            // gets no result from here.
            holder.loadCallback = vad
            holder.handler.load()
        }
    }
}
