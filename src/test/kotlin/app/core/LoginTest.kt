package app.core

import android.app.Activity
import android.os.Looper
import com.f.Foocats_SDK
import com.f.a.Foocats_DataLogin
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PlayGamesAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import standin.backend.SdkBackend
import standin.backend.UserNotice
import standin.backend.customToken
import java.time.Duration

/**
 * Login, logout, link, unlink and getLinkedList, run through Foocats_SDK from the example host's
 * Activity with the Firebase Auth, Google sign-in, Facebook login and backend stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A getter, so each use reads FirebaseAuth.getInstance again.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun signedOut() {
        SdkHarness.init()
        // Clears the session kept between tests, so login does not answer from a saved one.
        ApiEndpoints.tracker.clear()
        auth.testReset()
        GoogleSignIn.setTestAccount("g-player-1", "Player")
        LoginManager.setTestUser("fb-user-1")
        AccessToken.setCurrentAccessToken(null)
        // No notice by default; tests that want the notice set this text.
        UserNotice.text = null
    }

    /**
     * Returns the (ret, msg, data) answer of a call that needs no screen.
     */
    private fun login(call: ((Int, String, Foocats_DataLogin?) -> Unit) -> Unit) = SdkHarness.answer(call = call)

    /** Makes the call, answers the sign-in screen it starts for result [code] as the user accepting it, and awaits its answer. */
    private fun throughScreen(code: Int, call: ((Int, String, Foocats_DataLogin?) -> Unit) -> Unit) = SdkHarness.answer(call = call, then = {
        val started = SdkHarness.await { SdkHarness.nextStarted<ShadowActivity.IntentForResult>("getNextStartedActivityForResult") }
        assertEquals(code, started.requestCode)
        shadowOf(SdkHarness.start()).callOnActivityResult(code, Activity.RESULT_OK, started.intent)
    })

    /** Waits until /sdk/user/info has given the session its token (s:<Firebase uid>:<time>). */
    private fun awaitUserInfo() = SdkHarness.await {
        // Yields true only once the token starts with s:, the current uid and a colon; until then
        // it is false or null.
        ApiEndpoints.tracker.token?.startsWith("s:" + auth.currentUser?.uid + ":")
    }

    @Test
    fun loginWithoutFirebaseUserSignsInTheDeviceAccount() {
        val (ret, _, data) = login { Foocats_SDK.login(it) }
        assertEquals(1, ret)
        // A new device account uid begins with d:foocats-demo_.
        assertTrue(data!!.uid.startsWith("d:foocats-demo_"))
        awaitUserInfo()
        assertEquals(data.uid, auth.currentUser!!.uid)
        // Region and country are checked after awaiting user info.
        assertEquals("sg", ApiEndpoints.tracker.region)
        assertEquals("SG", ApiEndpoints.tracker.country)
        // The backend login was sent with the same uid.
        assertEquals(data.uid, SdkBackend.callsTo("/sdk/user/login").last().param("uid"))
    }

    @Test
    fun customLoginGpThroughTheSignInScreen() {
        // The Google screen is expected under request code 6005. The answer's uid is f: plus the
        // Firebase uid, and gp becomes the only linked type.
        val (ret, _, data) = throughScreen(6005) { Foocats_SDK.customLogin("gp", it) }
        assertEquals(1, ret)
        assertEquals("f:" + auth.currentUser!!.uid, data!!.uid)
        assertEquals(listOf("gp"), Foocats_SDK.getLinkedList())
    }

    @Test
    fun customLoginFbThroughTheActivityResult() {
        // The Facebook screen comes back under request code 64206.
        val (ret, _, data) = throughScreen(64206) { Foocats_SDK.customLogin("fb", it) }
        assertEquals(1, ret)
        assertEquals("f:" + auth.currentUser!!.uid, data!!.uid)
        assertEquals(listOf("fb"), Foocats_SDK.getLinkedList())
    }

    @Test
    fun customLoginGuestAppliesTheUserInfo() {
        // With notice text set, the user info step shows it as an UpdateNoticeDialog.
        UserNotice.text = "Maintenance at 10:00"
        val (ret, _, data) = login { Foocats_SDK.customLogin("guest", it) }
        assertEquals(1, ret)
        assertTrue(data!!.uid.startsWith("d:"))
        awaitUserInfo()
        // The user info step rewrites the Firebase display name; for a guest it ends in sg, with
        // no name after the comma.
        assertEquals("FLOW!APP@#device|SG|sg,", SdkHarness.await { auth.currentUser!!.displayName?.takeIf { it.endsWith("sg,") } })
        assertTrue(SdkHarness.await { ShadowDialog.getLatestDialog() as? UpdateNoticeDialog }.isShowing)
    }

    @Test
    fun aRequestSignedWithAnotherKeyFailsTheIntegrityCheck() {
        UserNotice.text = "Maintenance at 10:00"
        // The backend now expects another key for this app, so the requests the SDK sends fail its
        // check.
        SdkBackend.apps["foocats-demo"] = "another-key"
        try {
            // The login answer itself is still success.
            assertEquals(1, login { Foocats_SDK.customLogin("guest", it) }.first)
            awaitUserInfo()
            SdkHarness.idle()
            // The check failed: the exit is scheduled (3 s, never reached here) and the notice is skipped.
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            // Restored in finally so that later tests use the right key even if an assertion
            // fails.
            SdkBackend.apps["foocats-demo"] = "foocats-demo-app-key"
        }
    }

    @Test
    fun secondLoginAnswersFromTheSavedSession() {
        val first = login { Foocats_SDK.login(it) }.third!!
        awaitUserInfo()
        // Count of backend logins before the second call.
        val logins = SdkBackend.callsTo("/sdk/user/login").size
        val second = login { Foocats_SDK.login(it) }.third!!
        assertEquals(first.uid, second.uid)
        // The second answer's sid is the session token, and no new backend login was made.
        assertEquals(ApiEndpoints.tracker.token, second.sid)
        assertEquals(logins, SdkBackend.callsTo("/sdk/user/login").size)
    }

    @Test
    fun customLoginTokenWithoutFirebaseUserFails() {
        // With no Firebase user, customLoginToken fails with no data.
        assertEquals(Triple(0, "Login failed", null), login { Foocats_SDK.customLoginToken(it) })
    }

    @Test
    fun loginWithChargeFnSetsTheChargeCallback() {
        val chargeFn: (Int, String, com.f.a.Foocats_DataCharge?) -> Unit = { _, _, _ -> }
        assertEquals(1, login { Foocats_SDK.login(it, chargeFn) }.first)
        // The charge callback given to login is stored as the same instance, once login has set
        // it.
        assertSame(chargeFn, SdkHarness.await { ApiEndpoints.reportCallback.value })
    }

    @Test
    fun logoutClearsTheSessionAndTheNextLoginStartsAfresh() {
        val first = login { Foocats_SDK.login(it) }.third!!
        awaitUserInfo()
        // Logout clears the tracked uid and signs out of Firebase.
        assertEquals(1, SdkHarness.answer<Any?> { Foocats_SDK.logout(it) }.first)
        assertNull(ApiEndpoints.tracker.uid)
        assertNull(auth.currentUser)
        val logins = SdkBackend.callsTo("/sdk/user/login").size
        // The device account stays on the device ("<ms>^<uid>"); the next login signs it in afresh.
        assertTrue(MmkvStore.getInstance().getString("device_uid")!!.endsWith("^" + first.uid))
        val again = login { Foocats_SDK.login(it) }.third!!
        // The same device account comes back, and a fresh backend login is sent.
        assertEquals(first.uid, again.uid)
        SdkHarness.await { SdkBackend.callsTo("/sdk/user/login").size > logins }
    }

    @Test
    fun linkUnknownTypeIsNotSupported() {
        // An unknown link type answers Not supported, without data.
        assertEquals(Triple(0, "Not supported", null), login { Foocats_SDK.link("xx", it) })
    }

    @Test
    fun linkFbThenUnlink() {
        login { Foocats_SDK.login(it) }
        awaitUserInfo()
        assertEquals(1, throughScreen(64206) { Foocats_SDK.link("fb", it) }.first)
        assertEquals(listOf("fb"), Foocats_SDK.getLinkedList())
        // Linking fb again needs no screen and still answers success.
        assertEquals(1, login { Foocats_SDK.link("fb", it) }.first)
        assertEquals(1, SdkHarness.answer<Any?> { Foocats_SDK.unlink("fb", it) }.first)
        assertEquals(emptyList<String>(), Foocats_SDK.getLinkedList())
    }

    @Test
    fun linkToATakenAccountFailsOrSwitches() {
        // A Facebook-backed Firebase account is made for the same test user first and then signed
        // out, so the link finds that account taken.
        auth.signInWithCredential(FacebookAuthProvider.getCredential("fbtoken.fb-user-1.0"))
        val taken = SdkHarness.await { auth.currentUser }.uid
        auth.signOut()
        login { Foocats_SDK.login(it) }
        awaitUserInfo()
        // Linking to the taken account answers fail.
        assertEquals(Triple(0, "fail", null), throughScreen(64206) { Foocats_SDK.link("fb", it) })
        // With the boolean true, the link switches to the taken account: the answer's uid is f:
        // plus that account's uid.
        val (ret, _, data) = login { Foocats_SDK.link("fb", true, it) }
        assertEquals(1, ret)
        assertEquals("f:$taken", data!!.uid)
    }

    @Test
    fun linkGpToATakenAccountFailsWhenTheSecondSignInIsCancelled() {
        // Same setup, with a Play Games account for the Google test player.
        auth.signInWithCredential(PlayGamesAuthProvider.getCredential("gpcode.g-player-1.0"))
        SdkHarness.await { auth.currentUser }
        auth.signOut()
        login { Foocats_SDK.login(it) }
        awaitUserInfo()
        // The account is taken, so sign-in starts afresh: the user accepts the first screen and cancels the second.
        val answer = SdkHarness.answer<Foocats_DataLogin?>(call = { Foocats_SDK.link("gp", true, it) }, then = {
            for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
                val started = SdkHarness.await { SdkHarness.nextStarted<ShadowActivity.IntentForResult>("getNextStartedActivityForResult") }
                // A cancelled screen returns no intent.
                shadowOf(SdkHarness.start()).callOnActivityResult(6005, result, started.intent.takeIf { result == Activity.RESULT_OK })
            }
        })
        // The cancelled second sign-in makes the link answer fail.
        assertEquals(Triple(0, "fail", null), answer)
    }

    @Test
    fun aRefusedDeviceLoginIsRetried() {
        // The next backend login is refused once.
        SdkBackend.failNext("/sdk/user/login")
        val calls = SdkBackend.callsTo("/sdk/user/login").size
        // The game still gets success; the refusal is handled behind the answer.
        assertEquals(1, login { Foocats_SDK.login(it) }.first)
        SdkHarness.await {
            // Each poll gives the main looper half a second, so the retry can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // At least two calls: the refused one and its retry.
            SdkBackend.callsTo("/sdk/user/login").size >= calls + 2
        }
        awaitUserInfo()
    }

    @Test
    fun loginWithFirebaseUserAnswersThatUserAndItsProfileIsWrittenAndReadBack() {
        // Signs in a Firebase user with the display name Bob before any SDK login.
        auth.signInWithCustomToken(customToken("player-8"))
        SdkHarness.await { auth.currentUser }.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Bob").build())
        SdkHarness.await { auth.currentUser!!.displayName }
        val (ret, _, data) = login { Foocats_SDK.login(it) }
        assertEquals(1, ret)
        assertEquals("f:player-8" to "Bob", data!!.uid to data.displayName)
        awaitUserInfo()
        // After user info, the name is rewritten with firebase, the country and the region, and
        // Bob follows the comma.
        assertEquals("FLOW!APP@#firebase|SG|sg,Bob", SdkHarness.await { auth.currentUser!!.displayName?.takeIf { it.contains("sg,") } })
        // Clearing the tracker makes the next login rebuild the session from the Firebase user.
        ApiEndpoints.tracker.clear()
        // The answer still gives Bob, not the stored long form of the name.
        assertEquals("Bob", login { Foocats_SDK.login(it) }.third!!.displayName)
        // Region and country are already set when login answers, before user info is awaited.
        assertEquals(listOf("sg", "SG"), listOf(ApiEndpoints.tracker.region, ApiEndpoints.tracker.country))
        awaitUserInfo()
        assertEquals("FLOW!APP@#firebase|SG|sg,Bob", auth.currentUser!!.displayName)
    }
}
