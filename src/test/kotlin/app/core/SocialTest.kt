package app.core

import com.appsflyer.AppsFlyerLib
import com.f.Foocats_SDK
import com.f.a.Foocats_DataLogin
import com.f.a.Foocats_DataSocialFrom
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.SdkBackend
import standin.backend.SocialBackend

/** The social jobs as a game runs them through Foocats_SDK, against the backend and AppsFlyer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @Before
    fun setUp() {
        AppsFlyerLib.setTestConversionData(mapOf("media_source" to "invite", "campaign" to "abc+spring", "af_sub1" to "x1"))
        SdkHarness.init()
        val login = SdkHarness.answer<Foocats_DataLogin?> { Foocats_SDK.customLogin("guest", it) }
        assertEquals(1, login.first)
    }

    @Test
    fun socialInviteCount() {
        val r = SdkHarness.answer<Int?> { Foocats_SDK.socialInviteCount("spring", it) }
        println("count: $r")
        assertEquals(1, r.first)
    }

    @Test
    fun socialInvite() {
        val r = SdkHarness.answer<Any?> { Foocats_SDK.socialInvite("line", "spring", "e1", it) }
        println("invite: $r")
        assertEquals(1, r.first)
    }

    @Test
    fun socialFrom() {
        val r = SdkHarness.answer<Foocats_DataSocialFrom?> { Foocats_SDK.socialFrom(it) }
        println("from: $r")
        assertEquals(1, r.first)
    }

    @Test
    fun socialInviteReward() {
        Foocats_SDK.socialInviteReward()
        SdkHarness.await { SdkBackend.callsTo("/sdk/user/validInvite").firstOrNull() }
        println("binds: ${SocialBackend.binds} valid=${SocialBackend.validInvites}")
    }
}
