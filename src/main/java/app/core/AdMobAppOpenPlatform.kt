/*
 * Adapts AdMob app-open ads to the AdProvider interface. loadAd picks an ad unit, requests an
 * AppOpenAd in the current orientation, and reports the outcome through vad.sendEvent, passing the
 * loaded ad as the event data. showAd casts vad.ad to AppOpenAd and attaches callbacks that turn
 * close, show failure and show into events. Both methods force-unwrap ActivityHolder.activity, so
 * they need an activity to be held.
 */
package app.core

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback
import io.github.aakira.napier.Napier

class AdMobAppOpenPlatform : AdProvider {
    override val name: String get() = "admob"
    override val isEnabled: Boolean get() = true

    override fun showAd(vad: AdLoadable) {
        // The unchecked cast throws if vad.ad is null or holds any other type.
        val appOpenAd = vad.ad as AppOpenAd

        // The callback is attached before show() so that no show or dismiss notification is lost.
        appOpenAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                vad.sendEvent(AdEvent.VideoPlatformClose, null)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                vad.sendEvent(
                    AdEvent.VideoPlatformShowError,
                    Exception("code: ${adError.code}, msg:${adError.message}")
                )
            }

            override fun onAdShowedFullScreenContent() {
                // Placement is left empty here; revenue amounts come separately from the
                // paid-event listener set in loadAd.
                vad.sendEvent(
                    AdEvent.VideoPlatformShow,
                    AdRevenueInfo(network = name, placement = "")
                )
            }

        }

        appOpenAd.show(ActivityHolder.activity!!)
    }

    override fun loadAd(vad: AdLoadable) {
        // Falls back to the AdMob test unit when AdMob is disabled
        val adUnitId = if (AdConfig.isAdmobEnabled) {
            // With AdMob enabled, an empty unionId ends the load with a VideoPlatformLoadError,
            // and AppOpenAd.load is never called.
            if (vad.unionId.isEmpty()) {
                vad.sendEvent(AdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            vad.unionId
        } else {
            Napier.w(tag = "AppOpenManagerPlatform") { "admob enable = false" }
            "ca-app-pub-3940256099942544/3419835294"
        }

        val request: AdRequest = AdRequest.Builder().build()
        val loadCallback: AppOpenAdLoadCallback = object : AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // Called when an app open ad has loaded.
                ad.setOnPaidEventListener {
                    vad.reportRevenue(
                        AdRevenueInfo(
                            network = name,
                            revenue = it.valueMicros / 1_000_000.0,
                            precision = it.precisionType.toString(),
                            placement = "",
                            currency = it.currencyCode,
                        )
                    )
                }

                // The loaded ad travels as the event data.
                vad.sendEvent(AdEvent.VideoPlatformLoad, ad)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Called when an app open ad has failed to load.
                vad.sendEvent(
                    AdEvent.VideoPlatformLoadError,
                    Exception("code:${loadAdError.code}, msg:${loadAdError.message}")
                )
            }
        }
        // Orientation is fixed at load time from DeviceInfo2.isLandscape().
        val orientation =
            if (DeviceInfo2.isLandscape()) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
            else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT

        AppOpenAd.load(ActivityHolder.activity!!, adUnitId, request, orientation, loadCallback)
    }
}
