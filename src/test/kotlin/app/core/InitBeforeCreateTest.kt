/*
 * Sends init before any Activity exists and checks that it answers only after SdkHarness.start,
 * with the app version it was given.
 */
package app.core

import com.f.Foocats_SDK
import com.f.a.Foocats_DataInit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

/** An init sent before the host's onCreate waits for it, then answers. */
@RunWith(RobolectricTestRunner::class)
class InitBeforeCreateTest {
    @Test
    fun initBeforeOnCreateWaitsForIt() {
        val early = AtomicReference<Foocats_DataInit?>()
        Foocats_SDK.init("0.9") { _, _, data -> early.set(data) }
        // Half a second of real time and an idle main looper still leave it unanswered.
        Thread.sleep(500)
        SdkHarness.idle()
        assertNull(early.get())
        SdkHarness.start()
        assertEquals("0.9", SdkHarness.await { early.get() }.appv)
    }
}
