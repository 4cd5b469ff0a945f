package app.core

import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.appsflyer.AppsFlyerLib
import com.f.Foocats_SDK
import com.f.a.Foocats_BannerOptions
import com.f.a.Foocats_InterShowOptions
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.backend.SdkBackend
import standin.backend.log

/** The ad jobs as a game runs them through Foocats_SDK, against the ad, analytics and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Message that every successful answer carries; it is asserted together with ret 1 and the ad
     * unit id.
     */
    private val success = "success"

    @Before
    fun setUp() {
        SdkHarness.init()
        AppLovinSdk.setTestFill(true)
        AppLovinSdk.setTestReward(true)
        AppLovinSdk.setTestDisplay(true)
        // Clicks are off unless a test needs them; only the rewarded test turns them on, to see
        // the click events.
        AppLovinSdk.setTestClick(false)
        // Loads complete with no delay; the timeout test raises this to 100_000 so the primary
        // load never arrives in time.
        AppLovinSdk.setTestLoadDelay(0)
        // The backup source fills too; noFillTakesBackupElseAnswersAdFail is the only test that
        // turns it off.
        MobileAds.setTestFill(true)
    }

    /** Backup ads that failed are retried every 3 s on the main looper, which Robolectric clears after each test: let them fill first. */
    @After
    fun tearDown() {
        // Fill is switched back on before time passes, so the pending backup retries succeed
        // instead of failing again.
        AppLovinSdk.setTestFill(true)
        MobileAds.setTestFill(true)
        // Four simulated seconds cover one 3 s retry interval.
        SdkHarness.passSeconds(4)
    }

    /**
     * Hands the harness's answer callback to call and returns the (ret, msg, ad unit id) triple
     * that it receives.
     */
    private fun ad(call: ((Int, String, String?) -> Unit) -> Unit) = SdkHarness.answer<String?> { call(it) }

    /** Makes the call and gives the list its answers will be added to. */
    private fun later(call: ((Int, String, String?) -> Unit) -> Unit) =
        mutableListOf<Triple<Int, String, String?>>().also { list -> call { ret, msg, id -> list.add(Triple(ret, msg, id)) } }

    /** The /flowsdk/ad logs of ad unit [code]: event names, with a data value per event when asked. */
    private fun flow(code: String, key: String? = null) = SdkBackend.callsTo("/flowsdk/ad").map { it.log() }
        .filter { it["code"]?.toString()?.trim('"') == code }
        .map { log -> log["event"].toString().trim('"') + (key?.let { ":" + (log["data"] as Map<*, *>)[it].toString().trim('"') } ?: "") }

    /**
     * The lambda yields null until flow holds every expected event, in any order and with extra
     * events allowed. The list is then returned, and the failure test checks it for emptiness.
     */
    private fun awaitFlow(code: String, vararg events: String, key: String? = null) =
        SdkHarness.await { flow(code, key).takeIf { it.containsAll(events.toList()) } }

    /**
     * Only MaxAdView views that are direct children of the started Activity's root view count as
     * shown banners.
     */
    private fun banners() = (SdkHarness.start().window.decorView.rootView as ViewGroup).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MaxAdView>()
    }

    @Test
    fun rewardedPreloadThenShowAnswersRewardedAndReports() {
        // Clicks are on, so the click event and the af_ad_click attribution event are produced.
        AppLovinSdk.setTestClick(true)
        // The one-callback preload and the one-string show both use the default unit demo-reward.
        // The string is the placement, so level1 appears as pname in the logs.
        assertEquals(Triple(1, success, "demo-reward"), ad { Foocats_SDK.rewardAdPreload(it) })
        assertEquals(Triple(1, success, "demo-reward"), ad { Foocats_SDK.rewardAdShow("level1", it) })
        // request and stuff come from loading. The show events are checked next with their
        // placement, for example view:level1.
        awaitFlow("demo-reward", "request", "stuff")
        awaitFlow("demo-reward", "view:level1", "click:level1", "revenue:level1", "play:level1", key = "pname")
        // The attribution view event carries the ad unit id, not the placement name, under
        // placement.
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.any { it.first == "af_ad_view" && it.second?.get("placement") == "demo-reward" })
        assertTrue(AppsFlyerLib.getInstance().loggedEvents.any { it.first == "af_ad_click" })
        assertTrue(FirebaseAnalytics.getInstance(SdkHarness.start()).loggedEvents.any {
            it.first == "ad_impression" && it.second?.getString("ad_unit_name") == "demo-reward" && it.second?.getString("ad_platform") == "max"
        })
    }

    @Test
    fun rewardedClosedUnrewardedOrNotShownAnswersFailure() {
        // With reward off, the ad is shown but closes unrewarded. The two-string overload takes
        // the unit first, then the placement.
        AppLovinSdk.setTestReward(false)
        assertEquals(Pair(0, "Ad reward failed"), ad { Foocats_SDK.rewardAdShow("demo-reward", "level2", it) }.let { it.first to it.second })
        // With display off, the show itself fails. That answers a different message and logs a
        // show-fail error whose code and message are in msg.
        AppLovinSdk.setTestDisplay(false)
        assertEquals(Pair(0, "Ad failed"), ad { Foocats_SDK.rewardAdShow("level3", it) }.let { it.first to it.second })
        assertTrue(awaitFlow("demo-reward", "error:show fail,code: -24, msg:Ad not ready", key = "msg").isNotEmpty())
    }

    @Test
    fun fullVideoPreloadAndShowEveryOverload() {
        // Preloads the default unit, demo-inter, and then demo-inter-2; only the second is awaited
        // before showing.
        Foocats_SDK.fullVideoAdPreload()
        Foocats_SDK.fullVideoAdPreload("demo-inter-2")
        awaitFlow("demo-inter-2", "stuff")
        // Resetting here makes getLatestDialog report only dialogs made by the next show.
        ShadowDialog.reset()
        assertEquals(Triple(1, success, "demo-inter"), ad { Foocats_SDK.fullVideoAdShow("menu", it) })
        val loading = ShadowDialog.getLatestDialog()
        // The default show put up a LoadingDialog and dismissed it before answering.
        assertTrue(loading is LoadingDialog && !loading.isShowing)
        ShadowDialog.reset()
        assertEquals(Triple(1, success, "demo-inter-2"), ad { Foocats_SDK.fullVideoAdShow("demo-inter-2", "menu", true, it) })
        // An empty unit id falls back to the default demo-inter.
        assertEquals(Triple(1, success, "demo-inter"), ad { Foocats_SDK.fullVideoAdShow("", "menu", Foocats_InterShowOptions(true), it) })
        // With the flag true, neither of the two shows since the reset made a dialog.
        assertNull(ShadowDialog.getLatestDialog() as Dialog?)
        assertEquals(Triple(1, success, "demo-inter"), ad { Foocats_SDK.fullVideoAdShow("demo-inter", "menu", it) })
        awaitFlow("demo-inter", "view", "revenue", "play")
    }

    @Test
    fun appOpenLoadThenStartAnswersOnClose() {
        Foocats_SDK.appOpenAdLoad()
        // App-open ads load on their own call. start then answers when the ad closes, with start
        // as its default placement.
        awaitFlow("demo-app-open", "request", "stuff")
        assertEquals(Triple(1, success, "demo-app-open"), ad { Foocats_SDK.appOpenAdStart(it) })
        awaitFlow("demo-app-open", "view:start", "play:start", key = "pname")
    }

    @Test
    fun appOpenStopAnswersWaitingStartAndDropsLateLoad() {
        ad { Foocats_SDK.appOpenAdStart("drain", it) } // takes any ad another test left loaded
        // later does not wait, so this start is still pending when stop runs.
        val answers = later { Foocats_SDK.appOpenAdStart("resume", it) }
        Foocats_SDK.appOpenAdStop()
        SdkHarness.await { answers.isNotEmpty() }
        // Five more seconds let any late load arrive; it must neither add a second answer nor show
        // the ad for resume.
        SdkHarness.passSeconds(5)
        assertEquals(listOf(0 to "App-open ad stopped"), answers.map { it.first to it.second })
        assertTrue(flow("demo-app-open", "pname").none { it == "view:resume" })
    }

    @Test
    fun bannerInitShowsNamedBannersAndGivesHeight() {
        Foocats_SDK.bannerAdInit("home")
        // Named banner with an explicit unit and the TopCenter position.
        Foocats_SDK.bannerAdInit("shop", "demo-banner-2", Foocats_BannerOptions.Position.TopCenter, 0xFF0000FF.toInt())
        Foocats_SDK.bannerAdInit(Foocats_BannerOptions.parse("""[{"pname":"map","unionId":"demo-banner-3","position":1},{"pname":"bad","position":7}]""")!!)
        // Both named banners are shown together, at bottom and top as asserted below.
        Foocats_SDK.bannerAdShow(listOf("home", "shop"))
        SdkHarness.await { banners().size == 2 }
        assertEquals(listOf("demo-banner" to Gravity.BOTTOM, "demo-banner-2" to Gravity.TOP), banners().map { it.adUnitId to (it.layoutParams as FrameLayout.LayoutParams).gravity })
        // Showing map alone leaves only its banner in the root view.
        Foocats_SDK.bannerAdShow("map")
        SdkHarness.await { banners().map { it.adUnitId } == listOf("demo-banner-3") }
        assertEquals(50, Foocats_SDK.bannerAdFitHeightPx())
        awaitFlow("demo-banner", "revenue")
    }

    @Test
    fun cachedAdIsReused() {
        // The first preload requests an ad. The second finds it cached and answers at once with
        // the unit id.
        assertEquals(1, ad { Foocats_SDK.rewardAdPreload("demo-reward-cache", it) }.first)
        assertEquals(Triple(1, success, "demo-reward-cache"), ad { Foocats_SDK.rewardAdPreload("demo-reward-cache", it) })
        assertEquals(1, ad { Foocats_SDK.rewardAdShow("demo-reward-cache", "p", it) }.first)
        // Across both preloads and the show, only one request was logged.
        assertEquals(1, flow("demo-reward-cache").count { it == "request" })
    }

    @Test
    fun loadTimeoutTakesBackupWithinItsWait() {
        // Primary loads now take far longer than the test runs, so only the timeout and the backup
        // can answer.
        AppLovinSdk.setTestLoadDelay(100_000)
        val got = later { Foocats_SDK.rewardAdPreload("demo-reward-slow", it) }
        // At 39 s nothing has answered yet; the error logged below reports a 40 s timeout.
        SdkHarness.passSeconds(39)
        assertNull(got.firstOrNull())
        // By 69 s the backup has answered exactly once.
        SdkHarness.passSeconds(30)
        assertEquals(listOf(Triple(1, success, "demo-reward-slow")), got)
        awaitFlow("demo-reward-slow", "stuff")
        awaitFlow("demo-reward-slow", "error:load timeout,40", key = "msg")
        SdkHarness.passSeconds(40) // the late MAX load comes now and is dropped: no second "stuff"
        // Gives background threads real time, then drains the main looper so that what they posted
        // runs.
        Thread.sleep(500)
        SdkHarness.idle()
        assertEquals(1, flow("demo-reward-slow").count { it == "stuff" })
        assertEquals(1, ad { Foocats_SDK.rewardAdShow("demo-reward-slow", "late", it) }.first) // shows the backup, which then reloads
    }

    @Test
    fun noFillTakesBackupElseAnswersAdFail() {
        // The primary source no longer fills, so the show is served from the backup. runion admob
        // in its view event shows which source served it.
        AppLovinSdk.setTestFill(false)
        assertEquals(Triple(1, success, "demo-reward"), ad { Foocats_SDK.rewardAdShow("backup", it) })
        awaitFlow("demo-reward", "view:admob", key = "runion")
        MobileAds.setTestFill(false)
        later { Foocats_SDK.rewardAdShow("drain", it) } // takes a backup loaded before the fill stopped
        // Lets loads run while nothing fills.
        SdkHarness.passSeconds(61)
        val got = later { Foocats_SDK.rewardAdShow("none", it) }
        SdkHarness.passSeconds(61)
        // With both sources empty, the show answers Ad failed, exactly once.
        assertEquals(listOf(0 to "Ad failed"), got.map { it.first to it.second })
    }

    @Test
    fun bannerReInitReplacesBanner() {
        Foocats_SDK.bannerAdInit("again", "demo-banner-a")
        // Inits again under the same name, with another unit and colour.
        Foocats_SDK.bannerAdInit("again", "demo-banner-b", 0xFF00FF00.toInt())
        Foocats_SDK.bannerAdShow("again")
        // The later init wins.
        SdkHarness.await { banners().map { it.adUnitId } == listOf("demo-banner-b") }
        // A further init after showing replaces the visible banner once the banner is shown again.
        Foocats_SDK.bannerAdInit("again", "demo-banner-c")
        Foocats_SDK.bannerAdShow("again")
        SdkHarness.await { banners().map { it.adUnitId } == listOf("demo-banner-c") }
    }
}
