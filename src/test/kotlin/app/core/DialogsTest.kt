package app.core

import android.view.View
import android.widget.TextView
import com.f.Foocats_SDK
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** requestReview, the update prompt (remote-config key update, AppUpdater), the notice and loading dialogs. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DialogsTest {
    @Before
    fun start() {
        // Set before init so that init sees it. The part after the comma is the link that the
        // prompt's OK button opens.
        FirebaseRemoteConfig.getInstance().setValues(mapOf("update" to "0,https://store.test/game"))
        SdkHarness.init()
    }

    /**
     * The update prompt and the notice both show as an UpdateNoticeDialog; this awaits whichever
     * became the latest dialog.
     */
    private fun notice() = SdkHarness.await { ShadowDialog.getLatestDialog() as? UpdateNoticeDialog }

    @Test
    fun a_updateKeyBringsTheUpdatePrompt() {
        val prompt = notice()
        // The text is filled after the dialog appears, so it is awaited.
        SdkHarness.await { prompt.contentView?.text?.startsWith("A new version") }
        assertEquals(View.VISIBLE, prompt.cancelButton!!.visibility)
        prompt.okButton!!.performClick()
        assertEquals("https://store.test/game", shadowOf(SdkHarness.start()).nextStartedActivity.dataString)
    }

    @Test
    fun b_flexibleUpdateDownloadsAndOffersInstall() {
        AppUpdateManagerFactory.setTestUpdate(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN)
        // The non-forced prompt shows as a popup window and starts a flexible flow.
        UpdatePrompt.showUpdatePrompt(false, null)
        val popup = SdkHarness.await { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow }
        assertEquals(AppUpdateType.FLEXIBLE, AppUpdateManagerFactory.startedFlows.last())
        val act = SdkHarness.start()
        popup.contentView.findViewById<TextView>(ResourceUtil.getViewId(act, "tv_pop_update"))!!.performClick()
        val manager = AppUpdateManagerFactory.create(act)
        SdkHarness.await { manager.appUpdateInfo.also { SdkHarness.idle() }.takeIf { it.isComplete }?.result?.installStatus() == InstallStatus.INSTALLED }
    }

    @Test
    fun c_forcedUpdateInProgressResumesOnResume() {
        AppUpdateManagerFactory.setTestUpdate(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN)
        // A forced update uses the immediate flow.
        AppUpdater().startUpdate(true)
        SdkHarness.await { AppUpdateManagerFactory.startedFlows.lastOrNull() == AppUpdateType.IMMEDIATE }
        val before = AppUpdateManagerFactory.startedFlows.size
        // The user left the immediate update; back in the game it is resumed.
        SdkHarness.controller.pause().resume()
        // Resuming started exactly one more flow, and it is again immediate.
        SdkHarness.await { AppUpdateManagerFactory.startedFlows.size == before + 1 }
        assertEquals(AppUpdateType.IMMEDIATE, AppUpdateManagerFactory.startedFlows.last())
    }

    @Test
    fun d_noticeDialogShowsTheTextAndClosesOnOk() {
        // The HTML is shown as plain text, with the tags dropped; surrounding whitespace is
        // trimmed for the check.
        AppSetup.showMessage("<p>Server <b>maintenance</b></p>", false)
        val dialog = notice()
        SdkHarness.await { dialog.contentView?.text?.toString()?.trim() == "Server maintenance" }
        dialog.okButton!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun e_loadingDialogShowsAndIsDismissed() {
        AppSetup.showPopup()
        SdkHarness.await { LoadingDialog.instance.isShowing }
        AppSetup.dismissDialog()
        SdkHarness.await { !LoadingDialog.instance.isShowing }
    }

    @Test
    fun f_requestReviewAnswers() {
        val launched = ReviewManagerFactory.launchedFlows
        val (ret, msg, _) = SdkHarness.answer<Any?> { Foocats_SDK.requestReview(it) }
        assertEquals(1 to "success", ret to msg)
        // One review request launches exactly one flow.
        assertEquals(launched + 1, ReviewManagerFactory.launchedFlows)
    }

    @Test
    fun g_reviewFailureAnswersAndLaterCallsStillDo() {
        ReviewManagerFactory.failNextRequests(1)
        // A single refused request answers 0 and fail; the next request succeeds again.
        assertEquals(0 to "fail", SdkHarness.answer<Any?> { Foocats_SDK.requestReview(it) }.let { it.first to it.second })
        assertEquals(1, SdkHarness.answer<Any?> { Foocats_SDK.requestReview(it) }.first)
    }
}
