// Stand-in for the Google Mobile Ads SDK core types (com.google.android.gms.ads), written for this
// project from the calls its code makes; not the vendor's code. Ads "load" after a post to the main
// looper and "show" by running their callbacks in the order a user sees them.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

/** One paid impression: valueMicros in currencyCode, precisionType 0 unknown .. 3 precise. */
class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

/** What a watched rewarded ad earned. */
class RewardItem internal constructor()

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** Callbacks of a full-screen ad while it is shown; each is optional. */
abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

/** Result of a full-screen ad load. */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

object MobileAds {
    internal const val DOMAIN = "com.google.android.gms.ads"
    internal val main: Handler get() = Handler(Looper.getMainLooper())

    @Volatile
    internal var fill = true

    /** Test hook: false makes every following load fail with "no fill" (code 3). */
    @JvmStatic
    fun setTestFill(fill: Boolean) {
        this.fill = fill
    }

    @JvmStatic
    fun initialize(context: Context) {
        initialize(context, null)
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener?) {
        main.post { listener?.onInitializationComplete(InitializationStatus()) }
    }

    /** Posts a load: [make] builds the ad on success, [loaded] or [failed] receives the outcome. */
    internal fun <T> load(adUnitId: String, make: () -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        main.post {
            when {
                adUnitId.isEmpty() -> failed(LoadAdError(1, "Invalid ad unit id.", DOMAIN))
                !fill -> failed(LoadAdError(3, "No fill.", DOMAIN))
                else -> loaded(make())
            }
        }
    }
}

/**
 * What the full-screen ads share: a show runs once, posting shown, impression and paid events, then
 * [afterShow] (the reward, for rewarded ads) and the dismissal.
 */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    private var shown = false

    @get:JvmName("getFullScreenContentCallbackProp")
    @set:JvmName("setFullScreenContentCallbackProp")
    var fullScreenContentCallback: FullScreenContentCallback? = null

    @get:JvmName("getOnPaidEventListenerProp")
    @set:JvmName("setOnPaidEventListenerProp")
    var onPaidEventListener: OnPaidEventListener? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        fullScreenContentCallback = callback
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    internal fun showAd(afterShow: () -> Unit) {
        MobileAds.main.post {
            val callback = fullScreenContentCallback
            if (shown) {
                callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.", MobileAds.DOMAIN))
                return@post
            }
            shown = true
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            onPaidEventListener?.onPaidEvent(AdValue(1, "USD", 1_000L))
            afterShow()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}
