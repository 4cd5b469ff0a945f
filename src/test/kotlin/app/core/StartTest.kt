package app.core

import android.app.Activity
import android.os.Looper
import com.f.Foocats_SDKAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host Activity forwards onCreate to Foocats_SDKAndroid: mainSDKInit registers the SDK's
 * handlers on EventHub.bus and the queue starts.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun onCreateRegistersTheHandlers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Foocats_SDKAndroid.onCreate(activity)
        shadowOf(Looper.getMainLooper()).idle()

        val field = EventQueue::class.java.getDeclaredField("callers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val callers = field.get(EventHub.bus) as Map<Int, CallbackEventHandler<*>>
        assertEquals(StartupHandler::class.qualifiedName, callers[SdkEvent.Init.ordinal]?.label)
        assertEquals(LoginEventHandler::class.qualifiedName, callers[SdkEvent.Login.ordinal]?.label)
        assertTrue(EventHub.bus.isEventActive(SdkEvent.OnCreate.ordinal))
    }
}
