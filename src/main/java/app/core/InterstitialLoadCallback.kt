/*
 * Receives the result of one InterstitialAd.load call and reports it to the AdLoadable. A failure
 * becomes VideoPlatformLoadError, with the code and message wrapped in an Exception. On success it
 * first attaches a paid-event listener and then sends VideoPlatformLoad with the ad. The unionId
 * kept from construction is the unit id that was actually requested, so revenue reports carry that
 * id rather than vad.unionId.
 */
package app.core

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(
    private val vad: AdLoadable,
    private val platform: AdmobInterstitialPlatform,
    private val unionId: String
) : InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(p0: LoadAdError) {
        vad.sendEvent(
            AdEvent.VideoPlatformLoadError,
            Exception("code:${p0.code}, msg:${p0.message}")
        )
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        // The listener is attached before the load event goes out, so paid events from a later
        // show are always reported.
        ad.onPaidEventListener = OnPaidEventListener { value ->
            reportPaidEvent(vad, platform, unionId, value)
        }
        vad.sendEvent(AdEvent.VideoPlatformLoad, ad)
    }

    private fun reportPaidEvent(
        vad: AdLoadable,
        platform: AdmobInterstitialPlatform,
        unionId: String,
        value: AdValue
    ) {
        vad.reportRevenue(
            AdEventData(
                adPlatform = platform.name,
                unionId = unionId,
                revenue = value.valueMicros / 1000000.0,
                revenuePrecision = value.precisionType.toString(),
                currencyCode = value.currencyCode,
            )
        )
    }
}
