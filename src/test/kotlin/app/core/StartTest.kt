package app.core

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.SdkBackend
import standin.backend.log

/** Start: the example host Activity forwards its lifecycle to Foocats_SDKAndroid. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theHostsLifecycleDrivesTheSdk() {
        // mainSDKInit's handlers took onCreate (the SDK became active) and the Activity's init.
        assertEquals(1, SdkHarness.init().first)
        assertTrue(EventHub.bus.isEventActive(SdkEvent.OnBecomeActive.ordinal))
        // Back from background (pause, resume) sends the flow start with f "3".
        SdkHarness.controller.pause()
        assertTrue(ApiEndpoints.background.value)
        SdkHarness.controller.resume()
        SdkHarness.await { SdkBackend.callsTo("/flowsdk/start").any { it.log()["f"]?.toString() == "\"3\"" } }
        SdkHarness.controller.pause().stop()
    }

    @Test
    fun aRequestCodeEventFiresOnce() {
        val activity = SdkHarness.start()
        val fired = mutableListOf<Int?>()
        val event = EventHub.bus.register<ActivityResultData> { _, data, _ -> fired += data?.resultCode }
        AppSetup.registerEvent(4242, event)
        repeat(2) { shadowOf(activity).callOnActivityResult(4242, Activity.RESULT_OK, null) }
        SdkHarness.idle()
        assertEquals(listOf<Int?>(Activity.RESULT_OK), fired)
    }
}
