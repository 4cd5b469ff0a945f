/*
 * Loads and shows rewarded ads through the Google Mobile Ads SDK for an AdLoadable. loadAd chooses
 * the unit id, requests the ad, and attaches a paid-event listener that reports revenue. It then
 * returns the loaded RewardedAd as the payload of a VideoPlatformLoad event. showAd expects that
 * object in vad.ad, installs full-screen callbacks that turn SDK callbacks into AdEvents, and
 * shows it with a reward listener. Both paths dereference AppContext.activity with !!, so it must
 * be non-null when they are called.
 */
package app.core

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge
import io.github.aakira.napier.Napier

class AdmobRewardProvider : AdProvider {
    override fun showAd(vad: AdLoadable) {
        // The cast requires vad.ad to be a RewardedAd, such as the one sent with
        // VideoPlatformLoad; any other object throws ClassCastException.
        val rewardedAd = vad.ad as RewardedAd
        // The callback is installed before the show call so that the first show, failure, click or
        // dismissal is reported; each SDK callback maps to exactly one AdEvent.
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                vad.reportClick(AdRevenueInfo(this@AdmobRewardProvider.name, ""))
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                vad.sendEvent(AdEvent.VideoPlatformClose, null)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                vad.sendEvent(AdEvent.VideoPlatformShowError, Exception("code: ${adError.code}, msg:${adError.message}"))
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                vad.sendEvent(AdEvent.VideoPlatformShow, AdRevenueInfo(this@AdmobRewardProvider.name, ""))
            }
        }
        // Reward and dismissal come from separate listeners, so VideoPlatformReward and
        // VideoPlatformClose are independent events rather than one combined result.
        SpecialsBridge.rewardedAdShow(rewardedAd, AppContext.activity!!, OnUserEarnedRewardListener {
            vad.sendEvent(AdEvent.VideoPlatformReward, null)
        })
    }

    override fun loadAd(vad: AdLoadable) {
        val unionId = if (AdConfig.isAdmobEnabled) {
            // When admob is enabled, an empty unionId is reported as a load error and no
            // request is made.
            if (vad.unionId.isEmpty()) {
                vad.sendEvent(AdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            vad.unionId
        } else {
            // When disabled, the warning is logged and the fixed unit id below is loaded instead
            // of unionId.
            Napier.w(tag = AdmobRewardProvider::class.simpleName) { "admob enable = false" }
            "ca-app-pub-3940256099942544/5224354917"
        }
        // An empty, default AdRequest is used, with no extras or targeting added.
        val adReq = AdRequest.Builder().build()
        RewardedAd
            .load(AppContext.activity!!, unionId, adReq, object :
                RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // 广告获取失败(FullScreenContentCallback是设置广告展示时的不同情况的监听方法)
                    Napier.w(tag = AdmobRewardProvider::class.simpleName) { "admob load fail - $loadAdError" }
                    vad.sendEvent(AdEvent.VideoPlatformLoadError, Exception("code:${loadAdError.code}, msg:${loadAdError.message}"))
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    // 广告获取成功
                    rewardedAd.onPaidEventListener =
                        OnPaidEventListener {
                            // valueMicros is divided by one million, so 1,500,000 micros becomes
                            // 1.5 in currencyCode. The unit id reported is the one actually
                            // loaded, which may be the fixed id.
                            vad.reportRevenue(
                                AdRevenueInfo(
                                    this@AdmobRewardProvider.name,
                                    unionId,
                                    it.valueMicros / 1000_000.0,
                                    "${it.precisionType}",
                                    it.currencyCode
                                )
                            )
                        }
                    // On success the payload is the RewardedAd itself; the failure paths send an
                    // Exception instead.
                    vad.sendEvent(AdEvent.VideoPlatformLoad, rewardedAd)
                }
            })
    }

    override val name get() = "admob"

    /**
     * This is true whatever AdConfig.isAdmobEnabled says; that flag only chooses which unit id
     * loadAd requests.
     */
    override val isEnabled get() = true
}
