/*
 * Loads and shows AdMob interstitial ads on behalf of an AdLoadable and reports each outcome back
 * to it as an AdEvent. loadAd picks a unit id and starts InterstitialAd.load, passing an
 * InterstitialLoadCallback that reports the result. showAd needs vad.ad to already hold an
 * InterstitialAd. It attaches a FullScreenListener and then shows the ad. Both methods need
 * ActivityHolder.activity to be non-null, or the !! throws.
 */
package app.core

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.safedk.android.internal.special.SpecialsBridge
import io.github.aakira.napier.Napier

class AdmobInterstitialPlatform : AdProvider {
    override fun loadAd(vad: AdLoadable) {
        val unionId: String
        // When Admob is disabled, a fixed unit id is loaded in place of vad.unionId.
        if (!AdConfig.isAdmobEnabled) {
            Napier.w(tag = "PlatformAdmobInter") { "admob enable = false" }
            unionId = "ca-app-pub-3940256099942544/1033173712"
        } else if (vad.unionId.isEmpty()) {
            vad.sendEvent(AdEvent.VideoPlatformLoadError, Exception("unionId empty"))
            return
        } else unionId = vad.unionId

        // The activity is read at request time, so a null activity here throws a
        // NullPointerException instead of sending a load error event.
        InterstitialAd.load(
            ActivityHolder.activity!!, unionId,
            AdRequest.Builder().build(),
            InterstitialLoadCallback(vad, this, unionId)
        )
    }

    override fun showAd(vad: AdLoadable) {
        val ad = vad.ad as InterstitialAd
        // The listener has to be attached before the show call so that the show, click, close and
        // show-error callbacks reach vad.
        ad.fullScreenContentCallback = FullScreenListener(vad, this)
        SpecialsBridge.interstitialAdShow(ad, ActivityHolder.activity!!)
    }

    override val name: String get() = "admob"

    override val isEnabled: Boolean get() = true
}
