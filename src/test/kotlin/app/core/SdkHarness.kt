package app.core

import android.app.Activity
import android.app.Instrumentation
import android.os.Looper
import com.f.Foocats_SDK
import com.f.a.Foocats_DataInit
import com.f.a.Foocats_DataLogin
import com.f.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import standin.backend.SdkBackend
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the SDK as a game does: the example host Activity (example/) under Robolectric, beside the
 * backend stand-in. Each test class runs in its own JVM, so the SDK starts clean once per class;
 * its tests share that Activity and SDK, while Robolectric gives each test a new Application and
 * main looper: finish each flow within its test.
 */
object SdkHarness {
    private var activity: Activity? = null

    /** The example Activity's controller (pause, resume, stop), once start() ran. */
    lateinit var controller: ActivityController<ExampleActivity>

    /** The WindowManagerGlobal of the class's first test. */
    private var windows: Any? = null

    /** Starts the backend, points the SDK's host setting at it and builds the example Activity (create, start, resume); once per JVM. */
    fun start(): Activity {
        // Robolectric starts each test with a new WindowManagerGlobal, but the SDK keeps its loading
        // dialog bound to the first one, whose removals would then go to the new one: keep the first.
        val global = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("sDefaultWindowManager").apply { isAccessible = true }
        windows?.let { global.set(null, it) }
        activity?.let { return it }
        ApiEndpoints.host.value = SdkBackend.hostSetting()
        controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val built = controller.get()
        activity = built
        idle()
        windows = global.get(null)
        return built
    }

    /** start(), then the answer of the example Activity's Foocats_SDK.init. */
    fun init(): Triple<Int, String, Foocats_DataInit?> {
        start()
        return await { ExampleActivity.initAnswer }
    }

    /** Logs in as a guest (customLogin "guest"), as a game does before charging or inviting. */
    fun guestLogin() = assertEquals(1, answer<Foocats_DataLogin?> { Foocats_SDK.customLogin("guest", it) }.first)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the main looper's clock on by [s] seconds, running the delayed tasks that come due. */
    fun passSeconds(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /**
     * Calls [method] ("getNextStartedActivity", "getNextStartedActivityForResult", package-private) on the
     * shadow of the example Activity's own Instrumentation, where it records what it starts: the class's
     * first test's, not the current test's.
     */
    fun <T> nextStarted(method: String): T? =
        ReflectionHelpers.callInstanceMethod(shadowOf(ReflectionHelpers.getField<Instrumentation>(start(), "mInstrumentation")), method)

    /** Idles the main looper until [cond] gives a value other than null or false; fails after [timeoutMs]. */
    fun <T> await(timeoutMs: Long = 15000, cond: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            val v = cond()
            if (v != null && v != false) return v
            if (System.currentTimeMillis() > end) fail("no answer within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Makes the call with a callback, runs [then] (e.g. answers a screen the call opened) and awaits its (ret, msg, data). */
    fun <T> answer(timeoutMs: Long = 15000, then: () -> Unit = {}, call: (cb: (Int, String, T) -> Unit) -> Unit): Triple<Int, String, T> {
        val got = AtomicReference<Triple<Int, String, T>?>()
        call { ret, msg, data -> got.set(Triple(ret, msg, data)) }
        then()
        return await(timeoutMs) { got.get() }
    }
}
