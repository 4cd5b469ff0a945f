package app.core

import com.appsflyer.AppsFlyerLib
import com.f.Foocats_SDK
import com.f.a.Foocats_DataInit
import com.f.a.Foocats_InitOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.SdkBackend
import standin.backend.log
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** init, with remote config, attribution, the start log and heartbeat; abtestConfig. */
@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Before
    fun startWithStandIns() {
        // What the stand-ins hold when the SDK starts (the first test's init applies them).
        FirebaseRemoteConfig.getInstance().setValues(mapOf(
            "login_types" to "device,fb,nope", "ab_id" to "B7",
            "js_content" to """{"level":"easy","coins":100}""", "ab_content" to """{"level":"hard"}"""))
        AppsFlyerLib.setTestConversionData(mapOf("media_source" to "invite", "campaign" to "spring"))
        SdkHarness.init()
    }

    @Test
    fun initAnswersWithThisDevicesValues() {
        // The answer carries the device id kept by ApiEndpoints.store and the app version passed
        // in.
        val (ret, msg, data) = SdkHarness.answer<Foocats_DataInit?> { Foocats_SDK.init("2.1.0", it) }
        assertEquals(1 to "success", ret to msg)
        val did = ApiEndpoints.store.did
        // The login types in the answer are already mapped, as in remoteConfigIsApplied.
        assertEquals(Foocats_DataInit("android", did, "2.1.0", "1.0.0", SdkInfo.version, "guest,fb", false, false, false), data)
    }

    @Test
    fun initWithParsedOptions() {
        val options = Foocats_InitOptions.parse("""{"appv":"3.0","hideSdkPrivacy":true,"useRegion":false}""")
        assertEquals("3.0", SdkHarness.answer<Foocats_DataInit?> { Foocats_SDK.init(options, it) }.third?.appv)
    }

    @Test
    fun remoteConfigIsApplied() {
        // device,fb,nope becomes guest and fb: device maps to guest and the unknown nope is
        // dropped.
        SdkHarness.await { ApiEndpoints.service.loginTypes() == listOf("guest", "fb") }
        assertEquals("B7", ApiEndpoints.store.ab)
    }

    @Test
    fun attributionStarts() {
        val info = SdkHarness.await { ApiEndpoints.attribution.value }
        assertEquals(AttributionData(true, "invite", "spring"), info)
    }

    @Test
    fun startLogAndHeartbeatReachTheBackend() {
        val start = SdkHarness.await { SdkBackend.callsTo("/flowsdk/start").firstOrNull() }.log()
        assertEquals(ApiEndpoints.store.did, start["di"]!!.jsonObject["did"]!!.jsonPrimitive.content)
        // The heartbeat is due every 120 s: run the one scheduled now.
        ThreadUtil.getExecutor().queue.filter { (it as ScheduledFuture<*>).getDelay(TimeUnit.SECONDS) in 60..120 }.forEach { it.run() }
        // Only a heartbeat event is taken from /flowapp/event.
        val beat = SdkHarness.await { SdkBackend.callsTo("/flowapp/event").map { it.log() }.firstOrNull { it["event"]?.jsonPrimitive?.content == "heartbeat" } }
        // After that one run, h_time is 1.
        assertEquals("1", beat["data"]!!.jsonObject["h_time"]!!.jsonPrimitive.content)
    }

    @Test
    fun abtestConfigOverlaysAbContentOnJsContent() {
        // Values come back as strings, so coins 100 becomes "100".
        val (ret, _, map) = SdkHarness.answer<Map<String, String>?> { Foocats_SDK.abtestConfig(it) }
        // ab_content wins over js_content.
        assertEquals(1 to mapOf("level" to "hard", "coins" to "100"), ret to map)
    }
}
