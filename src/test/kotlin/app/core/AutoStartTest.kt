package app.core

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.SdkBackend

/** Start with meta-data Foocats_AUTO_START "1": the SDK runs init and then login by itself. */
@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    @Test
    fun autoStartRunsInitAndLogin() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("Foocats_AUTO_START", "1")
        SdkHarness.start()
        // The example Activity's own init is not a login: the login request is the auto start's.
        SdkHarness.await { SdkBackend.callsTo("/sdk/user/login").isNotEmpty() }
    }
}
