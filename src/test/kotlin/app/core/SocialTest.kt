package app.core

import android.content.Intent
import android.os.SystemClock
import com.appsflyer.AppsFlyerLib
import com.f.Foocats_SDK
import com.f.a.Foocats_DataSocialFrom
import com.facebook.share.widget.ShareDialog
import com.tencent.mmkv.MMKV
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import standin.backend.SdkBackend
import standin.backend.SocialBackend
import standin.backend.log
import java.time.Duration

/**
 * The social jobs as a game runs them through Foocats_SDK, against the backend and AppsFlyer
 * stand-ins. The SDK's time source (CryptoUtils.kt) reads Robolectric's clock here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.core.CryptoUtilsKt"])
class SocialTest {
    private val invite = mapOf("media_source" to "invite", "campaign" to "abc+spring", "af_sub1" to "x1")

    @Before
    fun setUp() {
        // Moves Robolectric's clock, which the SDK's time source reads here, up to the wall clock
        // only when it lags by more than 60,000 ms, so shifts that ShadowSystemClock.advanceBy
        // made in an earlier test are kept.
        if (Clock.currentTimeMillis() < System.currentTimeMillis() - 60_000) SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        AppsFlyerLib.setTestConversionData(invite)
        SdkHarness.init()
        SdkHarness.guestLogin()
    }

    /**
     * Set by the guest login in setUp; the !! throws if it is still null.
     */
    private val uid get() = ApiEndpoints.tracker.uid!!
    private val did get() = ApiEndpoints.store.did
    private fun invite(type: String, name: String? = null, ext: String? = null) =
        SdkHarness.answer<Any?> { Foocats_SDK.socialInvite(type, name, ext, it) }.let { it.first to it.second }
    private fun count(name: String) = SdkHarness.answer<Int?> { Foocats_SDK.socialInviteCount(name, it) }
    private fun from() = SdkHarness.answer<Foocats_DataSocialFrom?> { Foocats_SDK.socialFrom(it) }

    /** Sets the install's attribution as a conversion arriving sets it (StartupHandler's listener). */
    private fun attribution(source: String?, campaign: String = "abc+spring") {
        // A null source stores AttributionData(false), the no-attribution case in which socialFrom
        // answers (0, "fail", null).
        ApiEndpoints.attribution.value = source?.let { AttributionData(true, it, campaign, "x1") } ?: AttributionData(false)
    }

    /**
     * A pair of the bound flag and the rewarded step; a finished reward reads (true, 2).
     */
    private fun mmkvState() = MmkvStore.getInstance().let { it.getBoolean("social_bound") to it.getInt("social_invite_rewarded") }

    @Test
    fun socialInviteSharesTheLinkAndTextOfInviteInfo() {
        assertEquals(1 to "success", invite("line", "spring", "e1"))
        val call = SdkBackend.callsTo("/sdk/user/inviteInfo").last()
        assertEquals(listOf("line", "spring", "e1"), listOf("type", "name", "ext").map { call.param(it) })
        val chooser = SdkHarness.nextStarted<Intent>("getNextStartedActivity")!!
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Join me in the game! Invite code ${SocialBackend.inviteCode(uid)} https://"))
        // The campaign is the invite code and the name joined by '+', which the link carries
        // URL-encoded as %2B; af_channel carries the type and af_sub1 the ext.
        assertTrue(text, text.endsWith("/invite?pid=invite&c=${SocialBackend.inviteCode(uid)}%2Bspring&af_channel=line&af_sub1=e1"))
        SdkHarness.await { SdkBackend.callsTo("/flowapp/event").map { it.log() }.any { it["event"]?.jsonPrimitive?.content == "invite" } }
    }

    @Test
    fun facebookInvitesGoThroughTheShareDialogAndFailuresAnswerFail() {
        assertEquals(1 to "success", invite("fb"))
        // With no name, the campaign ends in "default".
        assertTrue(ShareDialog.lastContent!!.contentUrl.toString().contains("c=${SocialBackend.inviteCode(uid)}%2Bdefault&af_channel=fb"))
        ShareDialog.setTestCancel(true)
        try {
            assertEquals(0 to "fail", invite("fb", "spring"))
        } finally {
            ShareDialog.setTestCancel(false)
        }
        SdkBackend.failNext("/sdk/user/inviteInfo")
        assertEquals(0 to "fail", invite("line"))
    }

    @Test
    fun socialInviteCountAnswersTheBindsOfTheCallersInvites() {
        SocialBackend.binds.add(SocialBackend.Bind(SocialBackend.campaign(uid, "summer"), "", "invite", "other-device", "2"))
        assertEquals(Triple(1, "success", 1), count("summer"))
        // An empty name is sent as "default", as the next line checks, and the one bind belongs to
        // "summer", so the count is 0.
        assertEquals(Triple(1, "success", 0), count(""))
        assertEquals("default", SdkBackend.callsTo("/sdk/user/getInvites").last().param("name"))
    }

    @Test
    fun theCountIsKeptTenSecondsPerName() {
        val calls = { SdkBackend.callsTo("/sdk/user/getInvites").size }
        assertEquals(0, count("autumn").third)
        val fetched = calls()
        SocialBackend.binds.add(SocialBackend.Bind(SocialBackend.campaign(uid, "autumn"), "", "invite", "device-2", "2"))
        // At 9,999 ms after the first fetch, "autumn" still answers its kept 0 without a request,
        // while "winter", never fetched, costs one request; one more millisecond reaches 10,000
        // ms, and a new fetch sees the added bind.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9_999))
        assertEquals(0, count("autumn").third)
        assertEquals(fetched, calls())
        assertEquals(0, count("winter").third)
        assertEquals(fetched + 1, calls())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertEquals(1, count("autumn").third)
        assertEquals(fetched + 2, calls())
    }

    @Test
    fun socialFromAnswersTheInviteAttribution() {
        assertEquals(Triple(1, "success", Foocats_DataSocialFrom(1, "spring", "invite")), from())
    }

    @Test
    fun socialFromCodesShareAndOtherSourcesAndFailsWithoutAttribution() {
        try {
            attribution("share", "abc+x+y")
            // With campaign "abc+x+y", the name is everything after the first '+', which is "x+y";
            // share is coded 2, invite 1 and any other source 0.
            assertEquals(Triple(1, "success", Foocats_DataSocialFrom(2, "x+y", "share")), from())
            attribution("googleadwords_int")
            assertEquals(Triple(1, "success", Foocats_DataSocialFrom(0)), from())
            attribution(null)
            assertEquals(Triple(0, "fail", null), from())
        } finally {
            attribution("invite")
        }
    }

    @Test
    fun socialInviteRewardBindsThenValidatesTheInvite() {
        attribution("invite")
        Foocats_SDK.socialInviteReward()
        // The reward runs without a callback, so the test waits on the stored state.
        SdkHarness.await { mmkvState() == (true to 2) }
        assertTrue(SocialBackend.validInvites.contains(did))
        assertTrue(SocialBackend.binds.contains(SocialBackend.Bind("abc+spring", "x1", "invite", did, "2")))
    }

    @Test
    fun rewardStateSurvivesARestartAndAFailedBindIsRetried() {
        attribution("invite")
        val binds = { SdkBackend.callsTo("/sdk/user/bind").size }
        val valids = { SdkBackend.callsTo("/sdk/user/validInvite").size }
        // A run that counted the invite but stopped before binding.
        MmkvStore.getInstance().putBoolean("social_bound", false)
        MmkvStore.getInstance().putInt("social_invite_rewarded", 1)
        val (b, v) = binds() to valids()
        // Refuses the first bind; the retry makes a second one, so the test expects b + 2 binds
        // and one validInvite.
        SdkBackend.failNext("/sdk/user/bind")
        restart().apply { bindSocial(); inviteReward() }
        SdkHarness.await(20_000) { mmkvState() == (true to 2) }
        assertEquals(b + 2 to v + 1, binds() to valids())
        // Done before the restart: neither request is made again.
        restart().apply { bindSocial(); inviteReward() }
        Thread.sleep(1_000)
        assertEquals(b + 2 to v + 1, binds() to valids())
    }

    /** Reopens the MMKV store from its file and makes the reward store a restarted app makes. */
    private fun restart(): SocialRewards {
        MMKV.reloadForTest()
        MmkvStore.initialize()
        return SocialRewards()
    }
}
