/*
 * Relays AdMob full-screen callbacks for one shown interstitial to its AdLoadable. Dismissal
 * becomes VideoPlatformClose. A failed show becomes VideoPlatformShowError, carrying the AdMob
 * code and message in an Exception. A successful show becomes VideoPlatformShow.
 */
package app.core

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class FullScreenListener(
    private val vad: AdLoadable,
    private val platform: AdmobInterstitialPlatform
) : FullScreenContentCallback() {
    /**
     * Clicks go through reportClick rather than sendEvent, with no unit id.
     */
    override fun onAdClicked() {
        vad.reportClick(
            AdEventData(
                adPlatform = platform.name,
                unionId = ""
            )
        )
    }

    override fun onAdDismissedFullScreenContent() {
        vad.sendEvent(AdEvent.VideoPlatformClose, null)
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        vad.sendEvent(
            AdEvent.VideoPlatformShowError,
            Exception("code: ${p0.code}, msg:${p0.message}")
        )
    }

    override fun onAdShowedFullScreenContent() {
        // Like clicks, the show event carries the platform name and an empty unionId.
        vad.sendEvent(
            AdEvent.VideoPlatformShow,
            AdEventData(adPlatform = platform.name, unionId = "")
        )
    }
}
